package com.bridario.ultradesktop;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.TestInfo;

/** Starts the program as a user does, each test in a home of its own, and drives its windows. */
abstract class UiTest {
	static Preferences prefs = Preferences.userRoot().node("ultradesktop");
	static String stubUrl;
	File home;
	MainWindow main;

	@BeforeEach
	void startProgram(TestInfo info) throws Exception {
		home = new File("home/" + info.getTestMethod().get().getName() + "-" + System.nanoTime()).getAbsoluteFile();
		System.setProperty("user.home", home.getPath());
		prefs.clear();
		launch();
	}

	void launch() throws Exception {
		MainWindow.main(new String[0]);
		main = waitFor("the main window", () -> showing(MainWindow.class));
	}

	@AfterEach
	void stopProgram() throws Exception {
		onEdt(() -> {
			MainWindow.timer.stop();
			for (Window w : Window.getWindows())
				w.dispose();
			return null;
		});
		MainWindow.con.close();
		// FrameSaver writes a window's place a second after it moved: let that land before the next test's preferences
		Thread.sleep(1100);
	}

	/** The Flickr and tile stand-in of stubs/, started once, with the program pointed at it. */
	static synchronized void startStub() throws Exception {
		if (stubUrl == null) {
			File stubs = new File(System.getProperty("basedir", ".."), "stubs");
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", new File(stubs, "StubServer.java").getPath(), "0", new File(stubs, "photos").getPath())
					.redirectErrorStream(true).start();
			Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
			String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
			stubUrl = line.substring(line.indexOf("http://"));
		}
		System.setProperty("flickr.api", stubUrl + "services/rest/");
		System.setProperty("map.tiles", stubUrl + "tiles/{z}/{x}/{y}.png");
	}

