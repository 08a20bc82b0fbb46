/*
 * Loads house ads from an asset JSON config into two parallel lists of decoded bitmaps and links,
 * then shows one at random in a supplied ImageView. The constructor fills both lists once. After
 * that, haveCustomAds reports whether any image loaded, show picks one index into both lists and
 * wires the click to an analytics event and a view intent, and hide takes the view out of the
 * layout.
 */
package com.garrorel.ads;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.garrorel.utils.FileUtils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Random;

/**
 * House ads listed in an asset config: {"ads":[{"image":"asset.png","link":"http://..."}]}.
 * An ad whose image cannot be read ends loading; the ads before it are kept.
 */
public class CustomAds {
	private final Activity activity;
	private final ImageView ivAdView;
	private final Tracker tracker;
	/**
	 * Parallel to links: the bitmap at index i goes with the link at index i.
	 */
	private final ArrayList<Bitmap> images = new ArrayList<Bitmap>();
	private final ArrayList<String> links = new ArrayList<String>();

	public CustomAds(Activity activity, String configAsset, ImageView ivAdView, Tracker tracker) {
		this.activity = activity;
		this.ivAdView = ivAdView;
		this.tracker = tracker;
		try {
			// Any failure here, from a missing asset to bad JSON, is caught below, so the lists
			// keep whatever was added before it.
			JSONArray ads = new JSONObject(FileUtils.readAssetTextFile(activity, configAsset)).getJSONArray("ads");
			for (int i = 0; i < ads.length(); i++) {
				JSONObject ad = ads.getJSONObject(i);
				InputStream in = activity.getAssets().open(ad.getString("image"));
				images.add(BitmapFactory.decodeStream(in));
				in.close();
				links.add(ad.getString("link"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean haveCustomAds() {
		return !images.isEmpty();
	}

	/** Shows a randomly picked ad; a click opens its link and is reported to analytics. */
	public void show() {
		// Call only when haveCustomAds is true, because nextInt with a bound of 0 throws
		// IllegalArgumentException.
		int index = new Random().nextInt(images.size());
		final String link = links.get(index);
		ivAdView.setImageBitmap(images.get(index));
		ivAdView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The link itself is the event action, so clicks are counted per ad.
				tracker.send(new HitBuilders.EventBuilder().setCategory("CustomAds").setAction(link).build());
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
			}
		});
		ivAdView.setVisibility(View.VISIBLE);
	}

	public void hide() {
		ivAdView.setVisibility(View.GONE);
	}
}
