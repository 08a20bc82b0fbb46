/*
 * Drives the home-screen radio widget. onReceive takes ACTION_WIDGET_UPDATE broadcasts with the
 * station title, song and image URL, keeps them in static fields and calls onUpdate only after a
 * change. onUpdate rebuilds the whole RemoteViews, wiring the playback buttons to RadioService
 * actions and the widget body to RadioActivity. When a station is shown, the cached image is
 * scaled to WIDGET_IMAGE_SIZE_DP for the logo and decoded at reduced size for the blurred
 * background. The stored fields are shared by every call, so onUpdate always draws the latest
 * broadcast values.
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

import java.io.File;

/**
 * Widget provider for the home-screen layout. It keeps the last stream title, song and image URL,
 * and redraws only when the song or image URL changes. They are static, because Android makes a
 * new provider instance for each broadcast.
 */
public class PlayWidgetProvider extends AppWidgetProvider {
	static String tag="PlayWidgetProvider";
	static boolean inDebug = false;
	/**
	 * Target logo height in dp, which scaleDownBitmap turns into pixels with the screen density.
	 */
	private final int WIDGET_IMAGE_SIZE_DP=83;
	private final int INTENT_FLAGS = 0;
	private final int REQUEST_CODE = 0;  
	private static String streamTitle="";
	private static String songTitle="";
	private final int imageId=R.drawable.default_image;
	private static String imageUrl=null;
	/**
	 * Raised by onEnabled or by a new song or image URL, and lowered once onUpdate has drawn.
	 */
	private static boolean needChange=false;

	public static final String PLAY_WIDGET_RECEIVER = "PlayReceiverWidget";
	public static final String ACTION_WIDGET_UPDATE = "com.garrorel.radio.ACTION_WIDGET_UPDATE";
	public static final String FIELD_RADIO_TITLE = "radioTitle";
	public static final String FIELD_SONG_INFO = "songInfo";
	public static final String FIELD_IMAGE_URL = "imageUrl";


	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		log("onEnabled");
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
		RemoteViews controlButtons = new RemoteViews(context.getPackageName(), R.layout.new_widget);
		Intent playIntent = new Intent(context, RadioService.class);
		playIntent.setAction("com.garrorel.radio.ACTION_PLAY_STREAM");
		Intent nextIntent = new Intent(context, RadioService.class);
		nextIntent.setAction("com.garrorel.radio.ACTION_PLAY_NEXT_STREAM");		
		Intent prevIntent = new Intent(context, RadioService.class);
		prevIntent.setAction("com.garrorel.radio.ACTION_PLAY_PREV_STREAM");		
		PendingIntent playPendingIntent 
		= PendingIntent.getService(context, REQUEST_CODE, playIntent, INTENT_FLAGS);  
		PendingIntent nextPendingIntent 
		= PendingIntent.getService(context, REQUEST_CODE, nextIntent, INTENT_FLAGS);  
		PendingIntent prevPendingIntent 
		= PendingIntent.getService(context, REQUEST_CODE, prevIntent, INTENT_FLAGS);  
		Intent appIntent = new Intent(context, RadioActivity.class);
        PendingIntent showAppIntent = PendingIntent.getActivity(context, REQUEST_CODE, appIntent, INTENT_FLAGS);
		controlButtons.setOnClickPendingIntent(R.id.btnPlay, playPendingIntent);
		controlButtons.setOnClickPendingIntent(R.id.btnPause, playPendingIntent);		
		controlButtons.setOnClickPendingIntent(R.id.btnNext, nextPendingIntent);
		controlButtons.setOnClickPendingIntent(R.id.btnPrev, prevPendingIntent);
		controlButtons.setTextViewText(R.id.tvTitle, streamTitle);		
		// A full update replaces what the widget shows, so the track and image are always set.
		controlButtons.setTextViewText(R.id.tvTrack, songTitle);
		// Equal to the app name only when onReceive got an empty title; the layout then shows play
		// and hides pause.
		if(streamTitle.equalsIgnoreCase(context.getString(R.string.app_name))){			
			controlButtons.setViewVisibility(R.id.btnPlay, View.VISIBLE);
			controlButtons.setViewVisibility(R.id.btnPause, View.GONE);
		}else{
			controlButtons.setViewVisibility(R.id.btnPlay, View.GONE);
			controlButtons.setViewVisibility(R.id.btnPause, View.VISIBLE);
			if(imageUrl!=null){
				// The file is looked up in ImageLoader's disk cache by the stored URL.
				File imageFile=ImageLoader.getInstance().getDiskCache().get(imageUrl);
				BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
				// Decodes at a quarter of each side, so a 400x400 file yields a 100x100 bitmap
				// that is cheaper to blur.
				bmpOptions.inSampleSize = 4;
				Bitmap blured=BitmapFactory.decodeFile(imageFile.getPath(), bmpOptions);
				// A full-size decode that yields null selects the default_image and
				// default_blurred pair; otherwise another full-size decode is scaled for the logo.
				if(BitmapFactory.decodeFile(imageFile.getPath()) !=null){
					controlButtons.setImageViewBitmap(R.id.ivLogo, scaleDownBitmap(BitmapFactory.decodeFile(imageFile.getPath()), WIDGET_IMAGE_SIZE_DP, context));
					// Radius 10 applied to the quarter-size bitmap.
					controlButtons.setImageViewBitmap(R.id.ivBlurredBg, BlurImageProcessor.fastblur(context, blured , 10));
				}else{
					controlButtons.setImageViewResource(R.id.ivLogo, R.drawable.default_image);
					controlButtons.setImageViewResource(R.id.ivBlurredBg, R.drawable.default_blurred);					
				}
				
			}
		}
		controlButtons.setOnClickPendingIntent(R.id.rlWidget, showAppIntent);
		
