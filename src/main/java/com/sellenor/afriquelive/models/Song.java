/*
 * Serializable song record with public mutable fields. toString prints only id, name, duration and
 * counter, leaving out url, artist, album and the rest.
 */
package com.sellenor.afriquelive.models;

import java.io.Serializable;

public class Song implements Serializable{
	public  String id;
	public  String name;
	public  String url;
	public  String duration;
	public  String artist;
	public  String albumPoster;
	public  String album;
	public  String mp3;
	public  float counter;
	public  String releaseDateAlbum;
	public  String bitrate;

	@Override
	public String toString() {
		return ("Response ["
				+ "id = "+id+
				" name="+name+
				" duration="+duration+
				" counter="+counter+
				"]");
	}

}
