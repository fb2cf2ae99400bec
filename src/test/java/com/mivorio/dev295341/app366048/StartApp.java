package com.mivorio.dev295341.app366048;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app: mvn -q -B test -Dtest=StartApp [-Dentry=NAME]. Not in the default suite (the name
 * matches none of surefire's test patterns). Prints the home screen's entries, opens the one named
 * (label or class name), prints the intent it fires and writes a PNG of each screen shown to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// As Android would, binding AudioService hands the screens its ServiceBinder.
		shadowOf(home.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(home, AudioService.class),
				Robolectric.buildService(AudioService.class).create().get().onBind(null));
		ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
		String entry = System.getProperty("entry", "");
		int chosen = -1;
		System.out.println(home.getTitle() + ":");
		for (int i = 0; i < list.getCount(); i++)
		{
			String name = i < HomeActivity.SCREENS.length ? HomeActivity.SCREENS[i].getSimpleName()
					: i == HomeActivity.SCREENS.length ? "Email13600" : "Market26946";
			System.out.println("  " + list.getItemAtPosition(i) + "  (" + name + ")");
			if (entry.equalsIgnoreCase(name) || entry.equalsIgnoreCase(String.valueOf(list.getItemAtPosition(i))))
				chosen = i;
		}
		shoot(home, "home");
		if (entry.isEmpty())
			return;
		if (chosen < 0)
			throw new AssertionError("No entry named " + entry);
		list.performItemClick(null, chosen, chosen);
		Intent intent = shadowOf(home).getNextStartedActivity();
		System.out.println("opened " + entry + ": " + describe(intent));
		if (intent != null && intent.getComponent() != null)
		{
			// The screens bind AudioService; Robolectric hands them this instance's binder.
			shadowOf(home.getApplication()).setComponentNameAndServiceForBindService(
					new ComponentName(home, AudioService.class), Robolectric.setupService(AudioService.class).onBind(null));
			Activity screen = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			System.out.println("shows " + screen.getTitle());
			shoot(screen, intent.getComponent().getShortClassName().replace(".", ""));
		}
	}

	private static String describe(Intent intent)
	{
		if (intent == null)
			return "no intent";
		String s = intent.getAction() + " " + (intent.getComponent() != null
				? intent.getComponent().getClassName() : intent.getDataString());
		Bundle extras = intent.getExtras();
		if (extras != null)
			for (String key : extras.keySet())
				s += "\n  " + key + " = " + extras.get(key);
		return s;
	}

	private static void shoot(Activity activity, String name) throws Exception
	{
		View v = activity.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		try (FileOutputStream o = new FileOutputStream("target/" + name + ".png"))
		{
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		System.out.println("wrote target/" + name + ".png");
	}
}
