/*
 * Shows a playlist's items as RecyclerView rows and passes taps and long presses back to the
 * activity as adapter positions. The playlist is held by reference, so setPlaylist is what makes
 * the rows redraw after it changes. A null playlist gives an empty list.
 */
package com.selberia.radioAcidJazz;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The station rows: title and description, the playlist's current item in bold. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface OnItemClickListener {
		void onItemClick(int position);
	}

	public interface OnItemContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final OnItemClickListener clickListener;
	private final OnItemContextMenuListener menuListener;
	private Playlist playlist;

	public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnItemContextMenuListener menuListener, Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
	}

	/**
	 * notifyDataSetChanged rebinds every row, which also moves the bold title to the new current
	 * item.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/**
	 * Null when there is no playlist or the position lies outside it.
	 */
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.itemAt(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(R.layout.playlist_row, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = playlist.itemAt(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// Only the row at currentIndex is bold, and with -1 no row is; a changed index shows only
		// once the row is bound again.
		holder.title.setTypeface(position == playlist.currentIndex() ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
	}

	/**
	 * A tap goes to onItemClick; a long press opens the activity's context menu, filled by
	 * onCreateItemContextMenu, whose choice reaches the activity's onContextItemSelected.
	 */
	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		/**
		 * getAdapterPosition is -1 (NO_POSITION) while an update is pending, so listeners may get
		 * -1.
		 */
		public void onClick(View v) {
			clickListener.onItemClick(getAdapterPosition());
		}

		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
