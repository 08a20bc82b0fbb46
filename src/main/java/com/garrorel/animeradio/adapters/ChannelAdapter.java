/*
 * Binds radio channels to list rows with a favourite toggle, a subtitle, a state label and a
 * circular logo, and groups them under sticky headers. Header ids come from RadioList.getGroup, so
 * rows of one group must sit together for each header to appear once; RadioList builds the list in
 * group order. The playing, connecting and recording marks are station ids set through the three
 * setters, each of which calls notifyDataSetChanged to redraw visible rows. A tap on the heart
 * only asks the listener for the new state; this adapter never changes the channel itself.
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

import com.garrorel.animeradio.MyApp;
import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.data.RadioChannel;
import com.garrorel.animeradio.data.RadioList;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Shows RadioList's live list with a sticky header per group (favourites, own, stock stations).
 */
public class ChannelAdapter extends ArrayAdapter<RadioChannel> implements StickyListHeadersAdapter {

	/**
	 * Indexed by RadioList.getGroup.
	 */
	private static final int[] GROUP_NAMES = {R.string.channel_group_favorites, R.string.channel_group_custom, R.string.channel_group_stock};

	LayoutInflater inflater;
	ChannelSetFavoriteListener listener;

	/**
	 * Both drawables are single instances shared by every row, tinted once in the constructor.
	 */
	private final Drawable unfavorite;
	private final Drawable favorite;

	// Station ids; -1 marks none.
	private int playingId = -1;
	private int connectingId = -1;
	private int recordingId = -1;

	public ChannelAdapter(Context context, ChannelSetFavoriteListener _listener, ArrayList<RadioChannel> objects) {
		super(context, 0, objects);
		listener = _listener;
		inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		unfavorite = context.getResources().getDrawable(R.drawable.ic_action_action_favorite_outline);
		favorite = context.getResources().getDrawable(R.drawable.ic_action_action_favorite);
		// MULTIPLY tints the icon with the app's main colour while keeping its transparent areas.
		unfavorite.setColorFilter(context.getResources().getColor(R.color.main), PorterDuff.Mode.MULTIPLY);
		favorite.setColorFilter(context.getResources().getColor(R.color.main), PorterDuff.Mode.MULTIPLY);
	}

	public View getView(int position, View v, ViewGroup parent) {

		// A recycled row arrives in v, and every field below is reset so no state leaks from the
		// channel it showed before.
		if (v == null)
			v = inflater.inflate(R.layout.list_item_channel, null);

		final RadioChannel channel = getItem(position);

		ImageView ivFavorite = (ImageView) v.findViewById(R.id.ivChannelFavorite);
		ivFavorite.setImageDrawable(channel.isFavorite ? favorite : unfavorite);
		// Replaced on each bind so a recycled row toggles the channel it currently shows.
		ivFavorite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Requests the opposite of the current state, e.g. a favourite channel asks for
				// false.
				listener.setFavorite(channel, channel.isFavorite == false);
			}
		});

		((TextView) v.findViewById(R.id.tvChannelTitle)).setText(channel.title);
		((TextView) v.findViewById(R.id.tvChannelInfo)).setText(RadioList.getSubtitle(channel, getContext().getResources()));

		// Recording is shown over playing, playing over connecting.
		TextView tvState = (TextView) v.findViewById(R.id.tvChannelState);
		// Resolves to 0 when the channel has none of the three marks, which hides the label.
		int state = channel.id == recordingId ? R.string.channel_state_recording
				: channel.id == playingId ? R.string.channel_state_playing
				: channel.id == connectingId ? R.string.channel_state_connecting : 0;
		tvState.setVisibility(state == 0 ? View.GONE : View.VISIBLE);
		if (state != 0)
			tvState.setText(state);

		// Only the playing station's logo gets the selected circle options.
		ImageLoader.getInstance().displayImage(channel.logo, (ImageView) v.findViewById(R.id.ivChannelLogo),
				channel.id == playingId ? MyApp.get().circleSelectedDisplayOptions : MyApp.get().circleDisplayOptions);

		return v;
	}

	@Override
	public View getHeaderView(int position, View v, ViewGroup parent) {
		if (v == null)
			v = inflater.inflate(R.layout.list_header_channel, parent, false);
		((TextView) v.findViewById(R.id.tvChannelHeader)).setText(GROUP_NAMES[RadioList.getGroup(getItem(position))]);
		return v;
	}

	@Override
	public long getHeaderId(int position) {
		return RadioList.getGroup(getItem(position));
	}

	/**
	 * Playing false clears the mark whatever the id. Either way the connecting mark is cleared.
	 */
	public void setPlaying(boolean playing, int id) {
		playingId = playing ? id : -1;
		connectingId = -1;
		notifyDataSetChanged();
	}

	/**
	 * Connecting replaces whatever was playing.
	 */
	public void setConnecting(int id) {
		connectingId = id;
		playingId = -1;
		notifyDataSetChanged();
	}

	public void setRecording(boolean recording, int id) {
		// Independent of the playing and connecting marks, so a station can show recording while
		// also playing.
		recordingId = recording ? id : -1;
		notifyDataSetChanged();
	}

}
