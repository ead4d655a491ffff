/*
 * Checks ScaledWindow's main: with no cached picture of the fixed name it opens empty and ignores
 * keys. Once a 640x480 picture is cached it shows it and zooms with "=" and "-".
 */
package com.bridario.ultradesktop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JScrollPane;

import org.junit.jupiter.api.Test;

class ScaledWindowTest extends UiTest {

	@Test
	void showsThePictureNamedInItsCodeAndZooms() throws Exception {
		// Without its picture the window opens empty, and its keys do nothing
		ScaledWindow.main(new String[0]);
		ScaledWindow empty = waitFor("the empty window", () -> showing(ScaledWindow.class));
		press(empty, KeyEvent.VK_EQUALS);
		FlickrTest.dispose(empty);

		BufferedImage img = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
		// The window looks for exactly this file name in the photo cache.
		ImageIO.write(img, "jpg", new File(home, "ultradesktop/cache/photos/14861148593_584fe8a5ab_o.jpg"));
		ScaledWindow.main(new String[0]);
		ScaledWindow window = waitFor("the scaled window", () -> showing(ScaledWindow.class));
		JScrollPane pane = onEdt(() -> find(window, JScrollPane.class, (String) null));
		// The view's preferred size is one pixel larger than the picture in each direction.
		assertEquals(new Dimension(641, 481), onEdt(() -> pane.getViewport().getView().getPreferredSize()));

		press(window, KeyEvent.VK_EQUALS);
		// One "=" grows the view to 705x529.
		assertEquals(new Dimension(705, 529), onEdt(() -> pane.getViewport().getView().getPreferredSize()));
		press(window, KeyEvent.VK_MINUS);
		press(window, KeyEvent.VK_MINUS);
		// One "=" then two "-" leave it at 583x437, below the starting size.
		assertEquals(new Dimension(583, 437), onEdt(() -> pane.getViewport().getView().getPreferredSize()));
	}

	/**
	 * Calls every key listener's keyPressed directly on the EDT, so window focus does not matter.
	 */
	static void press(ScaledWindow window, int key) throws Exception {
		onEdt(() -> {
			for (KeyListener l : window.getKeyListeners())
				l.keyPressed(new KeyEvent(window, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, key, KeyEvent.CHAR_UNDEFINED));
			return null;
		});
	}
}
