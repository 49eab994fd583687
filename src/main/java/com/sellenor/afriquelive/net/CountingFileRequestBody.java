/*
 * Streams the file into OkHttp's sink in 2048-byte reads and flushes after each one. The
 * percentage therefore follows the data pushed out of the buffer.
 */
package com.sellenor.afriquelive.net;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * Uploads a file and reports to the listener, if any, how much of it was sent, in percent.
 */
public class CountingFileRequestBody extends RequestBody {

	private static final int SEGMENT_SIZE = 2048;

	private final File file;
	private final String contentType;
	private final ProgressListener listener;

	public CountingFileRequestBody(File file, String contentType, ProgressListener listener) {
		this.file = file;
		this.contentType = contentType;
		this.listener = listener;
	}

	@Override
	public MediaType contentType() {
		return MediaType.parse(contentType);
	}

	@Override
	public long contentLength() {
		return file.length();
	}

	@Override
	public void writeTo(BufferedSink sink) throws IOException {
		long length = contentLength();
		Source source = null;
		try {
			source = Okio.source(file);
			long total = 0;
			long read;
			int lastProgress = -1;
			// Reads straight into the sink's buffer, so no extra copy is made; the loop ends when
			// the file's source returns -1.
			while ((read = source.read(sink.buffer(), SEGMENT_SIZE)) != -1) {
				total += read;
				sink.flush();
				if (listener != null) {
					// Integer percent, e.g. 6144 of 10000 bytes gives 61; the length check keeps a
					// zero length from dividing by zero.
					int progress = length > 0 ? (int) (total * 100 / length) : 100;
					// Several reads can land on the same percent, and this check reports each
					// value only once.
					if (progress != lastProgress) {
						lastProgress = progress;
						listener.transferred(progress);
					}
				}
			}
		} finally {
			// Closes the file even when a write or flush throws.
			if (source != null)
				source.close();
		}
	}

	public interface ProgressListener {
		void transferred(int progress);
	}
}
