package com.sellenor.afriquelive.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * JSON helpers.
 */
public class JsonHelper {

	/**
	 * The object under key as a map: nested objects become maps, arrays lists and JSON null
	 * null. Throws JSONException when key is missing or not an object.
	 */
	public static Map<String, Object> getMap(JSONObject object, String key) throws JSONException {
		return toMap(object.getJSONObject(key));
	}

	private static Map<String, Object> toMap(JSONObject object) throws JSONException {
		// A HashMap, so the order of the keys in the JSON is not kept.
		Map<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String k = keys.next();
			map.put(k, fromJson(object.get(k)));
		}
		return map;
	}

	/**
	 * Recurses once per nesting level. Strings, numbers and booleans come back as the JSON library
	 * gives them.
	 */
	private static Object fromJson(Object value) throws JSONException {
		// JSONObject.NULL is a sentinel object, compared by identity and turned into Java null.
		if (value == JSONObject.NULL)
			return null;
		if (value instanceof JSONObject)
			return toMap((JSONObject) value);
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++)
				list.add(fromJson(array.get(i)));
			return list;
		}
		return value;
	}
}
