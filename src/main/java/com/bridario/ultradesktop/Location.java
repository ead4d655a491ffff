/*
 * Holds one location record: id, type, name, description, a lat/lng point, the ne and sw
 * coordinate pairs, an inset flag, a count and tags, with plain getters and setters. The
 * no-argument, id and name constructors set every other numeric field to zero, strings to empty
 * and inset to false, and leave tags null. The copy constructor copies every field, including
 * tags.
 */
package com.bridario.ultradesktop;

public class Location{
	private int				id;
	private byte			type;
	private String			name;
	private String			description;
	private float			lat;
	private float			lng;
	private float			nelat;
	private float			nelng;
	private float			swlat;
	private float			swlng;
	private boolean			inset;
	private int				count;
	private String			tags;
	
	public Location(){
		// Without an id argument, id starts at -1, as in the name constructor.
		id = -1;
		type = 0;
		description = "";
		name = "";
		lng = 0;
		lat = 0;
		swlng = 0;
		swlat = 0;
		nelng = 0;
		nelat = 0;
		inset = false;
		count = 0;
	}
	
	public Location(int id){
		this.id = id;
		type = 0;
		description = "";
		name = "";
		lng = 0;
		lat = 0;
		swlng = 0;
		swlat = 0;
		nelng = 0;
		nelat = 0;
		inset = false;
		count = 0;
	}
	
	public Location(String name){
		id = -1;
		type = 0;
		description = "";
		// name is first set to empty and then overwritten with the argument below, so a null
		// argument leaves name null.
		this.name = "";
		lng = 0;
		lat = 0;
		swlng = 0;
		swlat = 0;
		nelng = 0;
		nelat = 0;
		this.name = name;
		inset = false;
		count = 0;
	}
	
	/**
	 * Field-by-field copy; the String fields point to the same String objects as the source.
	 */
	public Location(Location location){
		id = location.id;
		type = location.type;
		name = location.name;
		description = location.description;
		lat = location.lat;
		lng = location.lng;
		nelat = location.nelat;
		nelng = location.nelng;
		swlat = location.swlat;
		swlng = location.swlng;
		inset = location.inset;
		count=location.count;
		tags = location.tags;
	}
	
	public int getId(){
		return id;
	}
	
	public void setId(int id){
		this.id = id;
	}
	
	public byte getType(){
		return type;
	}
	
	public void setType(byte type){
		this.type=type;
	}
	
	public String getName(){
		return name;
	}
	
	public void setName(String name){
		this.name = name;
	}
	
	public String getDescription(){
		return description;
	}
	
	public void setDescription(String description){
		this.description = description;
	}
	
	public float getLat(){
		return lat;
	}
	
	public void setLat(float lat){
		this.lat = lat;
	}
	
	public float getLng(){
		return lng;
	}
	
	public void setLng(float lng){
		this.lng = lng;
	}
	
	public float getNelat(){
		return nelat;
	}
	
	public void setNelat(float nelat){
		this.nelat = nelat;
	}
	
	public float getNelng(){
		return nelng;
	}
	
	public void setNelng(float nelng){
		this.nelng = nelng;
	}
	
	public float getSwlat(){
		return swlat;
	}
	
	public void setSwlat(float swlat){
		this.swlat = swlat;
	}
	
	public float getSwlng(){
		return swlng;
	}
	
	public void setSwlng(float swlng){
		this.swlng = swlng;
	}
	
	public boolean isInset(){
		return inset;
	}
	
	public void setInset(boolean isinset){
		inset = isinset;
	}
	
	public int getCount(){
		return count;
	}
	
	public void setCount(int count){
		this.count=count;
	}
	
	public String getTags(){
		return tags;
	}
	
	public void setTags(String tags){
		this.tags=tags;
	}
	
	/**
	 * Prints the point, the ne pair, the sw pair and the name on one line of standard output.
	 */
	public void showInfo(){
		System.out.println(lat + " " + lng + " " + nelat + " " + nelng + " " + swlat + " " + swlng + " " + "bounds changed " + name);
	}
	
	/**
	 * Prints a fixed greeting to standard output.
	 */
	public void hello(){
		System.out.println("hello");
	}
}
