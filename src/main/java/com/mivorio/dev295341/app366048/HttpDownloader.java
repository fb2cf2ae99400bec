/*
 * Opens HTTP or HTTPS connections, following redirects itself, lets the caller reject a response
 * by its content type, and streams a body into a file. A caller takes the connected connection
 * from openConnection, may test it with isUnacceptable, then passes it to download. download
 * writes to a ".part" file beside the target, reports through a DownloadListener that can stop the
 * transfer, and disconnects the connection on every exit.
 */
package com.mivorio.dev295341.app366048;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Opens HTTP connections (following redirects) and streams their bodies into files.
 */
public final class HttpDownloader
{
	private static final int MAX_REDIRECTS = 5;
	private static final long PROGRESS_INTERVAL_MS = 250;

	/**
	 * addBytes gets the announced length once, and only when Content-Length is positive;
	 * onProgress gets the running byte totals.
	 */
	public interface DownloadListener
	{
		void addBytes(long numBytes);

		/**
		 * @return true to stop the download
		 */
		boolean onProgress(long currentBytes);
	}

	private HttpDownloader()
	{
	}

	/**
	 * @return the connected connection, or null when the server has nothing to transfer (204, 304)
	 */
	public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent, int connectTimeoutMs, int readTimeoutMs) throws IOException
	{
		URL target = new URL(url);
		// redirects counts the hops already followed: a 3xx on the sixth connection (redirects ==
		// 5) throws, so at most five redirects are followed.
		for(int redirects = 0; ; redirects++)
		{
			String protocol = target.getProtocol();
			if(!"http".equals(protocol) && !"https".equals(protocol))
				throw new MalformedURLException("Not an HTTP address: " + target);
			HttpURLConnection conn = (HttpURLConnection) target.openConnection();
			conn.setConnectTimeout(connectTimeoutMs);
			conn.setReadTimeout(readTimeoutMs);
			// Redirects are followed here, since HttpURLConnection does not cross between http and https.
			conn.setInstanceFollowRedirects(false);
			if(acceptHeader != null)
				conn.setRequestProperty("Accept", acceptHeader);
			if(userAgent != null)
				conn.setRequestProperty("User-Agent", userAgent);
			conn.connect();
			int code = conn.getResponseCode();
			if(code == HttpURLConnection.HTTP_NO_CONTENT || code == HttpURLConnection.HTTP_NOT_MODIFIED)
			{
				conn.disconnect();
				return null;
			}
			if(code >= 200 && code < 300)
				return conn;
			if(code >= 300 && code < 400)
			{
				String location = conn.getHeaderField("Location");
				conn.disconnect();
				if(location == null)
					throw new IOException("HTTP " + code + " without Location");
				if(redirects >= MAX_REDIRECTS)
					throw new IOException("Too many redirects");
				// A relative Location resolves against the address that sent it, so "/live" sent
				// from one host's "/old" page becomes "/live" on that same host.
				target = new URL(target, location);
				continue;
			}
			String message = conn.getResponseMessage();
			conn.disconnect();
			// 404 and 410 become FileNotFoundException; every other remaining code becomes a plain
			// IOException carrying the code and message.
			if(code == HttpURLConnection.HTTP_NOT_FOUND || code == HttpURLConnection.HTTP_GONE)
				throw new FileNotFoundException(target.toString());
			throw new IOException("HTTP " + code + " " + message);
		}
	}

	/**
	 * Returns true when the media type is in mimeTypes, so the list names the types to refuse; a
	 * missing Content-Type is accepted. Parameters are dropped before comparing, so "Audio/MPEG;
	 * charset=x" is compared as "audio/mpeg".
	 */
	public static boolean isUnacceptable(HttpURLConnection conn, Collection<String> mimeTypes)
	{
		String contentType = conn.getContentType();
		if(contentType == null)
			return false;
		int semicolon = contentType.indexOf(';');
		if(semicolon >= 0)
			contentType = contentType.substring(0, semicolon);
		contentType = contentType.trim().toLowerCase(Locale.US);
		for(String type : mimeTypes)
		{
			if(contentType.equalsIgnoreCase(type))
				return true;
		}
		return false;
	}

	public static void download(HttpURLConnection conn, File target, DownloadListener listener) throws IOException
	{
		File partial = new File(target.getPath() + ".part");
		try
		{
			long length = conn.getContentLength();
			if(length > 0)
				listener.addBytes(length);
			File parent = partial.getParentFile();
			if(parent != null)
				parent.mkdirs();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(partial);
			boolean stopped = false;
			long total = 0;
			try
			{
				byte[] buffer = new byte[8192];
				long lastReport = System.currentTimeMillis();
				int n;
				while((n = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, n);
					total += n;
					long now = System.currentTimeMillis();
					// Reports at most once per PROGRESS_INTERVAL_MS of wall-clock time, not once
					// per buffer.
					if(now - lastReport >= PROGRESS_INTERVAL_MS)
					{
						lastReport = now;
						if(listener.onProgress(total))
						{
							stopped = true;
							break;
						}
					}
				}
			}
			finally
			{
				out.close();
				in.close();
			}
			// A last report always follows a complete read, so a listener can still stop a
			// download that finished within the first interval. Stopping deletes the part file and
			// returns without an exception.
			if(stopped || listener.onProgress(total))
			{
				partial.delete();
				return;
			}
			// File.renameTo may fail onto an existing file on some platforms, so the old target is
			// removed first.
			if(target.exists())
				target.delete();
			if(!partial.renameTo(target))
				throw new IOException("Cannot rename " + partial + " to " + target);
		}
		catch(IOException e)
		{
			partial.delete();
			throw e;
		}
		finally
		{
			conn.disconnect();
		}
	}
}
