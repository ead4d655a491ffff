/*
 * Drives the program's Flickr features end to end against the photos served from stubs/photos,
 * with a fresh stub started before each test. Searches by text, tag, map area, author and a
 * photo's location link are each checked by reading the stored locations and photos back through
 * SQL. The remaining tests cover thumbnails, the viewer, wallpaper downloads (including downloads
 * that break off and are fetched again), removal, and failed searches. Helpers compare stored ids
 * with the photos in stubs/photos/photos.txt and read back painted pixels to tell when a picture
 * is shown.
 */
package com.bridario.ultradesktop;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.embed.swing.JFXPanel;
import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JTextPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.ElementIterator;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** What reads from Flickr, through the stand-in of stubs/. */
class FlickrTest extends UiTest {
	/**
	 * The basedir system property, when set, names the folder that holds stubs/; otherwise the
	 * parent of the working directory is used.
	 */
	static File stubPhotos = new File(System.getProperty("basedir", ".."), "stubs/photos");

	@BeforeEach
	void pointAtTheStub() throws Exception {
		startStub();
	}

	/**
	 * Flickr photo ids of the named location's photos, in the order they were inserted (by row
	 * id).
	 */
	List<Object> photoIds(String location) throws Exception {
		List<Object> ids = new ArrayList<>();
		for (List<Object> row : rows("SELECT p.photo_id FROM photos p, locations l WHERE p.location_id=l.id AND l.name=? ORDER BY p.id", location))
			ids.add(row.get(0));
		return ids;
	}

	/** The stand-in's photos inside the location's bounds, in the order of its file. */
	List<Object> stubPhotosInside(List<Object> bounds) throws Exception {
		List<Object> ids = new ArrayList<>();
		// Each line is tab-separated: field 0 holds the file name, and fields 6 and 7 hold
		// latitude and longitude. bounds must be Doubles in the order nelat, nelng, swlat, swlng,
		// as the SELECTs below return them.
		for (String line : Files.readAllLines(new File(stubPhotos, "photos.txt").toPath())) {
			String[] f = line.split("\t");
			if (line.startsWith("#"))
				continue;
			double lat = Double.parseDouble(f[6]), lng = Double.parseDouble(f[7]);
			// The edges are inclusive. Example: with bounds 49, 3, 48, 2, a photo at 48.8584,
			// 2.2945 is inside, while one at 51.5, -0.12 is not.
			if (lat <= (double) bounds.get(0) && lng <= (double) bounds.get(1) && lat >= (double) bounds.get(2) && lng >= (double) bounds.get(3))
				ids.add(f[0].replace(".jpg", ""));
		}
		return ids;
	}

	/** The image browser showing that many photos. */
	ImageBrowser browser(int size) throws Exception {
		// Polls every window and returns the first showing ImageBrowser that lists exactly size
		// entries; it returns null while there is none.
		return waitFor("an image browser of " + size, () -> {
			for (java.awt.Window w : java.awt.Window.getWindows())
				if (w instanceof ImageBrowser && w.isShowing() && elements(w).size() == size)
					return (ImageBrowser) w;
			return null;
		});
	}

	@Test
	void textAndTagSearchesFromTheTextWindow() throws Exception {
		// These settings make four of the five matching photos get stored, so the page limit is
		// exercised.
		prefs.putBoolean("openimagebrowser", false);
		prefs.putInt("loadby", 2);
		prefs.putInt("pages", 2);
		click(main, JButton.class, "Text");
		TextSearchWindow empty = waitFor("the text window", () -> showing(TextSearchWindow.class));
		// The text window has no query yet, so adding must do nothing. The pause gives any wrongly
		// started addition time to show up in the table.
		click(empty, JButton.class, "Add this location");
		Thread.sleep(300);
		assertTrue(empty.isShowing());
		assertEquals(0, count("SELECT count(*) FROM locations"));
		onEdt(() -> {
			empty.dispose();
			return null;
		});

		// Five photos say "tower"; two pages of two are read
		addSearch("tower", "Text");
		// A text search is stored with type 2 and is put in the set.
		assertEquals(List.of(List.of(2, true)), rows("SELECT type, inset FROM locations WHERE name='tower'"));
		assertEquals(List.of("eiffel", "louvre", "bigben", "towerbridge"), photoIds("tower"));
		// All four photos start out unused.
		assertEquals(4, count("SELECT count(*) FROM photos WHERE NOT used"));

		// Three photos are tagged paris: the second page is the last
		prefs.putInt("pages", 5);
		addSearch("paris", "Tags");
		assertEquals(List.of(List.of(1)), rows("SELECT type FROM locations WHERE name='paris'"));
		assertEquals(List.of("eiffel", "louvre", "notredame"), photoIds("paris"));
		// One photo's row, checked field by field, proves that title, description, size, owner,
		// dates and coordinates are copied from Flickr's answer.
		assertEquals(List.of(List.of("Louvre pyramid", "A tower of glass and steel", 800, 600, "11111@N01", "Alice", "1523600000", "2018-04-12 10:00:00", 48.8606, 2.3376)),
				rows("SELECT title, description, width, height, userid, ownername, dateupload, datetaken, round(lat, 4), round(lng, 4) FROM photos WHERE photo_id='louvre' AND location_id=(SELECT id FROM locations WHERE name='paris')"));
		// Both searches end up in the main list.
		waitFor("the list", () -> MainWindow.dlm.size() == 2);
	}

