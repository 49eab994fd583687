package com.sellenor.afriquelive.net;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/**
 * OkHttp clients for loading media pictures.
 */
public class APIClient {

	/**
	 * A new client with 60 s connect and read timeouts that accepts every server certificate and
	 * host name, so pictures on hosts with self-signed or mismatched certificates still load.
	 */
	public static OkHttpClient getUnsafeOkHttpClient() {
		try {
			final X509TrustManager trustAll = new X509TrustManager() {
				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			};
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, new TrustManager[] { trustAll }, new SecureRandom());

			// Each call builds a new client with its own connection pool, so the client a caller
			// gets is meant to be kept and reused.
			return new OkHttpClient.Builder()
					.sslSocketFactory(sslContext.getSocketFactory(), trustAll)
					.hostnameVerifier(new HostnameVerifier() {
						@Override
						public boolean verify(String hostname, SSLSession session) {
							return true;
						}
					})
					.connectTimeout(60, TimeUnit.SECONDS)
					.readTimeout(60, TimeUnit.SECONDS)
					.build();
		} catch (Exception e) {
			// Checked failures from getInstance or init are rethrown unchecked, so callers need no
			// try block.
			throw new RuntimeException(e);
		}
	}
}
