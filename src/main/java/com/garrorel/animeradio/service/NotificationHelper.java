/*
 * Builds and updates the notifications of RadioService. Playback gets a collapsed custom layout
 * and, on Jelly Bean and later, an expanded one; both hold a station logo, text lines and play,
 * next, previous and collapse buttons, and the notification is posted through startForeground.
 * Recording gets its own ongoing notification with a stop button, posted directly through
 * NotificationManager. The current playback notification and its views are kept in fields, so
 * updatePlayState can swap the play icon and repost them until killNotification clears them. Every
 * button is a PendingIntent that sends an action string to RadioService.
 */
package com.garrorel.animeradio.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.andrew.apollo.utils.ApolloUtils;
import com.garrorel.animeradio.RadioActivity;
import com.garrorel.animeradio.base.R;
import com.garrorel.utils.BlurImageProcessor;

@SuppressLint("NewApi")
public class NotificationHelper {

	/**
	 * Separate ids let the recording notification sit beside the playback one; killNotification
	 * uses this value to choose which one to remove.
	 */
	public static final int RECORDING_NOTIFICATION_ID = 20;
	public static final int RADIO_NOTIFICATION_ID = 10;


    private final RadioService mService;
    private final NotificationManager mNotificationManager;

    /**
     * Set by buildNotification and cleared by killNotification; updatePlayState does nothing while
     * it is null.
     */
    private Notification mNotification = null;


    /**
     * Created only on Jelly Bean and later, and kept so updatePlayState can change its play
     * button.
     */
    private RemoteViews mExpandedView;
    private RemoteViews mNotificationTemplate;

