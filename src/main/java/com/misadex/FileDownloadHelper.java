package com.misadex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL into a file through a ".part" file beside it, so an interrupted download never
 * leaves the target behind.
 */
final class FileDownloadHelper
{
	private FileDownloadHelper ()
	{
	}

	/**
	 * Throws for a response that is not 2xx, an unacceptable content type or a short body. When
	 * the callback's onProgress returns true the download stops, and the method returns without
	 * creating the file.
	 */
	static void download (String from, File to, String acceptHeader,
			Collection<String> unacceptableMimeTypes, ProgressCallback cb) throws IOException
	{
		final URLConnection connection = open(from, acceptHeader);
		final File part = new File(to.getPath() + ".part");

		try {
			String type = connection.getContentType();
			type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
			if (unacceptableMimeTypes != null) {
				for (String unacceptable : unacceptableMimeTypes) {
					if (type.equalsIgnoreCase(unacceptable))
						throw new IOException("Unacceptable content type: " + type);
				}
			}

			long length = -1;
			try {
				length = Long.parseLong(connection.getHeaderField("Content-Length"));
			} catch (NumberFormatException e) {
			}
			if (cb != null)
				cb.setTotalBytes(length >= 0 ? length : 0);

			final File parent = to.getParentFile();
			if (parent != null)
				parent.mkdirs();

			long total = 0;
			long reported = 0;
			final InputStream in = connection.getInputStream();
			final OutputStream out = new FileOutputStream(part);
			try {
				final byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					total += count;
					if (cb != null && total - reported >= cb.getProgressThreshold()) {
						reported = total;
						// Stopped: the finally below removes the part file.
						if (cb.onProgress(total))
							return;
					}
				}
			} finally {
				out.close();
				in.close();
			}

			if (length >= 0 && total < length)
				throw new IOException("Incomplete download");

			to.delete();
			if (!part.renameTo(to))
				throw new IOException("Unable to rename " + part + " to " + to);
		} finally {
			part.delete();
			if (connection instanceof HttpURLConnection)
				((HttpURLConnection) connection).disconnect();
		}
	}

	/**
	 * Connects, following up to 5 redirects by hand, so that they may cross between http and
	 * https.
	 */
	static URLConnection open (String from, String acceptHeader) throws IOException
	{
		URL url = new URL(from);

		for (int redirects = 0; ; redirects++) {
			final URLConnection connection = url.openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			if (acceptHeader != null && acceptHeader.length() > 0)
				connection.setRequestProperty("Accept", acceptHeader);
			if (!(connection instanceof HttpURLConnection))
				return connection;

			final HttpURLConnection http = (HttpURLConnection) connection;
			http.setInstanceFollowRedirects(false);
			final int code = http.getResponseCode();
			if (code >= 200 && code < 300)
				return http;

			final String location = http.getHeaderField("Location");
			final String message = http.getResponseMessage();
			http.disconnect();
			if (location == null || redirects >= 5 || !(code == 301 || code == 302
					|| code == 303 || code == 307 || code == 308))
				throw new IOException("HTTP " + code + " " + message);
			url = new URL(url, location);
		}
	}

	interface ProgressCallback
	{
		/**
		 * Bytes to read between two onProgress calls.
		 */
		int getProgressThreshold ();

		/**
		 * True stops the download.
		 */
		boolean onProgress (long downloadedCount);

		/**
		 * The Content-Length, or 0 when it is unknown.
		 */
		void setTotalBytes (long total);
	}
}
