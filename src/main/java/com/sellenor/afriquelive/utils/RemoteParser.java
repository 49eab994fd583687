package com.sellenor.afriquelive.utils;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * REMOTE PARSER
 * 
 */
public class RemoteParser {
	
	private static final String TAG = RemoteParser.class.getName();
	
	private Context mContext;
	
	public RemoteParser(Context ctxt) {
		mContext = ctxt;
	}
	
	/**
	 * Parse l'entité (contenu) de httpResponse en objet JSON.
	 * 
	 * @param httpEntity
	 */
	public JSONObject parseResponse(HttpEntity httpEntity) {
		String responseJSON = null;
		JSONObject mResp = null;
		
		/**
		 *  Si le header de réponse est vide
		 */
		if (httpEntity == null)
			return mResp;
		
		/**
		 * Renvoie le contenu de la réponse.
		 */
		if (httpEntity != null) {
			try {
				responseJSON = retrieveInputString(httpEntity);
			} catch (IOException e) {
				e.printStackTrace();
				Log.d(TAG, "No response field ");
			}
		}
		
		/**
		 * Transformation du contenu de la réponse (entité) en Objet JSON.
		 */
		if (responseJSON != null) {
			// Newlines are removed before parsing the JSON.
			responseJSON = responseJSON.replace("\n", "");
			try {
				mResp = new JSONObject(responseJSON.trim());
			} catch (JSONException e) {
				e.printStackTrace();
				Log.d(TAG, "No response field ");
			}
		}
		
		// Null when the entity is missing, cannot be read, or is not a JSON object.
		return mResp;
	}
	
	/**
	 * 
	 * @param httpEntity
	 * @return String response
	 * @throws IOException
	 */
	protected String retrieveInputString(HttpEntity httpEntity)
			throws IOException {
		try {
			InputStream inputStream = httpEntity.getContent();

			int readBytes = 0;

			byte[] sBuffer = new byte[512];

			ByteArrayOutputStream content = new ByteArrayOutputStream();

			// Reads in 512-byte chunks until end of stream.
			while ((readBytes = inputStream.read(sBuffer)) != -1) {
				content.write(sBuffer, 0, readBytes);
			}

			// Decodes with the platform default charset.
			String resp = new String(content.toByteArray());
			return resp;

		} catch (IOException e) {
			// The original cause is dropped; only this message is passed on.
			throw new IOException("Problem communicating with the server");
		}
	}
	
}
