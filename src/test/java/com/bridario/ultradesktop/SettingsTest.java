/*
 * Opens the Settings dialog from the main window and checks what OK, Apply and Cancel save and
 * what then uses the saved values. It covers interval fields, image sizes, an uninstalled font,
 * caption position, filter levels, Flickr sort order and the timed wallpaper change. Controls are
 * found by the contents of their models rather than by name.
 */
package com.bridario.ultradesktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.File;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import org.junit.jupiter.api.Test;

/** Settings as the program opens them (Settings button), and what uses them. */
class SettingsTest extends UiTest {

	/**
	 * The dialog fills its font list asynchronously, so tests wait until a font is selected before
	 * touching it.
	 */
	JDialog openSettings() throws Exception {
		click(main, JButton.class, "Settings");
		JDialog d = dialog("Settings");
		waitFor("the fonts", () -> combo(d, null).getSelectedItem() != null);
		return d;
	}

	/** The combo whose list starts with that entry; null: the font names. */
	static JComboBox<?> combo(JDialog d, String first) {
		// The font combo is recognised by its renderer; any other combo by its first entry.
		return find(d, JComboBox.class, (JComboBox c) -> first == null ? c.getRenderer() instanceof SettingsWindow.FontComboBoxRenderer
				: c.getModel().getSize() > 0 && first.equals(c.getModel().getElementAt(0)));
	}

	static JSpinner spinner(JDialog d, int maximum) {
		// The spinner is recognised by its model's maximum.
		return find(d, JSpinner.class, (JSpinner s) -> Integer.valueOf(maximum).equals(((SpinnerNumberModel) s.getModel()).getMaximum()));
	}

	@Test
	void okSavesWhatSettingsShows() throws Exception {
		prefs.putBoolean("autochange", false);
		prefs.putInt("interval", 5);
		prefs.putInt("intervalunits", 1);
		prefs.putInt("minwidth", 1024);
		prefs.putInt("minheight", 720);
		prefs.putInt("maxwidth", 2048);
		prefs.putInt("maxheight", 1152);
		prefs.putInt("imagescale", 1);
		JDialog d = openSettings();
		// The interval combo's editor shows the saved interval.
		assertEquals("5", combo(d, "1").getEditor().getItem().toString());
		click(d, JButton.class, "OK");
		waitFor("the window closed", () -> !d.isDisplayable());
		// OK with nothing touched writes back the same values it loaded.
		assertEquals(List.of(5, 1, 1024, 720, 2048, 1152, 1), List.of(prefs.getInt("interval", 0), prefs.getInt("intervalunits", 0), prefs.getInt("minwidth", 0),
				prefs.getInt("minheight", 0), prefs.getInt("maxwidth", 0), prefs.getInt("maxheight", 0), prefs.getInt("imagescale", 0)));
	}

	@Test
	void okKeepsASavedFontThatIsNotInstalled() throws Exception {
		prefs.put("fontname", "No such font");
		click(main, JButton.class, "Settings");
		JDialog d = dialog("Settings");
		// An uninstalled font leaves the list filled but with no selection.
		waitFor("the fonts, none selected", () -> combo(d, null).getModel().getSize() > 0 && combo(d, null).getSelectedItem() == null);
		onEdt(() -> {
			spinner(d, 383).setValue(383);
			return null;
		});
		click(d, JButton.class, "OK");
		waitFor("the window closed", () -> !d.isDisplayable());
		// OK keeps the saved font name instead of clearing it, and the spinner's value is stored
		// as darklevel.
		assertEquals(List.of("No such font", 383), List.of(prefs.get("fontname", ""), prefs.getInt("darklevel", 0)));
	}

