/*
 * Tests the locations list: adding local folders, the set and its status line, renaming, deleting,
 * refreshing from the database, help, and restoring window bounds after a restart or reopen. Each
 * test builds folders of solid-colour JPEGs, drives the main window's popup menu, and checks both
 * the SQL tables and the rendered list text.
 */
package com.bridario.ultradesktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.File;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JList;

import org.junit.jupiter.api.Test;

class LocationsTest extends UiTest {

	/**
	 * Renders the entry through the list's own renderer on the EDT, so the result is the text the
	 * user sees.
	 */
	String listed(int index) throws Exception {
		return onEdt(() -> {
			JList<Location> list = MainWindow.lstLocations;
			JLabel cell = (JLabel) list.getCellRenderer().getListCellRendererComponent(list, list.getModel().getElementAt(index), index, false, false);
			return cell.getText();
		});
	}

	@Test
	void localFolderIsAddedWithItsPhotos() throws Exception {
		File dir = folder("holiday", 320, 240, Color.RED, Color.GREEN);
		// A file that is not an image is ignored, so only the two JPEGs are stored.
		new File(dir, "notes.txt").createNewFile();
		addFolder(dir);

		// A local photo's title is its file name, src is its path, and iconsrc is its file URL;
		// ownername is empty and the photo starts unused.
		assertEquals(List.of(List.of("holiday0.jpg", "holiday0.jpg", 320, 240, dir.getPath() + "/holiday0.jpg", new File(dir, "holiday0.jpg").toURI().toURL().toString(), "", false),
				List.of("holiday1.jpg", "holiday1.jpg", 320, 240, dir.getPath() + "/holiday1.jpg", new File(dir, "holiday1.jpg").toURI().toURL().toString(), "", false)),
				rows("SELECT photo_id, title, width, height, src, iconsrc, ownername, used FROM photos WHERE type=100 ORDER BY id"));
		ImageBrowser browser = waitFor("the image browser", () -> showing(ImageBrowser.class));
		assertEquals("holiday - Image Browser", browser.getTitle());
		assertEquals(2, elements(browser).size());
		waitFor("the list", () -> MainWindow.dlm.size() == 1);
		// Entries read "name (n photos)".
		assertEquals("holiday (2 photos)", listed(0));
	}

	/** Folder a with two photos, b with one. */
	void addTwoFolders() throws Exception {
		// Each folder would otherwise open its own image browser.
		prefs.putBoolean("openimagebrowser", false);
		addFolder(folder("a", 320, 240, Color.RED, Color.GREEN));
		addFolder(folder("b", 320, 240, Color.BLUE));
		waitFor("both locations", () -> MainWindow.dlm.size() == 2);
	}

	@Test
	void startListsLocationsAndTheSet() throws Exception {
		addTwoFolders();
		select(1);
		popup("In set");
		waitFor("b in the set", () -> MainWindow.dlm.get(1).isInset());

		// Restarting forces the list and status to be rebuilt from the database.
		stopProgram();
		launch();
		waitFor("the list", () -> MainWindow.dlm.size() == 2);
		assertEquals("a (2 photos)", listed(0));
		assertEquals("b (1 photos)", listed(1));
		// Only b is in the set, and b holds one photo.
		assertEquals("1 photos in set", onEdt(() -> MainWindow.lblStatus.getText()));
	}

	@Test
	void inSetTogglesAndCountsTheSet() throws Exception {
		addTwoFolders();
		select(0);
		popup("In set");
		waitFor("a in the set", () -> "2 photos in set".equals(MainWindow.lblStatus.getText()));
		// Only the selected location changes.
		assertEquals(List.of(List.of(true), List.of(false)), rows("SELECT inset FROM locations ORDER BY id"));
		popup("In set");
		waitFor("a out of the set", () -> !MainWindow.dlm.get(0).isInset());
		assertEquals(List.of(List.of(false), List.of(false)), rows("SELECT inset FROM locations ORDER BY id"));
	}

	@Test
	void renameAndDeleteLocations() throws Exception {
		addTwoFolders();
		select(0);
		popup("Rename");
		answer("Rename", "Seaside", "OK");
		waitFor("the new name", () -> count("SELECT count(*) FROM locations WHERE name='Seaside'") == 1);

		// Both entries are selected, so one Delete covers both.
		select(0, 1);
		popup("Delete");
		answer("Confirmation", null, "No");
		Thread.sleep(500);
		// Answering No keeps both.
		assertEquals(2, count("SELECT count(*) FROM locations"));
		popup("Delete");
		answer("Confirmation", null, "Yes");
		waitFor("the locations gone", () -> MainWindow.dlm.isEmpty());
		assertEquals(0, count("SELECT count(*) FROM locations"));
		// Deleting a location deletes its photos too.
		assertEquals(0, count("SELECT count(*) FROM photos"));
	}

	@Test
	void refreshReloadsTheList() throws Exception {
		try (java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:h2:" + home + "/ultradesktop/locations", "ud", "DB_PASSWORD")) {
			// Written behind the program's back, so the open list does not know about it.
			c.createStatement().executeUpdate("INSERT INTO locations (type, name, inset) VALUES (100, 'elsewhere', true)");
		}
		// Nothing shows until Refresh reloads.
		assertEquals(0, (int) onEdt(() -> MainWindow.dlm.size()));
		popup("Refresh");
		waitFor("the new location", () -> MainWindow.dlm.size() == 1);
		assertEquals("elsewhere (0 photos)", listed(0));
	}

	@Test
	void helpOpens() throws Exception {
		popup("Help");
		HelpWindow help = waitFor("help", () -> showing(HelpWindow.class));
		assertEquals("Help", help.getTitle());
	}

	@Test
	void windowsReopenWhereTheyWereLeft() throws Exception {
		popup("Help");
		HelpWindow help = waitFor("help", () -> showing(HelpWindow.class));
		// Its first place is saved once the window has settled on the screen
		waitFor("the first place saved", () -> prefs.getInt("textsearchwindowwidth", 0) == 400);
		onEdt(() -> {
			help.setBounds(200, 150, 500, 400);
			return null;
		});
		waitFor("the saved place", () -> prefs.getInt("textsearchwindowx", 0) == 200 && prefs.getInt("textsearchwindowwidth", 0) == 500);
		onEdt(() -> {
			help.dispose();
			return null;
		});
		popup("Help");
		HelpWindow again = waitFor("help again", () -> showing(HelpWindow.class) != help ? showing(HelpWindow.class) : null);
		assertNotNull(again);
		Rectangle r = onEdt(() -> again.getBounds());
		// The reopened window takes the saved bounds rather than its defaults.
		assertEquals(new Rectangle(200, 150, 500, 400), r);
	}
}
