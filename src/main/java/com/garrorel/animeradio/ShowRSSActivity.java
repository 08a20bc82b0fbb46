/*
 * Activity that downloads a feed from the URL in its intent, lists the entries and opens a tapped
 * entry in ShowNewsActivity. onCreate reads the title and url extras, sets up the list and a
 * cancellable progress dialog, then getFeed parses the feed with ROME on a background thread.
 * Results and errors return to the UI through a Handler created on the main thread, where
 * postUpdate fills the adapter or showError reports the failure. Cancelling the progress dialog,
 * whether by the user or by showError, finishes the activity.
 */
package com.garrorel.animeradio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrorel.animeradio.adapters.NewsAdapter;
import com.garrorel.animeradio.base.R;
import com.rometools.rome.feed.synd.SyndEntry;
import com.rometools.rome.feed.synd.SyndFeed;
import com.rometools.rome.io.SyndFeedInput;
import com.rometools.rome.io.XmlReader;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.mcsoxford.rss.RSSItem;

public class ShowRSSActivity extends Activity implements DialogInterface.OnCancelListener {

	ArrayList<RSSItem> news = new ArrayList<RSSItem>();
	ListView lvNews;
	NewsAdapter newsAdapter;
	ProgressDialog progressDialog;
	/**
	 * Created while the activity is instantiated on the main thread, so runnables posted from the
	 * download thread run on the UI thread.
	 */
	Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rss_view);

		// Without extras there is no feed to load, so the activity closes at once.
		if (getIntent().getExtras() != null) {
			String title = getIntent().getStringExtra("title");
			String url = getIntent().getStringExtra("url");
			String encoding = getIntent().getStringExtra("encoding");
			((TextView) findViewById(R.id.tvTitle)).setText(title);

			lvNews = (ListView) findViewById(R.id.lvItems);
			newsAdapter = new NewsAdapter(this, new ArrayList<SyndEntry>());
			lvNews.setAdapter(newsAdapter);
			lvNews.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					showRss(newsAdapter.getItem(position));
				}
			});

			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getApplicationContext().getResources().getString(R.string.loading_news));
			progressDialog.setCancelable(true);
			progressDialog.show();
			// Set after show, but posts from the download thread cannot run until onCreate
			// returns, so showError's cancel always reaches onCancel.
			progressDialog.setOnCancelListener(this);

			getFeed(url, encoding);
		} else {
			finish();
		}
	}

	protected void showRss(SyndEntry rssItem) {
		// Entries with a missing or empty title are not opened.
		if (rssItem.getTitle() != null && rssItem.getTitle().length() != 0) {
			Intent intent = new Intent(this, ShowNewsActivity.class);
			intent.putExtra("title", rssItem.getTitle());
			// Prefers the first content block and falls back to the description when there is no
			// content, or to no text when there is neither.
			if (rssItem.getContents() != null && rssItem.getContents().size() > 0) {
				intent.putExtra("description", rssItem.getContents().get(0).getValue());
			} else {
				intent.putExtra("description", rssItem.getDescription() != null ? rssItem.getDescription().getValue() : "");
			}

			if (rssItem.getLink() != null) {
				intent.putExtra("link", rssItem.getLink());
			}
			startActivity(intent);
		}
	}

	protected void getFeed(final String url, final String encoding) {
		new Thread(new Runnable() {
			public void run() {
				// try-with-resources closes the reader whether parsing succeeds or fails;
				// XmlReader works out the character encoding from the response.
				try (XmlReader reader = new XmlReader(new URL(url))) {
					SyndFeed feed = new SyndFeedInput().build(reader);

					postUpdate(feed.getEntries());
				} catch (Exception e) {
					e.printStackTrace();
					showError();
				}
			}
		}).start();
	}

	protected void showError() {
		handler.post(new Runnable() {
			public void run() {
				// Unlike dismiss, cancel fires onCancel, so after an error the toast appears and
				// the activity finishes.
				progressDialog.cancel();
				Toast.makeText(ShowRSSActivity.this, R.string.get_feed_error, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void postUpdate(final List<SyndEntry> items) {
		handler.post(new Runnable() {
			public void run() {
				// dismiss does not fire the cancel listener, so the activity stays open to show
				// the list.
				progressDialog.dismiss();
				// Replaces the previous contents with the new entries; an empty feed leaves an
				// empty list.
				newsAdapter.clear();
				for (SyndEntry rssItem : items) {
					newsAdapter.add(rssItem);
				}

				newsAdapter.notifyDataSetInvalidated();
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		dialog.dismiss();
		finish();
	}
}
