/*
 * Makes plain HTTP GETs: getArray joins a path to the server address, read from the nxl.server
 * property on every call with a loopback default, and returns the body as UTF-8 text; getImage
 * decodes the bytes at a full URL into a Bitmap. Nothing is kept between calls.
 */
package com.belritro.nxl.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;

/**
 * GETs from the mall's HTTP API. The server address is the system property nxl.server.
 */
public class HttpConn {

	/**
	 * Returns the body of server address + path as text. A failed request gives what was read,
	 * so callers' JSON parsing rejects it.
	 */
	public StringBuffer getArray(String path) {
		StringBuffer result = new StringBuffer();
		String server = System.getProperty("nxl.server", "http://127.0.0.1:8080");
		try (Reader in = new InputStreamReader(new URL(server + path).openStream(), "UTF-8")) {
			char[] buf = new char[4096];
			for (int n; (n = in.read(buf)) != -1;) {
				result.append(buf, 0, n);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Fetches and decodes the image at a whole URL; null when it can't.
	 */
	public Bitmap getImage(String url) {
		try (InputStream in = new URL(url).openStream()) {
			// decodeStream gives null for bytes it can't decode, so null also covers an answer
			// that isn't an image.
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
