/*
 * Checks the Filter popup's dark, bright and black-and-white removals. Each removed photo is
 * deleted from the database and counted in the status line, and the location's photo count
 * follows.
 */
package com.bridario.ultradesktop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Popup Filter on the selected location: the photos it judges go, for good. */
class PhotoFilterTest extends UiTest {

	@BeforeEach
	void noBrowser() {
		prefs.putBoolean("openimagebrowser", false);
	}

	@Test
	void removedDarkPhotosAreCommittedAndReported() throws Exception {
		// The first three colours are dark and the last is light, so only night3 should remain.
		addFolder(folder("night", 320, 240, new Color(20, 20, 20), new Color(40, 10, 10), new Color(10, 10, 60), new Color(200, 200, 200)));
		filter("Remove dark photos", "Removed 3 Dark photos in location_id=");
		assertEquals(List.of(List.of("night3.jpg")), rows("SELECT photo_id FROM photos"));
		// The pause shows that the status message stays after the filter finishes.
		Thread.sleep(500);
		assertEquals("Removed 3 Dark photos in location_id=" + MainWindow.dlm.get(0).getId(), onEdt(() -> MainWindow.lblStatus.getText()));
		// The list entry's count drops to the one photo left.
		assertEquals(1, (int) onEdt(() -> MainWindow.dlm.get(0).getCount()));
	}

	@Test
	void blackAndWhiteAndBrightAreJudgedByColour() throws Exception {
		addFolder(folder("mixed", 320, 240, new Color(40, 40, 40), new Color(128, 128, 128), new Color(255, 255, 120), new Color(200, 60, 60)));
		// Only the yellow photo counts as bright.
		filter("Remove bright photos", "Removed 1 Bright");
		assertEquals(List.of(List.of("mixed0.jpg"), List.of("mixed1.jpg"), List.of("mixed3.jpg")), rows("SELECT photo_id FROM photos ORDER BY id"));
		// The two greys are removed as black and white, while the reddish photo survives both
		// filters.
		filter("Remove black&white photos", "Removed 2 Black&white");
		assertEquals(List.of(List.of("mixed3.jpg")), rows("SELECT photo_id FROM photos"));
	}

	@Test
	void largeLocalPhotosAreJudgedLikeSmallOnes() throws Exception {
		// 4000x3000 pixels of 240 sum past an int
		addFolder(folder("large", 4000, 3000, new Color(0xf0e8d8)));
		filter("Remove bright photos", "Removed 1 Bright");
		assertEquals(0, count("SELECT count(*) FROM photos"));
	}
}
