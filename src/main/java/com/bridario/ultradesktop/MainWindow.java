/*
 * Runs the main desktop window: it opens an embedded H2 database under the user's home folder,
 * lists the stored photo locations, and picks photos from them to hand to WallpaperChanger. The
 * constructor creates the schema, builds the location list, a popup menu and a row of buttons,
 * then loads the list and starts the wallpaper timer. Toolbar buttons, keys and mouse gestures all
 * call doClick on popup menu items, so each action lives in one listener. The static connection,
 * list model, list, label and timer are shared by the static methods. getFilter turns size
 * preferences and the locations marked "in set" into the SQL condition that both the status count
 * and the wallpaper choice use.
 */
package com.bridario.ultradesktop;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.prefs.Preferences;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Main frame; only one is expected, since its constructor overwrites the static fields below.
 */
public class MainWindow extends JFrame {
    private static final long serialVersionUID = -2652200738014884038L;
    /**
     * Single H2 connection with auto-commit off, so every write must be followed by commit, as the
     * save and delete methods do per row.
     */
    static Connection con;
    static JList<Location> lstLocations;
    /**
     * Backing model of lstLocations; getFilter reads the in-set flags from here, so it must hold
     * the current rows when a filter is built.
     */
    static DefaultListModel<Location> dlm;
    /**
     * Fires changeWallpaper on the event thread; its delay is set only in restartTimer.
     */
    static Timer timer;

    private JPopupMenu popupMenu;
    
