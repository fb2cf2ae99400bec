/*
 * Builds a one-column list whose row positions double as an index. Rows 0 to SCREENS.length-1 open
 * the screen class at the same index, and the two rows after them run the email and store-page
 * actions. LABELS must therefore hold the screens' titles first, in SCREENS order, followed by
 * exactly the two action titles.
 */
package com.mivorio.dev295341.app366048;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the radio screens, then the two actions (email, store page).
 * A screen joins by one entry in SCREENS and its title in LABELS at the same place.
 */
public class HomeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener
{
	static final Class<?>[] SCREENS = {
		Radio230938.class,
		Radio65032.class,
		Radio65041.class,
		Radio65570.class,
		Radio65572.class,
		Radio65603.class,
		Radio65604.class,
		Radio65613.class,
	};

	static final int[] LABELS = {
		R.string.Radio230938_activity_title,
		R.string.Radio65032_activity_title,
		R.string.Radio65041_activity_title,
		R.string.Radio65570_activity_title,
		R.string.Radio65572_activity_title,
		R.string.Radio65603_activity_title,
		R.string.Radio65604_activity_title,
		R.string.Radio65613_activity_title,
		R.string.Email13600_title,
		R.string.Market26946_title,
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		String[] labels = new String[LABELS.length];
		for (int i = 0; i < LABELS.length; i++)
			labels[i] = getString(LABELS[i]);
		// The list view is the whole content, so no layout resource is inflated.
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// With the eight screens, row 8 runs Email13600 and row 9, the last of the ten labels,
		// runs Market26946.
		if (position < SCREENS.length)
			startActivity(new Intent(this, SCREENS[position]));
		else if (position == SCREENS.length)
			new Email13600().runIntent(this);
		else
			new Market26946().runIntent(this);
	}
}
