/*
 * Shows song rows with title and track, time and station, plus a favorite toggle. The adapter
 * never changes a song's favorite flag itself. A tap hands the song and the opposite of its
 * current flag to the listener, which must update the data and refresh the list before the icon
 * changes.
 */
package com.garrorel.animeradio.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.data.SongItem;

import java.util.ArrayList;

public class SongsAdapter extends ArrayAdapter<SongItem> {

	LayoutInflater inflater;
    SongSetFavoriteListener listener;
    
    /**
     * Both icons are created once and shared by every row. Each is tinted with the main color
     * using MULTIPLY, which keeps the icon's shape and scales its colors by the tint.
     */
    private final Drawable unfavorite;
    private final Drawable favorite; 

	public SongsAdapter(Context context, SongSetFavoriteListener _listener, ArrayList<SongItem> objects) {
		super(context, 0, objects);
		listener = _listener;
		inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		unfavorite = context.getResources().getDrawable(R.drawable.ic_action_action_favorite_outline);
		favorite = context.getResources().getDrawable(R.drawable.ic_action_action_favorite);
		
		unfavorite.setColorFilter(context.getResources().getColor(R.color.main), PorterDuff.Mode.MULTIPLY);
		favorite.setColorFilter(context.getResources().getColor(R.color.main), PorterDuff.Mode.MULTIPLY);
		
	}

	public View getView(int position, View v, ViewGroup parent) {

		if (v == null)
			v = inflater.inflate(R.layout.list_item_track, null);

		final SongItem song = getItem(position);

        ImageView ivFavorite = ((ImageView) v.findViewById(R.id.ivFavorite));
        ivFavorite.setImageDrawable(song.isFavorite ? favorite : unfavorite);
        // The handler is rebound on every call, so a recycled row acts on the song now at this
        // position and not on the one it showed before.
        v.findViewById(R.id.btnToggleFavorite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.setFavorite(song, song.isFavorite == false);
            }
        });

		((TextView) v.findViewById(R.id.tvListTrackTitle)).setText(song.title + " - " + song.track);
        ((TextView) v.findViewById(R.id.tvTime)).setText(song.time);       
		((TextView) v.findViewById(R.id.tvListStationTitle)).setText(song.station);
        
		return v;
	}

}
