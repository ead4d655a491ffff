/*
 * Holds one photo's details, filled either from a row of the photos table over the shared
 * MainWindow.con connection or from a JSON object, and supplies the images shown for it. Both
 * filling constructors set a loading icon, which loadThumbnail later replaces on a background
 * thread with a 150 by 150 square before repainting the given component. addToRecent records the
 * photo in the database, and loadAndRotateImage turns a JPEG upright from its EXIF orientation
 * tag.
 */
package com.bridario.ultradesktop;

import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

import org.json.JSONObject;

public class Photo {
	private int id;
	private int width;
	private int height;
	private byte type;
	private String iconsrc;
	private String photo_id;
	private String src;
	private String userid;
	private String title;
	private String description;
	private String ownername;
	private String dateupload;
	private String datetaken;
	private int location_id;
	private Icon thumbnail;
	private float lat;
	private float lng;
	private Metadata metadata;
	private int orientation;
	
	/**
	 * Fields left unset keep Java defaults; location_id -1 is the same value the JSON constructor
	 * uses, and the empty strings keep the text getters from returning null.
	 */
	public Photo(){
		type=0;
		location_id=-1;
		description="";
		title="";
		userid="";
		src="";
		iconsrc="";
	}
	
	/**
	 * If no row has this id, id becomes -1; if the query throws before the row is read, the trace
	 * is printed and id stays 0, so getId() tells the cases apart.
	 */
	public Photo(int id){
		try {
			PreparedStatement stLoadPhoto = MainWindow.con.prepareStatement("SELECT * FROM photos WHERE id=?");
			stLoadPhoto.setInt(1, id);
			ResultSet rsPhoto = stLoadPhoto.executeQuery();
			if (rsPhoto.next()){
				this.id=id;
				setLocation_id(rsPhoto.getInt("location_id"));
				setType(rsPhoto.getByte("type"));
				setPhoto_id(rsPhoto.getString("photo_id"));
				setTitle(rsPhoto.getString("title"));
				setWidth(rsPhoto.getInt("width"));
				setHeight(rsPhoto.getInt("height"));
				setDescription(rsPhoto.getString("description"));
				setThumbnail(new ImageIcon(MainWindow.class.getResource("/com/bridario/resources/loading-icon-150.png")));
				setIconsrc(rsPhoto.getString("iconsrc"));
				setSrc(rsPhoto.getString("src"));
				setUserid(rsPhoto.getString("userid"));
				setLat(rsPhoto.getFloat("lat"));
				setLng(rsPhoto.getFloat("lng"));
				setOwnername(rsPhoto.getString("ownername"));
				setDateupload(rsPhoto.getString("dateupload"));
				setDatetaken(rsPhoto.getString("datetaken"));
			} else {
				this.id=-1;
			}
			rsPhoto.close();
		} catch (Exception e){
			e.printStackTrace();
		}	
		
	}
	
