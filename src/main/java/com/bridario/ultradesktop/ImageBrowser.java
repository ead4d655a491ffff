/*
 * Pages photo rows from a database query into a wrapping grid of thumbnails in a Swing window. The
 * window also offers a popup menu and keyboard actions to open, set as wallpaper, delete or follow
 * each photo's author. The constructor builds the list, popup and status bar, then runs a first
 * query chosen by the location id and keeps its cursor in the shared field rs. Each fetchImages
 * call reads the next page of rows from rs and, while rows may remain, appends a placeholder Photo
 * of type -1 labelled "More images...". Selecting or hovering over that placeholder, or scrolling
 * near the bottom, loads the next page. Searching and removing an author replace rs with a new
 * query, clear the model and fetch again.
 */
package com.bridario.ultradesktop;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.prefs.Preferences;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

public class ImageBrowser extends JFrame {

	private static final long serialVersionUID = 4795478308626014498L;
	
	private JList<Photo> lstPhotos;
	/**
	 * Backs the list; when more rows may remain, its last element is the type -1 placeholder,
	 * which fetchImages removes before adding the next page.
	 */
	private DefaultListModel<Photo> lm = new DefaultListModel<Photo>();
	private JScrollPane spPhotos;
	private JLabel lblStatus;
	
	/**
	 * Statement and cursor of the query being paged; fetchImages reads rs incrementally, so
	 * replacing rs restarts paging from that query's first row.
	 */
	private PreparedStatement stBrowsePhotos;
	private ResultSet rs;
	private JTextField txtTitleSearch;
	private JLabel lblTitleSearch;
	private JLabel lblResolution;
	private JButton btnSearch;
	private JPopupMenu popup;
	private JMenuItem mntmSetAsWallpaper;
	private JMenuItem mntmRemove;
	private JMenuItem mntmOpen;
	private JMenuItem mntmRemoveAllAuthors;
	private JMenuItem mntmSettings;
	private JMenuItem mnClose;
	private JMenuItem mntmAddThisAuthor;
	/**
	 * Text of the last query prepared by the search or remove-author actions; the constructor's
	 * initial load uses its own local sql instead.
	 */
	private String sql;
	
