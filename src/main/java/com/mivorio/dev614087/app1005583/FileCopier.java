package com.mivorio.dev614087.app1005583;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * Copies what a URL serves into a local file.
 */
public final class FileCopier {

	public interface CopyListener {
		// Called with the bytes copied so far; true stops the copy.
		boolean cancelled(long progressBytes);

		int bytesBetweenChecks();

		// Called before copying, with the content length or 0 when it is unknown.
		void setTotalBytes(long totalBytes);
	}

	private FileCopier() {
	}

	/**
	 * Fetches fromUri with the given Accept header and writes it to destFile. A response whose
	 * type is one of unacceptableMimeTypes (may be null) or a failed request ends in an
	 * IOException and no file is written. Returns false when the listener cancelled the copy, in
	 * which case the partial file is deleted.
	 */
	static boolean copy(String fromUri, File destFile, String acceptHeader, Collection<String> unacceptableMimeTypes, CopyListener listener) throws IOException {
		URLConnection connection = new URL(fromUri).openConnection();
		if (acceptHeader != null)
			connection.setRequestProperty("Accept", acceptHeader);
		try {
			if (connection instanceof HttpURLConnection) {
				HttpURLConnection http = (HttpURLConnection) connection;
				int code = http.getResponseCode();
				if (code < HttpURLConnection.HTTP_OK || code >= HttpURLConnection.HTTP_MULT_CHOICE)
					throw new IOException("HTTP " + code + " " + http.getResponseMessage() + ": " + fromUri);
			}
			// The type is compared without parameters such as "; charset=utf-8".
			String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null) {
				String mimeType = contentType.split(";")[0].trim();
				for (String unacceptable : unacceptableMimeTypes) {
					if (mimeType.equalsIgnoreCase(unacceptable))
						throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
				}
			}
			listener.setTotalBytes(Math.max(connection.getContentLength(), 0));

			boolean cancelled;
			boolean complete = false;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(destFile);
			try {
				byte[] buffer = new byte[8192];
				long copied = 0;
				long checked = 0;
				// Checked once before the first byte, then every bytesBetweenChecks() bytes and
				// once more at the end, so even a small file reports its progress.
				cancelled = listener.cancelled(0);
				long nextCheck = listener.bytesBetweenChecks();
				int count;
				while (!cancelled && (count = in.read(buffer)) >= 0) {
					out.write(buffer, 0, count);
					copied += count;
					if (copied >= nextCheck) {
						cancelled = listener.cancelled(copied);
						checked = copied;
						nextCheck = copied + listener.bytesBetweenChecks();
					}
				}
				if (!cancelled && copied != checked)
					cancelled = listener.cancelled(copied);
				complete = !cancelled;
			} finally {
				out.close();
				in.close();
				// A cancelled or failed copy leaves no partial file behind.
				if (!complete)
					destFile.delete();
			}
			return !cancelled;
		} finally {
			if (connection instanceof HttpURLConnection)
				((HttpURLConnection) connection).disconnect();
		}
	}
}
