/*
 * Binds a list of Song entries to rows of a list view. It reuses recycled row views and fills in
 * the title, artist and time text, then hands each song's image URL and the row's image view to an
 * ImageLoader. The list is held by reference, not copied, so changes to it appear once the view
 * refreshes.
 */
package com.melnetor.m5f12408a9;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class SongHistoryListAdapter extends BaseAdapter {
	Context ctx;
	LayoutInflater lInflater;
	ArrayList<Song> objects;
	public ImageLoader imageLoader;
	
	SongHistoryListAdapter(Context context, ArrayList<Song> list)
	{
		ctx = context;
		objects = list;
		lInflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new ImageLoader();
		imageLoader.clearCache();
	}

	@Override
	public int getCount() {
		return objects.size();
	}

	@Override
	public Object getItem(int position) {
		return objects.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position, so ids shift when the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View view = convertView;
		// Inflation happens only when no recycled row is given; a reused row keeps its old values
		// until they are overwritten below.
		if (view == null) 
		{
			view = lInflater.inflate(R.layout.song_item, parent, false);
	    }
		
		if(position < this.getCount())
		{
			Song curr = getSong(position);
			// A null entry leaves the row's fields untouched.
			if(curr != null)
			{
				((TextView)view.findViewById(R.id.songTitle)).setText(curr.title);
				((TextView)view.findViewById(R.id.songArtist)).setText(curr.artist);
				((TextView)view.findViewById(R.id.songTime)).setText(curr.time);
				
				imageLoader.DisplayImage(curr.imageUrl, view.findViewById(R.id.songImage), R.drawable.avatar);
			}
		}
		return view;
	}
	

    Song getSong(int position) {
    	// The cast cannot fail, because the backing list is typed to hold only Song elements.
    	return ((Song) getItem(position));
    }
}