	/**
	 * A location id of 0 or more loads that location's photos ordered by id, -1 loads recent
	 * photos newest first, and -2 loads nothing but shows the caret in the search field; any other
	 * id loads nothing.
	 */
	public ImageBrowser(final Location location) {

		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		new FrameSaver("imagebrowser", this, true);

		this.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/com/bridario/resources/Imgbrowser-icon.png")));
		this.setMinimumSize(new Dimension(192, 192));
		this.setTitle(location.getName() + " - Image Browser");

		//Create the list and put it in a scroll pane.
		lm = new DefaultListModel<Photo>();
		getContentPane().setLayout(new BorderLayout(0, 0));
		spPhotos = new JScrollPane();
		spPhotos.setBorder(new EmptyBorder(0,0,2,2));
		getContentPane().add(spPhotos);
		lstPhotos = new JList<Photo>();
		lstPhotos.setBorder(new EmptyBorder(2, 2, 2, 2));
		
		// Selecting the placeholder removes it, fetches the next page and reselects the same
		// index, which then holds the first newly fetched photo. Example: photos at 0-99 and the
		// placeholder at 100; selecting 100 loads rows into 100 onward. Selecting a real photo
		// shows its id, title, owner and size.
		lstPhotos.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if (lstPhotos.getSelectedValue() != null) {
					if (lstPhotos.getSelectedValue().getType() == -1) {
						int idx = lstPhotos.getSelectedIndex();
						lm.removeElementAt(lstPhotos.getSelectedIndex());
						fetchImages();
						lstPhotos.setSelectedIndex(idx);
					} else {
						lblStatus.setText("[" + lstPhotos.getSelectedValue().getId() + "] " + lstPhotos.getSelectedValue().getTitle() + " by " + lstPhotos.getSelectedValue().getOwnername());
						lblResolution.setText(lstPhotos.getSelectedValue().getWidth() + "x" + lstPhotos.getSelectedValue().getHeight());
					
						// The background is set to red when a cached file for this photo_id exists
						// under the user's home directory, otherwise it is matched to the status
						// label's background.
						File f = new File(System.getProperty("user.home") + "/" + "ultradesktop" + "/cache/photos/" + lstPhotos.getSelectedValue().getPhoto_id() + ".jpg");
						if (f.exists()) 
							lblResolution.setBackground(Color.RED);
						else
							lblResolution.setBackground(lblStatus.getBackground());
						
					}
				}
			}
		});
		// A visible row count of 0 with HORIZONTAL_WRAP makes cells flow left to right and wrap at
		// the viewport width, forming a grid.
		lstPhotos.setVisibleRowCount(0);
		lstPhotos.setLayoutOrientation(JList.HORIZONTAL_WRAP);
		
		lstPhotos.setModel(lm);
		lstPhotos.setCellRenderer(new PhotoListCellRenderer());
		
		lstPhotos.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// locationToIndex returns the nearest cell, so a click in blank space below the
				// last cell acts on the closest photo.
				final int idx = lstPhotos.locationToIndex(e.getPoint());
				final Photo p = lm.get(idx);

				// A double left-click opens a viewer only when the photo has a non-empty src;
				// otherwise the status label reports it.
				if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
					if (!p.getSrc().equals("")) {
						new ImageViewer(p);
					} else {
						lblStatus.setText("No source found for image \"" + p.getTitle() + "\" (((");
					}
				} else if (e.getButton() == MouseEvent.BUTTON3 && e.getClickCount() == 1) {
					// A right-click moves the selection to the clicked cell only when at most one
					// cell is selected, so a multi-selection survives and the popup acts on all of
					// it.
					if (lstPhotos.getSelectedValuesList().size() <= 1) {
						lstPhotos.setSelectedIndex(lstPhotos.locationToIndex(e.getPoint()));
					}
					popup.show(e.getComponent(), e.getX(), e.getY());
				}
				
			}
		});
		
		// Hovering over the placeholder also loads the next page without a click; the size check
		// avoids a lookup in an empty list.
		lstPhotos.addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseMoved(MouseEvent e) {
				if (lstPhotos.getModel().getSize() != 0) {
					final Photo p = lm.get(lstPhotos.locationToIndex(e.getPoint()));
					if (p.getType() == -1) {
							lm.removeElement(p);
							fetchImages();
					} 
				} 
			}	
		});

		// Keys trigger the popup's menu items through doClick, so keyboard and mouse share one
		// action: Ctrl+Enter sets the wallpaper, plain Enter opens, and the context-menu key shows
		// the popup at the selected cell's top-left corner.
		lstPhotos.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				switch (e.getKeyCode()) {
				case KeyEvent.VK_ESCAPE:
					mnClose.doClick();
					break;
				case KeyEvent.VK_SPACE:
					mntmSetAsWallpaper.doClick();
					break;
				case KeyEvent.VK_ENTER:
					if (e.isControlDown())
						mntmSetAsWallpaper.doClick();
					else
						mntmOpen.doClick();
					break;
				case KeyEvent.VK_CONTEXT_MENU:
					popup.show(e.getComponent(), lstPhotos.getCellBounds(lstPhotos.getSelectedIndex(), lstPhotos.getSelectedIndex()).x, lstPhotos.getCellBounds(lstPhotos.getSelectedIndex(), lstPhotos.getSelectedIndex()).y);
					break;
				}
			}
		});
		spPhotos.setViewportView(lstPhotos);
		
		popup = new JPopupMenu();
		spPhotos.add(popup);
		
		mntmSetAsWallpaper = new JMenuItem("Set as wallpaper");
		mntmSetAsWallpaper.setIcon(new ImageIcon(MainWindow.class.getResource("/com/bridario/resources/Wallpaper-icon.png")));
		mntmSetAsWallpaper.setMargin(new Insets(2, 0, 2, 2));
		
		mntmSetAsWallpaper.addActionListener((new ActionListener() {
			public void actionPerformed(ActionEvent e) {
					if (lstPhotos.getSelectedValue() != null)
						new WallpaperChanger(lstPhotos.getSelectedValue());
			}
		}));
		
		mntmOpen = new JMenuItem("Open");
		mntmOpen.setIcon(new ImageIcon(MainWindow.class.getResource("/com/bridario/resources/Open-icon.png")));
		mntmOpen.setMargin(new Insets(2, 0, 2, 2));
		
		mntmOpen.addActionListener((new ActionListener() {
			public void actionPerformed(ActionEvent e) {
					// Opens one viewer for each selected photo, in selection order.
					for (Photo p: lstPhotos.getSelectedValuesList()) {
						new ImageViewer(p);
					}
			}
		}));
		
		popup.add(mntmOpen);
		popup.add(mntmSetAsWallpaper);
		
		mntmRemove = new JMenuItem("Remove");
		mntmRemove.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
		mntmRemove.setMargin(new Insets(2, 0, 2, 2));
		mntmRemove.setIcon(new ImageIcon(MainWindow.class.getResource("/com/bridario/resources/Remove-icon.png")));
		
		mntmRemove.addActionListener((new ActionListener() {
			public void actionPerformed(ActionEvent e) {
					// Deletes every selected photo in one batch and drops each from the model
					// before the batch runs. The index is then clamped to the new end: removing
					// index 5 of 6 leaves 5 elements, and min(5, 4) selects 4. If the list
					// empties, min(idx, -1) clears the selection.
					int idx = lstPhotos.getSelectedIndex();
					try {
						PreparedStatement stRemovePhoto = MainWindow.con.prepareStatement("DELETE FROM photos WHERE id=?");
						for (Photo p: lstPhotos.getSelectedValuesList()) {
							stRemovePhoto.setInt(1, p.getId());
							stRemovePhoto.addBatch();
							lm.removeElement(p);
						}
						stRemovePhoto.executeBatch();
						// Commits explicitly; on any failure the catch rolls back, so the database
						// keeps either all of the batch or none of it.
						MainWindow.con.commit();
						MainWindow.reloadLocations();
					} catch (Exception ex) {
						try {
							MainWindow.con.rollback();
						} catch (Exception ex1) {
							ex1.printStackTrace();
						}
						ex.printStackTrace();
					}
					lstPhotos.setSelectedIndex(Math.min(idx, lm.size() - 1));
			}
		}));
		
		popup.add(mntmRemove);
		
		mntmRemoveAllAuthors = new JMenuItem("Remove all author's");
		mntmRemoveAllAuthors.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, InputEvent.CTRL_MASK));
		mntmRemoveAllAuthors.setIcon(new ImageIcon(MainWindow.class.getResource("/com/bridario/resources/Removeuser-icon.png")));
		mntmRemoveAllAuthors.setMargin(new Insets(2, 0, 2, 2));
		mntmRemoveAllAuthors.addActionListener((new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// Deletes every photo by the selected photo's userid, then re-queries the
					// whole location and refetches pages until the model again reaches the
					// previous selected index.
					PreparedStatement stmt = MainWindow.con.prepareStatement("DELETE FROM photos where userid=?");
					stmt.setString(1, lstPhotos.getSelectedValue().getUserid());
					stmt.executeUpdate();
					MainWindow.con.commit();
					
					int idx = lstPhotos.getSelectedIndex();
					sql = "SELECT * FROM photos WHERE location_id = ?";
					stBrowsePhotos = MainWindow.con.prepareStatement(sql);
					stBrowsePhotos.setInt(1, location.getId());
					rs = stBrowsePhotos.executeQuery();

					lm.removeAllElements();
					// an empty result never reports after-last: stop when a fetch adds nothing
					int size = -1;
					// Example with showby 100 and idx 250: fetches bring the size to 101, 201 and
					// then 301 (each counting the placeholder), and the loop stops once the size
					// is no longer below 250. It also stops when the cursor is after its last row
					// or when a fetch adds nothing.
					while (lstPhotos.getModel().getSize() < idx && !rs.isAfterLast() && lstPhotos.getModel().getSize() > size) {
						size = lstPhotos.getModel().getSize();
						fetchImages();
					}
					lstPhotos.setSelectedIndex(idx);
					lstPhotos.ensureIndexIsVisible(idx);

					MainWindow.reloadLocations();
				} catch (Exception ex) {
					try {
						MainWindow.con.rollback();
					} catch (SQLException ex1) {
						ex1.printStackTrace();
					}
					ex.printStackTrace();
				}

			}
		}));
		popup.add(mntmRemoveAllAuthors);
		
		mntmSettings = new JMenuItem("Settings");
		mntmSettings.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F10, 0));
		mntmSettings.addActionListener((new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new SettingsWindow();
			}
		}));
		
		mntmAddThisAuthor = new JMenuItem("Add this author");
		mntmAddThisAuthor.setIcon(new ImageIcon(ImageBrowser.class.getResource("/com/bridario/resources/UserAdd-icon.png")));
		mntmAddThisAuthor.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// Builds a new location named after the photo's owner, with type 3 and the owner's
				// userid as tags, and hands it to MainWindow.addLocation.
				Location l = new Location(lstPhotos.getSelectedValue().getOwnername());
				l.setType((byte) 3);
				l.setTags(lstPhotos.getSelectedValue().getUserid());
				MainWindow.addLocation(l);
			}
		});
		popup.add(mntmAddThisAuthor);
		
		mntmSettings.setIcon(new ImageIcon(getClass().getResource("/com/bridario/resources/Settings-icon.png")));
		popup.add(mntmSettings);
		
		// Escape reaches this both through its accelerator and through the list's key listener.
		mnClose = new JMenuItem("Close");
		mnClose.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
		mnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});

		mnClose.setIcon(new ImageIcon(getClass().getResource("/com/bridario/resources/Exit-icon.png")));
		popup.add(mnClose);
		
		JPanel panel = new JPanel();
		panel.setBorder(null);
		getContentPane().add(panel, BorderLayout.SOUTH);
		// The status label grows from 160px, the resolution label is 48px, and the search label,
		// field and button take the right-hand columns, with the field and button sharing cell 3.
		panel.setLayout(new MigLayout("ins 0, gap 0", "[160px,grow,fill][48px,fill][right][right]", "[grow,fill]"));
		
		lblStatus = new JLabel("");
		lblStatus.setBorder(new BevelBorder(BevelBorder.LOWERED, null, null, null, null));
		panel.add(lblStatus, "cell 0 0,alignx left,growy");
		
		txtTitleSearch = new JTextField();
		txtTitleSearch.setColumns(24);
		txtTitleSearch.setAlignmentX(Component.LEFT_ALIGNMENT);
		// Enter in the field and the Search button run the same title search
		final ActionListener titleSearch = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
					
					try {
						// Non-empty text searches every location's photos for a case-insensitive
						// substring of the title. The wildcards are concatenated in SQL, so the
						// text stays a bound parameter. Empty text restores this window's location
						// query.
						if (!txtTitleSearch.getText().equals("")) {
							sql = "SELECT * FROM photos WHERE upper(title) like  '%' || ? || '%' ";
							stBrowsePhotos = MainWindow.con.prepareStatement(sql);
							stBrowsePhotos.setString(1, txtTitleSearch.getText().toUpperCase());
						} else {
							sql = "SELECT * FROM photos WHERE location_id = ?";
							stBrowsePhotos = MainWindow.con.prepareStatement(sql);
							stBrowsePhotos.setInt(1, location.getId());
						}
						rs = stBrowsePhotos.executeQuery();
						lm.removeAllElements();
						fetchImages();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
			}
		};
		txtTitleSearch.addActionListener(titleSearch);
			
		lblResolution = new JLabel("");
		lblResolution.setBorder(new BevelBorder(BevelBorder.LOWERED, null, null, null, null));
		panel.add(lblResolution, "cell 1 0,alignx left,growy");
		
		lblTitleSearch = new JLabel("Title search:");
		lblTitleSearch.setHorizontalAlignment(SwingConstants.RIGHT);
		panel.add(lblTitleSearch, "cell 2 0,alignx right,growy");
		panel.add(txtTitleSearch, "flowx,cell 3 0,grow");
		
		btnSearch = new JButton("Search");
		btnSearch.setToolTipText("Search in titles");
		btnSearch.addActionListener(titleSearch);
		panel.add(btnSearch, "cell 3 0");
		
		// The window is shown before the initial query runs and the first page is fetched.
		setVisible(true);
		
		// Load data from db
		if (location.getId() >= 0) {
			final String sql = "SELECT * FROM photos WHERE location_id = ? ORDER BY id";
			try {
				PreparedStatement st = MainWindow.con.prepareStatement(sql);
				st.setInt(1, location.getId());
				rs = st.executeQuery();
				fetchImages();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (location.getId() == -1) {
			final String sql = "select p.* from photos p, recent_photos r where p.id=r.photo_id order by r.id desc";
			try {
				PreparedStatement st = MainWindow.con.prepareStatement(sql);
				rs = st.executeQuery();
				fetchImages();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (location.getId() == -2) {
			txtTitleSearch.getCaret().setVisible(true);
		}
		// The scroll listener is added after the first page, so that load is not fetched twice.
		// Example: maximum 2000, value 1700 and extent 200 leave 100 pixels below the view, which
		// is under 150, so the next page is fetched.
		spPhotos.getVerticalScrollBar().addAdjustmentListener(
				new AdjustmentListener() {
					public void adjustmentValueChanged(AdjustmentEvent e) {
						JScrollBar scrollBar = (JScrollBar) e.getAdjustable();
						int extent = scrollBar.getModel().getExtent();

						if ((scrollBar.getMaximum() - (scrollBar.getValue() + extent)) < 150)
							fetchImages();
					}
				});
		// Selecting the first photo fills the status and resolution labels as soon as the window
		// opens.
		if (lstPhotos.getModel().getSize() > 0) {
			lstPhotos.setSelectedIndex(0);
		}
	}

	/**
	 * Reads up to the "showby" preference (default 100) rows from rs per call and builds a Photo
	 * from each. Each photo shows a loading icon until loadThumbnail, given the scroll pane,
	 * replaces it. Exceptions are only printed, leaving the model with whatever was added.
	 */
	private void fetchImages() {
		try {
			// The old placeholder is removed first, so new photos follow the real ones and at most
			// one placeholder ever ends the list.
			if (!lm.isEmpty() && lm.get(lm.getSize() - 1).getType() == -1) 
				lm.remove(lm.getSize() - 1);
			
			int i = 0;
			while (i < Preferences.userRoot().node("ultradesktop").getInt("showby", 100) && rs.next()) {
				i++;
				Photo ph = new Photo();
				
				ph.setId(rs.getInt("id"));
				ph.setLocation_id(rs.getInt("location_id"));
				ph.setType(rs.getByte("type"));
				ph.setPhoto_id(rs.getString("photo_id"));
				ph.setTitle(rs.getString("title"));
				ph.setWidth(rs.getInt("width"));
				ph.setHeight(rs.getInt("height"));
				ph.setDescription(rs.getString("description"));
				ph.setThumbnail(new ImageIcon(MainWindow.class.getResource("/com/bridario/resources/loading-icon-150.png")));
				ph.setIconsrc(rs.getString("iconsrc"));
				ph.setSrc(rs.getString("src"));
				ph.setUserid(rs.getString("userid"));
				ph.setLat(rs.getFloat("lat"));
				ph.setLng(rs.getFloat("lng"));
				ph.setOwnername(rs.getString("ownername"));
				ph.setDateupload(rs.getString("dateupload"));
				ph.setDatetaken(rs.getString("datetaken"));
				
				ph.loadThumbnail(spPhotos);
				lm.addElement(ph);
			}

			// The cursor is not after its last row when the page limit stopped the loop, so a
			// placeholder is added. JDBC also reports false for an empty result, and the size
			// check keeps the placeholder out of an empty list.
			if (!rs.isAfterLast() && lstPhotos.getModel().getSize() > 0) {
				Photo phNext = new Photo();
				phNext.setType((byte) -1);
				phNext.setThumbnail(new ImageIcon(MainWindow.class.getResource("/com/bridario/resources/Next-icon-150.png")));
				phNext.setTitle("More images...");
				
				lm.addElement(phNext);
			}
		} catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * Reuses this one label for every cell and wraps it in a fresh panel with a 1px border in the
	 * list's background colour. The 4px label border sits inside it, so the selection colour shows
	 * only within the label, and the placeholder is never highlighted.
	 */
	class PhotoListCellRenderer extends JLabel implements ListCellRenderer<Object> {
		private static final long serialVersionUID = -8508863334853905895L;

		public PhotoListCellRenderer() {
		}

		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {

			Photo photo = (Photo) value;

			setOpaque(true);
			setHorizontalTextPosition(SwingConstants.CENTER);
			setVerticalTextPosition(SwingConstants.BOTTOM);

			// The tooltip is HTML: the title in bold, a rule, then the description in a paragraph
			// 256 pixels wide.
			setToolTipText("<html><b>" + photo.getTitle() + "</b><hr><p width=256 height=500>" + photo.getDescription() + "</p></html>");
			setIcon(photo.getThumbnail());

			JPanel p = new JPanel(new BorderLayout());
			p.setBorder(new EmptyBorder(1, 1, 1, 1));
			setBorder(new EmptyBorder(4, 4, 4, 4));

			if (isSelected && photo.getType() != -1) {
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			} else {
				setBackground(list.getBackground());
				setForeground(list.getForeground());
			}

			p.setBackground(list.getBackground());
			p.add(this);

			return p;
		}
    }
}
