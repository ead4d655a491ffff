/*
 * Composes and applies a desktop wallpaper from one photo on a background thread. A local photo is
 * read from its own path; any other is read from the per-user photo cache and downloaded into it
 * when absent. The image is scaled onto a black screen-sized canvas according to the "imagescale"
 * preference, and a shadowed "title by owner" caption is drawn at the corner and margin the
 * preferences give. The result is written to wallpaper.jpg and handed to Windows through JNA, or
 * elsewhere to the xwallpaper command. Only after all of that succeeds are the shown photo's id
 * saved and the photo added to the recent list.
 */
package com.bridario.ultradesktop;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.WString;

/**
 * Constructing an instance is the whole use: nothing is kept, and the caller gets control back
 * before any work is done.
 */
public class WallpaperChanger {

	/**
	 * Arguments passed to SystemParametersInfoW: the action that sets the desktop wallpaper, plus
	 * flags that persist the change and broadcast it to running programs.
	 */
	private static final int SPI_SETDESKWALLPAPER = 0x0014;
	private static final int SPIF_UPDATEINIFILE = 0x01;
	private static final int SPIF_SENDCHANGE = 0x02;

	/**
	 * JNA binds each method of this interface to the exported user32 function of the same name;
	 * the wide-character variant takes its path as a WString.
	 */
	interface User32 extends Library {
		boolean SystemParametersInfoW(int uiAction, int uiParam, WString pvParam, int fWinIni);
	}

	/**
	 * Runs every step on a new thread, so the file and network I/O never blocks the caller. Any
	 * failure is printed and ends the work at that step, which leaves the wallpaper and the saved
	 * photo_id unchanged.
	 */
	public WallpaperChanger(final Photo photo) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					File file;
					// type 100 is a local file; other photos are cached by id
					if (photo.getType() == 100) {
						file = new File(photo.getSrc());
					} else {
						file = new File(System.getProperty("user.home") + "/" + "ultradesktop" + "/cache/photos/" + photo.getPhoto_id() + ".jpg");
						// A cached file is reused as it is, so each remote photo is downloaded at
						// most once per run of this method.
						if (!file.exists()) {
							Files.write(file.toPath(), Photo.download(photo.getSrc()));
						}
					}
					BufferedImage img = Photo.loadAndRotateImage(file);

					Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
					BufferedImage wallpaper = new BufferedImage(screen.width, screen.height, BufferedImage.TYPE_INT_RGB);
					Graphics2D g2d = wallpaper.createGraphics();
					g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
					g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
					g2d.setColor(Color.BLACK);
					// Black fill shows wherever the scaled photo does not cover the screen.
					g2d.fillRect(0, 0, screen.width, screen.height);

					int imagescale = Preferences.userRoot().node("ultradesktop").getInt("imagescale", 0);
					// Mode 2 stretches to the exact screen size and ignores the aspect ratio.
					if (imagescale == 2) {
						g2d.drawImage(img, 0, 0, screen.width, screen.height, null);
					} else {
						// Scale fills the screen and crops, Fit shows the whole photo
						float scaleX = ((float) screen.width) / img.getWidth();
						float scaleY = ((float) screen.height) / img.getHeight();
						// Mode 0 (the default) takes the larger ratio, 1 the smaller. Example: an
						// 800x600 photo on a 1920x1080 screen gives scaleX 2.4 and scaleY 1.8.
						// Mode 0 draws it 1920x1440 at y = -180, so 180 pixels are cut off at the
						// top and at the bottom. Mode 1 draws it 1440x1080 at x = 240.
						float scale = imagescale == 0 ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
						int w = Math.round(img.getWidth() * scale);
						int h = Math.round(img.getHeight() * scale);
						g2d.drawImage(img, (screen.width - w) / 2, (screen.height - h) / 2, w, h, null);
					}

					// Positions 0 and 2 align left, 1 and 3 align right; 0 and 1 sit at the top, 2
					// and 3 at the bottom. The default 3 is therefore bottom right.
					int position = Preferences.userRoot().node("ultradesktop").getInt("textposition", 3);
					int margin = Preferences.userRoot().node("ultradesktop").getInt("textmargin", 50);
					g2d.setFont(new Font(Preferences.userRoot().node("ultradesktop").get("fontname", Font.DIALOG), Preferences.userRoot().node("ultradesktop").getInt("fontstyle", Font.BOLD),
							Preferences.userRoot().node("ultradesktop").getInt("fontsize", 14)));
					FontMetrics fm = g2d.getFontMetrics();
					String text = photo.getTitle() + " by " + photo.getOwnername();
					int x = (position == 0 || position == 2) ? margin : screen.width - margin - fm.stringWidth(text);
					// Adding the ascent at the top and subtracting the descent at the bottom keeps
					// the whole text line inside the margin.
					int y = (position == 0 || position == 1) ? margin + fm.getAscent() : screen.height - margin - fm.getDescent();
					g2d.setColor(Color.BLACK);
					// Drawing the black copy one pixel down and right first gives the white text a
					// shadow, so it stays readable on light photos.
					g2d.drawString(text, x + 1, y + 1);
					g2d.setColor(Color.WHITE);
					g2d.drawString(text, x, y);
					g2d.dispose();

					// The same file is overwritten on each change.
					File out = new File(System.getProperty("user.home") + "/" + "ultradesktop" + "/wallpaper.jpg");
					ImageIO.write(wallpaper, "jpg", out);

					if (System.getProperty("os.name").startsWith("Windows")) {
						User32 user32 = Native.load("user32", User32.class);
						user32.SystemParametersInfoW(SPI_SETDESKWALLPAPER, 0, new WString(out.getAbsolutePath()), SPIF_UPDATEINIFILE | SPIF_SENDCHANGE);
					} else {
						// waitFor holds this thread until xwallpaper exits, so the preference
						// below is saved only after the command has run.
						new ProcessBuilder("xwallpaper", "--zoom", out.getAbsolutePath()).inheritIO().start().waitFor();
					}

					// Tests watch this preference to learn that the wallpaper has been set.
					Preferences.userRoot().node("ultradesktop").putInt("photo_id", photo.getId());
					photo.addToRecent();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		t.start();
	}
}