		appWidgetManager.updateAppWidget(appWidgetIds, controlButtons);
		// Empty only before the first ACTION_WIDGET_UPDATE, since onReceive replaces an empty
		// title; RadioService is then asked for its status.
		if(streamTitle.equalsIgnoreCase("")){
			Intent intent = new Intent(context, RadioService.class);
			intent.setAction("com.garrorel.radio.ACTION_SEND_STATUS");
			context.startService(intent);
		}
		needChange=false;
	}

	/**
	 * Scales to a height of newHeightDp in pixels and a width that keeps the aspect ratio. For
	 * example, 83 dp at density 2.0 gives h=166, and a 600x400 photo gives
	 * w=(int)(166*600/400.0)=249. The multiplication is done in int before the double division.
	 */
	public static Bitmap scaleDownBitmap(Bitmap photo, int newHeightDp,
			Context context) {

		final float densityMultiplier = context.getResources()
				.getDisplayMetrics().density;
		int h = (int) (newHeightDp * densityMultiplier);
		int w = (int) (h * photo.getWidth() / ((double) photo.getHeight()));

		photo = Bitmap.createScaledBitmap(photo, w, h, true);

		return photo;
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
			// Case is ignored, so a song differing only in letter case neither redraws nor
			// replaces the stored song.
			if(!songTitle.equalsIgnoreCase(songInfoNew)){
				needChange=true;
				songTitle=songInfoNew;
			}
			String imageUrlNew=intent.getStringExtra(FIELD_IMAGE_URL);
			// Invoked on the incoming value, so the initial null URL compares unequal and is
			// replaced.
			if(!imageUrlNew.equalsIgnoreCase(imageUrl)){
				needChange=true;
				imageUrl=imageUrlNew;
			}
			AppWidgetManager gm = AppWidgetManager.getInstance(context);
			// Only this provider's widget ids are collected, so the lock-screen widget is not
			// redrawn here.
			int[] ids = gm.getAppWidgetIds(new ComponentName(context, PlayWidgetProvider.class));
			if(needChange){
				onUpdate(context, gm, ids);
			}
		}
        // Standard widget broadcasts still reach onEnabled, onUpdate and onDisabled through the
        // base class.
        super.onReceive(context, intent);
	}
	
		
	/**
	 * Logs to Logcat under tag only while inDebug is true; null messages are skipped.
	 */
	public static void log(String s) {
		if (inDebug) {
			if (s != null) {
				Log.i(tag, s);
			}
		}
	}
		
}
