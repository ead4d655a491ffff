/*
 * Imports a new saved search in the background. The location row is inserted first to get its
 * generated id. Photos are then stored under that id, either from image files in a local folder
 * (type 100) or from pages of Flickr search results. Everything is committed together, and any
 * exception rolls the whole import back. Afterwards the location list is reloaded on the Swing
 * event thread, and the image browser may open.
 */
package com.bridario.ultradesktop;

import java.awt.EventQueue;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationReader {

	// Flickr's sort orders, in the order of Settings' "Sort search" list
	private static final String[] SORTS = { "interestingness-desc", "interestingness-asc", "date-posted-desc", "date-posted-asc", "date-taken-desc", "date-taken-asc", "relevance" };

	/**
	 * Returns at once; all database and network work runs on the new thread, so the caller's event
	 * thread is never blocked by the import.
	 */
	public LocationReader(final Location location) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Generated keys are requested because every photo row must reference the new
					// location's id as location_id.
					PreparedStatement stInsertLocation = MainWindow.con.prepareStatement("INSERT INTO locations (type, name, description, lat, lng, nelat, nelng, swlat, swlng, inset) VALUES (?,?,?,?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS);
					stInsertLocation.setByte(1, location.getType());
					stInsertLocation.setString(2, location.getName());
					stInsertLocation.setString(3, location.getDescription());
					stInsertLocation.setFloat(4, location.getLat());
					stInsertLocation.setFloat(5, location.getLng());
					stInsertLocation.setFloat(6, location.getNelat());
					stInsertLocation.setFloat(7, location.getNelng());
					stInsertLocation.setFloat(8, location.getSwlat());
					stInsertLocation.setFloat(9, location.getSwlng());
					stInsertLocation.setBoolean(10, location.isInset());
					stInsertLocation.executeUpdate();
					ResultSet rsKeys = stInsertLocation.getGeneratedKeys();
					rsKeys.next();
					int id = rsKeys.getInt(1);

					PreparedStatement stInsertPhoto = MainWindow.con.prepareStatement("INSERT INTO photos (location_id, photo_id, type, width, height, iconsrc, src, userid, title, description, lat, lng, ownername, dateupload, datetaken, used) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,false)");
					// Type 100 is a local folder whose path is stored in the tags field; every
					// other type is a Flickr search.
					if (location.getType() == 100) {
						// If the path is not a readable directory, listFiles returns null and the
						// sort throws; that lands in the catch and rolls back.
						File[] files = new File(location.getTags()).listFiles();
						// Sorting by path makes folder photos go in by file name, e.g. a.jpg
						// before b.jpg.
						Arrays.sort(files);
						for (File f : files) {
							// Subfolders and files ImageIO cannot decode give null and are
							// skipped, so only readable images become photos.
							BufferedImage img = f.isFile() ? ImageIO.read(f) : null;
							if (img != null) {
								Photo photo = new Photo();
								photo.setType((byte) 100);
								photo.setSrc(f.getAbsolutePath());
								// The icon source is a file: URL, while src keeps the plain
								// absolute path.
								photo.setIconsrc(f.toURI().toURL().toString());
								photo.setPhoto_id(f.getName());
								photo.setTitle(f.getName());
								photo.setWidth(img.getWidth());
								photo.setHeight(img.getHeight());
								photo.setOwnername("");
								insertPhoto(stInsertPhoto, location, id, photo);
							}
						}
					} else {
						// Page size comes from the "loadby" preference (250 by default). The
						// stored "sortsearch" index picks a sort name, so an index outside SORTS
						// throws here.
						String url = System.getProperty("flickr.api", "https://api.flickr.com/services/rest/") + "?method=flickr.photos.search&api_key=" + System.getProperty("flickr.key", "")
								+ "&format=json&nojsoncallback=1&extras=description,date_upload,date_taken,owner_name,geo,url_q,url_l,url_k,url_o"
								+ "&per_page=" + Preferences.userRoot().node("ultradesktop").getInt("loadby", 250)
								+ "&sort=" + SORTS[Preferences.userRoot().node("ultradesktop").getInt("sortsearch", 0)];
						// Any type not listed adds no filter, so the search runs with only the
						// common parameters.
						switch (location.getType()) {
						case 0:
							// Flickr's bbox is west, south, east, north, which is why southwest
							// longitude comes before latitude.
							url += "&bbox=" + location.getSwlng() + "," + location.getSwlat() + "," + location.getNelng() + "," + location.getNelat();
							break;
						case 1:
							url += "&tags=" + URLEncoder.encode(location.getTags(), "UTF-8");
							break;
						case 2:
							url += "&text=" + URLEncoder.encode(location.getTags(), "UTF-8");
							break;
						case 3:
							url += "&user_id=" + URLEncoder.encode(location.getTags(), "UTF-8");
							break;
						}
						// At most the "pages" preference (default 2) is fetched. The loop also
						// stops once Flickr's reported page count is reached, e.g. a result of
						// only 1 page ends after the first request.
						for (int page = 1; page <= Preferences.userRoot().node("ultradesktop").getInt("pages", 2); page++) {
							InputStream is = new URL(url + "&page=" + page).openStream();
							JSONObject answer = new JSONObject(new String(is.readAllBytes(), "UTF-8"));
							is.close();
							// A non-ok answer aborts the whole import, including photos already
							// inserted from earlier pages.
							if (!answer.getString("stat").equals("ok"))
								throw new Exception("Flickr: " + answer.optString("message"));
							JSONArray photos = answer.getJSONObject("photos").getJSONArray("photo");
							for (int i = 0; i < photos.length(); i++) {
								insertPhoto(stInsertPhoto, location, id, new Photo(photos.getJSONObject(i)));
							}
							if (page >= answer.getJSONObject("photos").getInt("pages"))
								break;
						}
					}
					// The id is set only after every insert has succeeded, so a failed import
					// leaves it as it was.
					location.setId(id);
					MainWindow.con.commit();
				} catch (Exception e) {
					e.printStackTrace();
					try {
						MainWindow.con.rollback();
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}
				// This runs whether the import succeeded or not, so the list always refreshes; the
				// UI work is posted to the event thread because this code runs on a background
				// thread.
				EventQueue.invokeLater(new Runnable() {
					@Override
					public void run() {
						MainWindow.reloadLocations();
						if (location.getId() != -1 && Preferences.userRoot().node("ultradesktop").getBoolean("openimagebrowser", true))
							new ImageBrowser(location);
					}
				});
			}
		});
		t.start();
	}

	/**
	 * Binds one photo to the shared insert statement and runs it; the "used" column is fixed to
	 * false in the SQL. It then bumps the location's count and repaints the list, so the count
	 * grows live during an import.
	 */
	private void insertPhoto(PreparedStatement st, Location location, int location_id, Photo photo) throws Exception {
		st.setInt(1, location_id);
		st.setString(2, photo.getPhoto_id());
		st.setByte(3, photo.getType());
		st.setInt(4, photo.getWidth());
		st.setInt(5, photo.getHeight());
		st.setString(6, photo.getIconsrc());
		st.setString(7, photo.getSrc());
		st.setString(8, photo.getUserid());
		st.setString(9, photo.getTitle());
		st.setString(10, photo.getDescription());
		st.setFloat(11, photo.getLat());
		st.setFloat(12, photo.getLng());
		st.setString(13, photo.getOwnername());
		st.setString(14, photo.getDateupload());
		st.setString(15, photo.getDatetaken());
		st.executeUpdate();
		location.setCount(location.getCount() + 1);
		MainWindow.lstLocations.repaint();
	}
}