    public NotificationHelper(RadioService service) {
        mService = service;
        mNotificationManager = (NotificationManager) service
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Builds the playback notification and puts the service in the foreground.
     * 
     * @param stationTitle The title of the station
     * @param artistName The name of the artist
     * @param songTitle The title of the song
     * @param albumArt The station logo
     * @param isRadioPlaying True if the radio is playing
     */
    public void buildNotification(String stationTitle, String artistName, String songTitle, Bitmap albumArt, boolean isRadioPlaying) {

		// Base remote view
		mNotificationTemplate = new RemoteViews(mService.getPackageName(), R.layout.notification_template_base);
		// Fills the two text lines and a resized logo before the view is attached as custom
		// content.
		initCollapsedLayout(mNotificationTemplate, stationTitle, artistName, songTitle, albumArt);

		// Notification Builder
		NotificationCompat.Builder builder = new NotificationCompat.Builder(mService).setSmallIcon(R.drawable.ic_stat_play).setContentIntent(getPendingIntent())
				.setContentTitle(stationTitle).setContentText(artistName + (TextUtils.isEmpty(songTitle) ? "" : " - " + songTitle)).setContent(mNotificationTemplate);

		// Play/stop, next, previous and collapse each send a different RadioService action. The
		// play icon shows stop while the radio is playing.
		initPlaybackActions(mNotificationTemplate, isRadioPlaying);

        if (ApolloUtils.hasJellyBean()) {
		    mExpandedView = new RemoteViews(mService.getPackageName(), R.layout.notification_template_expanded_base);
            // Maximum priority and, on Lollipop and later, public visibility place the player high
            // in the list and show its full content on the lock screen.
            builder.setPriority(Notification.PRIORITY_MAX);
			if (ApolloUtils.hasLollipop()) {
				builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
			}

            builder.setCustomBigContentView(mExpandedView);
            mNotification = builder.build();

            // The expanded view gets the same four click targets as the collapsed one, then its
            // own three text lines and the station logo.
            initExpandedPlaybackActions(isRadioPlaying);
            initExpandedLayout(stationTitle, artistName, songTitle, albumArt);

		} else {
			mNotification = builder.build();
		}
        // startForeground posts the notification under RADIO_NOTIFICATION_ID and keeps the service
        // in the foreground; a later buildNotification call replaces it under the same id.
        mService.startForeground(RADIO_NOTIFICATION_ID, mNotification);
    }

	/**
	 * Posts a separate ongoing notification for recording through NotificationManager rather than
	 * startForeground, so cancelling it does not change the service's foreground state.
	 */
	public void buildRecordingNotification(String stationTitle, String recordingText, Bitmap albumArt) {

		RemoteViews notificationRecordingTemplate = new RemoteViews(mService.getPackageName(), R.layout.notification_template_recording);
		// recordingText fills the artist slot with a null track, so line two shows recordingText
		// alone.
		initCollapsedLayout(notificationRecordingTemplate, stationTitle, recordingText, null, albumArt);

		// Notification Builder
		Notification notification = new NotificationCompat.Builder(mService) 
				.setSmallIcon(R.drawable.ic_stat_play)
				.setContentIntent(getPendingIntent())
				.setPriority(Notification.PRIORITY_DEFAULT)
				.setContent(notificationRecordingTemplate)
				.setOngoing(true)
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
				.build();
		
		// Both the play and the collapse button of the recording layout send the stop-recording
		// action.
		initRecordingActions(notificationRecordingTemplate);
		mNotificationManager.notify(RECORDING_NOTIFICATION_ID, notification);
	}


	/**
	 * RADIO_NOTIFICATION_ID leaves the foreground, removes that notification and clears
	 * mNotification, so later updatePlayState calls do nothing. Any other value, not just
	 * RECORDING_NOTIFICATION_ID, cancels the recording notification.
	 */
	public void killNotification(int notificationId) {
        if (notificationId == RADIO_NOTIFICATION_ID) {
            mService.stopForeground(true);
            mNotification = null;
        } else if (mNotificationManager != null) {
            mNotificationManager.cancel(RECORDING_NOTIFICATION_ID);
        }
	}

    /**
     * Updates the play button of the playback notification.
     * 
     * @param isPlaying True if the radio is playing, false otherwise
     */
    public void updatePlayState(boolean isPlaying) {
        // Needs an earlier buildNotification. It edits the stored views and reposts them under the
        // same id, which replaces the shown notification instead of adding a new one.
        if (mNotification == null || mNotificationManager == null)
            return;

        if (mNotificationTemplate != null)
            mNotificationTemplate.setImageViewResource(R.id.notification_base_play,
                    isPlaying ? R.drawable.ic_widget_stop
                            : R.drawable.ic_widget_play);
        
        if (ApolloUtils.hasJellyBean() && mExpandedView != null) {
            mExpandedView.setImageViewResource(R.id.notification_expanded_base_play,
                    isPlaying ? R.drawable.ic_widget_stop
                            : R.drawable.ic_widget_play);
        }
        mNotificationManager.notify(RADIO_NOTIFICATION_ID, mNotification);
    }

    /**
     * @return The click PendingIntent that opens the RadioActivity
     */
    private PendingIntent getPendingIntent() {
        // Public intent
        final Intent activityIntent = new Intent(mService, RadioActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a context that is
        // not an activity, which is the case here with the service.
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Returns the pending intent
        return PendingIntent.getActivity(mService, 0, activityIntent, 0);
    }


	private void initPlaybackActions(RemoteViews notificationTemplate, boolean isRadioPlaying) {

		// Numbers 1 to 4 select play, next, previous and stop in retreivePlaybackActions.
		notificationTemplate.setOnClickPendingIntent(R.id.notification_base_play, retreivePlaybackActions(1));
		notificationTemplate.setOnClickPendingIntent(R.id.notification_base_next, retreivePlaybackActions(2));
		notificationTemplate.setOnClickPendingIntent(R.id.notification_base_previous, retreivePlaybackActions(3));
		notificationTemplate.setOnClickPendingIntent(R.id.notification_base_collapse, retreivePlaybackActions(4));

		notificationTemplate.setImageViewResource(R.id.notification_base_play, isRadioPlaying ? R.drawable.ic_widget_stop : R.drawable.ic_widget_play);

	}

	private void initExpandedPlaybackActions(boolean isRadioPlaying) {

		mExpandedView.setOnClickPendingIntent(R.id.notification_expanded_base_play, retreivePlaybackActions(1));
		mExpandedView.setOnClickPendingIntent(R.id.notification_expanded_base_next, retreivePlaybackActions(2));
		mExpandedView.setOnClickPendingIntent(R.id.notification_expanded_base_previous, retreivePlaybackActions(3));
		mExpandedView.setOnClickPendingIntent(R.id.notification_expanded_base_collapse, retreivePlaybackActions(4));

		mExpandedView.setImageViewResource(R.id.notification_expanded_base_play, isRadioPlaying ? R.drawable.ic_widget_stop : R.drawable.ic_widget_play);

	}

	private void initRecordingActions(RemoteViews notificationRecordingTemplate) {
		notificationRecordingTemplate.setOnClickPendingIntent(R.id.notification_base_play, retreivePlaybackActions(5));
		notificationRecordingTemplate.setOnClickPendingIntent(R.id.notification_base_collapse, retreivePlaybackActions(5));
	}
	
    /**
     * Action to perform based on what button from the notification was pressed.
     * 
     * @param which The action to perform.
     */
    private final PendingIntent retreivePlaybackActions(final int which) {

        // The explicit component delivers each action intent to RadioService alone.
        final ComponentName serviceName = new ComponentName(mService, RadioService.class);
        
        Intent intentAction = null;
        PendingIntent intentAndPendingIntent = null;

        // Each case builds a service PendingIntent with its own action string. Cases 4 and 5 share
        // request code 4, but their different actions still make them separate PendingIntents. Any
        // other value of which returns null.
        switch (which) {

	        case 1:
	            // Play
	            intentAction = new Intent("com.garrorel.radio.ACTION_PLAY_STREAM");
	            intentAction.setComponent(serviceName);
	            intentAndPendingIntent = PendingIntent.getService(mService, 1, intentAction, 0);
	            break;
	
	        case 2:
	            // Next station
	            intentAction = new Intent("com.garrorel.radio.ACTION_PLAY_NEXT_STREAM");
	            intentAction.setComponent(serviceName);
	            intentAndPendingIntent = PendingIntent.getService(mService, 2, intentAction, 0);
	            break;
	
	        case 3:
	            // Previous station
	            intentAction = new Intent("com.garrorel.radio.ACTION_PLAY_PREV_STREAM");
	            intentAction.setComponent(serviceName);
	            intentAndPendingIntent = PendingIntent.getService(mService, 3, intentAction, 0);
	            break;
	
	        case 4:
	            // Stop and collapse
	            intentAction = new Intent("com.garrorel.radio.ACTION_STOP_PLAYBACK");
	            intentAction.setComponent(serviceName);
	            intentAndPendingIntent = PendingIntent.getService(mService, 4, intentAction, 0);
	            break;
	            
	        case 5:
	            // Stop recording and collapse
	            intentAction = new Intent("com.garrorel.radio.ACTION_STOP_RECORDING");
	            intentAction.setComponent(serviceName);
	            intentAndPendingIntent = PendingIntent.getService(mService, 4, intentAction, 0);
	            break;	            
        }
        return intentAndPendingIntent;
    }


    /**
     * Initializes the "collapsed" notification
     * 
     * @param notificationTemplate The {@link RemoteViews} to use.
     * @param stationTitle The title of the station
     * @param artistName The artist name
     * @param trackName The track name
     * @param albumArt The bitmap to prepare as the large icon
     */
    private void initCollapsedLayout(final RemoteViews notificationTemplate, final String stationTitle, final String artistName,
            final String trackName, final Bitmap albumArt) {

        notificationTemplate.setTextViewText(R.id.notification_base_line_one, stationTitle);
        notificationTemplate.setTextViewText(R.id.notification_base_line_two, artistName + (TextUtils.isEmpty(trackName) ? "" : " - " + trackName));

		// Get the height and width for the notification
		Resources res = mService.getResources();
		// getDimension returns pixels as a float, and the cast truncates, so 63.75 becomes 63.
		int height = (int) res.getDimension(R.dimen.notification_big_icon_height);
		int width = (int) res.getDimension(R.dimen.notification_big_icon_width);

		// The logo is passed to prepareLagreIcon with this height and width, and the returned
		// bitmap, not the original, is shown.
		Bitmap preparedBitmap = BlurImageProcessor.prepareLagreIcon(mService, albumArt, height, width);
		notificationTemplate.setImageViewBitmap(R.id.notification_base_image, preparedBitmap);
    }

    private void initExpandedLayout(final String stationTitle, final String artistName, final String songTitle,
            final Bitmap albumArt) {

        // Unlike the collapsed view, artist and song get separate lines here, and the logo is set
        // as given without resizing.
        mExpandedView.setTextViewText(R.id.notification_expanded_base_line_one, stationTitle);
        mExpandedView.setTextViewText(R.id.notification_expanded_base_line_two, artistName);
        mExpandedView.setTextViewText(R.id.notification_expanded_base_line_three, songTitle);

		mExpandedView.setImageViewBitmap(R.id.notification_expanded_base_image, albumArt);
    }

}
