/*
 * Sets an AudioItem as the default ringtone, notification or alarm sound on the intent worker
 * thread. The item is copied from assets or downloaded, registered in the media store with the
 * matching flag, and then made the default for its type. From Android 10 the file is staged in the
 * cache and streamed into the new media store entry. On earlier versions it is written straight
 * into the public folder and registered by its path. Success sends the RINGTONE_SET broadcast, and
 * any exception becomes the ERROR broadcast carrying its message.
 */
package com.mivorio.dev295341.app366048;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Copies an audio item to the public ringtone, notification or alarm folder and sets it as that sound.
 */
public class SetRingtoneService extends IntentService
{
	private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev295341.app366048.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev295341.app366048.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev295341.app366048.SetRingtoneService.RINGTONE_TYPE";
	private static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev295341.app366048.SetRingtoneService.RINGTONE_SET";
	private static final String BROADCAST_ERROR = "com.mivorio.dev295341.app366048.SetRingtoneService.ERROR";
	private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev295341.app366048.extra.ERROR_MESSAGE";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent == null)
			return;
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// With no type extra the item becomes the phone ringtone.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		try
		{
			// A live item is rejected as an IOException so it reaches the same error broadcast as
			// every other failure.
			if(item == null || item.type.isLive())
				throw new IOException("Only a file can be set as a ringtone");
			String directory;
			// Only these three types map to a public folder. Any other value, such as TYPE_ALL,
			// throws.
			switch(type)
			{
				case RingtoneManager.TYPE_RINGTONE:
					directory = Environment.DIRECTORY_RINGTONES;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					directory = Environment.DIRECTORY_NOTIFICATIONS;
					break;
				case RingtoneManager.TYPE_ALARM:
					directory = Environment.DIRECTORY_ALARMS;
					break;
				default:
					throw new IOException("Unknown ringtone type " + type);
			}
			String extension = getExtension(item.uri);
			// Characters other than letters, digits, space, underscore and hyphen become
			// underscores. For example, the title "Rock/Roll: Live!" with a uri ending "song.ogg"
			// gives "Rock_Roll_ Live_.ogg". The same title therefore reuses the same file name.
			String fileName = item.title.replaceAll("[^A-Za-z0-9 _-]", "_") + "." + extension;
			// From Android 10 on, apps no longer write the public folders themselves: the copy is made
			// in the cache and handed to the media store, which files it in the folder.
			boolean scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
			File file;
			if(scoped)
				file = new File(getCacheDir(), fileName);
			else
			{
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				// The result of mkdirs() is not checked. A folder that cannot be created makes the
				// FileOutputStream constructor throw.
				dir.mkdirs();
				file = new File(dir, fileName);
			}

			// With a folder, the asset path is folder plus "/" plus the uri, for example
			// "sounds/bell.mp3". Without one, the uri alone is used.
			if(item.isAsset())
				copy(getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri), new FileOutputStream(file));
			else
			{
				HttpURLConnection conn = HttpDownloader.openConnection(item.uri, "audio/*", null, 30000, 60000);
				// A null connection is reported as a missing file whose message is the uri.
				if(conn == null)
					throw new FileNotFoundException(item.uri);
				HttpDownloader.download(conn, file, new HttpDownloader.DownloadListener()
				{
					@Override
					public void addBytes(long numBytes)
					{
					}

					@Override
					public boolean onProgress(long currentBytes)
					{
						return false;
					}
				});
			}

			ContentResolver resolver = getContentResolver();
			ContentValues values = new ContentValues();
			Uri contentUri;
			String selection;
			String[] selectionArgs;
			// Rows are matched by display name and relative path, which ends in a slash such as
			// "Ringtones/". Older versions match the absolute path in the DATA column instead.
			if(scoped)
			{
				contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				selection = MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?";
				selectionArgs = new String[] { fileName, directory + "/" };
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
			}
			else
			{
				String path = file.getAbsolutePath();
				contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
				selection = MediaStore.MediaColumns.DATA + "=?";
				selectionArgs = new String[] { path };
				values.put(MediaStore.MediaColumns.DATA, path);
			}
			// Drops the rows an earlier copy of the same file left behind.
			Cursor rows = resolver.query(contentUri, new String[] { BaseColumns._ID }, selection, selectionArgs, null);
			// The query may return null, in which case nothing is deleted.
			if(rows != null)
			{
				while(rows.moveToNext())
					resolver.delete(ContentUris.withAppendedId(contentUri, rows.getLong(0)), null, null);
				rows.close();
			}
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// An extension that MimeTypeMap does not recognise falls back to "audio/mpeg".
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType == null ? "audio/mpeg" : mimeType);
			// Exactly one of the three flags is true, matching the requested type, and the entry
			// is not listed as music.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			Uri uri = resolver.insert(contentUri, values);
			if(uri == null)
				throw new IOException("Could not add " + fileName + " to the media store");
			if(scoped)
			{
				// The bytes go into the entry only after the insert has produced its uri. The
				// cache copy is then removed.
				copy(new FileInputStream(file), resolver.openOutputStream(uri));
				file.delete();
			}

			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			Intent broadcast = new Intent(BROADCAST_RINGTONE_SET);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			sendBroadcast(broadcast);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Intent broadcast = new Intent(BROADCAST_ERROR);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// The message can be null for exceptions created without one.
			broadcast.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
			sendBroadcast(broadcast);
		}
	}

	/** The uri's file extension without the dot; "mp3" when it has none. */
	private static String getExtension(String uri)
	{
		// The extension is taken after the last dot of the last path segment, once any query is
		// removed. For example, "a/song.ogg?x=1" gives "ogg", while "a/track" and "a/track." both
		// give "mp3".
		String path = uri;
		int end = path.indexOf('?');
		if(end >= 0)
			path = path.substring(0, end);
		path = path.substring(path.lastIndexOf('/') + 1);
		int dot = path.lastIndexOf('.');
		return dot < 0 || dot == path.length() - 1 ? "mp3" : path.substring(dot + 1);
	}

	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		try
		{
			byte[] buffer = new byte[8192];
			int n;
			// read() returns -1 only at end of stream, and each pass writes exactly the n bytes
			// just read.
			while((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
		}
		finally
		{
			// Both streams are closed in finally, whether the copy ends normally or throws.
			in.close();
			out.close();
		}
	}
}
