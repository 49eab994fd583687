/*
 * Collects the href values of ref elements that follow an entry start tag in an XML string, using
 * an Android XmlPullParser. parsing creates a fresh result list and parser, then steps through the
 * events and hands each one to parseTag. parseTag reads the current event from the shared parser
 * field and appends matches to the shared list, so both depend on fields that each parse sets. A
 * parser or I/O error ends the walk and returns whatever was already found.
 */
package com.sellenor.afriquelive.utils;

import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AsxParser {
	
	XmlPullParser xmlpullparser;
	/**
	 * Set at the first entry start tag and cleared only at START_DOCUMENT, so a ref anywhere after
	 * that tag counts, even outside the entry.
	 */
	boolean start_entry=false;
	ArrayList<String> entryList=null;
	
	public ArrayList<String> parsing(String xml){

		entryList=new ArrayList<String>();
		try {
			XmlPullParserFactory factory = null;
			factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			xmlpullparser = factory.newPullParser();				
			xmlpullparser.setInput(new StringReader (xml));
			
			// START_DOCUMENT is 0, so if getEventType fails the loop still starts as if at the
			// document start.
			int eventType = 0;
			try {
				eventType = xmlpullparser.getEventType();
			} catch (XmlPullParserException e2) {
				// Erreur ignorée : on garde le type d'événement courant
			}

			// If next() fails, the loop stops and the refs found so far are returned.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				parseTag(eventType);
				try {
					eventType = xmlpullparser.next();
				} catch (XmlPullParserException | IOException e1) {
					// En cas d'erreur, on arrête la lecture
					break;
				}
			}
			return entryList;

		} catch (Exception e) {
			// En cas d'erreur, on renvoie les entrées déjà trouvées
        }
		return entryList;
	}
	void parseTag(int eventType) {

		switch (eventType) {
		case XmlPullParser.START_DOCUMENT: {
			start_entry=false;	
		}
		break;

		case XmlPullParser.START_TAG: {
			if(xmlpullparser.getName() != null){
			if (xmlpullparser.getName().equalsIgnoreCase("entry"))
			{
				start_entry=true;
			}
			if (start_entry == true && xmlpullparser.getName() != null && xmlpullparser.getName().equalsIgnoreCase("ref")) {
				// HREF is tried before href, so a ref carrying both adds one URL.
				if(xmlpullparser.getAttributeValue(null, "HREF")!=null)
        	{
					entryList.add(xmlpullparser.getAttributeValue(null, "HREF"));
				Log.i("", "entry : "+xmlpullparser.getAttributeValue(null, "HREF"));
        	}
				else if(xmlpullparser.getAttributeValue(null, "href")!=null){
					entryList.add(xmlpullparser.getAttributeValue(null, "href"));
				Log.i("", "entry : "+xmlpullparser.getAttributeValue(null, "href"));
        	}
			}
			}	
			Log.i("", "START_TAG : " + xmlpullparser.getName());
			Log.i("", "Attribute Name : " + xmlpullparser.getAttributeValue(null, "HREF"));
		} break;

		case XmlPullParser.END_TAG: {
			Log.i("", "END_TAG : " + xmlpullparser.getName());
			}
		break;

		case XmlPullParser.TEXT: {
			String output = xmlpullparser.getText();
			Log.i("valuee : ", "" + output);
		}	
		break;
		}
	}

}
