package com.garrorel.animeradio;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.garrorel.animeradio.base.R;

/**
 * Shows one news entry from ShowRSSActivity: the "title" extra, the "description" extra rendered
 * from HTML, and the optional "link" extra as a tappable web link.
 */
public class ShowNewsActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_news);

		((TextView) findViewById(R.id.tvNewsTitle)).setText(getIntent().getStringExtra("title"));
		TextView tvText = (TextView) findViewById(R.id.tvNewsText);
		tvText.setText(Html.fromHtml(getIntent().getStringExtra("description")));
		// Makes links inside the description open on tap.
		tvText.setMovementMethod(LinkMovementMethod.getInstance());
		// The layout's autoLink turns the url into a link that opens the browser.
		((TextView) findViewById(R.id.tvNewsLink)).setText(getIntent().getStringExtra("link"));
	}

}
