/*
 * Drives SetRingtoneService's intent handling synchronously under Robolectric and checks the
 * broadcast it sends back. Each test builds a start intent, runs the handler on the test thread
 * and reads the last recorded broadcast. The success case also follows the stored notification
 * sound through the content resolver to its media row and its bytes.
 */
package com.mivorio.dev295341.app366048;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.InputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
	/**
	 * Extra keys and result actions are the service's full class name followed by a dot and a
	 * short name, such as AUDIO_ITEM or RINGTONE_SET.
	 */
	private static final String P = "com.mivorio.dev295341.app366048.SetRingtoneService.";

	private Intent run(AudioItem item)
	{
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(P + "AUDIO_ITEM", item);
		intent.putExtra(P + "AUDIO_FOLDER", "Radio65603");
		intent.putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
		// What the service's worker thread does with a started intent.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Only the newest broadcast is returned, so earlier ones sent during the run are not
		// checked; an empty list makes this throw.
		return sent.get(sent.size() - 1);
	}

	@Test
	public void setsAssetAsNotificationSound() throws Exception
	{
		Intent result = run(new AudioItem("tone_440.wav", "My chime!", "", AudioItem.TrackType.ASSET));
		assertEquals(P + "RINGTONE_SET", result.getAction());
		Uri set = RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_NOTIFICATION);
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		try(Cursor row = resolver.query(set, new String[] { MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.Audio.AudioColumns.IS_NOTIFICATION }, null, null, null))
		{
			assertTrue(row.moveToFirst());
			// The test expects the title "My chime!" to be stored as "My chime_.wav": the '!'
			// becomes '_' and the asset's extension is added.
			assertEquals("My chime_.wav", row.getString(0));
			assertEquals(1, row.getInt(1));
		}
		try(InputStream in = resolver.openInputStream(set))
		{
			// The asset path is the AUDIO_FOLDER extra joined with the item's file name; equal
			// lengths show that all of the asset's bytes were written.
			assertEquals(RuntimeEnvironment.getApplication().getAssets().openFd("Radio65603/tone_440.wav").getLength(), in.readAllBytes().length);
		}
	}

	@Test
	public void refusesLiveStream()
	{
		AudioItem live = new AudioItem("http://127.0.0.1/live", "Live", "", AudioItem.TrackType.STREAM);
		// A STREAM item must end in the ERROR broadcast rather than RINGTONE_SET.
		assertEquals(P + "ERROR", run(live).getAction());
	}
}
