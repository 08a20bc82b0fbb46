/*
 * Streams an HTTP response into a local file on a new thread and reports the outcome through
 * RequestCompleteListener.
 */
package com.garrorel.utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloader {

	/** Downloads url to destPath on a background thread; the listener is called on that thread. */
	public static void downloadAsync(final String url, final String destPath, final RequestCompleteListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					try {
						int code = connection.getResponseCode();
						// Only 200 counts as success. Any other code, e.g. 404, reports "HTTP 404"
						// as HTTP_ERROR before destPath is opened.
						if (code != HttpURLConnection.HTTP_OK) {
							listener.onRequestComplete("HTTP " + code, DownloadResult.HTTP_ERROR);
							return;
						}
						try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(destPath)) {
							byte[] buffer = new byte[8192];
							int count;
							while ((count = in.read(buffer)) > 0)
								out.write(buffer, 0, count);
						}
					} finally {
						// Runs on every exit from the inner block, including the early HTTP_ERROR
						// return.
						connection.disconnect();
					}
				} catch (IOException e) {
					// The message is the exception text, and the OK call below is skipped.
					listener.onRequestComplete(e.toString(), DownloadResult.IO_ERROR);
					return;
				}
				// Reached only after the copy finished and both streams closed; the path is handed
				// back as the result.
				listener.onRequestComplete(destPath, DownloadResult.OK);
			}
		}).start();
	}
}