	@Test
	void mapAreaFromTheMapWindow() throws Exception {
		prefs.putBoolean("openimagebrowser", false);
		// Wider than the world at zoom 1
		prefs.putInt("mapwindowwidth", 800);
		prefs.putInt("mapwindowheight", 600);
		click(main, JButton.class, "Map");
		MapWindow map = waitFor("the map", () -> showing(MapWindow.class));
		// The window's location is filled in from the page once the map has reported its bounds.
		waitFor("the page's bounds", () -> map.location.getNelat() > map.location.getSwlat());

		// Leaflet's "+", then its tiles drawn in place: tile colour (greener than red), not Leaflet's grey, near the lower right corner; then "-"
		JFXPanel panel = onEdt(() -> find(map, JFXPanel.class, (String) null));
		clickPage(panel, 27, 27);
		// A span under 300 degrees of longitude means the "+" click has zoomed in.
		waitFor("zoom 2", () -> map.location.getNelng() - map.location.getSwlng() < 300);
		waitFor("tiles in the lower right corner", () -> {
			BufferedImage img = painted(panel);
			// The pixel sampled is 30 px from the right edge and 50 px from the bottom.
			Color c = new Color(img.getRGB(img.getWidth() - 30, img.getHeight() - 50));
			return c.getGreen() > c.getRed() + 4;
		});
		clickPage(panel, 27, 58);
		waitFor("zoom 1", () -> map.location.getNelng() - map.location.getSwlng() > 300);

		click(map, JButton.class, "Add this location");
		// Cancelling the name prompt adds nothing.
		answer("Add this location", null, "Cancel");
		Thread.sleep(300);
		assertEquals(0, count("SELECT count(*) FROM locations"));

		click(map, JButton.class, "Add this location");
		answer("Add this location", "World", "OK");
		waitFor("the map area", () -> count("SELECT count(*) FROM locations WHERE name='World'") == 1);
		List<Object> bounds = rows("SELECT nelat, nelng, swlat, swlng, type FROM locations").get(0);
		// The stored bounds match the map's own as floats, and a map area is stored with type 0.
		assertArrayEquals(new float[] { map.location.getNelat(), map.location.getNelng(), map.location.getSwlat(), map.location.getSwlng(), 0 },
				new float[] { ((Number) bounds.get(0)).floatValue(), ((Number) bounds.get(1)).floatValue(), ((Number) bounds.get(2)).floatValue(), ((Number) bounds.get(3)).floatValue(), ((Number) bounds.get(4)).floatValue() });
		// Flickr's bbox: longitudes within -180 and 180
		float swlng = ((Number) bounds.get(3)).floatValue(), nelng = ((Number) bounds.get(1)).floatValue();
		assertTrue(-180 <= swlng && swlng < nelng && nelng <= 180, bounds.toString());
		// The stored photos are exactly those photos.txt lists inside the stored bounds, in file
		// order.
		assertEquals(stubPhotosInside(bounds), photoIds("World"));
		// Adding the area closes the map window.
		assertFalse(map.isDisplayable());
	}

