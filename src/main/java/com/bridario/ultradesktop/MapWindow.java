/*
 * Shows a Leaflet map inside a Swing frame by embedding a JavaFX WebView. The bundled map.html
 * template gets its placeholders filled with the Leaflet resource URLs, the tile URL and the
 * starting center and zoom. Once the page loads, the window's Location and bridge objects are
 * handed to the page's script, and update() is called. The Add button copies whatever the shared
 * Location holds at that moment into a new type-0 location.
 */
package com.bridario.ultradesktop;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker.State;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import netscape.javascript.JSObject;

public class MapWindow extends JFrame {
	private static final long serialVersionUID = -4113712954466829702L;
	private JFXPanel fxPanel;
	private WebEngine engine;
	// The page holds its members weakly, so the window keeps them
	Location location = new Location();
	private JavaBridge bridge = new JavaBridge();

	public MapWindow() {
		// With no point given, the map opens on 0,0 at zoom 1, showing the whole world.
		this(0, 0, 1);
	}

	public MapWindow(float lat, float lng) {
		// A given point opens zoomed in to level 12 around it.
		this(lat, lng, 12);
	}

	private MapWindow(float lat, float lng, int zoom) {
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		new FrameSaver("mapwindow", this, true);
		setIconImage(Toolkit.getDefaultToolkit().getImage(MapWindow.class.getResource("/com/bridario/resources/Earth-icon.png")));
		setTitle("Map");
		getContentPane().setLayout(new BorderLayout(0, 0));

		// Keeps the JavaFX runtime alive after this window's scene closes, so a later MapWindow
		// can still create a WebView.
		Platform.setImplicitExit(false);
		fxPanel = new JFXPanel();
		getContentPane().add(fxPanel, BorderLayout.CENTER);

		JButton btnAdd = new JButton("Add this location");
		btnAdd.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String name = (String) JOptionPane.showInputDialog(getContentPane(), "Location name:", "Add this location", JOptionPane.WARNING_MESSAGE, null, null, "");
				if (name != null && !name.equals("")) {
					// A copy is added, so later map moves in this window do not change the saved
					// location.
					Location l = new Location(location);
					l.setName(name);
					l.setType((byte) 0);
					MainWindow.addLocation(l);
					// The "closemapwindow" preference, true by default, decides whether the map
					// closes after adding.
					if (Preferences.userRoot().node("ultradesktop").getBoolean("closemapwindow", true))
						dispose();
				}
			}
		});
		getContentPane().add(btnAdd, BorderLayout.SOUTH);

		// If the template cannot be read, html stays empty and the view shows a blank page.
		String html = "";
		try {
			html = new String(MapWindow.class.getResourceAsStream("/com/bridario/resources/map.html").readAllBytes(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		final String page = html.replace("${leaflet.css}", MapWindow.class.getResource("/META-INF/resources/webjars/leaflet/1.9.4/dist/leaflet.css").toExternalForm())
				.replace("${leaflet.js}", MapWindow.class.getResource("/META-INF/resources/webjars/leaflet/1.9.4/dist/leaflet.js").toExternalForm())
				.replace("${tiles}", System.getProperty("map.tiles", "https://tile.openstreetmap.org/{z}/{x}/{y}.png"))
				.replace("${lat}", String.valueOf(lat)).replace("${lng}", String.valueOf(lng)).replace("${zoom}", String.valueOf(zoom));

		setVisible(true);
		// WebView must be created on the JavaFX application thread, not the Swing thread running
		// this constructor.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				WebView view = new WebView();
				engine = view.getEngine();
				engine.getLoadWorker().stateProperty().addListener(new ChangeListener<State>() {
					@Override
					public void changed(ObservableValue<? extends State> observable, State oldState, State newState) {
						// The script's window object is available only once loading has succeeded,
						// so the members are injected and update() is called at that point.
						if (newState == State.SUCCEEDED) {
							JSObject window = (JSObject) engine.executeScript("window");
							window.setMember("javaLocation", location);
							window.setMember("javaBridge", bridge);
							engine.executeScript("update()");
						}
					}
				});
				engine.loadContent(page);
				fxPanel.setScene(new Scene(view));
			}
		});
	}
}