	@Test
	void applyDrawsTheWallpaperAgain() throws Exception {
		prefs.putBoolean("openimagebrowser", false);
		addFolder(folder("a", 320, 240, Color.RED));
		select(0);
		popup("In set");
		click(main, JButton.class, "Change wallpaper");
		File wallpaper = new File(home, "ultradesktop/wallpaper.jpg");
		// One photo marked used means the first wallpaper has been set.
		waitFor("the wallpaper", () -> count("SELECT count(*) FROM photos WHERE used") == 1);
		// Deleting the wallpaper lets the test see Apply write it again.
		assertTrue(wallpaper.delete());

		JDialog d = openSettings();
		onEdt(() -> {
			combo(d, "Top left").setSelectedItem("Top left");
			return null;
		});
		click(d, JButton.class, "Apply");
		waitFor("the wallpaper again", () -> wallpaper.exists());
		// "Top left" is saved as position 0.
		assertEquals(0, prefs.getInt("textposition", 3));
		click(d, JButton.class, "Cancel");
	}

	@Test
	void filterLevelsAreSavedAndUsed() throws Exception {
		prefs.putBoolean("openimagebrowser", false);
		addFolder(folder("grey", 320, 240, new Color(100, 100, 100), new Color(100, 100, 100)));
		// At the starting level the mid-grey photos are not dark.
		filter("Remove dark photos", "Removed 0 Dark");

		JDialog d = openSettings();
		onEdt(() -> {
			spinner(d, 383).setValue(383);
			return null;
		});
		click(d, JButton.class, "OK");
		waitFor("the window closed", () -> !d.isDisplayable());
		assertEquals(383, prefs.getInt("darklevel", 0));
		// After raising the level to 383 both grey photos count as dark.
		filter("Remove dark photos", "Removed 2 Dark");
		assertEquals(0, count("SELECT count(*) FROM photos"));

		JDialog again = openSettings();
		// Reopening shows the saved level.
		assertEquals(383, (int) onEdt(() -> (Integer) spinner(again, 383).getValue()));
		click(again, JButton.class, "Cancel");
	}

	@Test
	void sortSearchIsAskedOfFlickr() throws Exception {
		startStub();
		prefs.putBoolean("openimagebrowser", false);
		JDialog d = openSettings();
		onEdt(() -> {
			combo(d, "Interestingness desc").setSelectedItem("Date taken");
			return null;
		});
		click(d, JButton.class, "OK");
		waitFor("the window closed", () -> !d.isDisplayable());
		addSearch("tower", "Text");
		// With "Date taken", photos are stored in the order Flickr returns for that sort.
		assertEquals(List.of(List.of("towerbridge"), List.of("louvre"), List.of("eiffel"), List.of("bigben"), List.of("cntower")), rows("SELECT photo_id FROM photos ORDER BY id"));
	}

	@Test
	void intervalChangesTheWallpaperUntilUnchecked() throws Exception {
		prefs.putBoolean("openimagebrowser", false);
		prefs.putBoolean("autochange", false);
		addFolder(folder("a", 320, 240, Color.RED, Color.GREEN));
		select(0);
		popup("In set");

		JDialog d = openSettings();
		onEdt(() -> {
			find(d, JCheckBox.class, "Interval").setSelected(true);
			combo(d, "1").getEditor().setItem("1");
			combo(d, "Seconds").setSelectedItem("Seconds");
			return null;
		});
		click(d, JButton.class, "Apply");
		// Two rows in recent_photos mean both photos have been shown in turn.
		waitFor("both photos in turn", () -> count("SELECT count(*) FROM recent_photos") == 2);

		onEdt(() -> {
			find(d, JCheckBox.class, "Interval").setSelected(false);
			return null;
		});
		click(d, JButton.class, "OK");
		waitFor("the window closed", () -> !d.isDisplayable());
		// The first pause lets a change already under way finish; the second, longer one shows
		// that no further change follows once Interval is off.
		Thread.sleep(1500);
		List<List<Object>> last = rows("SELECT max(id) FROM recent_photos");
		Thread.sleep(2500);
		assertEquals(last, rows("SELECT max(id) FROM recent_photos"));
	}
}
