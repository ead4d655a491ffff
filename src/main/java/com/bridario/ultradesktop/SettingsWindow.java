/*
 * A modal Swing dialog that edits the application's settings and stores them under the
 * "ultradesktop" node of the user Preferences tree. The constructor builds two tabs of MigLayout
 * panels, loads every control from stored preferences, starts a background thread that fills the
 * font list, and then shows the dialog. OK and Apply both run applySettings, which writes every
 * control back with saveSettings and then re-applies the stored photo and calls MainWindow to
 * reload. Each key is read in loadSettings and written in saveSettings, so a new setting needs the
 * same key in both.
 */
package com.bridario.ultradesktop;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.prefs.Preferences;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

/**
 * The controls are plain fields so that the constructor, the panel builders, loadSettings and
 * saveSettings can all reach them; every panel builder must run before loadSettings, which reads
 * every control.
 */
public class SettingsWindow extends JDialog {

	private static final long	serialVersionUID	= -338658366071563360L;
	private JLabel				lblImageScale;
	private JLabel				lblShowBy;
	private JLabel				lblTextPosition;
	private JLabel				lblX1;
	private JLabel				lblX2;
	private JLabel				lblHotKey;
	private JLabel				lblLoadBy;
	private JLabel				lblPages;
	private JComboBox<String>	cmbImageScale;
	private JComboBox<String>	cmbMinWidth;
	private JComboBox<String>	cmbMaxWidth;
	private JComboBox<String>	cmbInterval;
	private JComboBox<String>	cmbTextPosition;
	private JComboBox<String>	cmbMinHeight;
	private JComboBox<String>	cmbMaxHeight;
	private JComboBox<String>	cmbIntervalUnits;
	private JSpinner			spnShowBy;
	private JSpinner			spnLoadBy;
	private JSpinner			spnPages;
	private JTextField			txtHotKey;
	private JCheckBox			cbAutoChange;
	private JCheckBox			cbMinSize;
	private JCheckBox			cbMaxSize;
	private JCheckBox			cbOpenImageBrowser;
	private JPanel				pnAdvanced;
	private JCheckBox			cbShowPhotoInformation;
	private JCheckBox			cbCloseMapWindow;
	private JLabel				lblFont;
	private JComboBox<String>	cmbFontName;
	private JLabel				lblSize;
	private JSpinner			spnFontSize;
	private JLabel				lblStyle;
	private JComboBox<String>	cmbFontStyle;
	private JLabel				lblMargin;
	private JSpinner			spnTextMargin;
	/**
	 * Point size used by FontComboBoxRenderer for each font-name preview; it is kept equal to
	 * spnFontSize by that spinner's change listener.
	 */
	private int					fontsize			= 14;
	/**
	 * Style used by the previews; it holds a cmbFontStyle index, and indexes 0 to 3 equal
	 * Font.PLAIN, BOLD, ITALIC and BOLD|ITALIC, so an index serves directly as a style. For
	 * example, index 3 ("ITALIC BOLD") is 1|2.
	 */
	private int					fontstyle			= Font.BOLD;
	private JSpinner			spnBwLevel;
	private JLabel				lblDark;
	private JSpinner			spnDarkLevel;
	private JSpinner			spnBrightLevel;
	private JLabel				lblBright;
	private JTabbedPane			pnSettings;
	private JPanel				pnBasic;
	private JPanel				pnButtons;
	private JButton				btnApply;
	private JLabel				lblBwLevel;
	private JPanel				pnWallpaperText;
	private JLabel				lblLanguage;
	private JComboBox			cmbLanguage;
	private JPanel				pnOther;


