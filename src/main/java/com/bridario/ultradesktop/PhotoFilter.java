/*
 * Shows a progress bar while a background thread deletes from the photos table each photo of one
 * location whose small image is, by average colour, black and white (mode 0), dark (mode 1) or
 * bright (mode 2). Images come from ~/ultradesktop/cache/photos or are downloaded once and cached
 * there. Deletions go through MainWindow.con and are committed when the run ends or the window is
 * closed.
 */
package com.bridario.ultradesktop;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JProgressBar;

public class PhotoFilter extends JFrame {

	private static final long serialVersionUID = -3571810408968827985L;
	private Thread t;
	/**
	 * Count of deleted photos, reported in the status text at the end.
	 */
	int cnt = 0;

	public PhotoFilter(final int location_id, final int mode) {
		setTitle("Photo Filter: Removing " + (mode == 0 ? "Black & White" : mode == 1 ? " Dark" : "Bright") + " photos");
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				try {
					MainWindow.con.commit();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
			}

		});
		setResizable(false);
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setBounds(100, 100, 338, 60);
		final JProgressBar progressBar = new JProgressBar();
		progressBar.setStringPainted(true);
		getContentPane().add(progressBar, BorderLayout.CENTER);
		t = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// The row count becomes the bar's maximum, so each processed row advances it
					// by one.
					PreparedStatement stSelectPhotos = MainWindow.con.prepareStatement("SELECT count(*) FROM photos WHERE location_id=?");
					stSelectPhotos.setInt(1, location_id);
					ResultSet resultSet = stSelectPhotos.executeQuery();
					if (resultSet.next()) {
						progressBar.setMaximum(resultSet.getInt(1));
					}
					stSelectPhotos = MainWindow.con.prepareStatement("SELECT * FROM photos WHERE location_id=?");
					stSelectPhotos.setInt(1, location_id);
					ResultSet rsSelectPhotos = stSelectPhotos.executeQuery();
					int totalcnt = 0;
					while (rsSelectPhotos.next()) {
						final String iconsrc = rsSelectPhotos.getString("iconsrc");
						final int id = rsSelectPhotos.getInt("id");
						Thread thread = new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									File f = new File(System.getProperty("user.home") + "/" + "ultradesktop" + "/cache/photos/"
											+ iconsrc.substring(iconsrc.lastIndexOf('/') + 1));
									// Any failure here, such as a broken download or an unreadable
									// image, is ignored and the photo is kept.
									try {
										BufferedImage img;
										if (f.exists()) {
											img = ImageIO.read(f);
										} else {
											img = ImageIO.read(new ByteArrayInputStream(Photo.download(iconsrc)));
											ImageIO.write(img, "jpg", f);
										}
										// Averages each 8-bit channel over all pixels, giving 0 to
										// 255. The low byte of getRGB is blue, so rs and bs hold
										// blue and red, which the tests treat alike since they use
										// only sums and pairwise differences.
										long rs = 0, gs = 0, bs = 0;
										for (int i = 0; i < img.getWidth(); i++) {
											for (int j = 0; j < img.getHeight(); j++) {
												int c = img.getRGB(i, j);
												rs += c & 0x000000FF;
												gs += (c & 0x0000FF00) >> 8;
												bs += (c & 0x00FF0000) >> 16;
											}
										}
										rs = rs / (img.getWidth() * img.getHeight());
										gs = gs / (img.getWidth() * img.getHeight());
										bs = bs / (img.getWidth() * img.getHeight());
										int bwlevel = Preferences.userRoot().node("ultradesktop").getInt("bwlevel", 2);
										// With bwlevel 2, averages 120, 121, 119 differ by at most
										// 2 and count as black and white; with darklevel 150,
										// 40+50+45=135 is dark; with brightlevel 600,
										// 210+205+200=615 is bright.
										if (((mode == 0) && (Math.abs(rs - gs) <= bwlevel) && (Math.abs(rs - bs) <= bwlevel) && (Math.abs(gs - bs) <= bwlevel)) || ((mode == 1) && ((rs + gs + bs) < Preferences.userRoot().node("ultradesktop").getInt("darklevel", 150)))
												|| ((mode == 2) && ((rs + gs + bs) > Preferences.userRoot().node("ultradesktop").getInt("brightlevel", 600)))) {
											PreparedStatement stRemovePhoto = MainWindow.con.prepareStatement("DELETE FROM photos WHERE id=?");
											stRemovePhoto.setInt(1, id);
											stRemovePhoto.executeUpdate();
											cnt++;
										}
									} catch (Exception e) {
									}
								} catch (Exception e1) {
									e1.printStackTrace();
								}
							}
						});
						// run() executes on this worker thread, so photos are checked one after
						// another and the progress value follows the work done.
						thread.run();
						totalcnt++;
						progressBar.setValue(totalcnt);
						progressBar.repaint();
					}
					// Commits the deletions, reloads the locations, reports the count and closes
					// the window.
					MainWindow.con.commit();
					MainWindow.reloadLocations();
					MainWindow.lblStatus.setText("Removed " + cnt + (mode == 0 ? " Black&white" : mode == 1 ? " Dark" : " Bright") + " photos in location_id=" + location_id);
					PhotoFilter.this.dispose();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		t.start();
		setVisible(true);
	}
}