	/**
	 * Apart from the size keys, every key read here must be present, or org.json throws and the
	 * constructor fails.
	 */
	public Photo(JSONObject object){
		location_id=-1;
		setPhoto_id(object.getString("id"));
		setTitle(object.getString("title"));
		// Takes the largest size given, trying the o keys, then k, then l; a missing key in one
		// tier drops to the next, and with none the size is 0 by 0 and src is empty.
		try {
			setWidth(object.getInt("width_o"));
			setHeight(object.getInt("height_o"));
			setSrc(object.getString("url_o"));
		} catch (Exception e){
			try {
				setWidth(object.getInt("width_k"));
				setHeight(object.getInt("height_k"));
				setSrc(object.getString("url_k"));
			} catch (Exception e1){
				try {
					setWidth(object.getInt("width_l"));
					setHeight(object.getInt("height_l"));
					setSrc(object.getString("url_l"));
				} catch (Exception e2){
					setWidth(0);
					setHeight(0);
					setSrc("");
				}
			}
		}
		setDescription(object.getJSONObject("description").getString("_content"));
		setIconsrc(object.getString("url_q"));
		setThumbnail(new ImageIcon(MainWindow.class.getResource("/com/bridario/resources/loading-icon-150.png")));
		setUserid(object.getString("owner"));
		setLat((float)object.getDouble("latitude"));
		setLng((float)object.getDouble("longitude"));
		setOwnername(object.getString("ownername"));
		setDateupload(object.getString("dateupload"));
		setDatetaken(object.getString("datetaken"));
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public Byte getType() {
		return type;
	}

	public void setType(Byte type) {
		this.type = type;
	}

	public String getIconsrc() {
		return iconsrc;
	}

	public void setIconsrc(String iconsrc) {
		this.iconsrc = iconsrc;
	}

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Icon getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(Icon icon) {
		this.thumbnail = icon;
	}

	public Float getLat() {
		return lat;
	}

	public void setLat(Float lat) {
		this.lat = lat;
	}

	public Float getLng() {
		return lng;
	}

	public void setLng(Float lng) {
		this.lng = lng;
	}

	public String getOwnername() {
		return ownername;
	}

	public void setOwnername(String ownername) {
		this.ownername = ownername;
	}

	public String getDateupload() {
		return dateupload;
	}

	public void setDateupload(String dateupload) {
		this.dateupload = dateupload;
	}

	public String getDatetaken() {
		return datetaken;
	}

	public void setDatetaken(String datetaken) {
		this.datetaken = datetaken;
	}

	public String getPhoto_id() {
		return photo_id;
	}

	public void setPhoto_id(String photo_id) {
		this.photo_id = photo_id;
	}

	public int getLocation_id() {
		return location_id;
	}

	public void setLocation_id(int location_id) {
		this.location_id = location_id;
	}

	public Metadata getMetadata() {
		return metadata;
	}

	public void setMetadata(Metadata metadata) {
		this.metadata = metadata;
	}

	public int getOrientation() {
		return orientation;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	/**
	 * Keeps the orientation of the last metadata directory holding the tag, or 1 if none has it.
	 * Exceptions are swallowed, so a non-JPEG comes back unrotated and an unreadable file gives
	 * null.
	 */
	public static BufferedImage loadAndRotateImage(File file){
		BufferedImage img=null;
		try {
			img=ImageIO.read(file);
			int orientation=1;
			Metadata metadata= JpegMetadataReader.readMetadata(file);
			Iterator<Directory> iterator = metadata.getDirectories().iterator();
			
			while (iterator.hasNext()){
				Directory directory= iterator.next();
				if (directory.containsTag(ExifIFD0Directory.TAG_ORIENTATION)){
					orientation=directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
				}
			}
			
			// Only 3, 6 and 8 are handled; other values, mirrored ones included, leave the image
			// as read.
			switch (orientation){
				case 1: break; // 0 => 0
				case 3: {
							AffineTransform at=new AffineTransform();
							// Rotating 180 degrees sends (x, y) to (-x, -y), and the translation
							// brings it to (w-x, h-y), so the top-left pixel of a 400 by 300 image
							// ends at the bottom-right.
							at.translate(img.getWidth(), img.getHeight());
							at.rotate(Math.toRadians(180));
							AffineTransformOp ato=new AffineTransformOp(at, AffineTransformOp.TYPE_BILINEAR);
							img=ato.filter(img,null);
						}; break; // 180
				case 6: {
							AffineTransform at=new AffineTransform();
							// Together these map (x, y) to (h-y, x): a 400 by 300 image becomes
							// 300 by 400 with its top-left pixel at the top-right.
							at.translate(img.getHeight(), 0);
							at.rotate(Math.toRadians(90));
							AffineTransformOp ato=new AffineTransformOp(at, AffineTransformOp.TYPE_BILINEAR);
							img=ato.filter(img,null);
						}; break; // 90
				case 8: {
							AffineTransform at=new AffineTransform();
							// Together these map (x, y) to (y, w-x): a 400 by 300 image becomes
							// 300 by 400 with its top-left pixel at the bottom-left.
							at.translate(0, img.getWidth());
							at.rotate(Math.toRadians(270));
							AffineTransformOp ato=new AffineTransformOp(at, AffineTransformOp.TYPE_BILINEAR);
							img=ato.filter(img,null);
						}; break; // 270
			}
		} catch (Exception e){}
		return img;
	}
	
	/**
	 * Height comes before width. The scaled image is drawn into a new ARGB image, so the result is
	 * exactly width by height.
	 */
	private static BufferedImage resizeImage(BufferedImage img, int height, int width){
		
		Image tmp=img.getScaledInstance(width, height, Image.SCALE_SMOOTH);
		BufferedImage resized = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

	    Graphics2D g2d = resized.createGraphics();
	    g2d.drawImage(tmp, 0, 0, null);
	    g2d.dispose();
	    return resized;
	}
	
	/**
	 * Crops the centred square whose side is the shorter edge: 400 by 300 starts at x 50, and 401
	 * by 300 also starts at 50 through integer division, leaving one extra column on the right.
	 */
	private static BufferedImage createSquareImage(BufferedImage img){
		if (img.getWidth()>img.getHeight())
			return img.getSubimage((img.getWidth()-img.getHeight())/2, 0, img.getHeight(), img.getHeight());
		else 
			return img.getSubimage(0, (img.getHeight()-img.getWidth())/2, img.getWidth(), img.getWidth());
	}	
	
	
	/**
	 * After marking the photo used, the delete keeps only the newest 1000 ids of recent_photos and
	 * drops any earlier entry for this photo, so the insert leaves exactly one entry for it; all
	 * three steps share one commit.
	 */
	public void addToRecent(){
		try {
			PreparedStatement stUpdatePhoto  = MainWindow.con.prepareStatement("UPDATE photos SET used=true WHERE id=?");
			stUpdatePhoto.setInt(1, id);
			stUpdatePhoto.executeUpdate();
			stUpdatePhoto  = MainWindow.con.prepareStatement("DELETE FROM recent_photos WHERE id NOT IN (SELECT id FROM recent_photos ORDER BY id DESC LIMIT 1000) OR photo_id=?");
			stUpdatePhoto.setInt(1, id);
			stUpdatePhoto.executeUpdate();
			stUpdatePhoto  = MainWindow.con.prepareStatement("INSERT INTO recent_photos (photo_id) VALUES(?)");
			stUpdatePhoto.setInt(1, id);
			stUpdatePhoto.executeUpdate();
			MainWindow.con.commit();
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	// a download that broke off is not kept, and is fetched again next time
	static byte[] download(String src) throws IOException{
		URLConnection conn=new URL(src).openConnection();
		InputStream is=conn.getInputStream();
		byte[] bytes=is.readAllBytes();
		is.close();
		// A negative length means the server sent none and the check is skipped; with a header of
		// 5000 and 3200 bytes read, this throws.
		if (conn.getContentLengthLong()>=0&&bytes.length!=conn.getContentLengthLong()) throw new IOException("Download of "+src+" broke off after "+bytes.length+" bytes");
		return bytes;
	}
	
	public void loadThumbnail(final JComponent component){
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// Type 100 means src is a local file; it is cropped and scaled on every call,
					// with no cache.
					if (getType()==100){
						BufferedImage img=ImageIO.read(new File(getSrc()));
						if (img.getWidth()>img.getHeight())
							img=img.getSubimage((img.getWidth()-img.getHeight())/2, 0, img.getHeight(), img.getHeight());
						else 
							img=img.getSubimage(0, (img.getHeight()-img.getWidth())/2, img.getWidth(), img.getWidth());
						setThumbnail(new ImageIcon(img.getScaledInstance(150, 150, Image.SCALE_SMOOTH)));
					} else {
						// A cached thumbnail is used as is; only a missing file triggers a
						// download.
						File f=new File(System.getProperty("user.home")+"/"+"ultradesktop"+"/cache/thumbs/"+getPhoto_id()+".jpg");
						if (!f.exists()){
							BufferedImage img=ImageIO.read(new ByteArrayInputStream(download(getIconsrc())));
							// Crop and resize run only when needed: a 150 by 150 download is
							// written unchanged, a 200 by 150 one is only cropped.
							if (img.getWidth()!=img.getHeight()) img=createSquareImage(img);
							if (img.getWidth()!=150) img=resizeImage(img, 150, 150);
							ImageIO.write(img,"jpg",f);
						} 
						setThumbnail(new ImageIcon(f.getAbsolutePath()));
					}
				} catch (Exception e){
					e.printStackTrace();
				}
				// Runs after a failure too, in which case the loading icon remains.
				component.repaint();
			}
		});
		t.start();
		
	}
	
}
