/*
 * Inflates list_view_headers into a wrap-content RelativeLayout and exposes its
 * StickyListHeadersListView through the public lvItems field, so callers can attach an adapter.
 */
package com.garrorel.animeradio.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.garrorel.animeradio.base.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ChannelView extends RelativeLayout
{

  public StickyListHeadersListView lvItems;

  public ChannelView(Context context)
  {
    super(context);
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.list_view_headers, this);
    setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
    measure(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    // The field is null if the layout has no lvChannels view, and the cast throws if that view has
    // another type.
    lvItems = (StickyListHeadersListView) findViewById(R.id.lvChannels);
  }

}
