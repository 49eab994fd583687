package com.sellenor.afriquelive.net;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads the Open Graph preview (og:title, og:image, site) of a web page.
 */
public class OpenGraph {

	private static final String TAG = "OpenGraph";
	private static final int TIMEOUT_MS = 10000;

	private final String mUrl;
	private final Logger mLogger;

	private OpenGraph(Builder builder) {
		mUrl = builder.url;
		mLogger = builder.logger;
	}

	/**
	 * Fetches the page (blocking) and returns its preview. A missing og:title falls back to the
	 * page title, then to ""; a missing og:image gives ""; the domain is the page's host.
	 */
	public OpenGraphData getOpenGraph() throws IOException {
		log("fetching " + mUrl);
		// Blocks until the page arrives or the 10 s timeout passes. Redirects are followed, so
		// doc.location() is the final address.
		Document doc = Jsoup.connect(mUrl).timeout(TIMEOUT_MS).followRedirects(true).get();

		String title = meta(doc, "og:title", false);
		if (title.equals(""))
			title = doc.title();
		String image = meta(doc, "og:image", true);

		String pageUrl = meta(doc, "og:url", true);
		// Without og:url, the final address after redirects gives the domain.
		if (pageUrl.equals(""))
			pageUrl = doc.location();
		String domain = "";
		try {
			domain = new URL(pageUrl).getHost();
		} catch (MalformedURLException e) {
			// A page address that does not parse falls back to the requested url. If that also
			// fails, the domain stays empty.
			try {
				domain = new URL(mUrl).getHost();
			} catch (MalformedURLException e2) {
			}
		}
		log("title=" + title + " image=" + image + " domain=" + domain);
		return new OpenGraphData(title, image, domain);
	}

	/** Value of a meta property (made absolute when it is a link), or "". */
	private static String meta(Document doc, String property, boolean link) {
		// Both the property= and name= forms match; the first element found wins.
		Element el = doc.select("meta[property=" + property + "], meta[name=" + property + "]").first();
		if (el == null)
			return "";
		// absUrl resolves a relative link against the page address and gives "" when it cannot, in
		// which case the raw attribute is used.
		String value = link ? el.absUrl("content") : "";
		if (value.equals(""))
			value = el.attr("content");
		return value.trim();
	}

	private void log(String msg) {
		if (mLogger != null)
			mLogger.log(TAG, msg);
	}

	public interface Logger {
		void log(String tag, String msg);
	}

	public static class Builder {
		private final String url;
		private Logger logger;

		public Builder(String url) {
			this.url = url;
		}

		public Builder logger(Logger logger) {
			this.logger = logger;
			return this;
		}

		public OpenGraph build() {
			return new OpenGraph(this);
		}
	}
}
