package com.mivorio.dev295341.app366048;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/// Service to download files and other resources to local storage.
public class FileDownloader extends IntentService 
{
	/**
	 * Set per download; onStartCommand and onDestroy flip its flag so the running transfer stops
	 * at its next progress call.
	 */
	volatile ProgressListener progressListener;
	/**
	 * Volatile because cancel requests arrive on the main thread while onHandleIntent runs on the
	 * worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the URI currently being handled; a cancel request matches against it.
	 */
	private volatile String sourceUri;

	public FileDownloader() 
	{
		super("FileDownloader");
	}

	/// Downloads a file to storage and broadcasts completion or error.
	@SuppressWarnings("unchecked")
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
		String targetPath = intent.getStringExtra(EXTRA_TO_PATH);
		
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwrite defaults to true, so a download replaces an existing file unless the caller
		// asks otherwise.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		
		// Both extras are required; an error broadcast goes out with whatever URI was given,
		// possibly null.
		if(sourceUri == null || targetPath == null)
		{
			broadcastError(sourceUri, getString(R.string.error_invalid_parameters));
			return;
		}

		File targetFile = downloadFile(sourceUri, targetPath, acceptHeader, unacceptableMimeTypes, overwrite);
		// Cancellation takes precedence over the result, so a cancelled run never sends a
		// completion broadcast.
		if(cancelled)
		{
			broadcastCancelled(sourceUri);
			return;
		}
		
