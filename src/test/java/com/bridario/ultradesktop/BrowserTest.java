/*
 * Checks that the Search popup opens an empty image browser whose text field finds local photos by
 * title. A search starts from the Search button or from Enter in the field.
 */
package com.bridario.ultradesktop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class BrowserTest extends UiTest {

	@Test
	void searchPhotosByTitle() throws Exception {
		prefs.putBoolean("openimagebrowser", false);
		addFolder(folder("beach", 320, 240, Color.RED, Color.GREEN));
		addFolder(folder("city", 320, 240, Color.BLUE));
		popup("Search");
		ImageBrowser browser = waitFor("the search", () -> showing(ImageBrowser.class));
		// Before any search the browser lists nothing.
		assertEquals(List.of(), elements(browser));
		JTextField field = onEdt(() -> find(browser, JTextField.class, (String) null));

		onEdt(() -> {
			field.setText("beach1");
			return null;
		});
		click(browser, JButton.class, "Search");
		// "beach1" matches only the second of the two beach photos.
		waitFor("the button's results", () -> titles(browser).equals(List.of("beach1.jpg")));

		onEdt(() -> {
			// Upper case still matches both beach photos, so the match ignores case and matches
			// part of a title; postActionEvent stands in for pressing Enter.
			field.setText("BEACH");
			field.postActionEvent();
			return null;
		});
		waitFor("Enter's results", () -> titles(browser).equals(List.of("beach0.jpg", "beach1.jpg")));
	}

	/**
	 * Reads the title of each Photo the browser lists, in display order.
	 */
	static List<String> titles(ImageBrowser browser) throws Exception {
		List<String> titles = new ArrayList<>();
		for (Object p : elements(browser))
			titles.add(((Photo) p).getTitle());
		return titles;
	}
}
