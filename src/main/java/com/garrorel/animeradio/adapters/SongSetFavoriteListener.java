/*
 * Callback asked to set a song's favorite state to the given value.
 */
package com.garrorel.animeradio.adapters;

import com.garrorel.animeradio.data.SongItem;

public interface SongSetFavoriteListener {
	void setFavorite(SongItem song, boolean isFavorite);
}
