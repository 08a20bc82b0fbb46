package com.garrorel.animeradio.adapters;

import com.garrorel.animeradio.data.RadioChannel;

public interface ChannelSetFavoriteListener {
	/**
	 * Asks the owner to store the requested favorite state for channel.
	 */
	void setFavorite(RadioChannel channel, boolean isFavorite);
}
