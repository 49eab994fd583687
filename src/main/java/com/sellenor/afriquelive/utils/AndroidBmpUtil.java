/*
 * Builds a complete BMP in one byte array and writes it with a single call: a 14-byte file header,
 * a 40-byte info header, then the pixel rows. Multi-byte header fields are stored little-endian by
 * putInt and putShort. save returns false on null input or on a failed write.
 */
package com.sellenor.afriquelive.utils;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a Bitmap as an uncompressed 24-bit BMP file.
 */
public class AndroidBmpUtil {

	private static final int FILE_HEADER_SIZE = 14;
	private static final int INFO_HEADER_SIZE = 40;

	/**
	 * Returns true when the file was written.
	 */
	public boolean save(Bitmap bitmap, String path) {
		if (bitmap == null || path == null)
			return false;
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// each row is padded to a multiple of 4 bytes
		int rowSize = (width * 3 + 3) & ~3;
		// Example: width 5 needs 15 bytes per row, which rounds up to 16; at height 2 the image is
		// 32 bytes.
		int imageSize = rowSize * height;
		int fileSize = FILE_HEADER_SIZE + INFO_HEADER_SIZE + imageSize;

		byte[] data = new byte[fileSize];
		// file header
		data[0] = 'B';
		data[1] = 'M';
		// Total file size, then the pixel data offset of 54.
		putInt(data, 2, fileSize);
		putInt(data, 10, FILE_HEADER_SIZE + INFO_HEADER_SIZE);
		// info header
		putInt(data, 14, INFO_HEADER_SIZE);
		putInt(data, 18, width);
		putInt(data, 22, height);
		// One plane, 24 bits per pixel, and compression 0 (uncompressed).
		putShort(data, 26, 1);
		putShort(data, 28, 24);
		putInt(data, 30, 0);
		putInt(data, 34, imageSize);
		putInt(data, 38, 2835);
		putInt(data, 42, 2835);

		// rows are stored bottom-up, pixels as blue, green, red
		int[] pixels = new int[width];
		int offset = FILE_HEADER_SIZE + INFO_HEADER_SIZE;
		// The padding bytes at the end of each row stay zero from the array's initial contents.
		for (int y = height - 1; y >= 0; y--) {
			bitmap.getPixels(pixels, 0, width, 0, y, width, 1);
			int p = offset;
			for (int x = 0; x < width; x++) {
				int c = pixels[x];
				// Takes the low byte (blue), then green, then red from each ARGB int; alpha is
				// dropped.
				data[p++] = (byte) (c & 0xff);
				data[p++] = (byte) ((c >> 8) & 0xff);
				data[p++] = (byte) ((c >> 16) & 0xff);
			}
			offset += rowSize;
		}

		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
			out.write(data);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			// Closing in finally also runs after a failed write; an error while closing does not
			// change the result.
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Writes the int little-endian, lowest byte first.
	 */
	private static void putInt(byte[] b, int off, int v) {
		b[off] = (byte) v;
		b[off + 1] = (byte) (v >> 8);
		b[off + 2] = (byte) (v >> 16);
		b[off + 3] = (byte) (v >> 24);
	}

	private static void putShort(byte[] b, int off, int v) {
		b[off] = (byte) v;
		b[off + 1] = (byte) (v >> 8);
	}
}
