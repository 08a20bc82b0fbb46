/*
 * Lists the items of the shared FeedList singleton and, on a tap, opens ShowRSSActivity for that
 * feed. The constructor inflates the layout, finds the list, binds a FeedAdapter over the
 * singleton's list and installs a click handler. That handler sends the tapped item to showFeed.
 */
package com.garrorel.animeradio.views;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.garrorel.animeradio.ShowRSSActivity;
import com.garrorel.animeradio.adapters.FeedAdapter;
import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.data.FeedItem;
import com.garrorel.animeradio.data.FeedList;

public class NewsView extends RelativeLayout
{
  SharedPreferences prefs;
  FeedList feedList;
  ListView lvFeeds;
  FeedAdapter feedAdapter;

  public NewsView(Context context)
  {
    super(context);
    prefs = context.getSharedPreferences("news", Context.MODE_PRIVATE);
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // This layout supplies the lvChannels id, the same id ChannelView looks up, and here it is
    // cast to a plain ListView.
    inflater.inflate(R.layout.channels_view, this);
    setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
    measure(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    feedList = FeedList.getInstance();
    lvFeeds = (ListView) findViewById(R.id.lvChannels);
    // The adapter gets the singleton's feedList field itself, so its rows come from that shared
    // list.
    feedAdapter = new FeedAdapter(context, feedList.feedList);
    lvFeeds.setAdapter(feedAdapter);
    lvFeeds.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        // The clicked position is turned into an item through the adapter, so the item shown is
        // the one in the tapped row.
        showFeed(feedAdapter.getItem(position));
      }
    });
  }

  /**
   * Protected so a subclass can change what a tap opens. The activity gets the feed's name, rssUrl
   * and encoding in the extras "title", "url" and "encoding".
   */
  protected void showFeed(FeedItem feedItem)
  {
    Intent intent = new Intent(getContext(), ShowRSSActivity.class);
    intent.putExtra("title", feedItem.name);
    intent.putExtra("url", feedItem.rssUrl);
    intent.putExtra("encoding", feedItem.encoding);
    getContext().startActivity(intent);
  }
}
