/*
 * Linked list of feed item maps that treats items with equal titles as duplicates. addIfLonger
 * appends an item whose title is new. A same-titled new item replaces the stored one, which is
 * removed first, only when it has a description and the stored description is empty or shorter.
 * contains matches on title alone, and stored items need a non-null title.
 */
package com.sellenor.afriquelive.utils;

import java.util.HashMap;
import java.util.LinkedList;

public class FeedArrayList<E> extends LinkedList<E> {
	
	public void addIfLonger(Object object) {
		if (isLonger(object))
			add((E) object);
	}
	private boolean isLonger(Object object) {
		HashMap<String, String> entry, search;
		String entry_title, search_title, entry_desc, search_desc;
		boolean found = true;
		
		search = (HashMap<String, String>) object;
		
		for (int i=0, j=size(); i<j; i++) {
			entry = (HashMap<String, String>) get(i);
			
			entry_title  = entry.get("title");
			search_title = search.get("title");
			
			entry_desc = entry.get("description");
			search_desc = search.get("description");
				
			if (entry_title.equals(search_title)) {
				if(search_desc == null || search_desc.equals("")) {
					found = false;
					break;
				}
				
				if(entry_desc == null || entry_desc.equals("")) {
					remove(i);
					break;
				}

				// E.g. a stored description of 10 characters and a new one of 12: the old item
				// goes and the new one is appended at the end; at 12 versus 12 nothing changes.
				if((search_desc.length() > entry_desc.length())) {
						remove(i);
						break;
				}
				found = false;
				break;
			}
		}
		return found;
	}
	@Override
	public boolean contains(Object object) {
		HashMap<String, String> entry, search;
		String entry_title, search_title;
		boolean found = false;
		
		search = (HashMap<String, String>) object;
		
		for (int i=0, j=size(); i<j; i++) {
			entry = (HashMap<String, String>) get(i);
			
			entry_title  = entry.get("title");
			search_title = search.get("title");
			
			if (entry_title.equals(search_title)) {
				found = true;
				break;
			}
		}
		
		return found;
	}
}