    /**
     * Launch the application.
     */
    public static void main(String[] args) {
        // JavaFX 21 (MapWindow) runs on GTK 3 only: have AWT load that GTK too, not GTK 2
        System.setProperty("jdk.gtk.version", "3");
        // Look and feel and frame creation run on the event thread, as Swing requires.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                try {
                    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                    // Installs EmptyIcon instances as the check icons of menu items and menus.
                    UIManager.put("MenuItem.checkIcon", new EmptyIcon());
                    UIManager.put("Menu.checkIcon", new EmptyIcon());
                    MainWindow window = new MainWindow();
                    window.setVisible(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private JMenuItem mntmSettings;
    private JMenuItem mntmMap;
    private JMenuItem mntmBrowse;
    private JMenuItem mntmDelete;
    private JMenuItem mntmRename;
    private JMenuItem mntmRefresh;
    private JMenuItem mntmRecentPhotos;
    private JMenuItem mntmSearchPhotos;
    private JMenuItem mntmRemoveBlackwhitePhotos;
    private JMenuItem mntmRemoveDarkPhotos;
    private JMenuItem mntmRemoveBrightPhotos;
    private JMenuItem mntmText;
    private JMenuItem mntmExit;
    private JMenuItem mntmChangeWallpaper;
    private JMenuItem mntmInSet;
    /**
     * Static so reloadLocations, which is static, can show the photo count.
     */
    static JLabel lblStatus;
    private JButton btnChangeWallpaper;
    private JMenuItem mntmLocalFolder;
    private JMenuItem mntmHelp;

    /**
     * Create the application.
     */
    public MainWindow() {
        setName("frmMain");
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // Passes the frame to FrameSaver under the key "mainwindow".
        new FrameSaver("mainwindow", this, true);

        try {
            // mkdirs creates any missing parent folders and does nothing if the folder already
            // exists.
            new File(System.getProperty("user.home") + "/" + "ultradesktop" + "/cache/thumbs").mkdirs();
            new File(System.getProperty("user.home") + "/" + "ultradesktop" + "/cache/photos").mkdirs();
            Class.forName("org.h2.Driver");
            // If this or any step above throws, the exception is only printed and construction
            // continues with con still unset, so later database calls fail.
            con = DriverManager.getConnection("jdbc:h2:" + System.getProperty("user.home") + "/" + "ultradesktop" + "/locations", "ud", "DB_PASSWORD");
            System.out.println("jdbc:h2:" + System.getProperty("user.home") + "/" + "ultradesktop" + "/locations");
            con.setAutoCommit(false);
            con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
            Statement stmt = con.createStatement();
            // IF NOT EXISTS keeps existing data, so the schema is created only on first run and
            // columns are never added to an existing table here.
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS locations (id INT AUTO_INCREMENT PRIMARY KEY, type TINYINT, name VARCHAR, description VARCHAR, lat FLOAT, lng FLOAT, nelat FLOAT, nelng FLOAT, swlat FLOAT, swlng FLOAT, inset BOOLEAN)");
            // ON DELETE CASCADE means deleting a location removes all its photos, and through
            // recent_photos, their recent entries too.
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS photos (id INT AUTO_INCREMENT PRIMARY KEY, location_id INT, photo_id VARCHAR2, type TINYINT, width INT, height INT, iconsrc VARCHAR, src VARCHAR, userid VARCHAR, title VARCHAR, description VARCHAR, lat FLOAT, lng FLOAT, favorite BOOLEAN, ownername VARCHAR, dateupload VARCHAR, datetaken VARCHAR, used BOOLEAN, FOREIGN KEY(location_id) REFERENCES locations(id) ON DELETE CASCADE)");
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS recent_photos (id INT AUTO_INCREMENT PRIMARY KEY, photo_id INT, FOREIGN KEY(photo_id) REFERENCES photos(id) ON DELETE CASCADE)");
        } catch (Exception e) {
            e.printStackTrace();
        }
        setMinimumSize(new Dimension(256, 256));
        setIconImage(Toolkit.getDefaultToolkit().getImage(MainWindow.class.getResource("/com/bridario/resources/App-icon2.png")));
        setTitle("Ultra Desktop");
        // One growing column; row 0 grows to hold the list and row 1 holds the button panel.
        getContentPane().setLayout(new MigLayout("ins 0, gap 0", "[grow,fill]", "[grow,fill][]"));
        
        JScrollPane spList = new JScrollPane();
        spList.setHorizontalScrollBarPolicy(
            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        getContentPane().add(spList, "cell 0 0,grow");
        spList.setAutoscrolls(true);
        
        dlm = new DefaultListModel<Location>();
        lstLocations = new JList<>(dlm);
        lstLocations.addMouseListener(
            new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // Double-click with the left button opens the selected locations, the same as
                    // the Browse item.
                    if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
                        mntmBrowse.doClick();
                    } else if(e.getButton() == MouseEvent.BUTTON3 && e.getClickCount() == 1) {
                        // With exactly one row selected, a right-click moves the selection to the
                        // row under the pointer; with several selected it keeps them, so popup
                        // actions apply to the whole group.
                        if (lstLocations.getSelectedValuesList().size() == 1)
                            lstLocations.setSelectedIndex(lstLocations.locationToIndex(e.getPoint()));
                        popupMenu.show(e.getComponent(), e.getX(), e.getY());
                    }
                }
            }
        );
        spList.setViewportView(lstLocations);
        
        // Renderer shows each location's icon, name and photo count, in bold when it is in the
        // set.
        lstLocations.setCellRenderer(new LocationListCellRenderer());

        JPanel panel = new JPanel();
        panel.setBorder(new EmptyBorder(0, 0, 0, 0));
        getContentPane().add(panel, "flowy,cell 0 1,alignx center,aligny center");
        panel.setLayout(new FlowLayout(FlowLayout.LEFT, 2, 2));

        JButton btnShowMap = new JButton("Map");
        btnShowMap.setToolTipText("Open map");
        panel.add(btnShowMap);
        btnShowMap.setMargin(new Insets(0, 2, 0, 2));
        btnShowMap.setIcon(new ImageIcon(MainWindow.class.getResource("/com/bridario/resources/Earth-icon32.png")));

        JButton btnSettings = new JButton("Settings");
        // This and the other toolbar buttons only forward to a menu item, so the button and the
        // menu item always run the same code.
        btnSettings.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    mntmSettings.doClick();
                }
            }
        );
        
        JButton btnText = new JButton("Text");
        btnText.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    mntmText.doClick();
                }
            }
        );
        btnText.setMargin(new Insets(0, 2, 0, 2));
        btnText.setIcon(new ImageIcon(MainWindow.class.getResource("/com/bridario/resources/Text-icon32.png")));
        panel.add(btnText);
        btnSettings.setToolTipText("Show settings");
        btnSettings.setIcon(new ImageIcon(MainWindow.class.getResource("/com/bridario/resources/Settings-icon32.png")));
        btnSettings.setMargin(new Insets(0, 2, 0, 2));
        panel.add(btnSettings);

        btnChangeWallpaper = new JButton("Change wallpaper");
        btnChangeWallpaper.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    mntmChangeWallpaper.doClick();
                }
            }
        );
        btnChangeWallpaper.setMargin(new Insets(0, 2, 0, 2));
        btnChangeWallpaper.setIcon(new ImageIcon(MainWindow.class.getResource("/com/bridario/resources/Changeimage-icon32.png")));
        panel.add(btnChangeWallpaper);

        popupMenu = new JPopupMenu();
        spList.add(popupMenu);
        
        mntmBrowse = new JMenuItem("Browse");
        mntmBrowse.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0));
        mntmBrowse.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Opens one ImageBrowser per selected location; with nothing selected, nothing
                    // opens.
                    for (Location l : lstLocations.getSelectedValuesList())
                        new ImageBrowser(l);
                }
            }
        );

        mntmChangeWallpaper = new JMenuItem("Change wallpaper");
        mntmChangeWallpaper.setFont(new Font("Tahoma", Font.BOLD, 11));
        mntmChangeWallpaper.setIcon(new ImageIcon(MainWindow.class.getResource("/com/bridario/resources/Changeimage-icon.png")));
        mntmChangeWallpaper.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                     changeWallpaper();
                }
            }
        );
        popupMenu.add(mntmChangeWallpaper);
        
        JMenu mnAddLocation = new JMenu("Add location");
        mnAddLocation.setIcon(new ImageIcon(MainWindow.class.getResource("/com/bridario/resources/Add-icon.png")));
        popupMenu.add(mnAddLocation);
        
        mntmMap = new JMenuItem("Map");
        mntmMap.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    new MapWindow();
                }
            }
        );
        mntmMap.setIcon(new ImageIcon(MainWindow.class.getResource("/com/bridario/resources/Earth-icon.png")));
        mnAddLocation.add(mntmMap);
        
        mntmText = new JMenuItem("Text");
        mntmText.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    new TextSearchWindow();
                }
            }
        );
        mntmText.setIcon(new ImageIcon(MainWindow.class.getResource("/com/bridario/resources/Text-icon.png")));
        mnAddLocation.add(mntmText);

        mntmLocalFolder = new JMenuItem("Local folder");
        mntmLocalFolder.setIcon(new ImageIcon(MainWindow.class.getResource("/com/bridario/resources/Folder-icon.png")));
        mntmLocalFolder.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    JFileChooser fc = new JFileChooser();
                    fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                    int retVal = fc.showOpenDialog(getContentPane());
                    if (retVal == JFileChooser.APPROVE_OPTION) {
                        // A folder location uses the folder's name as its name, type 100 (drawn
                        // with the folder icon by the renderer), and the absolute path stored
                        // through setTags.
                        Location location = new Location(fc.getSelectedFile().getName());
                        location.setType((byte) 100);
                        location.setTags(fc.getSelectedFile().getAbsolutePath());
                        new LocationReader(location);
                    }
                }
            }
        );
        mnAddLocation.add(mntmLocalFolder);
        
        mntmBrowse.setIcon(new ImageIcon(MainWindow.class.getResource("/com/bridario/resources/Browse-icon.png")));
        popupMenu.add(mntmBrowse);
        
        mntmDelete = new JMenuItem("Delete");
        mntmDelete.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
        mntmDelete.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The delete runs only after the user answers Yes.
                    if (JOptionPane.showConfirmDialog(getContentPane(), "Do you really want to delete selected locations?", "Confirmation", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                        deleteSelectedLocations();
                    }
                }
            }
        );
        mntmDelete.setIcon(new ImageIcon(MainWindow.class.getResource("/com/bridario/resources/Remove-icon.png")));
        popupMenu.add(mntmDelete);
        
        mntmRename = new JMenuItem("Rename");
        mntmRename.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0));
        mntmRename.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The dialog is prefilled with the name of the first selected location; Cancel
                    // returns null and changes nothing.
                    String name = (String)JOptionPane.showInputDialog(
                        getContentPane(),
                        "Location name:",
                        "Rename",
                        JOptionPane.WARNING_MESSAGE,
                        null,
                        null,
                        lstLocations.getSelectedValue().getName());
                    
                    if (name != null) {
                        lstLocations.getSelectedValue().setName(name);
                        // Saves every selected row, but only the first one has been renamed; the
                        // others are written back with their current values.
                        saveSelectedLocations();
                        lstLocations.repaint();
                    }
                }
            }
        );
        mntmRename.setIcon(new ImageIcon(MainWindow.class.getResource("/com/bridario/resources/Rename-icon.png")));
        popupMenu.add(mntmRename);
        
        mntmRefresh = new JMenuItem("Refresh");
        mntmRefresh.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
        mntmRefresh.setIcon(new ImageIcon(MainWindow.class.getResource("/com/bridario/resources/Refresh-icon.png")));
        mntmRefresh.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    reloadLocations();
                }
            }
        );
        popupMenu.add(mntmRefresh);
        
        mntmRecentPhotos = new JMenuItem("Recent");
        mntmRecentPhotos.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Opens the browser with location -1, the same id the renderer labels as
                    // loading; other ids are shown by name.
                    new ImageBrowser(new Location(-1));
                }
            }
        );
        mntmRecentPhotos.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0));
        mntmRecentPhotos.setIcon(new ImageIcon(MainWindow.class.getResource("/com/bridario/resources/Recent-icon.png")));
        popupMenu.add(mntmRecentPhotos);
        
        mntmSearchPhotos = new JMenuItem("Search");
        mntmSearchPhotos.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0));
        mntmSearchPhotos.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Opens the browser with location -2.
                    new ImageBrowser(new Location(-2));
                }
            }
        );
        mntmSearchPhotos.setIcon(new ImageIcon(MainWindow.class.getResource("/com/bridario/resources/Search-icon.png")));
        popupMenu.add(mntmSearchPhotos);
        
        mntmSettings = new JMenuItem("Settings");
        mntmSettings.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F10, 0));
        mntmSettings.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    new SettingsWindow();
                }
            }
        );

        JMenu mnFilter = new JMenu("Filter");
        mnFilter.setIcon(new ImageIcon(MainWindow.class.getResource("/com/bridario/resources/Filter_icon.png")));
        popupMenu.add(mnFilter);

        mntmRemoveBlackwhitePhotos = new JMenuItem("Remove black&white photos");
        mntmRemoveBlackwhitePhotos.setIcon(new ImageIcon(MainWindow.class.getResource("/com/bridario/resources/Removebw-icon.png")));
        mntmRemoveBlackwhitePhotos.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Mode 0 is the one this item uses for black-and-white; the dark and bright
                    // items pass 1 and 2.
                    for (Location l : lstLocations.getSelectedValuesList())
                        new PhotoFilter(l.getId(), 0);
                }
            }
        );
        
        mntmInSet = new JMenuItem("In set");
        mntmInSet.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0));
        mntmInSet.setIcon(new ImageIcon(MainWindow.class.getResource("/com/bridario/resources/Check-icon.png")));
        mntmInSet.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // New flag is the opposite of the first selected location's flag, applied to
                    // all selected. Example: first in set, the rest not, gives all out of set.
                    setSelectedInclude(!lstLocations.getSelectedValue().isInset());
                    saveSelectedLocations();
                    // Reload refreshes the bold fonts and the status count, which depends on the
                    // in-set flags.
                    reloadLocations();
                }
            }
        );
        mnFilter.add(mntmInSet);
        mnFilter.add(mntmRemoveBlackwhitePhotos);

        mntmRemoveDarkPhotos = new JMenuItem("Remove dark photos");
        mntmRemoveDarkPhotos.setIcon(new ImageIcon(MainWindow.class.getResource("/com/bridario/resources/Removedark-icon.png")));
        mntmRemoveDarkPhotos.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    for (Location l : lstLocations.getSelectedValuesList())
                        new PhotoFilter(l.getId(), 1);
                }
            }
        );
        mnFilter.add(mntmRemoveDarkPhotos);
        
        mntmRemoveBrightPhotos = new JMenuItem("Remove bright photos");
        mntmRemoveBrightPhotos.setIcon(new ImageIcon(MainWindow.class.getResource("/com/bridario/resources/Removebright-icon.png")));
        mntmRemoveBrightPhotos.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    for (Location l : lstLocations.getSelectedValuesList())
                        new PhotoFilter(l.getId(), 2);
                }
            }
        );
        mnFilter.add(mntmRemoveBrightPhotos);
        
        mntmSettings.setIcon(new ImageIcon(MainWindow.class.getResource("/com/bridario/resources/Settings-icon.png")));
        popupMenu.add(mntmSettings);
        
        mntmExit = new JMenuItem("Exit");
        mntmExit.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
        mntmExit.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Exits at once without going through windowClosing.
                    System.exit(0);
                }
            }
        );
        
        mntmHelp = new JMenuItem("Help");
        mntmHelp.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    new HelpWindow();
                }
            }
        );
        mntmHelp.setIcon(new ImageIcon(MainWindow.class.getResource("/com/bridario/resources/Help-icon.png")));
        mntmHelp.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
        popupMenu.add(mntmHelp);
        mntmExit.setIcon(new ImageIcon(MainWindow.class.getResource("/com/bridario/resources/Exit-icon.png")));
        popupMenu.add(mntmExit);
        
        // Starts as a single space so the label keeps its height before any count is shown.
        lblStatus = new JLabel(" ");
        lblStatus.setBorder(new BevelBorder(BevelBorder.LOWERED, null, null, null, null));
        getContentPane().add(lblStatus, "cell 0 2,growx");
        
        btnShowMap.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    mntmMap.doClick();
                }
            }
        );
        
        lstLocations.addKeyListener(
            new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    switch (e.getKeyCode()) {
                    case KeyEvent.VK_ENTER:
                    case KeyEvent.VK_F3:
                        mntmBrowse.doClick();
                        break;
                    case KeyEvent.VK_CONTEXT_MENU:
                        // The menu key opens the popup at the list component's own position, not
                        // at a selected row.
                        popupMenu.show(e.getComponent(), e.getComponent().getX(), e.getComponent().getY());
                        break;
                    // Space toggles the in-set flag through the same item as the menu.
                    case KeyEvent.VK_SPACE:
                        mntmInSet.doClick();
                        break;
                    }
                }
            }
        );
        
        addWindowListener(
            new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    try {
                        // Closes the shared connection before EXIT_ON_CLOSE ends the program.
                        con.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        );

        // Loads the list before the timer starts, so getFilter already sees the in-set flags on
        // the first change.
        reloadLocations();

        // The zero delay is only a placeholder; restartTimer sets the real delay from preferences.
        timer = new Timer(0,
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    changeWallpaper();
                }
            }
        );
        restartTimer();
    }

    /**
     * Reads preferences under node "ultradesktop": autochange (default true), interval (default 3)
     * and intervalunits (default 2). Stopping first means a second call never leaves an old
     * schedule running; with autochange off the timer stays stopped.
     */
    static public void restartTimer() {
        timer.stop();
        if (Preferences.userRoot().node("ultradesktop").getBoolean("autochange", true)) {
            // Index 0, 1, 2 selects seconds, minutes or hours in milliseconds.
            int units[] = {1000, 60 * 1000, 60 * 60 * 1000};
            // Example with the defaults: 3 * units[2] = 3 * 3,600,000 = 10,800,000 ms, that is
            // three hours. An intervalunits value outside 0..2 throws here.
            timer.setDelay(Preferences.userRoot().node("ultradesktop").getInt("interval", 3) * units[Preferences.userRoot().node("ultradesktop").getInt("intervalunits", 2)]);
            // Without this the first change would come after the constructor's zero initial delay
            // instead of one full interval.
            timer.setInitialDelay(timer.getDelay());
            timer.start();
        }
    }

    /**
     * Rebuilds the whole list from the database, then refreshes the status count; any exception is
     * printed and the list may be left partly filled.
     */
    static public void reloadLocations() {
        try {
            // Selection is kept by position, so after rows are added or removed it lands on
            // whatever rows now hold those indices.
            int idx[] = lstLocations.getSelectedIndices();
            dlm.clear();
            
            Statement stmt = con.createStatement();
            // Subquery adds each location's photo count as column count; ORDER BY 1 sorts by the
            // first column, id.
            ResultSet rs = stmt.executeQuery("SELECT *, (SELECT COUNT(*) FROM photos p WHERE p.location_id=l.id) AS count FROM locations l ORDER BY 1");
            while (rs.next()) {
                Location loc = new Location();
                loc.setId(rs.getInt("id"));
                loc.setType(rs.getByte("type"));
                loc.setName(rs.getString("name"));
                loc.setDescription(rs.getString("description"));
                loc.setLat(rs.getFloat("lat"));
                loc.setLng(rs.getFloat("lng"));
                loc.setNelat(rs.getFloat("nelat"));
                loc.setNelng(rs.getFloat("nelng"));
                loc.setSwlat(rs.getFloat("swlat"));
                loc.setSwlng(rs.getFloat("swlng"));
                loc.setInset(rs.getBoolean("inset"));
                loc.setCount(rs.getInt("count"));
                dlm.addElement(loc);
            }
            rs.close();
            // Indices past the end of the new list are ignored by JList.
            lstLocations.setSelectedIndices(idx);
            lstLocations.repaint();
            
            Statement stSelectCount = con.createStatement();
            // Built after the model is refilled because getFilter reads the in-set flags from dlm.
            String sql =
            "SELECT count(*) FROM photos WHERE " + getFilter();
            ResultSet rsCount = stSelectCount.executeQuery(sql);
            if (rsCount.next())
                lblStatus.setText(rsCount.getInt(1) + " photos in set");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Adds a new location already in the set, hands it to LocationReader, and appends it to the
     * list model right away.
     */
    static public void addLocation(Location location) {
        location.setInset(true);
        new LocationReader(location);
        MainWindow.dlm.addElement(location);
        MainWindow.lstLocations.repaint();
    }
    

    /**
     * Only changes the objects in memory; saveSelectedLocations must be called to store them.
     */
    private void setSelectedInclude(boolean include) {
        for (Location l : lstLocations.getSelectedValuesList()) {
            l.setInset(include);
        }
    }
    
    private void deleteSelectedLocations() {
        // getSelectedValuesList returns a new list, so reloading the model inside the loop does
        // not disturb the iteration.
        for (Location o : lstLocations.getSelectedValuesList()) {
            try {
                PreparedStatement st = con.prepareStatement("DELETE FROM locations WHERE id=?");
                st.setInt(1, o.getId());
                st.executeUpdate();
                // Each row is committed alone; a failure rolls back just that row and the loop
                // goes on with the next one.
                con.commit();
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    con.rollback();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
            // Runs once per deleted location, so the list and count refresh after each row.
            reloadLocations();
        }
    }

    /**
     * Writes all stored columns of each selected location by id, one commit per row; a failed row
     * is rolled back and the rest are still saved.
     */
    private void saveSelectedLocations() {
        for (Location location : lstLocations.getSelectedValuesList()) {
            try {
                PreparedStatement st = con.prepareStatement("UPDATE locations SET (type, name, description, lat, lng, nelat, nelng, swlat, swlng, inset)=(?,?,?,?,?,?,?,?,?,?) WHERE id=?");
                st.setByte(1, location.getType());
                st.setString(2, location.getName());
                st.setString(3, location.getDescription());
                st.setFloat(4, location.getLat());
                st.setFloat(5, location.getLng());
                st.setFloat(6, location.getNelat());
                st.setFloat(7, location.getNelng());
                st.setFloat(8, location.getSwlat());
                st.setFloat(9, location.getSwlng());
                st.setBoolean(10, location.isInset());
                st.setInt(11, location.getId());
                st.executeUpdate();
                con.commit();
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    con.rollback();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds a SQL condition for the photos table. Starting from "true" lets each clause begin
     * with " and". Example: minsize on with defaults and locations 3 and 7 in set gives "true and
     * width>=640 and height>=480 and location_id in (3,7)".
     */
    private static String getFilter() {
        String filter = "true";
        if ((Preferences.userRoot().node("ultradesktop").getBoolean("minsize", false))) {
            filter += " and width>=" + Preferences.userRoot().node("ultradesktop").getInt("minwidth", 640) + " and height>=" + Preferences.userRoot().node("ultradesktop").getInt("minheight", 480);
        }

        if ((Preferences.userRoot().node("ultradesktop").getBoolean("maxsize", false))) {
            filter += " and width<=" + Preferences.userRoot().node("ultradesktop").getInt("maxwidth", 4096) + " and height<=" + Preferences.userRoot().node("ultradesktop").getInt("maxheight", 2304);
        }

        String lfilter = "";
        for (int i = 0; i < dlm.size(); i++) {
            if (dlm.get(i).isInset()) {
                lfilter += String.valueOf(dlm.get(i).getId()) + ",";
            }
        }
        // With no location in the set no location clause is added, so photos from every location
        // match.
        if (lfilter.length() > 0) {
            // substring drops the trailing comma left by the loop above.
            filter += " and location_id in (" + lfilter.substring(0, lfilter.length() - 1) + ")";
        }
        return filter;
    }
    
    /**
     * Picks a random photo that matches getFilter and is not marked used, and passes it to
     * WallpaperChanger; it does not set used itself.
     */
    private void changeWallpaper() {
        Statement stSelectRandomPhoto;
        try {
            stSelectRandomPhoto = MainWindow.con.createStatement();
            String sql = "SELECT count(*) FROM photos WHERE "+MainWindow.getFilter() + " and not used";
            ResultSet rsCount = stSelectRandomPhoto.executeQuery(sql);
            rsCount.next();
            // When every matching photo is used, all of them are marked unused again and
            // committed, so the cycle restarts over the same set.
            if (rsCount.getInt(1) == 0) {
                sql = "UPDATE photos SET used=false WHERE "+MainWindow.getFilter();
                stSelectRandomPhoto.executeUpdate(sql);
                MainWindow.con.commit();
            }
            // If no photo matches the filter at all, no row is returned and the wallpaper stays
            // unchanged.
            sql = "SELECT * FROM photos WHERE "+MainWindow.getFilter() + " and not used"+ " ORDER BY rand() LIMIT 1";
            ResultSet rsRandomPhoto = stSelectRandomPhoto.executeQuery(sql);
            if (rsRandomPhoto.next()) {
                Photo photo = new Photo(rsRandomPhoto.getInt("id"));
                new WallpaperChanger(photo);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * One label instance draws every cell, so each call must reset the text, icon, font and colors
     * or values from the previous cell would carry over.
     */
    class LocationListCellRenderer extends JLabel implements ListCellRenderer<Object> {
        private static final long serialVersionUID = -6363370113495354346L;
        
        public LocationListCellRenderer() {
            super();
        }
        
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            Location l = (Location)value;
            // JLabel is transparent by default; opaque is needed for the background colors below
            // to be painted.
            setOpaque(true);
            setToolTipText(l.getDescription());
            // Id -1 shows a loading text with the count instead of the name.
            if (l.getId() == -1) {
                setText("Loading photos, please wait ("+l.getCount()+" photos)");
                setIcon(new ImageIcon(MainWindow.class.getResource("/com/bridario/resources/Loading-icon.png")));
            } else {
                setText(l.getName()+" ("+l.getCount()+" photos)");
                // Icon is chosen by type code; 100 is the type set for local folders, and unknown
                // codes get the default icon.
                switch (l.getType()) {
                    case 3: {
                        setIcon(new ImageIcon(MainWindow.class.getResource("/com/bridario/resources/Flickr-userid-icon.png")));
                        break;
                    }
                    case 0: {
                        setIcon(new ImageIcon(MainWindow.class.getResource("/com/bridario/resources/Flickr-icon.png")));
                        break;
                    }
                    case 2: {
                        setIcon(new ImageIcon(MainWindow.class.getResource("/com/bridario/resources/Flickr-text-icon.png")));
                        break;
                    }
                    case 1: {
                        setIcon(new ImageIcon(MainWindow.class.getResource("/com/bridario/resources/Flickr-tag-icon.png")));
                        break;
                    }
                    case 4: {
                        setIcon(new ImageIcon(MainWindow.class.getResource("/com/bridario/resources/Unsplash-icon.png")));
                        break;
                    }
                    case 100: {
                        setIcon(new ImageIcon(MainWindow.class.getResource("/com/bridario/resources/LocalFolder-icon.png")));
                        break;
                    }
                    default:
                        setIcon(new ImageIcon(MainWindow.class.getResource("/com/bridario/resources/Default-icon.png")));
                }
            }
            if ((l.isInset())) {
                // Derives a new font from the current one, keeping name and size, so only the
                // weight changes between in-set and other rows.
                setFont(new Font(getFont().getName(), Font.BOLD, getFont().getSize()));
            } else {
                setFont(new Font(getFont().getName(), Font.PLAIN, getFont().getSize()));
            }
       	 
            // Uses the list's own colors so selected rows match the look and feel.
            if (isSelected) {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            } else {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }
            return this;
        }
    }
}