	public SettingsWindow() {

		// The no-argument JDialog constructor gives the dialog a shared hidden owner frame, and
		// the icon is set on that frame through the cast below.
		setName("frmSettings");

		((Frame) this.getOwner())
				.setIconImage(Toolkit.getDefaultToolkit().getImage(SettingsWindow.class.getResource("/com/bridario/resources/SettingsWindow-icon.png")));
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		// The instance is not stored; it is only given the key "settingswindow" and this dialog.
		new FrameSaver("settingswindow", this, true);

		setModal(true);
		setTitle("Settings");

		setMinimumSize(new Dimension(400, 320));

		// Filled with font family names by the background thread at the end of the constructor,
		// and only then set on cmbFontName.
		final DefaultComboBoxModel<String> model = new DefaultComboBoxModel<String>();

		pnSettings = new JTabbedPane(JTabbedPane.TOP);
		getContentPane().add(pnSettings, BorderLayout.CENTER);

		pnBasic = new JPanel();
		pnSettings.addTab("Basic", null, pnBasic, null);

		pnAdvanced = new JPanel();
		pnSettings.addTab("Advanced", null, pnAdvanced, null);
		pnAdvanced.setLayout(new MigLayout("ins 2, gap 2", "[grow]", "[][][][]"));

		pnGeneral = new JPanel();
		pnGeneral.setBorder(new TitledBorder(null, "General", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		pnGeneral.setLayout(new MigLayout("ins 2, gap 2", "[grow]", "[][][][][]"));

		lblLanguage = new JLabel("Language");
		// "flowx" lays out each component added to the same cell left to right; the 70-pixel
		// minimum on each leading label or checkbox lines up the first controls of all rows.
		pnGeneral.add(lblLanguage, "flowx,cell 0 0");
		lblLanguage.setMinimumSize(new Dimension(70, 0));

		cmbLanguage = new JComboBox<String>();
		cmbLanguage.setModel(new DefaultComboBoxModel<String>(new String[] { "English" }));
		cmbLanguage.setSelectedIndex(0);
		pnGeneral.add(cmbLanguage, "cell 0 0,growx");

		lblImageScale = new JLabel("Image scale");
		pnGeneral.add(lblImageScale, "flowx,cell 0 1");
		lblImageScale.setMinimumSize(new Dimension(70, 0));

		cmbImageScale = new JComboBox<String>();
		pnGeneral.add(cmbImageScale, "cell 0 1,growx");
		cmbImageScale.setModel(new DefaultComboBoxModel<String>(new String[] { "Scale", "Fit", "Stretch" }));

		lblTextPosition = new JLabel("Text position");
		pnGeneral.add(lblTextPosition, "cell 0 1");

		cmbTextPosition = new JComboBox<String>();
		pnGeneral.add(cmbTextPosition, "cell 0 1,growx");
		cmbTextPosition.setModel(new DefaultComboBoxModel<String>(new String[] { "Top left", "Top right", "Bottom left", "Bottom right" }));

		cbMinSize = new JCheckBox("Min size");
		pnGeneral.add(cbMinSize, "flowx,cell 0 2");
		cbMinSize.setMinimumSize(new Dimension(70, 0));
		cbMinSize.setBorder(null);

		cmbMinWidth = new JComboBox<String>();
		pnGeneral.add(cmbMinWidth, "cell 0 2,growx");
		// The size boxes are editable, so any typed text is accepted here; saveSettings later
		// parses it with Integer.parseInt.
		cmbMinWidth.setEditable(true);
		cmbMinWidth.setModel(new DefaultComboBoxModel<String>(new String[] { "640", "1024", "1366", "1600", "1920", "2048", "2560", "4096" }));

		lblX1 = new JLabel("x");
		pnGeneral.add(lblX1, "cell 0 2");

		cmbMinHeight = new JComboBox<String>();
		pnGeneral.add(cmbMinHeight, "cell 0 2,growx");
		cmbMinHeight.setEditable(true);
		cmbMinHeight.setModel(new DefaultComboBoxModel<String>(new String[] { "480", "640", "720", "900", "1080", "1152", "1440", "2304" }));

		cbMaxSize = new JCheckBox("Max size");
		pnGeneral.add(cbMaxSize, "flowx,cell 0 3");
		cbMaxSize.setMinimumSize(new Dimension(70, 0));
		cbMaxSize.setBorder(null);

		cmbMaxWidth = new JComboBox<String>();
		pnGeneral.add(cmbMaxWidth, "cell 0 3,growx");
		cmbMaxWidth.setEditable(true);
		cmbMaxWidth.setModel(new DefaultComboBoxModel<String>(new String[] { "640", "1024", "1366", "1600", "1920", "2048", "2560", "4096" }));

		lblX2 = new JLabel("x");
		pnGeneral.add(lblX2, "cell 0 3");

		cmbMaxHeight = new JComboBox<String>();
		pnGeneral.add(cmbMaxHeight, "cell 0 3,growx");
		cmbMaxHeight.setEditable(true);
		cmbMaxHeight.setModel(new DefaultComboBoxModel<String>(new String[] { "480", "640", "720", "900", "1080", "1152", "1440", "2304" }));

		cbAutoChange = new JCheckBox("Interval");
		pnGeneral.add(cbAutoChange, "flowx,cell 0 4");
		cbAutoChange.setMinimumSize(new Dimension(70, 0));
		cbAutoChange.setBorder(null);

		cmbInterval = new JComboBox<String>();
		pnGeneral.add(cmbInterval, "cell 0 4,growx");

		cmbInterval.setEditable(true);
		cmbInterval.setModel(new DefaultComboBoxModel<String>(new String[] { "1", "2", "5", "10", "24", "60", "120" }));

		cmbIntervalUnits = new JComboBox<String>();
		pnGeneral.add(cmbIntervalUnits, "cell 0 4,growx");
		cmbIntervalUnits.setModel(new DefaultComboBoxModel<String>(new String[] { "Seconds", "Minutes", "Hours" }));

		lblHotKey = new JLabel("Hotkey");
		pnGeneral.add(lblHotKey, "cell 0 4");

		txtHotKey = new JTextField();
		pnGeneral.add(txtHotKey, "cell 0 4");
		// The hotkey label and field are built and wired but hidden, and saveSettings does not
		// store their text.
		txtHotKey.setVisible(false);

		txtHotKey.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent event) {
				// setEditable(false) below blocks typed text, so the caret is switched on here to
				// show that the field has focus.
				txtHotKey.getCaret().setVisible(true);
			}
		});

