/*
 * Adapts a Playlist to a RecyclerView. The item count and the row contents come from the playlist,
 * and a null playlist shows an empty list. Each row is inflated from the layout passed to the
 * constructor and filled through its text1 and text2 views. Listeners are attached once per holder
 * and report the row's adapter position at the moment of the event. setPlaylist() swaps the data
 * and rebinds every row.
 */
package com.mivorio.dev295341.app366048;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: title and description, the current track marked as activated. A tap and
 * a long press go to the screen's two listeners with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
	/**
	 * Receives the adapter position of the tapped row, which is never NO_POSITION.
	 */
	public interface TrackClickListener
	{
		void onTrackClick(int position);
	}

	public interface ItemContextMenuListener
	{
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	static class ViewHolder extends RecyclerView.ViewHolder
	{
		final TextView title;
		final TextView description;

		ViewHolder(View itemView)
		{
			super(itemView);
			// Either view may be null when the row layout lacks that id, so onBindViewHolder()
			// checks both.
			title = (TextView) itemView.findViewById(android.R.id.text1);
			description = (TextView) itemView.findViewById(android.R.id.text2);
		}
	}

	private final LayoutInflater inflater;
	private final TrackClickListener clickListener;
	private final ItemContextMenuListener menuListener;
	private final int rowLayoutRes;
	private Playlist playlist;

	public PlaylistAdapter(Context context, TrackClickListener clickListener, ItemContextMenuListener menuListener,
			Playlist playlist, int rowLayoutRes)
	{
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// The playlists are not compared, so every visible row is rebound, including its activated
		// mark.
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position)
	{
		// Returns null for a null playlist or an index outside it, for example position 5 in a
		// three-track list.
		if (playlist != null && playlist.isValidIndex(position))
			return playlist.getItem(position);
		return null;
	}

	@Override
	public int getItemCount()
	{
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// attachToRoot is false because RecyclerView adds the row itself; the parent only supplies
		// layout params.
		final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The position is read when the tap happens, not when the row was bound, so it
				// follows moves. It is NO_POSITION while the row is being removed, and such taps
				// are dropped.
				int position = holder.getAdapterPosition();
				if (position != RecyclerView.NO_POSITION)
					clickListener.onTrackClick(position);
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
			{
				int position = holder.getAdapterPosition();
				if (position != RecyclerView.NO_POSITION)
					menuListener.onCreateItemContextMenu(menu, position);
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position)
	{
		AudioItem item = getItem(position);
		if (holder.title != null)
			holder.title.setText(item == null || item.title == null ? "" : item.title);
		if (holder.description != null)
		{
			String description = item == null ? null : item.description;
			holder.description.setText(description);
			// A null or empty description hides the line instead of leaving a blank gap.
			holder.description.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
		}
		// At most one row matches the current index. A row already on screen only changes its mark
		// when it is rebound.
		holder.itemView.setActivated(playlist != null && playlist.getCurrentIndex() == position);
	}
}
