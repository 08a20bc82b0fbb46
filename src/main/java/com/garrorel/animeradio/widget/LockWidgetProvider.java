/*
 * Drives the lock-screen radio widget. onReceive takes ACTION_WIDGET_UPDATE broadcasts that carry
 * the station title, song and image URL, stores them in the shared static fields, and calls
 * onUpdate when something changed. onUpdate builds the whole RemoteViews from those fields. It
 * wires the play, pause, next and previous buttons to RadioService actions and the widget body to
 * RadioActivity, then pushes the views to the given widget ids. While the title equals the app
 * name the play button shows; otherwise pause shows and the artwork comes from ImageLoader's disk
 * cache.
 */
package com.garrorel.animeradio.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.garrorel.animeradio.RadioActivity;
import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.service.RadioService;
import com.garrorel.utils.BlurImageProcessor;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Widget provider for the lock-screen layout. It keeps the last stream title, song and image URL,
 * and redraws only when the song or image URL changes. They are static, because Android makes a
 * new provider instance for each broadcast.
 */
public class LockWidgetProvider extends AppWidgetProvider {
	static String tag="PlayWidgetProvider";
	static boolean inDebug = false;
	private final int INTENT_FLAGS = 0;
	private final int REQUEST_CODE = 0;  
	private static String streamTitle="";
	private static String songTitle="";
	private final int imageId=R.drawable.default_image;
	private static String imageUrl=null;
	/**
	 * Set by onEnabled or by a changed song or URL in onReceive, and cleared at the end of
	 * onUpdate, so a repeated broadcast with the same values draws nothing; a changed stream title
	 * alone does not set it.
	 */
	private static boolean needChange=false;	
	

