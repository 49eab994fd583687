package OkHttp3Downloader;

import android.net.Uri;

import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Downloader;

import java.io.IOException;

import okhttp3.OkHttpClient;

/**
 * Picasso downloader over the given OkHttp client; hands every call on to the (final)
 * picasso2-okhttp3-downloader class.
 */
public class OkHttp3Downloader_2 implements Downloader {

	/**
	 * Every Downloader call goes to this one wrapped downloader, so all loads share the client
	 * passed in.
	 */
	private final OkHttp3Downloader mDownloader;

	/**
	 * The client is passed through unchanged; its own setup decides how images are fetched.
	 */
	public OkHttp3Downloader_2(OkHttpClient client) {
		mDownloader = new OkHttp3Downloader(client);
	}

	@Override
	public Response load(Uri uri, int networkPolicy) throws IOException {
		return mDownloader.load(uri, networkPolicy);
	}

	@Override
	public void shutdown() {
		mDownloader.shutdown();
	}
}