		txtHotKey.setEditable(false);
		txtHotKey.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// A lone modifier key has no character and is skipped; for Ctrl+Shift+A the field
				// shows "Ctrl+Shift+A", with modifiers always in Ctrl, Shift, Alt order.
				if (e.getKeyChar() != KeyEvent.CHAR_UNDEFINED) {
					txtHotKey.setText((e.isControlDown() ? "Ctrl+" : "") + (e.isShiftDown() ? "Shift+" : "") + (e.isAltDown() ? "Alt+" : "")
							+ KeyEvent.getKeyText(e.getKeyCode()));
				}
			}
		});
		txtHotKey.setColumns(10);
		lblHotKey.setVisible(false);

		pnBasic.setLayout(new MigLayout("ins 2, gap 2", "[412px,grow]", "[][]"));
		pnBasic.add(pnGeneral, "cell 0 0,growx,aligny top");

		// These builders add panels to pnBasic and pnAdvanced at fixed cells, so pnAdvanced's
		// layout must already exist.
		createPanelWindows();
		createPanelFetching();
		createPanelOther();
		createPanelWallpaperText();

		pnFilter = new JPanel();
		pnFilter.setBorder(new TitledBorder(null, "Filter", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		pnAdvanced.add(pnFilter, "cell 0 3,grow");
		pnFilter.setLayout(new MigLayout("ins 2, gap 2", "[grow]", "[18px]"));

		lblBwLevel = new JLabel("B&W level");
		pnFilter.add(lblBwLevel, "flowx,cell 0 0,alignx left,aligny center");
		// B&W level allows 0 to 100, default 2; the dark and bright ranges below meet at 383/384
		// and do not overlap.
		spnBwLevel = new JSpinner(new SpinnerNumberModel(2, 0, 100, 1));
		pnFilter.add(spnBwLevel, "cell 0 0,growx,aligny top");

		lblDark = new JLabel("Dark level");
		pnFilter.add(lblDark, "cell 0 0,alignx left,aligny center");

		spnDarkLevel = new JSpinner(new SpinnerNumberModel(150, 0, 383, 1));
		pnFilter.add(spnDarkLevel, "cell 0 0,growx,aligny top");

		lblBright = new JLabel("Bright level");
		pnFilter.add(lblBright, "cell 0 0,alignx left,aligny center");

		spnBrightLevel = new JSpinner(new SpinnerNumberModel(600, 384, 765, 1));
		pnFilter.add(spnBrightLevel, "cell 0 0,growx,aligny top");

		pnButtons = new JPanel();
		getContentPane().add(pnButtons, BorderLayout.SOUTH);

		JButton btnOk = new JButton("OK");
		pnButtons.add(btnOk);
		btnOk.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Settings are saved and applied before the dialog is disposed, so anything
				// applySettings starts sees the new values.
				applySettings();
				dispose();
			}
		});
		btnOk.setActionCommand("OK");
		// Enter in any control presses OK, which saves and closes.
		getRootPane().setDefaultButton(btnOk);

		btnApply = new JButton("Apply");
		btnApply.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				applySettings();
			}
		});
		pnButtons.add(btnApply);

		JButton btnCancel = new JButton("Cancel");
		pnButtons.add(btnCancel);
		btnCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		btnCancel.setActionCommand("Cancel");

		// Font families are collected in the background, then the saved font is selected
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs off the calling thread, so the constructor and loadSettings go on while
				// fonts are enumerated; until setModel is called the font box is empty.
				for (String f : GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames(getLocale())) {
					model.addElement(f);
				}

				cmbFontName.setModel(model);
				
				// getIndexOf returns -1 for a name that is not installed, and setSelectedIndex(-1)
				// then leaves no font selected, which saveSettings handles by keeping the stored
				// name.
				cmbFontName.setSelectedIndex(model.getIndexOf( Preferences.userRoot().node("ultradesktop").get("fontname",getContentPane().getFont().getName())));
			}
		});
		t.start();

		// Must come before setVisible: the dialog is modal, so setVisible blocks until it is
		// closed.
		loadSettings();
		// Because the dialog is modal, the constructor does not return until the user closes it
		// with OK, Cancel or the window close button.
		setVisible(true);

	}


	/**
	 * Writes everything first, so the wallpaper and MainWindow calls below read the new values
	 * from Preferences.
	 */
	private void applySettings() {
		saveSettings();

		// -1 is the default when "photo_id" is absent, so no wallpaper is rebuilt until a photo
		// has been stored; the Photo's own id is checked again before a WallpaperChanger is made.
		if (Preferences.userRoot().node("ultradesktop").getInt("photo_id", -1) != -1) {
			Photo photo = new Photo(Preferences.userRoot().node("ultradesktop").getInt("photo_id", -1));
			if (photo.getId() != -1) {
				new WallpaperChanger(photo);
			}
		}

		MainWindow.reloadLocations();
		MainWindow.restartTimer();
	}


	private void loadSettings() {
		// Stored indexes go to setSelectedIndex, which throws IllegalArgumentException if a stored
		// value is outside the list, so the stored value must stay a valid index.
		cmbImageScale.setSelectedIndex(Preferences.userRoot().node("ultradesktop").getInt("imagescale", 0));
		cmbTextPosition.setSelectedIndex(Preferences.userRoot().node("ultradesktop").getInt("textposition", 3));
		// The editable boxes get the stored number through the editor, not the list, so a value
		// missing from the list, such as the default 3, still shows; with units index 2 that is
		// "Hours".
		cmbInterval.getEditor().setItem(Preferences.userRoot().node("ultradesktop").getInt("interval", 3));
		cmbIntervalUnits.setSelectedIndex(Preferences.userRoot().node("ultradesktop").getInt("intervalunits", 2));
		cmbMinWidth.getEditor().setItem(Preferences.userRoot().node("ultradesktop").getInt("minwidth", 640));
		cmbMinHeight.getEditor().setItem(Preferences.userRoot().node("ultradesktop").getInt("minheight", 480));
		cmbMaxWidth.getEditor().setItem(Preferences.userRoot().node("ultradesktop").getInt("maxwidth", 4096));
		cmbMaxHeight.getEditor().setItem(Preferences.userRoot().node("ultradesktop").getInt("maxheight", 2304));

		cbMinSize.setSelected(Preferences.userRoot().node("ultradesktop").getBoolean("minsize", false));
		cbMaxSize.setSelected(Preferences.userRoot().node("ultradesktop").getBoolean("maxsize", false));
		cbAutoChange.setSelected(Preferences.userRoot().node("ultradesktop").getBoolean("autochange", true));

		spnShowBy.setValue(Preferences.userRoot().node("ultradesktop").getInt("showby", 100));
		spnLoadBy.setValue(Preferences.userRoot().node("ultradesktop").getInt("loadby", 250));
		// The default here is 2, and this call replaces the value createPanelFetching already set.
		spnPages.setValue(Preferences.userRoot().node("ultradesktop").getInt("pages", 2));

		cbOpenImageBrowser.setSelected(Preferences.userRoot().node("ultradesktop").getBoolean("openimagebrowser", true));
		cbShowPhotoInformation.setSelected(Preferences.userRoot().node("ultradesktop").getBoolean("showphotoinfo", false));
		cbCloseMapWindow.setSelected(Preferences.userRoot().node("ultradesktop").getBoolean("closemapwindow", true));

		spnFontSize.setValue(Preferences.userRoot().node("ultradesktop").getInt("fontsize", 14));
		// The default Font.BOLD is 1, which selects "BOLD"; the style box's action listener also
		// updates fontstyle.
		cmbFontStyle.setSelectedIndex(Preferences.userRoot().node("ultradesktop").getInt("fontstyle", Font.BOLD));
		spnTextMargin.setValue(Preferences.userRoot().node("ultradesktop").getInt("textmargin", 50));

		spnBwLevel.setValue(Preferences.userRoot().node("ultradesktop").getInt("bwlevel", 2));
		spnDarkLevel.setValue(Preferences.userRoot().node("ultradesktop").getInt("darklevel", 150));
		spnBrightLevel.setValue(Preferences.userRoot().node("ultradesktop").getInt("brightlevel", 600));
		cmbSortSearch.setSelectedIndex(Preferences.userRoot().node("ultradesktop").getInt("sortsearch", 0));
	}


	/**
	 * Each control is written to its own key in the "ultradesktop" node; the keys must match those
	 * read in loadSettings.
	 */
	private void saveSettings() {
		Preferences.userRoot().node("ultradesktop").putInt("imagescale", cmbImageScale.getSelectedIndex());
		Preferences.userRoot().node("ultradesktop").putInt("textposition", cmbTextPosition.getSelectedIndex());
		// Text in an editable box that is not a whole number makes parseInt throw
		// NumberFormatException, which stops the save at that key with earlier keys already
		// written.
		Preferences.userRoot().node("ultradesktop").putInt("interval", Integer.parseInt(cmbInterval.getEditor().getItem().toString()));
		Preferences.userRoot().node("ultradesktop").putInt("intervalunits", cmbIntervalUnits.getSelectedIndex());
		Preferences.userRoot().node("ultradesktop").putInt("minwidth", Integer.parseInt(cmbMinWidth.getEditor().getItem().toString()));
		Preferences.userRoot().node("ultradesktop").putInt("minheight", Integer.parseInt(cmbMinHeight.getEditor().getItem().toString()));
		Preferences.userRoot().node("ultradesktop").putInt("maxwidth", Integer.parseInt(cmbMaxWidth.getEditor().getItem().toString()));
		Preferences.userRoot().node("ultradesktop").putInt("maxheight", Integer.parseInt(cmbMaxHeight.getEditor().getItem().toString()));
		Preferences.userRoot().node("ultradesktop").putBoolean("minsize", cbMinSize.isSelected());
		Preferences.userRoot().node("ultradesktop").putBoolean("maxsize", cbMaxSize.isSelected());
		Preferences.userRoot().node("ultradesktop").putBoolean("autochange", cbAutoChange.isSelected());

		// The casts unbox the Integer held by each spinner's number model; every spinner here uses
		// int values, so no other number type appears.
		Preferences.userRoot().node("ultradesktop").putInt("showby", (int) spnShowBy.getValue());
		Preferences.userRoot().node("ultradesktop").putInt("loadby", ((int) spnLoadBy.getValue()));
		Preferences.userRoot().node("ultradesktop").putInt("pages", (int) spnPages.getValue());

		Preferences.userRoot().node("ultradesktop").putBoolean("openimagebrowser", cbOpenImageBrowser.isSelected());
		Preferences.userRoot().node("ultradesktop").putBoolean("showphotoinfo", cbShowPhotoInformation.isSelected());
		Preferences.userRoot().node("ultradesktop").putBoolean("closemapwindow", cbCloseMapWindow.isSelected());

		// no font is selected while the list loads, or when the saved one is not installed: it stays as saved
		if (cmbFontName.getSelectedItem() != null)
			Preferences.userRoot().node("ultradesktop").put("fontname", cmbFontName.getSelectedItem().toString());
		Preferences.userRoot().node("ultradesktop").putInt("fontsize", (int) spnFontSize.getValue());
		// The index is stored, not a Font constant; since indexes 0 to 3 equal the style values,
		// loadSettings can read it back as either.
		Preferences.userRoot().node("ultradesktop").putInt("fontstyle", cmbFontStyle.getSelectedIndex());
		Preferences.userRoot().node("ultradesktop").putInt("textmargin", (int) spnTextMargin.getValue());

		Preferences.userRoot().node("ultradesktop").putInt("bwlevel", (int) spnBwLevel.getValue());
		Preferences.userRoot().node("ultradesktop").putInt("darklevel", (int) spnDarkLevel.getValue());
		Preferences.userRoot().node("ultradesktop").putInt("brightlevel", (int) spnBrightLevel.getValue());
		Preferences.userRoot().node("ultradesktop").putInt("sortsearch", cmbSortSearch.getSelectedIndex());

		System.out.println(spnLoadBy.getValue());
	}


	/**
	 * Draws each font name in its own typeface, using the dialog's shared fontstyle and fontsize,
	 * so changes to the style box or the size spinner show in the list the next time it is
	 * painted.
	 */
	class FontComboBoxRenderer extends JLabel implements ListCellRenderer<Object> {

		private static final long	serialVersionUID	= 8410515965009428944L;


		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {

			// The list holds only font family names, so each value is cast to String.
			String fontname = (String) value;

			// A JLabel paints no background unless opaque, so without this the selection colour
			// would not show.
			setOpaque(true);
			setText(fontname);
			// A new Font is built for each painted cell; for "Serif" with fontstyle 1 and fontsize
			// 14 the row is drawn in bold 14-point Serif.
			setFont(new Font(fontname, fontstyle, fontsize));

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

	/**
	 * These fields are also set by the constructor and the panel builders; cmbSortSearch is read
	 * and written by loadSettings and saveSettings.
	 */
	private JPanel		pnFetching;
	private JPanel		pnFilter;
	private JPanel		pnGeneral;
	private JPanel		pnWindows;
	private JLabel		lblSort;
	private JComboBox	cmbSortSearch;


	private void createPanelWallpaperText() {
		pnWallpaperText = new JPanel();
		// Unlike the other groups, this border has an explicit etched line and black title text.
		pnWallpaperText.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "Wallpaper text", TitledBorder.LEADING,
				TitledBorder.TOP, null, new Color(0, 0, 0)));
		pnAdvanced.add(pnWallpaperText, "cell 0 2,grow");
		pnWallpaperText.setLayout(new MigLayout("ins 2, gap 2", "[grow,fill]", "[][]"));

		lblFont = new JLabel("Font name");
		pnWallpaperText.add(lblFont, "flowx,cell 0 0");

		lblSize = new JLabel("Size");
		pnWallpaperText.add(lblSize, "flowx,cell 0 1");

		// No model is given, so it holds unbounded Integer values; loadSettings sets the stored
		// size, 14 by default.
		spnFontSize = new JSpinner();
		pnWallpaperText.add(spnFontSize, "cell 0 1,growx");

		spnFontSize.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				fontsize = (int) spnFontSize.getValue();
			}
		});

		cmbFontName = new JComboBox<String>();
		pnWallpaperText.add(cmbFontName, "cell 0 0,growx");
		cmbFontName.setRenderer(new FontComboBoxRenderer());

		lblStyle = new JLabel("Style");
		pnWallpaperText.add(lblStyle, "cell 0 1");

		cmbFontStyle = new JComboBox<String>();
		pnWallpaperText.add(cmbFontStyle, "cell 0 1,growx");

		// The listener is added before the model is set, so setModel's selection of the first item
		// fires it and sets fontstyle to 0 (plain) until loadSettings picks the stored style.
		cmbFontStyle.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				fontstyle = cmbFontStyle.getSelectedIndex();
			}
		});
		cmbFontStyle.setModel(new DefaultComboBoxModel<String>(new String[] { "NORMAL", "BOLD", "ITALIC", "ITALIC BOLD" }));

		lblMargin = new JLabel("Margin");
		pnWallpaperText.add(lblMargin, "cell 0 1");

		spnTextMargin = new JSpinner();
		spnTextMargin.setMinimumSize(new Dimension(26, 22));
		spnTextMargin.setPreferredSize(new Dimension(26, 22));
		pnWallpaperText.add(spnTextMargin, "cell 0 1,growx");
	}


	private void createPanelOther() {
		pnOther = new JPanel();
		pnOther.setBorder(new TitledBorder(null, "Other", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		pnAdvanced.add(pnOther, "cell 0 1,grow");
		pnOther.setLayout(new MigLayout("ins 2, gap 2", "[grow]", "[]"));
		
		lblSort = new JLabel("Sort search");
		pnOther.add(lblSort, "flowx,cell 0 0");
		
		cmbSortSearch = new JComboBox();
		// The index of the chosen order is stored as "sortsearch", so a new entry should be added
		// at the end to keep stored indexes meaning the same.
		cmbSortSearch.setModel(new DefaultComboBoxModel(new String[] {"Interestingness desc", "Interestingness", "Date posted desc", "Date posted", "Date taken desc", "Date taken", "Relevance"}));
		pnOther.add(cmbSortSearch, "cell 0 0");
	}


	private void createPanelFetching() {
		pnFetching = new JPanel();
		pnFetching.setBorder(new TitledBorder(null, "Fetching", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		pnAdvanced.add(pnFetching, "cell 0 0,grow");
		pnFetching.setLayout(new MigLayout("ins 2, gap 2", "[grow,fill]", "[22px]"));

		lblShowBy = new JLabel("Show by");
		pnFetching.add(lblShowBy, "flowx,cell 0 0,aligny center");

		spnShowBy = new JSpinner();
		pnFetching.add(spnShowBy, "cell 0 0,growx,aligny top");
		spnShowBy.setMinimumSize(new Dimension(26, 22));
		// 1 to 1000 rows, default 100; loadSettings then sets the stored value.
		spnShowBy.setModel(new SpinnerNumberModel(100, 1, 1000, 1));
		spnShowBy.setPreferredSize(new Dimension(26, 22));

		lblLoadBy = new JLabel("Load by");
		pnFetching.add(lblLoadBy, "cell 0 0,aligny center");

		spnLoadBy = new JSpinner();
		pnFetching.add(spnLoadBy, "cell 0 0,growx,aligny top");
		spnLoadBy.setMinimumSize(new Dimension(26, 22));
		// The maximum equals the default, 250, so the spinner allows values from 10 up to 250.
		spnLoadBy.setModel(new SpinnerNumberModel(250, 10, 250, 1));
		spnLoadBy.setPreferredSize(new Dimension(26, 22));

		lblPages = new JLabel("Pages");
		pnFetching.add(lblPages, "cell 0 0,aligny center");

		spnPages = new JSpinner();
		pnFetching.add(spnPages, "cell 0 0,growx,aligny top");
		spnPages.setMinimumSize(new Dimension(26, 22));
		// The model's default is 5 and the stored value is read here with default 5, but
		// loadSettings runs later and sets the value again with default 2.
		spnPages.setModel(new SpinnerNumberModel(5, 1, 100, 1));
		spnPages.setPreferredSize(new Dimension(26, 22));
		spnPages.setValue(Preferences.userRoot().node("ultradesktop").getInt("pages", 5));
	}


	private void createPanelWindows() {
		pnWindows = new JPanel();
		pnWindows.setBorder(new TitledBorder(null, "Windows", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		// Goes in row 1 of the Basic tab, under the General panel in row 0.
		pnBasic.add(pnWindows, "cell 0 1,grow");
		pnWindows.setLayout(new MigLayout("ins 2, gap 2", "[grow]", "[][][]"));

		cbOpenImageBrowser = new JCheckBox("Open image browser after adding location");
		pnWindows.add(cbOpenImageBrowser, "cell 0 0,growx,aligny top");
		cbOpenImageBrowser.setToolTipText("Open image browser after adding location");
		cbOpenImageBrowser.setBorder(null);

		cbShowPhotoInformation = new JCheckBox("Show photo information");
		pnWindows.add(cbShowPhotoInformation, "cell 0 1,growx,aligny top");
		cbShowPhotoInformation.setToolTipText("Show photo information pane in Image Viewer");
		cbShowPhotoInformation.setBorder(null);

		cbCloseMapWindow = new JCheckBox("Close map window after adding location");
		pnWindows.add(cbCloseMapWindow, "cell 0 2,growx,aligny top");
		// The checkboxes' default borders are removed so that their text lines up with the other
		// panels' labels.
		cbCloseMapWindow.setBorder(null);
	}
}