	/**
	 * Sends press, release and click straight to the panel on the EDT. Only the press carries
	 * BUTTON1_DOWN_MASK, as a real click would, since the button is up again by release and click.
	 */
	static void clickPage(JFXPanel panel, int x, int y) throws Exception {
		onEdt(() -> {
			for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED })
				panel.dispatchEvent(new MouseEvent(panel, id, System.currentTimeMillis(), id == MouseEvent.MOUSE_PRESSED ? InputEvent.BUTTON1_DOWN_MASK : 0, x, y, 1, false, MouseEvent.BUTTON1));
			return null;
		});
	}

	@Test
	void locationLinkOpensThePhotosPlaceOnTheMap() throws Exception {
		// Needed for the viewer to show the info pane that carries the location link.
		prefs.putBoolean("showphotoinfo", true);
		addSearch("tower", "Text");
		ImageBrowser browser = browser(5);
		selectPhoto(browser, 0);
		click(browser, JMenuItem.class, "Open");
		ImageViewer viewer = waitFor("the viewer", () -> showing(ImageViewer.class));
		onEdt(() -> {
			JTextPane info = find(viewer, JTextPane.class, (String) null);
			// Walks every element of the info pane's HTML; the link is the anchor whose text is
			// the photo's coordinates.
			ElementIterator links = new ElementIterator(info.getDocument());
			for (javax.swing.text.Element e = links.first(); e != null; e = links.next()) {
				Object a = e.getAttributes().getAttribute(HTML.Tag.A);
				String text = info.getDocument().getText(e.getStartOffset(), e.getEndOffset() - e.getStartOffset());
				if (a != null && text.equals("48.8584,2.2945")) {
					// The href is resolved against the document's base URL, just as a real link
					// click would be.
					URL url = new URL(((HTMLDocument) info.getDocument()).getBase(), (String) ((javax.swing.text.AttributeSet) a).getAttribute(HTML.Attribute.HREF));
					// the same link in the description is followed too
					for (JTextPane pane : List.of(info, find(viewer, JTextPane.class, (JTextPane p) -> p != info)))
						pane.fireHyperlinkUpdate(new HyperlinkEvent(pane, HyperlinkEvent.EventType.ACTIVATED, url, null, e));
					return null;
				}
			}
			// Reaching here means the pane has no such link.
			throw new AssertionError("no Location link");
		});
		// Each pane followed the link, so two map windows open.
		waitFor("both maps", () -> java.util.Arrays.stream(java.awt.Window.getWindows()).filter(w -> w instanceof MapWindow && w.isShowing()).count() == 2);
		MapWindow map = waitFor("the map", () -> showing(MapWindow.class));
		waitFor("the map there", () -> Math.abs(map.location.getLat() - 48.8584) < 0.001 && Math.abs(map.location.getLng() - 2.2945) < 0.001
				&& map.location.getNelng() > map.location.getSwlng());
		// A span under one degree of longitude shows the map zoomed in on the place rather than
		// the world.
		assertTrue(map.location.getNelng() - map.location.getSwlng() < 1);
		dispose(browser);

		click(map, JButton.class, "Add this location");
		answer("Add this location", "Paris", "OK");
		waitFor("the map area", () -> count("SELECT count(*) FROM locations WHERE name='Paris'") == 1);
		List<Object> inside = stubPhotosInside(rows("SELECT nelat, nelng, swlat, swlng FROM locations WHERE name='Paris'").get(0));
		// The saved area is small enough to hold the Eiffel photo but not the London one.
		assertTrue(inside.contains("eiffel") && !inside.contains("bigben"));
		assertEquals(inside, photoIds("Paris"));
	}

	/**
	 * Disposes on the EDT; ScaledWindowTest uses it too.
	 */
	static void dispose(java.awt.Window w) throws Exception {
		onEdt(() -> {
			w.dispose();
			return null;
		});
	}

	@Test
	void addThisAuthorFromTheImageBrowser() throws Exception {
		addSearch("tower", "Text");
		ImageBrowser browser = browser(5);
		selectPhoto(browser, 2);
		// The third photo's owner names the location the menu item adds.
		assertEquals("Bob", ((Photo) elements(browser).get(2)).getOwnername());
		click(browser, JMenuItem.class, "Add this author");
		waitFor("the author's location", () -> count("SELECT count(*) FROM locations WHERE name='Bob'") == 1);
		// An author location is stored with type 3, and the photos stored are that owner's three.
		assertEquals(List.of(List.of(3)), rows("SELECT type FROM locations WHERE name='Bob'"));
		assertEquals(List.of("notredame", "bigben", "towerbridge"), photoIds("Bob"));
	}

	@Test
	void imageBrowserShowsThumbnailsAndMoreImages() throws Exception {
		// A browser too small to show them all, so that the next photos wait for "More images..."
		prefs.putInt("showby", 2);
		prefs.putInt("imagebrowserwidth", 200);
		prefs.putInt("imagebrowserheight", 250);
		addSearch("paris", "Tags");
		ImageBrowser browser = browser(3);
		// With room for two, the third entry is not yet a loaded photo: its type, narrowed to a
		// byte, reads -1.
		assertEquals(-1, (byte) ((Photo) elements(browser).get(2)).getType());
		File thumb = new File(home, "ultradesktop/cache/thumbs/eiffel.jpg");
		waitFor("the cached thumbnails", () -> thumb.exists() && new File(home, "ultradesktop/cache/thumbs/louvre.jpg").exists());
		// Thumbnails are cached 150 px wide.
		assertEquals(150, ImageIO.read(thumb).getWidth());

		selectPhoto(browser, 2);
		// Selecting that entry replaces it in place with the next photo, whose type is 0.
		waitFor("the next photos", () -> elements(browser).size() == 3 && ((Photo) elements(browser).get(2)).getType() == 0);
		assertEquals("notredame", ((Photo) elements(browser).get(2)).getPhoto_id());
		waitFor("its thumbnail", () -> new File(home, "ultradesktop/cache/thumbs/notredame.jpg").exists());
	}

	@Test
	void imageViewerDownloadsShowsAndSetsTheWallpaper() throws Exception {
		addSearch("paris", "Tags");
		ImageBrowser browser = browser(3);
		selectPhoto(browser, 0);
		click(browser, JMenuItem.class, "Open");
		ImageViewer viewer = waitFor("the viewer", () -> showing(ImageViewer.class));
		// The viewer's title is "title by owner - Image Viewer".
		assertEquals("Eiffel tower at dusk by Alice - Image Viewer", viewer.getTitle());
		File original = new File(home, "ultradesktop/cache/photos/eiffel.jpg");
		// Keeps the colour sampled from the first photo, so a change of photo can be detected
		// later.
		int eiffel = waitFor("the photo shown", () -> shown(viewer));
		// The cached copy is byte for byte the served file.
		assertArrayEquals(Files.readAllBytes(new File(stubPhotos, "eiffel.jpg").toPath()), Files.readAllBytes(original.toPath()));

		click(viewer, JMenuItem.class, "Set as wallpaper");
		// The saved photo_id is written only after the wallpaper has been applied, so it marks
		// completion.
		waitFor("the wallpaper", () -> prefs.getInt("photo_id", -1) == ((Photo) elements(browser).get(0)).getId());
		assertTrue(new File(home, "ultradesktop/wallpaper.jpg").exists());

		click(viewer, JMenuItem.class, "Next");
		// A non-white colour other than the first one means the Louvre photo is now painted.
		waitFor("the next photo shown", () -> {
			Integer now = shown(viewer);
			return now != null && now != eiffel;
		});
		assertEquals(new File(stubPhotos, "louvre.jpg").length(), new File(home, "ultradesktop/cache/photos/louvre.jpg").length());
	}

	@Test
	void brokenDownloadsAreFetchedAgain() throws Exception {
		prefs.putBoolean("openimagebrowser", false);
		addSearch("paris", "Tags");
		// Sends the Eiffel photo or its square, only half of it before it hangs up while cut is set
		byte[] eiffel = Files.readAllBytes(new File(stubPhotos, "eiffel.jpg").toPath());
		// Read before the URLs are repointed, so the square comes from the original iconsrc.
		byte[] square = new URL((String) rows("SELECT iconsrc FROM photos WHERE photo_id='eiffel'").get(0).get(0)).openStream().readAllBytes();
		AtomicInteger served = new AtomicInteger();
		AtomicBoolean cut = new AtomicBoolean(true);
		// Port 0 lets the system pick a free port.
		ServerSocket server = new ServerSocket(0);
		new Thread(() -> {
			while (true)
				try (Socket s = server.accept()) {
					byte[] request = new byte[8192];
					// One read is expected to hold the request line; a path containing "_q.jpg"
					// gets the square, anything else gets the full photo.
					byte[] body = new String(request, 0, s.getInputStream().read(request)).contains("_q.jpg") ? square : eiffel;
					// Content-Length always announces the whole body, so while cut is set the
					// client sees the connection close early.
					s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes());
					s.getOutputStream().write(body, 0, cut.get() ? body.length / 2 : body.length);
					s.close();
					// Counted only after the socket is closed, so fetched() sees finished
					// downloads.
					served.incrementAndGet();
				} catch (Exception e) {
					return;
				}
		}).start();
		String url = "http://localhost:" + server.getLocalPort() + "/";
		// Points the Eiffel photo's src and iconsrc at this server; the commit makes the change
		// visible to the program's own queries.
		MainWindow.con.createStatement().executeUpdate("UPDATE photos SET src='" + url + "eiffel.jpg', iconsrc='" + url + "eiffel_q.jpg' WHERE photo_id='eiffel'");
		MainWindow.con.commit();

		// The thumbnail's, the viewer's, the wallpaper's and the filter's downloads break off; each asks again after
		select(0);
		popup("Browse");
		ImageBrowser browser = browser(3);
		// Download 1 is the browser's thumbnail.
		fetched(served, 1);
		selectPhoto(browser, 0);
		click(browser, JMenuItem.class, "Open");
		ImageViewer viewer = waitFor("the viewer", () -> showing(ImageViewer.class));
		fetched(served, 2);
		click(viewer, JMenuItem.class, "Set as wallpaper");
		fetched(served, 3);
		filter("Remove dark photos", "Removed");
		fetched(served, 4);

		cut.set(false);
		// With full bodies, this wallpaper request is download 5 and it fills the cache.
		click(viewer, JMenuItem.class, "Set as wallpaper");
		waitFor("the wallpaper", () -> prefs.getInt("photo_id", -1) == ((Photo) elements(browser).get(0)).getId());
		assertArrayEquals(eiffel, Files.readAllBytes(new File(home, "ultradesktop/cache/photos/eiffel.jpg").toPath()));
		popup("Browse");
		// Download 6 is the thumbnail, fetched again because the broken one was not kept.
		fetched(served, 6);
		filter("Remove dark photos", "Removed");
		// The filter's fetch is download 7.
		fetched(served, 7);
		server.close();
	}

	/** Waits for the n-th download, and lets it end before the next looks in the cache. */
	static void fetched(AtomicInteger served, int n) throws Exception {
		waitFor("download " + n, () -> served.get() == n);
		Thread.sleep(500);
	}

	/** What the component paints, as an image. */
	static BufferedImage painted(Component c) {
		// The component must already have a non-zero size, since BufferedImage rejects a zero
		// width or height.
		BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		c.paint(g);
		g.dispose();
		return img;
	}

	/** The colour a quarter down the viewer's canvas, once a photo (not white, nor the loading text) is painted there. */
	static Integer shown(ImageViewer viewer) {
		// The viewer's canvas is whatever sits in the centre of its BorderLayout.
		BufferedImage shot = painted(((BorderLayout) viewer.getContentPane().getLayout()).getLayoutComponent(BorderLayout.CENTER));
		int rgb = shot.getRGB(shot.getWidth() / 2, shot.getHeight() / 4);
		// White is read as nothing shown yet, so waitFor keeps polling.
		return rgb == Color.WHITE.getRGB() ? null : rgb;
	}

	@Test
	void removePhotoAndAllOfItsAuthors() throws Exception {
		addSearch("paris", "Tags");
		addSearch("tower", "Text");
		ImageBrowser browser = browser(5);
		selectPhoto(browser, 0);
		// Removing a photo from the tower search leaves the copy stored under paris.
		click(browser, JMenuItem.class, "Remove");
		waitFor("the photo removed", () -> elements(browser).size() == 4);
		assertEquals(List.of("louvre", "bigben", "towerbridge", "cntower"), photoIds("tower"));
		assertEquals(List.of("eiffel", "louvre", "notredame"), photoIds("paris"));

		selectPhoto(browser, 1);
		// The selected photo's owner has photos in both locations, and all of them go from both.
		click(browser, JMenuItem.class, "Remove all author's");
		waitFor("Bob's photos removed", () -> count("SELECT count(*) FROM photos WHERE ownername='Bob'") == 0);
		assertEquals(List.of("louvre", "cntower"), photoIds("tower"));
		assertEquals(List.of("eiffel", "louvre"), photoIds("paris"));
	}

	@Test
	void failedSearchLeavesNoLocation() throws Exception {
		prefs.putBoolean("openimagebrowser", false);
		// Nothing listens there
		System.setProperty("flickr.api", "http://localhost:9/services/rest/");
		TextSearchWindow w = search("tower", "Text");
		// The window closes even though the search failed.
		waitFor("the location added", () -> !w.isDisplayable());
		waitFor("the list back", () -> MainWindow.dlm.isEmpty());
		assertEquals(0, count("SELECT count(*) FROM locations"));
		// Restores the working service for the rest of the test.
		startStub();

		// A local photo's author has no Flickr id: Flickr answers stat "fail"
		addFolder(folder("local", 320, 240, Color.RED));
		prefs.putBoolean("openimagebrowser", true);
		select(0);
		popup("Browse");
		ImageBrowser browser = browser(1);
		selectPhoto(browser, 0);
		click(browser, JMenuItem.class, "Add this author");
		// An entry whose id is -1 is still pending, so this waits for the list to settle with one
		// real entry.
		waitFor("the list back", () -> MainWindow.dlm.size() == 1 && MainWindow.dlm.get(0).getId() != -1);
		Thread.sleep(300);
		// No author location was left behind.
		assertEquals(List.of(List.of("local")), rows("SELECT name FROM locations"));
	}
}
