/*
 * Renders RSS entries from the Rome library as list rows with the entry title and its publish
 * date. A row reuses the recycled view when one is given, otherwise it inflates list_item_news.
 */
package com.garrorel.animeradio.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garrorel.animeradio.base.R;
import com.rometools.rome.feed.synd.SyndEntry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class NewsAdapter extends ArrayAdapter<SyndEntry> {

    LayoutInflater inflater;
    SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);

    public NewsAdapter(Context context, ArrayList<SyndEntry> objects) {
        super(context, 0, objects);
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public View getView(int position, View v, ViewGroup parent) {

        if (v == null)
            v = inflater.inflate(R.layout.list_item_news, null);

        final SyndEntry entry = getItem(position);

        ((TextView) v.findViewById(R.id.tvListItemTitle)).setText(entry.getTitle());
        // An entry without a published date makes getPublishedDate() return null. The exception
        // that follows is caught, so the subtitle is blanked instead of keeping a recycled row's
        // old date.
        try {
            ((TextView) v.findViewById(R.id.tvListItemSubTitle)).setText(entry.getPublishedDate().toLocaleString());
        }
        catch(Exception e) {
            ((TextView) v.findViewById(R.id.tvListItemSubTitle)).setText("");
        }
        return v;
    }

}
