/*
 * Wraps a public list of Song objects, which stays null until it is assigned.
 */
package com.sellenor.afriquelive.models;

import java.util.List;

public class SongList{
	
	public List<Song> songs;

}
