/*
 * Shows one photo in a window with an optional side panel of HTML details and links, and lets the
 * user zoom with the wheel, pan by dragging and step through photos of the same location. The
 * constructor builds the panel, popup menu and listeners, then calls loadPhoto. loadPhoto resets
 * zoom, picks the file path, clears img and starts a background thread that downloads into the
 * cache if needed, decodes the image and refreshes the info panel. The canvas paints either the
 * image, scaled to fit, multiplied by zoom and shifted by the drag offset, or a loading message
 * driven by downloading and percent. Keyboard shortcuts reach the same actions as the menu through
 * doClick.
 */
package com.bridario.ultradesktop;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class ImageViewer extends JFrame implements KeyListener{
	private static final long	serialVersionUID	= 8659485877321232688L;

	private BufferedImage		img;
	private JTextPane			txtDescription;
	private JScrollPane			spDescription;
	private JTextPane			txtInformation;
	private HyperlinkListener	hl;
	
	private Photo				photo;
	private File				file;
	private MyCanvas			canvas;
	private JPanel				panel;
	/**
	 * Download progress from 0 to 100, shown while downloading is true; the load thread writes it
	 * and paint reads it.
	 */
	private int					percent		= 0;
	private boolean				downloading	= false;
	/**
	 * Multiplier on top of the fit-to-window scale; the wheel listener keeps it between 1 and 25,
	 * and it is reset to 1 for each loaded photo.
	 */
	private float				zoom		= 1;
	
	/**
	 * Last mouse position during a drag, so each drag event adds only the movement since the
	 * previous event.
	 */
	private int					dragX, dragY;
	/**
	 * Pan offset in pixels, added to the image position; loadPhoto does not reset it, so panning
	 * carries over to the next photo.
	 */
	private int					dX			= 0, dY = 0;
	
	/**
	 * Background thread of the latest loadPhoto; Previous and Next check it so a new photo is not
	 * started while one is still loading.
	 */
	private Thread				t;
	private JPopupMenu			popupMenu;
	private JMenuItem			mnSetAsWallpaper;
	private JMenuItem			mnPrevious;
	private JMenuItem			mnNext;
	private JMenuItem			mnClose;
	private JMenuItem			mnSettings;
	
	public ImageViewer(Photo photo){
		this.photo = photo;
		
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		
		new FrameSaver("imageviewer", this, true);
		
		getContentPane().setBackground(Color.WHITE);
		
		setIconImage(Toolkit.getDefaultToolkit().getImage(ImageViewer.class.getResource("/com/bridario/resources/Imgviewer-icon.png")));

		setTitle(photo.getTitle() + " by " + photo.getOwnername() + " - Image Viewer");
		getContentPane().setLayout(new BorderLayout());
		
		setFocusTraversalKeysEnabled(false);
		
		canvas = new MyCanvas();

		panel = new JPanel();
		panel.setPreferredSize(new Dimension(280, 10));
		getContentPane().add(panel, BorderLayout.WEST);
		panel.setLayout(new BorderLayout(0, 0));
		
		
		
		// The info panel stays hidden unless the showphotoinfo preference in the ultradesktop node
		// is true; it defaults to false.
		if(!Preferences.userRoot().node("ultradesktop").getBoolean("showphotoinfo",false))panel.setVisible(false);
		
		txtInformation = new JTextPane();
		txtInformation.addHyperlinkListener(hl = new HyperlinkListener(){
			@Override
			public void hyperlinkUpdate(HyperlinkEvent e){
				if(e.getEventType()==HyperlinkEvent.EventType.ACTIVATED){
					if(e.getURL().getHost().equals("map")){
						String s = e.getURL().toString();
						float la = Float.valueOf(s.substring(s.indexOf("?")+1,s.indexOf("&")));
						float ln = Float.valueOf(s.substring(s.indexOf("&")+1,s.indexOf("$")));
						System.out.println(la);
						new MapWindow(la,ln);
					}else if(Desktop.isDesktopSupported()) {
						try {
							Desktop.getDesktop().browse(e.getURL().toURI());
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					
				}
			}
		});
		panel.add(txtInformation, BorderLayout.NORTH);
		txtInformation.setBorder(new EmptyBorder(4, 4, 4, 4));
		txtInformation.setContentType("text/html");
		txtInformation.setEditable(false);
		txtInformation.setBackground(getContentPane().getBackground());
		
		txtDescription = new JTextPane();
		txtDescription.setBorder(new EmptyBorder(4, 4, 4, 4));
		txtDescription.setEditable(false);
		txtDescription.setContentType("text/html");
		txtDescription.setBackground(getContentPane().getBackground());
		
		spDescription = new JScrollPane(txtDescription);
		panel.add(spDescription, BorderLayout.CENTER);
		spDescription.setBorder(null);
		
		txtDescription.addHyperlinkListener(hl);
		
		txtDescription.setText(photo.getDescription());
		txtDescription.setCaretPosition(0);
		
		popupMenu = new JPopupMenu();
		spDescription.add(popupMenu);
		
		
		mnSetAsWallpaper = new JMenuItem("Set as wallpaper");
		mnSetAsWallpaper.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.CTRL_MASK));
		mnSetAsWallpaper.setIcon(new ImageIcon(ImageViewer.class.getResource("/com/bridario/resources/Wallpaper-icon.png")));
		mnSetAsWallpaper.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// WallpaperChanger runs on its own thread so the event thread is not held while it
				// works.
				new Thread(new Runnable(){
					public void run(){
						new WallpaperChanger(ImageViewer.this.photo);
					}
				}).start();
			}
		});
		
		popupMenu.add(mnSetAsWallpaper);
		
		mnPrevious = new JMenuItem("Previous");
		mnPrevious.setIcon(new ImageIcon(ImageViewer.class.getResource("/com/bridario/resources/Previous-icon.png")));
		mnPrevious.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// Runs only when no load thread exists, or when the last one has finished and the
				// photo's location id is not -1, since the query steps within one location.
				if(t==null||(!t.isAlive()&&(photo.getLocation_id()!=-1))){
					loadPreviousPhoto();
				}
			}
		});
		mnPrevious.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP,0));
		popupMenu.add(mnPrevious);
		
		mnNext = new JMenuItem("Next");
		mnNext.setIcon(new ImageIcon(ImageViewer.class.getResource("/com/bridario/resources/Next-icon.png")));
		mnNext.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// Same guard as Previous.
				if(t==null||(!t.isAlive()&&(photo.getLocation_id()!=-1))){
					loadNextPhoto();
				}
			}
		});
		mnNext.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN,0));
		popupMenu.add(mnNext);
		
		mnClose = new JMenuItem("Close");
		mnClose.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				dispose();
			}
		});
		
		mnSettings = new JMenuItem("Settings");
		mnSettings.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F10,0));
		mnSettings.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){	
				new SettingsWindow();
			}
		});
		mnSettings.setIcon(new ImageIcon(ImageViewer.class.getResource("/com/bridario/resources/Settings-icon.png")));
		popupMenu.add(mnSettings);
		mnClose.setIcon(new ImageIcon(ImageViewer.class.getResource("/com/bridario/resources/Exit-icon.png")));
		mnClose.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0));
		popupMenu.add(mnClose);
		
		getContentPane().add(canvas, BorderLayout.CENTER);
		
		setFocusable(true);
		setFocusTraversalKeysEnabled(false);
		addKeyListener(this);

		
		setVisible(true);
		
		addMouseWheelListener(new MouseWheelListener(){
			@Override
			public void mouseWheelMoved(MouseWheelEvent e){
				// A positive rotation divides zoom by 1.1 and a negative one by 0.9: from 1, one
				// negative notch gives about 1.11, while one positive notch gives 0.91, which the
				// clamp raises back to 1.
				zoom=zoom/(1+(e.getWheelRotation()/10f));
				zoom=Math.min(Math.max(zoom,1f),25);
				canvas.repaint();
			}
		});
		
		addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent e){
				// A single right click opens the popup at the pointer.
				if(e.getButton() == MouseEvent.BUTTON3 && e.getClickCount() == 1)popupMenu.show(e.getComponent(),e.getX(),e.getY());
			}
			
			public void mousePressed(MouseEvent e){
				// Starting point for the first drag delta.
				dragX = e.getX();
				dragY = e.getY();
			}
		});
		
		addMouseMotionListener(new MouseMotionAdapter(){
			public void mouseDragged(MouseEvent e){
				dX += e.getX()-dragX;
				dragX = e.getX();
				dY += e.getY()-dragY;
				dragY = e.getY();
				canvas.repaint();
			}
			
		});
		
		loadPhoto();
	}
	
	private void loadPhoto(){
		// Zoom and the downloading flag restart for each photo; percent keeps its old value until
		// a new download writes it.
		zoom=1;
		downloading = false;
		
		// type 100 is a local file; other photos are cached by id
		if(photo.getType()==100){
			file=new File(photo.getSrc());
		}else{
			file=new File(System.getProperty("user.home") + "/" + "ultradesktop" + "/cache/photos/" + photo.getPhoto_id() + ".jpg");
		}
		
		// With img cleared, the canvas shows the loading message until the thread sets the new
		// image.
		if(img!=null)img=null;
		canvas.repaint();
		t = new Thread(new Runnable(){
			@Override
			public void run(){
				try{
					// Only remote photos that are not yet cached are downloaded; local files (type
					// 100) are read where they are.
					if(!file.exists()&&photo.getType()!=100){
						URL url = new URL(photo.getSrc());
						URLConnection conn = url.openConnection();
						conn.connect();
						// May be -1 when the server sends no length; the rename check below
						// accepts that case.
						int size = conn.getContentLength();
						
						downloading = true;
						
						InputStream is = conn.getInputStream();
						byte[] buffer = new byte[4096];
						// Data goes to a .part file first, so the cache file only appears after
						// the rename below.
						OutputStream os = new FileOutputStream(file.getPath() + ".part");
						int length = -1;
						int bytes = 0;
						while((length = is.read(buffer))>-1){
							os.write(buffer,0,length);
							bytes += length;
							// Rounded percentage, e.g. 2048 of 8192 bytes gives 25.
							percent = Math.round(((float)bytes*100)/size);
							canvas.repaint();
						}
						is.close();
						os.close();
						// a download that broke off stays a .part file, and is fetched again next time
						if(size<0||bytes==size)new File(file.getPath() + ".part").renameTo(file);
					}
					
					img = Photo.loadAndRotateImage(file);
					// Called again here so the Size line shows the length of the file that now
					// exists instead of ?.
					setInfo();
					
					// Only photos with a location id of 0 or more are added to the recent list.
					if(photo.getLocation_id()>=0)photo.addToRecent();
					
					canvas.repaint();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});
		t.start();
		
		// Fills the panel at once, before the image is loaded; Size reads ? while the file does
		// not exist yet, because its length is 0.
		setInfo();
	}
	
	private void setInfo(){
		String dateuploaded;
		try{
			// dateupload holds seconds since the epoch, hence the multiplication by 1000 to get
			// milliseconds; a missing or non-numeric value leaves the field empty.
			dateuploaded = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss z").format(new Date(Long.parseLong(photo.getDateupload())*1000L));
		}catch(Exception e){
			dateuploaded="";
		}
		
		// Title and owner link to their photo pages, Location links to the map form read by the
		// hyperlink listener, Filename links to the copy in the cache folder, and Size is
		// formatted by hrBytes.
		txtInformation.setText("<html><body style='white-space:nowrap; font-family:" + getContentPane().getFont().getName() + "; font-size:14;"
				+ ";'>" + "Title: <a href=\"https://www.flickr.com/photos/" + photo.getUserid() + "/" + photo.getPhoto_id() + "\">" + photo.getTitle() + "</a><br>" + "Owner: <a href=\"https://www.flickr.com/photos/" + photo.getUserid() + "\">" + photo.getOwnername() + "</a><br>" + "Location: <a href='http://map/?" + photo.getLat() + "&" + photo.getLng() + "$'>" + photo.getLat() + "," + photo.getLng() + "</a><br>" + "Filename: <a href=\"" + "file:///" + System.getProperty("user.home") + "/" + "ultradesktop" + "/cache/photos/" + file.getName() + "\">" + file.getName() + "</a><br>" + "Size: " + (file.length() > 0 ? hrBytes(file.length()) : "?") + "<br>" + "Resolution: " + photo.getWidth() + "x" + photo.getHeight() + "<br>" + "Taken: " + photo.getDatetaken() + "<br>" + "Uploaded: " + dateuploaded
		);
	}
	
	private void loadNextPhoto(){
		try{
			// The next photo is the one with the smallest id above the current id in the same
			// location; when there is none, nothing changes.
			PreparedStatement stSelectNextPhoto = MainWindow.con.prepareStatement("select * from photos where location_id=? and id>? order by id limit 1");
			stSelectNextPhoto.setInt(1,photo.getLocation_id());
			stSelectNextPhoto.setInt(2,photo.getId());
			ResultSet rs = stSelectNextPhoto.executeQuery();
			if(rs.next()){
				photo = new Photo(rs.getInt("id"));
				
				
				loadPhoto();
			}
		}catch(Exception e){
			
		}
	}
	
	private void loadPreviousPhoto(){
		try{
			// Mirror of loadNextPhoto: the largest id below the current one in the same location.
			PreparedStatement stSelectPreviousPhoto = MainWindow.con.prepareStatement("select * from photos where location_id=? and id<? order by id desc limit 1");
			stSelectPreviousPhoto.setInt(1,photo.getLocation_id());
			stSelectPreviousPhoto.setInt(2,photo.getId());
			ResultSet rs = stSelectPreviousPhoto.executeQuery();
			if(rs.next()){
				
				photo = new Photo(rs.getInt("id"));
				
				loadPhoto();
			}
		}catch(Exception e){
			
		}
	}
	
	/**
	 * Draws the photo or the loading message; all the state it reads lives in the outer
	 * ImageViewer.
	 */
	private class MyCanvas extends JPanel{
		private static final long	serialVersionUID	= -8176636296110036548L;
		
		public void paint(Graphics g){
			Graphics2D g2d = (Graphics2D)g;
			g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			g2d.setBackground(Color.WHITE);
			g2d.clearRect(0,0,canvas.getWidth(),canvas.getHeight());
			if(img!=null){
				int width = img.getWidth();
				int height = img.getHeight();
				
				// Fit-to-window factor, the smaller of the two ratios, so the whole image fits.
				// E.g. a 1600x900 image on an 800x600 canvas gives 0.5, then w 798 and h 448 after
				// the 2 px margin, drawn at x 1 and y 76 with zoom 1 and no pan.
				float scale = Math.min(((float)getWidth())/width,((float)getHeight())/height);
				
				int w = Math.round(scale*width)-2;
				int h = Math.round(scale*height)-2;
				
				// Zoom scales around the canvas centre, and the pan offset is added afterwards.
				g2d.drawImage(img,Math.round((getWidth()-w*zoom)/2)+dX,Math.round((getHeight()-h*zoom)/2)+dY,Math.round(w*zoom),Math.round(h*zoom),this);
			}else{
				// The percentage appears only once the thread has started a download.
				String s = "Loading image " + (downloading?(String.valueOf(percent) + "% ..."):" ...");
				
				// Centres the text using its measured bounds.
				g2d.drawString(s,Math.round((getWidth()-g2d.getFontMetrics().getStringBounds(s,g2d).getWidth())/2),Math.round((getHeight()-g2d.getFontMetrics().getStringBounds(s,g2d).getHeight())/2));
			}
		}
	}
	
	/**
	 * Formats a byte count with binary units. E.g. 1536: log(1536)/log(1024) ≈ 1.06 gives exp 1
	 * and prefix K, and 1536/1024 = 1.5, so the result is 1.5 KB; counts under 1024 print as plain
	 * bytes.
	 */
	public static String hrBytes(long bytes) {
		if (bytes < 1024) return bytes + " B";
		int exp = (int) (Math.log(bytes) / Math.log(1024));
		// exp 1 picks K and 2 picks M, up to 6 for E.
		String pre = ("KMGTPE").charAt(exp-1)+"";
		return String.format("%.1f %sB", bytes / Math.pow(1024, exp), pre);
	}

	@Override
	public void keyPressed(KeyEvent e) {
		 // Keys go through the menu items' doClick, so they get the same guards and actions as the
		 // menu.
		 switch (e.getKeyCode()) {
		 	case KeyEvent.VK_ESCAPE: mnClose.doClick(); break;
		 	case KeyEvent.VK_PAGE_DOWN: mnNext.doClick(); break;
		 	case KeyEvent.VK_PAGE_UP: mnPrevious.doClick(); break;
		 	// The context-menu key has no pointer position, so the popup opens at the component's
		 	// own position.
		 	case KeyEvent.VK_CONTEXT_MENU: popupMenu.show(e.getComponent(),e.getComponent().getX(),e.getComponent().getY()); break;
		 }
	}

	@Override
	public void keyReleased(KeyEvent e) {
		
	}

	@Override
	public void keyTyped(KeyEvent e) {
		
	}
}
