package com.sellenor.afriquelive.net;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Shared HTTP plumbing: one Apache client with a pooled, thread-safe connection manager, and
 * one TLS socket factory for HttpsURLConnection.
 */
public class HttpClientFactory {

	private static DefaultHttpClient client;
	private static SSLSocketFactory socketFactory;

	/**
	 * The one client of the app; it may be used from several threads at once.
	 */
	public static synchronized DefaultHttpClient getThreadSafeClient() {
		// Built lazily on the first call; synchronized keeps two threads from building two
		// clients.
		if (client == null) {
			DefaultHttpClient base = new DefaultHttpClient();
			// The pooling manager takes the default client's scheme registry, so http and https
			// keep their default ports and socket factories.
			PoolingClientConnectionManager manager = new PoolingClientConnectionManager(
					base.getConnectionManager().getSchemeRegistry());
			client = new DefaultHttpClient(manager, base.getParams());
		}
		return client;
	}

	/**
	 * A TLS socket factory that checks server certificates against the platform's trusted
	 * authorities.
	 */
	public static synchronized SSLSocketFactory getSocketFactory() throws KeyManagementException,
			NoSuchAlgorithmException, KeyStoreException {
		if (socketFactory == null) {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the platform's default trusted authorities.
			tmf.init((KeyStore) null);
			SSLContext context = SSLContext.getInstance("TLS");
			// Null key managers mean no client certificate is presented. A null random uses the
			// default source.
			context.init(null, tmf.getTrustManagers(), null);
			socketFactory = context.getSocketFactory();
		}
		return socketFactory;
	}
}
