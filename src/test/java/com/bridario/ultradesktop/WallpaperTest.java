package com.bridario.ultradesktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.Test;

class WallpaperTest extends UiTest {

	File wallpaper() {
		return new File(home, "ultradesktop/wallpaper.jpg");
	}

	/** Clicks Change wallpaper and waits until the photo it chose is marked used. */
	int changeWallpaper(int usedAfter) throws Exception {
		prefs.remove("photo_id");
		click(main, JButton.class, "Change wallpaper");
		waitFor("the wallpaper", () -> prefs.getInt("photo_id", -1) != -1 && count("SELECT count(*) FROM photos WHERE used") == usedAfter);
		return prefs.getInt("photo_id", -1);
	}

	@Test
	void changeWallpaperGoesThroughTheUnusedPhotosOfTheSet() throws Exception {
		prefs.putBoolean("openimagebrowser", false);
		prefs.putBoolean("minsize", true);
		prefs.putInt("minwidth", 200);
		prefs.putInt("minheight", 200);
		addFolder(folder("large", 320, 240, Color.RED, Color.GREEN));
		addFolder(folder("small", 100, 100, Color.BLUE));
		addFolder(folder("outside", 320, 240, Color.YELLOW));
		waitFor("the locations", () -> MainWindow.dlm.size() == 3);
		select(0, 1);
		popup("In set");
		waitFor("the set", () -> "2 photos in set".equals(MainWindow.lblStatus.getText()));

		int first = changeWallpaper(1);
		BufferedImage img = ImageIO.read(wallpaper());
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		assertEquals(screen, new Dimension(img.getWidth(), img.getHeight()));
		assertEquals(List.of(List.of(true)), rows("SELECT used FROM photos WHERE id=?", first));
		int second = changeWallpaper(2);
		assertNotEquals(first, second);
		assertEquals(List.of(List.of("large")), rows("SELECT DISTINCT l.name FROM photos p, locations l WHERE p.location_id=l.id AND p.used"));

		int third = changeWallpaper(1);
		assertTrue(third == first || third == second);
	}

	@Test
	void setAsWallpaperDrawsThePhotoAndItsTitle() throws Exception {
		addFolder(folder("blue", 320, 240, Color.BLUE));
		ImageBrowser browser = waitFor("the image browser", () -> showing(ImageBrowser.class));
		waitFor("the photo", () -> elements(browser).size() == 1);
		selectPhoto(browser, 0);
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();

		// Scale (the default) fills the screen; the text stands bottom right
		BufferedImage img = setAsWallpaper(browser);
		assertTrue(isBlue(img.getRGB(screen.width / 2, 2)));
		assertTrue(hasText(img, screen.width - 250, screen.height - 50 - 30, 200, 30));
		assertFalse(hasText(img, 50, 50, 200, 30));

		// Fit keeps the whole 4:3 photo, with black above and below; the text goes top left
		prefs.putInt("imagescale", 1);
		prefs.putInt("textposition", 0);
		img = setAsWallpaper(browser);
		assertTrue(new Color(img.getRGB(screen.width / 2, 2)).getBlue() < 30);
		assertTrue(isBlue(img.getRGB(screen.width / 2, screen.height / 2)));
		assertTrue(hasText(img, 50, 50, 200, 30));

		// Stretch fills the screen too
		prefs.putInt("imagescale", 2);
		img = setAsWallpaper(browser);
		assertTrue(isBlue(img.getRGB(screen.width / 2, 2)));
	}

	BufferedImage setAsWallpaper(ImageBrowser browser) throws Exception {
		prefs.remove("photo_id");
		click(browser, JMenuItem.class, "Set as wallpaper");
		waitFor("the wallpaper", () -> prefs.getInt("photo_id", -1) != -1);
		return ImageIO.read(wallpaper());
	}

	static boolean isBlue(int rgb) {
		Color c = new Color(rgb);
		return c.getBlue() > 200 && c.getRed() < 50 && c.getGreen() < 50;
	}

	static boolean hasText(BufferedImage img, int x, int y, int w, int h) {
		for (int i = x; i < x + w; i++)
			for (int j = y; j < y + h; j++)
				if (new Color(img.getRGB(i, j)).getRed() > 200)
					return true;
		return false;
	}

	@Test
	void recentListsTheWallpapersNewestFirst() throws Exception {
		prefs.putBoolean("openimagebrowser", false);
		addFolder(folder("a", 320, 240, Color.RED, Color.GREEN));
		waitFor("the location", () -> MainWindow.dlm.size() == 1);
		select(0);
		popup("In set");
		int first = changeWallpaper(1);
		int second = changeWallpaper(2);

		popup("Recent");
		ImageBrowser recent = waitFor("the recent photos", () -> showing(ImageBrowser.class));
		List<?> photos = elements(recent);
		assertEquals(List.of(second, first), List.of(((Photo) photos.get(0)).getId(), ((Photo) photos.get(1)).getId()));

		// Removing the author of the second (local photos share the empty one): the re-query of location -1 finds nothing, and the window must come back
		selectPhoto(recent, 1);
		click(recent, JMenuItem.class, "Remove all author's");
		assertEquals(0, (int) onEdt(() -> count("SELECT count(*) FROM photos")));
	}
}