		// A null file means an error broadcast was already sent inside downloadFile.
		if(targetFile != null)
		{
			boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			broadcastComplete(sourceUri, targetFile, autoPlay);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if(intent != null)
		{
			String action = intent.getAction();
			// Cancel intents are checked here, on the main thread, because queued intents only
			// reach onHandleIntent after the current one finishes.
			if(action != null && action.equals(ACTION_CANCEL))
			{
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				// A null URI cancels whatever is running; a non-empty one cancels only if it
				// equals the active URI. An empty string cancels nothing.
				if(fromUri == null || fromUri.length() > 0 && fromUri.equals(sourceUri))
				{
					cancelled = true;
					if(progressListener != null)
						progressListener.cancelled = true;
					broadcastCancelled(sourceUri);
					this.stopSelf();
				}
			}
		}
		
		// The cancel intent is still passed on and queued, so onHandleIntent later reports it as
		// invalid parameters.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() 
	{
		// Stopping the service also stops any transfer in progress through the listener flag.
		cancelled = true;
		if(progressListener != null)
			progressListener.cancelled = true;
		super.onDestroy();
	}
	
	// MARK: - Internal Members
	
	private void broadcastCancelled(String fromUri) 
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_CANCELLED);
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		this.sendBroadcast(broadcast);
	}

	private void broadcastError(String fromUri, String errorMessage) 
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		this.sendBroadcast(broadcast);
	}

	private File downloadFile(String fromUri, String targetPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) 
	{
		if(fromUri == null || targetPath == null)
			return null;
		
		File targetFile = new File(targetPath);
		// When the target is a directory, the file name is guessed from the URL and the file is
		// placed inside it.
		if(targetFile.isDirectory())
		{
			String uriFileName = URLUtil.guessFileName(fromUri, null, null);
			if(uriFileName == null)
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			targetFile = new File(targetFile, uriFileName);
		}
		
		// With overwrite off, an existing file is returned as if freshly downloaded, and no
		// network request is made.
		if(!overwrite && targetFile.exists())
			return targetFile;

		WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// A Wi-Fi lock keeps the radio awake for the whole transfer; it is released in finally on
		// every path.
		WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

		final String path = fromUri;
		try 
		{
			if(wifiLock != null)
			{
				// Not reference counted, so one release frees it no matter how many acquires
				// happened.
				wifiLock.setReferenceCounted(false);
				try
				{
				    wifiLock.acquire();
				}
				catch(UnsupportedOperationException e)
				{
				    e.printStackTrace();
				}
			}

			broadcastDownloading(path, targetFile.getAbsolutePath());
			
			progressListener = new ProgressListener(path);
			HttpDownloader.DownloadListener listener =  progressListener;
			
			if(path == null)
				throw new IllegalArgumentException("spec cannot be null");
			
			// Connect timeout is 30 seconds, read timeout 60 seconds.
			HttpURLConnection conn = HttpDownloader.openConnection(path, acceptHeader, null, 30000, 60000);
			// A null connection skips the transfer but still returns the target file as a success.
			if(conn != null)
			{
				// A rejected content type is reported as an IOException, so it ends up as an error
				// broadcast.
				if(unacceptableMimeTypes != null && HttpDownloader.isUnacceptable(conn, unacceptableMimeTypes))
					throw new FileNotFoundException("Unacceptable content-type.");
				
				HttpDownloader.download(conn, targetFile, listener);
			}
			return targetFile;
			
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			broadcastError(path, e.getMessage());
		}
		finally
		{
			if(wifiLock != null && wifiLock.isHeld())
				wifiLock.release();
		}
		return null;
	}

	/**
	 * Receives byte counts from HttpDownloader and sends progress broadcasts until cancelled.
	 */
	private final class ProgressListener implements HttpDownloader.DownloadListener
	{
	    private String fromUri;
		private long totalBytes;
		volatile boolean cancelled;
		
		ProgressListener(String fromUri)
		{
			this.fromUri = fromUri;
		}
		
		@Override
		public final void addBytes(long numBytes)
		{
			// Total size is built by addition, so it can grow over one download, for example 1000
			// then 500 gives 1500.
			totalBytes += numBytes;
		}
		
		@Override
		public final boolean onProgress(long currentBytes)
		{
			if(!cancelled)
				broadcastProgress(fromUri, currentBytes, totalBytes);
			// Returning true tells the downloader to stop.
			return cancelled;
		}
	}
	
	private void broadcastDownloading(String fromUri, String toPath) 
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_DOWNLOADING);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_TO_PATH, toPath);
		this.sendBroadcast(broadcast);
	}

	private void broadcastProgress(String fromUri, long currentBytes, long totalBytes) 
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PROGRESS);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_PROGRESS_BYTES, currentBytes);
		broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		this.sendBroadcast(broadcast);
	}

	private void broadcastComplete(String fromUri, File targetFile, boolean autoPlay) 
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_DOWNLOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_TO_PATH, targetFile.getAbsolutePath());
		broadcast.putExtra(EXTRA_AUTOPLAY, autoPlay);
		this.sendBroadcast(broadcast);
	}
	
	// MARK: - Extras

	/// The network address of the file to download.
	/// \sa Intent.getStringExtra, Intent.putExtra
	public static final String EXTRA_FROM_URI    = "com.mivorio.dev295341.app366048.extra.FROM_URI";
	/// The local path to save the file to.
	/// \sa Intent.getStringExtra, Intent.putExtra
	public static final String EXTRA_TO_PATH     = "com.mivorio.dev295341.app366048.extra.TO_PATH";

	/// The Accept header to send with the download request.
	/// \sa Intent.putExtra
	public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev295341.app366048.extra.ACCEPT_HEADER";
	/// A list of content types that cause the download to fail.
	/// \sa Intent.putExtra
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev295341.app366048.extra.UNACCEPTABLE_MIME_TYPES";
	
	/// A boolean value indicating whether to automatically start playback. Used when the local data is audio file data. Defaults to false.
	/// \sa Intent.putExtra
	public static final String EXTRA_AUTOPLAY = "com.mivorio.dev295341.app366048.extra.AUTOPLAY";
	/// A boolean value indicating whether to overwrite existing files. Defaults to true.
	/// If false and the target file already exists, download will be skipped and the already downloaded file will be used. 
	/// \sa Intent.putExtra
	public static final String EXTRA_OVERWRITE = "com.mivorio.dev295341.app366048.extra.OVERWRITE";
	
	/// A long value indicating the current number of bytes downloaded thus far.
	/// \sa Intent.putExtra
	public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev295341.app366048.extra.PROGRESS_BYTES"; 

	/// A long value indicating the current number of bytes that need to be downloaded in total.
	/// \sa Intent.putExtra
	public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev295341.app366048.extra.TOTAL_BYTES"; 

	/// A string containing the error, if any during download.
	/// \sa Intent.putExtra
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev295341.app366048.extra.ERROR_MESSAGE";
	
	// MARK: - Actions

	/// Broadcast when the data has been downloaded. Returns EXTRA_FROM_URI, EXTRA_TO_PATH and EXTRA_AUTOPLAY. 
	public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev295341.app366048.FileDownloader.broadcast.DOWNLOADED";
	
	/// Broadcast during download to provide progress on download. Returns EXTRA_FROM_URI, EXTRA_PROGRESS_BYTES and EXTRA_TOTAL_BYTES. 
	public static final String BROADCAST_PROGRESS = "com.mivorio.dev295341.app366048.FileDownloader.broadcast.PROGRESS";

	/// Broadcast when downloading begins. Returns EXTRA_FROM_URI and EXTRA_TO_PATH. 
	public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev295341.app366048.FileDownloader.broadcast.DOWNLOADING";

	/// Broadcast when an error occurs during downloading. Returns EXTRA_FROM_URI and EXTRA_ERROR_MESSAGE.
	public static final String BROADCAST_ERROR = "com.mivorio.dev295341.app366048.FileDownloader.broadcast.ERROR";

	/// Broadcast when a download is cancelled. Returns EXTRA_FROM_URI.
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev295341.app366048.FileDownloader.broadcast.CANCELLED";
	
	/// Action that indicates the download specified by the indicated URI should be cancelled. Requires EXTRA_FROM_URI.
	public static final String ACTION_CANCEL = "com.mivorio.dev295341.app366048.FileDownloader.action.CANCEL";
}