	static <T> T onEdt(Callable<T> task) throws Exception {
		if (SwingUtilities.isEventDispatchThread())
			return task.call();
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> error = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(task.call());
			} catch (Exception e) {
				error.set(e);
			}
		});
		if (error.get() != null)
			throw error.get();
		return result.get();
	}

	/** Polls on the event thread until the probe gives something other than null or false. */
	static <T> T waitFor(String what, Callable<T> probe) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			T value = onEdt(probe);
			if (value != null && !Boolean.FALSE.equals(value))
				return value;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			Thread.sleep(100);
		}
	}

	static <T extends Window> T showing(Class<T> type) {
		T found = null;
		for (Window w : Window.getWindows())
			if (type.isInstance(w) && w.isShowing())
				found = type.cast(w);
		return found;
	}

	static JDialog dialog(String title) throws Exception {
		return waitFor("dialog " + title, () -> {
			JDialog d = showing(JDialog.class);
			return d != null && title.equals(d.getTitle()) ? d : null;
		});
	}

	static <T extends Component> T find(Component c, Class<T> type, Predicate<T> test) {
		if (type.isInstance(c) && test.test(type.cast(c)))
			return type.cast(c);
		Component[] children = c instanceof JMenu ? ((JMenu) c).getMenuComponents() : c instanceof Container ? ((Container) c).getComponents() : new Component[0];
		for (Component child : children) {
			T found = find(child, type, test);
			if (found != null)
				return found;
		}
		return null;
	}

	/** The first of the type with that text (any, for null). */
	static <T extends Component> T find(Component c, Class<T> type, String text) {
		return find(c, type, (T t) -> text == null || (t instanceof AbstractButton && text.equals(((AbstractButton) t).getText())));
	}

	/** Clicks later on the event thread, so that a modal dialog it opens doesn't block the test. */
	static void click(Window w, Class<? extends AbstractButton> type, String text) throws Exception {
		AbstractButton b = onEdt(() -> find(w, type, text));
		if (b == null)
			fail("no " + text + " in " + w.getName());
		SwingUtilities.invokeLater(b::doClick);
	}

	void popup(String item) throws Exception {
		click(main, JMenuItem.class, item);
	}

	/** Runs a popup Filter item on the first location and waits for its status. */
	void filter(String item, String status) throws Exception {
		select(0);
		popup(item);
		waitFor(status, () -> MainWindow.lblStatus.getText().startsWith(status));
	}

	/** Answers a JOptionPane: the text (if any) in its field, then the button. */
	static void answer(String title, String text, String button) throws Exception {
		JDialog d = dialog(title);
		if (text != null)
			onEdt(() -> {
				find(d, JTextField.class, (String) null).setText(text);
				return null;
			});
		click(d, JButton.class, button);
	}

	void select(int... indices) throws Exception {
		onEdt(() -> {
			MainWindow.lstLocations.setSelectedIndices(indices);
			return null;
		});
	}

	void selectPhoto(ImageBrowser browser, int index) throws Exception {
		onEdt(() -> {
			find(browser, JList.class, (String) null).setSelectedIndex(index);
			return null;
		});
	}

	static List<?> elements(Window w) throws Exception {
		return onEdt(() -> {
			ListModel<?> m = find(w, JList.class, (String) null).getModel();
			List<Object> l = new ArrayList<>();
			for (int i = 0; i < m.getSize(); i++)
				l.add(m.getElementAt(i));
			return l;
		});
	}

	/** The committed rows, read through a connection of the test's own. */
	List<List<Object>> rows(String sql, Object... params) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:h2:" + home + "/ultradesktop/locations", "ud", "DB_PASSWORD")) {
			PreparedStatement st = c.prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				st.setObject(i + 1, params[i]);
			ResultSet rs = st.executeQuery();
			List<List<Object>> rows = new ArrayList<>();
			while (rs.next()) {
				List<Object> row = new ArrayList<>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					row.add(rs.getObject(i));
				rows.add(row);
			}
			return rows;
		}
	}

	int count(String sql, Object... params) throws Exception {
		return ((Number) rows(sql, params).get(0).get(0)).intValue();
	}

	/** A folder of plain JPEGs, one of each colour, w x h pixels. */
	File folder(String name, int w, int h, Color... colors) throws Exception {
		File dir = new File(home, name);
		dir.mkdirs();
		for (int i = 0; i < colors.length; i++) {
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(colors[i]);
			g.fillRect(0, 0, w, h);
			g.dispose();
			ImageIO.write(img, "jpg", new File(dir, name + i + ".jpg"));
		}
		return dir;
	}

	/** Adds a text or tag search through the Text window and waits until it is read. */
	void addSearch(String text, String mode) throws Exception {
		search(text, mode);
		waitFor("the search's location", () -> count("SELECT count(*) FROM locations WHERE name=?", text) == 1);
	}

	/** Fills in the Text window and clicks its "Add this location". */
	TextSearchWindow search(String text, String mode) throws Exception {
		click(main, JButton.class, "Text");
		TextSearchWindow w = waitFor("the text window", () -> showing(TextSearchWindow.class));
		onEdt(() -> {
			find(w, JTextField.class, (String) null).setText(text);
			find(w, JComboBox.class, (String) null).setSelectedItem(mode);
			return null;
		});
		click(w, JButton.class, "Add this location");
		return w;
	}

	/** Adds the folder through popup Add location > Local folder and waits until it is read. */
	void addFolder(File dir) throws Exception {
		popup("Local folder");
		JDialog d = waitFor("the folder chooser", () -> showing(JDialog.class));
		onEdt(() -> {
			JFileChooser fc = find(d, JFileChooser.class, (String) null);
			fc.setSelectedFile(dir);
			fc.approveSelection();
			return null;
		});
		waitFor("the folder's location", () -> count("SELECT count(*) FROM locations WHERE name=?", dir.getName()) == 1);
		// The main list is read again only after the commit: a test selects in it once it shows the folder
		waitFor("the folder in the list", () -> {
			for (int i = 0; i < MainWindow.dlm.size(); i++)
				if (MainWindow.dlm.get(i).getName().equals(dir.getName()))
					return true;
			return false;
		});
	}
}