	public static final String PLAY_WIDGET_RECEIVER = "PlayReceiverWidget";
	/**
	 * The only action onReceive handles itself; the three FIELD_ keys name its string extras.
	 */
	public static final String ACTION_WIDGET_UPDATE = "com.garrorel.radio.ACTION_WIDGET_UPDATE";
	public static final String FIELD_RADIO_TITLE = "radioTitle";
	public static final String FIELD_SONG_INFO = "songInfo";
	public static final String FIELD_IMAGE_URL = "imageUrl";


	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		log("onEnabled");
		// The onUpdate that follows draws everything and clears it again.
		needChange=true;
	}
	
	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		log("onDisabled");
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		log("onUpdate");
		// get the layout for the App Widget and attach an on-click listener
		// to the button
		RemoteViews controlButtons = new RemoteViews(context.getPackageName(), R.layout.lock_widget);
		Intent playIntent = new Intent(context, RadioService.class);
		playIntent.setAction("com.garrorel.radio.ACTION_PLAY_STREAM");
		Intent nextIntent = new Intent(context, RadioService.class);
		nextIntent.setAction("com.garrorel.radio.ACTION_PLAY_NEXT_STREAM");		
		Intent prevIntent = new Intent(context, RadioService.class);
		prevIntent.setAction("com.garrorel.radio.ACTION_PLAY_PREV_STREAM");		
		// All three use REQUEST_CODE and INTENT_FLAGS. They stay distinct PendingIntents only because
		// their actions differ.
		PendingIntent playPendingIntent 
		= PendingIntent.getService(context, REQUEST_CODE, playIntent, INTENT_FLAGS);  
		PendingIntent nextPendingIntent 
		= PendingIntent.getService(context, REQUEST_CODE, nextIntent, INTENT_FLAGS);  
		PendingIntent prevPendingIntent 
		= PendingIntent.getService(context, REQUEST_CODE, prevIntent, INTENT_FLAGS);  
		Intent appIntent = new Intent(context, RadioActivity.class);
        PendingIntent showAppIntent = PendingIntent.getActivity(context, REQUEST_CODE, appIntent, INTENT_FLAGS);
		controlButtons.setOnClickPendingIntent(R.id.btnPlay, playPendingIntent);
		// Both buttons send ACTION_PLAY_STREAM; only their visibility below tells them apart.
		controlButtons.setOnClickPendingIntent(R.id.btnPause, playPendingIntent);		
		controlButtons.setOnClickPendingIntent(R.id.btnNext, nextPendingIntent);
		controlButtons.setOnClickPendingIntent(R.id.btnPrev, prevPendingIntent);
		controlButtons.setTextViewText(R.id.tvTitle, streamTitle);		
		// A full update replaces what the widget shows, so the track and image are always set.
		controlButtons.setTextViewText(R.id.tvTrack, songTitle);
		// onReceive turns an empty title into the app name, so this branch is taken for an empty
		// broadcast title and offers play instead of pause.
		if(streamTitle.equalsIgnoreCase(context.getString(R.string.app_name))){			
			controlButtons.setViewVisibility(R.id.btnPlay, View.VISIBLE);
			controlButtons.setViewVisibility(R.id.btnPause, View.GONE);
		}else{
			controlButtons.setViewVisibility(R.id.btnPlay, View.GONE);
			controlButtons.setViewVisibility(R.id.btnPause, View.VISIBLE);
			// The image is read from ImageLoader's disk cache, keyed by URL, only when a URL is
			// known.
			if(imageUrl!=null){								
				// Decoded at full size, and fastblur gets the same bitmap with radius 10; a file
				// that decodes to null makes both views fall back to default_image, and with no
				// URL known neither image view is set here.
				Bitmap image=BitmapFactory.decodeFile(ImageLoader.getInstance().getDiskCache().get(imageUrl).getPath());
				if(image!=null){										
					controlButtons.setImageViewBitmap(R.id.ivLogo, image);
					controlButtons.setImageViewBitmap(R.id.ivBlurredBg, BlurImageProcessor.fastblur(context, image, 10));					
				}else{
					controlButtons.setImageViewResource(R.id.ivLogo, R.drawable.default_image);
					controlButtons.setImageViewResource(R.id.ivBlurredBg, R.drawable.default_image);					
				}
			}
		}
		controlButtons.setOnClickPendingIntent(R.id.rlWidget, showAppIntent);
		
		// From onReceive these ids are every placed instance of this provider.
		appWidgetManager.updateAppWidget(appWidgetIds, controlButtons);
		// The title is empty only before any ACTION_WIDGET_UPDATE has arrived, because onReceive
		// replaces an empty title, so the service is then asked for its status with
		// ACTION_SEND_STATUS.
		if(streamTitle.equalsIgnoreCase("")){
			Intent intent = new Intent(context, RadioService.class);
			intent.setAction("com.garrorel.radio.ACTION_SEND_STATUS");
			context.startService(intent);
		}
		needChange=false;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (ACTION_WIDGET_UPDATE.equals(action)) {
			streamTitle = intent.getStringExtra(FIELD_RADIO_TITLE);
			if(streamTitle.equalsIgnoreCase("")){
				streamTitle=context.getString(R.string.app_name);
			}
			String songInfoNew=intent.getStringExtra(FIELD_SONG_INFO);
			// The comparison ignores case, so a stored "Opening" followed by "OPENING" neither
			// sets needChange nor replaces the stored song.
			if(!songTitle.equalsIgnoreCase(songInfoNew)){
				needChange=true;
				songTitle=songInfoNew;
			}
			String imageUrlNew=intent.getStringExtra(FIELD_IMAGE_URL);
			// Called on the new value, so on the first broadcast the null stored URL compares
			// unequal, gets replaced and forces a redraw.
			if(!imageUrlNew.equalsIgnoreCase(imageUrl)){
				needChange=true;
				imageUrl=imageUrlNew;
			}
			AppWidgetManager gm = AppWidgetManager.getInstance(context);
			int[] ids = gm.getAppWidgetIds(new ComponentName(context, LockWidgetProvider.class));
			if(needChange){
				onUpdate(context, gm, ids);
			}			
		}
        // Passes system widget broadcasts such as enable, update and disable on to the callbacks
        // above.
        super.onReceive(context, intent);
	}
	
		
	/**
	 * Writes to Logcat under tag only when inDebug is true, and drops null messages.
	 */
	public static void log(String s) {
		if (inDebug) {
			if (s != null) {
				Log.i(tag, s);
			}
		}
	}
		
}
