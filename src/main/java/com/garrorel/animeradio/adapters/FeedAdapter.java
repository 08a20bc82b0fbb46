/*
 * Turns FeedItem entries into list rows that show the feed name and an optional flag image. Each
 * row reuses the recycled view when one is given, otherwise it inflates list_item_feed, then fills
 * it from the item at that position.
 */
package com.garrorel.animeradio.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.data.FeedItem;

import java.util.ArrayList;

public class FeedAdapter extends ArrayAdapter<FeedItem> {

    LayoutInflater inflater;

    public FeedAdapter(Context context, ArrayList<FeedItem> objects) {
        super(context, 0, objects);
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public View getView(int position, View v, ViewGroup parent) {

        if (v == null)
            v = inflater.inflate(R.layout.list_item_feed, null);

        final FeedItem feed = getItem(position);

        TextView name = (TextView) v.findViewById(R.id.tvListFeedTitle);
        name.setText(feed.name);

        ImageView flag = (ImageView) v.findViewById(R.id.ivListImage);
        // The flag drawable is found by name at runtime, so a flag of "xx" resolves to a drawable
        // named flag_xx in this package.
        if (feed.flag != null) {
            int flagRes = getContext().getResources().getIdentifier("flag_" + feed.flag, "drawable", getContext().getPackageName());
            flag.setImageResource(flagRes);
            flag.setVisibility(View.VISIBLE);
        }
        else {
            // Hiding the flag here matters because a recycled row may still show the previous
            // item's flag.
            flag.setVisibility(View.INVISIBLE);
        }

        return v;
    }

}
