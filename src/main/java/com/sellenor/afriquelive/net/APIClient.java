package com.sellenor.afriquelive.net;

import okhttp3.OkHttpClient;

/**
 * OkHttp clients for loading media pictures.
 */
public class APIClient {

	/**
	 * The same client as FeedAgent's: 60 s connect and read timeouts, with the platform's
	 * certificate and host name checks.
	 */
	public static OkHttpClient getOkHttpClient() {
		// Returns FeedAgent's client itself, so a change to that client's settings also applies to
		// picture loading.
		return FeedAgent.getOkHttpClient();
	}
}
