package com.sellenor.afriquelive.net;

/**
 * Open Graph preview of a web page; empty strings for missing values.
 */
public class OpenGraphData {

	private final String title;
	private final String image;
	private final String domain;

	public OpenGraphData(String title, String image, String domain) {
		// Nulls become "", so the getters never return null.
		this.title = title == null ? "" : title;
		this.image = image == null ? "" : image;
		this.domain = domain == null ? "" : domain;
	}

	public String getTitle() {
		return title;
	}

	public String getImage() {
		return image;
	}

	public String getDomain() {
		return domain;
	}
}
