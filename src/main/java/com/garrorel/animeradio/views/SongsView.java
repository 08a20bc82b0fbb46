/*
 * Inflates the list_view layout into itself and exposes the ListView with id lvChannels as the
 * public lvItems for callers to fill; nothing else is set up here.
 */
package com.garrorel.animeradio.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.garrorel.animeradio.base.R;

public class SongsView extends RelativeLayout {
    public ListView lvItems;

    public SongsView(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.list_view, this);

        setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        measure(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        // lvItems is null if the inflated layout holds no view with that id.
        lvItems = (ListView) findViewById(R.id.lvChannels);
    }
}
