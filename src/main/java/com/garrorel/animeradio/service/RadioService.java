/*
 * Runs internet radio playback and stream recording as a media browser service. Commands come in
 * as intents through onStartCommand and handleMessage, or from media session callbacks, and they
 * end in resumePlayback, pausePlayback or stopPlayback. These set playbackState and then start or
 * stop the BASS player. Player events return through bassEventListener, which broadcasts EVENT_*
 * intents and updates the notification, both home and lock widgets, and the session's playback
 * state and metadata. A failed or ended stream goes through stopPlayer(false), which schedules a
 * delayed reconnect until a retry limit is hit. Audio focus, phone calls and headset unplugging
 * pause, duck or stop playback through the same shared playbackUrl, currentTitle, playbackState
 * and isPlaying fields.
 */
package com.garrorel.animeradio.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.garrorel.animeradio.RadioActivity;
import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.data.RadioChannel;
import com.garrorel.animeradio.data.RadioList;
import com.garrorel.animeradio.widget.LockWidgetProvider;
import com.garrorel.animeradio.widget.PlayWidgetProvider;
import com.garrorel.utils.CallListener;
import com.garrorel.utils.CarHelper;
import com.garrorel.utils.ICallStateListener;
import com.garrorel.utils.LogHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.un4seen.bass.player.BASSEventListener;
import com.un4seen.bass.player.BASSMediaPlayer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class RadioService extends MediaBrowserServiceCompat implements ICallStateListener, AudioManager.OnAudioFocusChangeListener {
	static final String TAG = "RadioService";

	private static final int META_UPDATE_INTERVAL = 10000;

	/**
	 * The state the user or the system asked for, as opposed to whether audio is flowing
	 * (isPlaying). STOPED blocks the delayed reconnect and makes a late onStartPlayback stop at
	 * once. PAUSED is resumed when focus comes back, and DUCKED marks the lowered volume.
	 */
	public enum PlaybackState {
        PLAY,
        STOPED,
        DUCKED,
        PAUSED
    }

    private static final int AUDIO_NO_FOCUS_NO_DUCK = 0;		// нет аудиофокуса
    private static final int AUDIO_NO_FOCUS_CAN_DUCK = 1;	// нет аудиофокуса но есть возможность приглушить звук
    private static final int AUDIO_FOCUSED  = 2;			// аудиофокус есть

    /**
     * Holds one of the AUDIO_* levels above; starts with no focus.
     */
    private int audioFocus = AUDIO_NO_FOCUS_NO_DUCK;

    /**
     * Player volume while another app holds transient focus that allows ducking; VOLUME_NORMAL is
     * restored on AUDIOFOCUS_GAIN.
     */
    public final static float VOLUME_DUCK = 0.2f;
    public final static float VOLUME_NORMAL = 1.0f;

    /**
     * Registered with telephonyManager for call-state changes in onCreate and unregistered in
     * onDestroy; the call states reach onCall, onOffHook and onIdle.
     */
    private CallListener callListener;
	private TelephonyManager telephonyManager;
	/**
	 * Null until the first startPlayer call creates it, after which it is reused for every stream
	 * and released in onDestroy; handleMessage checks for null before EQ changes.
	 */
	private BASSMediaPlayer bassMediaPlayer;

	/**
	 * Partial wake lock acquired in onCreate and held for the whole life of the service, not just
	 * while playing; released in onDestroy.
	 */
	private PowerManager.WakeLock wakeLock;
	private SharedPreferences settings;
	private AudioManager audioManager;
	private MediaSessionCompat mediaSession;

	NotificationHelper notificationHelper;

	/**
	 * True only from onStartPlayback until the next stopPlayer. It drives the play/stop toggle in
	 * ACTION_PLAY_STREAM, the status broadcast and whether a call pauses playback.
	 */
	private final AtomicBoolean isPlaying = new AtomicBoolean(false);
    private final AtomicBoolean playerReady = new AtomicBoolean(true);
    private final AtomicBoolean reconnectAfterPrepare = new AtomicBoolean(false);
    /**
     * Set only when a call pauses active playback, so onIdle resumes only streams the call
     * interrupted; startPlayer clears it, so a manual start during the call is not resumed a
     * second time.
     */
    private final AtomicBoolean pausedForDial = new AtomicBoolean(false);
	
	/**
	 * Created during service construction, so it is bound to the main looper; toasts and the
	 * delayed reconnect are posted through it.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * The stream being played or about to be played; onCreate fills it from preferences via
	 * loadLastInfo before anything reads it.
	 */
	private String playbackUrl = "";
	private String recordingUrl = "";
	private String recordingFilename = "";
	private String currentTitle = "";
	private String lastSongInfo = "";
	
	/**
	 * Records independently of playback; isRecording is derived from it, and it reports start and
	 * stop through recordingListener.
	 */
	private final StreamRecorder streamRecorder = new StreamRecorder();

    /**
     * Consecutive reconnect attempts; reset to zero when a stream actually starts and when
     * showStreamError gives up.
     */
    private int connectionAttempts = 0;

    PlaybackState playbackState = PlaybackState.STOPED;

    /**
     * Actions accepted by handleMessage; intents without one of these actions are ignored.
     */
    public static final String ACTION_PLAY_STREAM = "com.garrorel.radio.ACTION_PLAY_STREAM";
    public static final String ACTION_PLAY_NEXT_STREAM = "com.garrorel.radio.ACTION_PLAY_NEXT_STREAM";
    public static final String ACTION_PLAY_PREV_STREAM = "com.garrorel.radio.ACTION_PLAY_PREV_STREAM";
    public static final String ACTION_STOP_PLAYBACK = "com.garrorel.radio.ACTION_STOP_PLAYBACK";
    public static final String ACTION_RECODR_STREAM = "com.garrorel.radio.ACTION_RECODR_STREAM";
    public static final String ACTION_STOP_RECORDING = "com.garrorel.radio.ACTION_STOP_RECORDING";

    /**
     * Intent extra keys. FIELD_PLAYBACK_URL is also the preferences key for the last stream that
     * actually started.
     */
    public static final String FIELD_PLAYBACK_URL = "playbackUrl";
	public static final String FIELD_RECORD_URL = "recordUrl";
	public static final String FIELD_RADIO_TITLE = "radioTitle";
	public static final String FIELD_RECORD_FILENAME = "filename";
    public static final String ACTION_SEND_STATUS = "com.garrorel.radio.ACTION_SEND_STATUS";


    /**
     * Actions of the broadcasts this service sends to UI listeners.
     */
    public static final String EVENT_START_CONNECTING = "com.garrorel.radio.EVENT_START_CONNECTING";
    public static final String EVENT_START_PLAYBACK = "com.garrorel.radio.EVENT_START_PLAYBACK";
	public static final String EVENT_STOP_PLAYBACK = "com.garrorel.radio.EVENT_STOP_PLAYBACK";
	public static final String EVENT_START_RECORDING = "com.garrorel.radio.EVENT_START_RECORDING";
	public static final String EVENT_STOP_RECORDING = "com.garrorel.radio.EVENT_STOP_RECORDING";
	public static final String EVENT_STATUS = "com.garrorel.radio.EVENT_STATUS";
	public static final String EVENT_BUFFERING = "com.garrorel.radio.EVENT_BUFFERING";
    public static final String EVENT_SONG_INFO = "com.garrorel.radio.EVENT_SONG_INFO";
	public static final String EVENT_ERROR = "com.garrorel.radio.EVENT_ERROR";

	public static final String FIELD_SONG_INFO = "songInfo";
	public static final String FIELD_EQ_LINE = "eqLine";
	public static final String FIELD_EQ_GAIN = "eqGain";
	public static final String FIELD_PLAYBACK = "playback";
	public static final String FIELD_RECORDING = "recording";
	public static final String FIELD_BUFFERING_PROGRESS = "buffering";

	public static final String ACTION_CHANGE_EQ_ENABLED = "com.garrorel.radio.ACTION_CHANGE_EQ_ENABLED";
	public static final String ACTION_CHANGE_EQ_PARAM = "com.garrorel.radio.ACTION_CHANGE_EQ_PARAM";
	public static final String FIELD_EQ_ENABLED= "eqEnabled";

	// слушатель записи
	RecordingListener recordingListener = new RecordingListener() {
		@Override
		public void onRecordingStop(String url, String filename, int recordedTime, boolean recordingFailed) {
			// Called when streamRecorder finishes; the filename and the failure flag decide which
			// toast showRecordCompleteNotification posts.
			showRecordCompleteNotification(filename, recordingFailed);
		}	
		@Override
		public void onRecordingStart(String url, String filaname) {
			startRecordNotification();
		}		
	};
	
	// слушатель bass
	BASSEventListener bassEventListener = new BASSEventListener() {
		@Override
		public void onStartConnecting() {
			LogHelper.i(TAG, "onStartConnecting");
			sendStartConnecting();
			// Gives the notification a connecting text until onStartPlayback or onMetaInfo
			// replaces it.
			showNotification(getString(R.string.connecting_to_stream), "");
		}
		
		@Override
		public void onMetaInfo(String artistName, String trackName) {
			LogHelper.i(TAG, "onMetaInfo " + artistName + " - " + trackName);
			playerReciveSongTitle(artistName, trackName);
		}
		
		@Override
		public void onError() {
			LogHelper.i(TAG, "onError");
			// Errors are ignored when the "use_default_player" preference is set, or after a user
			// stop. Otherwise stopPlayer(false) counts one failed attempt and schedules a
			// reconnect.
			if (settings.getBoolean("use_default_player", false))
				return;
			if (playbackState == PlaybackState.STOPED)
				return;
			stopPlayer(false);
		}
		
		@Override
		public void onComplete() {
			LogHelper.i(TAG, "onComplete");
			// поток закончился. переподключаемся
			stopPlayer(false);			
		}
		
		@Override
		public void onBuffering(long progress) {
			LogHelper.i(TAG, "onBuffering ", progress);
			sendBuffering(progress);
		}
		
		@Override
		public void onStartPlayback() {
			LogHelper.i(TAG, "onStartPlayback");
			// The user may have stopped while the stream was still connecting; in that case the
			// late start is shut down instead of announced.
			if (playbackState == PlaybackState.STOPED)
				stopPlayback();
			else {
				// EQ is applied on every start because the player may be newly created or may have
				// reopened a stream.
				loadEQ();
				connectionAttempts = 0;
				// Only a stream that really started is saved, so loadLastInfo and sendStatus fall
				// back to the last working URL.
				settings.edit().putString(FIELD_PLAYBACK_URL,  playbackUrl).apply();

				showNotification(currentTitle, "");
				isPlaying.set(true);
				sendStartPlay();
			}
		}

		@Override
		public void onStopPlayback() {
			LogHelper.i(TAG, "onStopPlayback");
			sendStopPlay();
		}
		
		@Override
		public void onInitCompleted() {
			LogHelper.i(TAG, "onInitCompleted");
		}

		@Override
		public void onReleased() {
			LogHelper.i(TAG, "onReleased");
		}
	};
	
	/**
	 * Becomes true only after a plug event is seen. ACTION_HEADSET_PLUG is a sticky broadcast, so
	 * registering delivers the current unplugged state at once, and without this flag that would
	 * stop playback.
	 */
	boolean headsetPlugged = false;
	BroadcastReceiver headsetListener = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        // A state of 1 means plugged; any other value, including the missing-extra default 0,
	        // is treated as unplugged.
	        int state = intent.getIntExtra("state", 0);
	        if (state == 1) {
	            String name = intent.getStringExtra("name");
	            LogHelper.i("headset plugged " + name);
	            headsetPlugged = true;
	        }
	        else {
	            LogHelper.i("headset unplugged");
	            // Unplugging stops playback unless the "stopIfUnplugged" preference is false; the
	            // default is to stop.
	            if (headsetPlugged && settings.getBoolean("stopIfUnplugged", true)) 
	            	stopPlayback();
	        }
	    }
	};

	ComponentName mediaButtonReceiver;
	
	@Override
	public void onCreate() {
        super.onCreate();
        LogHelper.d(TAG, "service create");
        // Private preferences shared with the rest of the app: last stream, EQ, proxy, reconnect
        // and headset settings.
        settings = getSharedPreferences("AnimeRadio", MODE_PRIVATE);
		callListener = new CallListener(this);
		// телефон
		telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		telephonyManager.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);
		// powermanager
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Power Tag");
		// Acquired without a timeout; only onDestroy releases it.
		wakeLock.acquire();
        // медиасессия
        initMediaSession();
		// службы
		notificationHelper = new NotificationHelper(this);

		// гарнитура
		IntentFilter iHeadsetPlug = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		// Reset before registering so the sticky broadcast delivered on registration cannot
		// trigger a stop.
		headsetPlugged = false;
		registerReceiver(headsetListener, iHeadsetPlug);
		//audio
		audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // загрузим данные по последнему стриму
        loadLastInfo();
        sendStatus();
	}

    /**
     * Uses the saved URL, or the first channel's stream when none is saved, and takes the title
     * from the channel that has that URL. The channel list must therefore be non-empty.
     */
    private void loadLastInfo() {
        playbackUrl = settings.getString(FIELD_PLAYBACK_URL, RadioList.getInstance().getChannels().get(0).stream);
        currentTitle = RadioList.getInstance().getChannelByUrl(playbackUrl).title;
    }

    private void initMediaSession() {
        mediaButtonReceiver = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());
        // The component is passed so media button events can reach this session through
        // MediaButtonIntentReceiver.
        mediaSession = new MediaSessionCompat(this, TAG + " " + getPackageName(), mediaButtonReceiver, null);
        mediaSession.setActive(true);
        mediaSession.setCallback(mediaSessionCallback);
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // Publishing the token lets media browser clients connect to this session.
        setSessionToken(mediaSession.getSessionToken());
        Context context = getApplicationContext();
        Intent intent = new Intent(context, RadioActivity.class);
        PendingIntent pi = PendingIntent.getActivity(context, 99 /*request code*/, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mediaSession.setSessionActivity(pi);
        Bundle extras = new Bundle();
        // настройка для андроидавто
        CarHelper.setSlotReservationFlags(extras, true, true, true);
        mediaSession.setExtras(extras);

        // Starts in the stopped state so controllers offer a play action before anything has
        // played.
        toggleMediaPlaybackState(PlaybackStateCompat.STATE_STOPPED);
    }

    @Override
	public void onDestroy() {
        LogHelper.d(TAG, "service destroy");
		// Unregistered first, so no unplug event can call stopPlayback while teardown is running.
		unregisterReceiver(headsetListener);
        // Always release the MediaPlayer!
        if (bassMediaPlayer != null) 
        	bassMediaPlayer.release();
        // прекратить прослушивание телефона
		try {
			if (telephonyManager!=null)
				telephonyManager.listen(callListener, PhoneStateListener.LISTEN_NONE);
			callListener = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// убить wakelock
			if (wakeLock!=null) wakeLock.release();
			wakeLock = null;
			LogHelper.i("stop wakelock");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// сохранить каналы
		RadioList.getInstance().save();
		// Notification and session are torn down last, after the player and listeners are
		// released.
		notificationHelper.killNotification(NotificationHelper.RADIO_NOTIFICATION_ID);
        mediaSession.release();
        super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        LogHelper.i(TAG, "onStartCommand "+intent);
        // Media button intents are routed to mediaSessionCallback; other intents pass through and
        // are handled by their action.
        MediaButtonReceiver.handleIntent(mediaSession, intent);
        if (intent != null && intent.getAction() != null) {
            handleMessage(intent.getAction(), intent);
        }
        else {
            // With no action, for example on a sticky restart with a null intent, the service
            // keeps running only while playing or recording.
            if (!isPlaying()) {
                stopSelf();
                return Service.START_NOT_STICKY;
            }
        }
		return Service.START_STICKY;
	}


	// обработка intent'ов
	public void handleMessage(String action, Intent intent) {
		LogHelper.i(TAG, "get message " + action);
		if (action.equals(ACTION_PLAY_STREAM)) {
			String url = intent.getStringExtra(FIELD_PLAYBACK_URL);
			String title = intent.getStringExtra(FIELD_RADIO_TITLE);
			// With no URL extra, the saved last stream is used, and the title comes from its
			// channel, so the title extra is ignored in that case.
			if (url == null) {
				url = settings.getString(FIELD_PLAYBACK_URL, RadioList.getInstance().getChannels().get(0).stream);
				title = RadioList.getInstance().getChannelByUrl(url).title;
			}
			// Choosing the stream that is already playing acts as a toggle, and the comparison
			// ignores case: a second ACTION_PLAY_STREAM with the same URL while isPlaying is true
			// stops it, while a different URL switches streams.
			if (playbackUrl.equalsIgnoreCase(url) && isPlaying.get()) {
				stopPlayback();
			} else {
				playbackUrl = url;
				currentTitle = title;
				resumePlayback();
			}
		} else if (action.equals(ACTION_PLAY_NEXT_STREAM)) {
			// Steps from the channel that owns the current URL to the next one and starts it with
			// the same path as a fresh play.
			RadioChannel channel = RadioList.getInstance().getChannelByUrl(playbackUrl);
			channel = RadioList.getInstance().getNextChannel(channel, false);
			playbackUrl = channel.stream;
			currentTitle = channel.title;
			resumePlayback();
		} else if (action.equals(ACTION_PLAY_PREV_STREAM)) {
			RadioChannel channel = RadioList.getInstance().getChannelByUrl(playbackUrl);
			channel = RadioList.getInstance().getPrevChannel(channel, false);
			playbackUrl = channel.stream;
			currentTitle = channel.title;
			resumePlayback();
		} else if (action.equals(ACTION_STOP_PLAYBACK)) {
			stopPlayback();
		} else if (action.equals(ACTION_RECODR_STREAM)) {
			// Toggles recording: a running recording is stopped, otherwise recording starts with
			// the URL and filename taken from this intent.
			if (isRecording()) {
				streamRecorder.stopRecording();
			} else {
				// начать запись
				recordingUrl = intent.getStringExtra(FIELD_RECORD_URL);
				recordingFilename = intent.getStringExtra(FIELD_RECORD_FILENAME);
				startRecording();
			}
		} else if (action.equals(ACTION_STOP_RECORDING)) {
			streamRecorder.stopRecording();
		} else if (action.equals(ACTION_SEND_STATUS)) {
			sendStatus();
		} else if (action.equals(ACTION_CHANGE_EQ_PARAM)) {
			// A missing line defaults to 0 and a missing gain to 0.0, so a bare intent flattens
			// the first band.
			int eqLine = intent.getIntExtra(FIELD_EQ_LINE, 0);
			float eqGain = intent.getFloatExtra(FIELD_EQ_GAIN, 0.0f);
			LogHelper.i(TAG, "Set EQ param " + eqLine + " to " + eqGain);
			if (bassMediaPlayer!=null)
				bassMediaPlayer.setEQParam(eqLine, eqGain);
		} else if (action.equals(ACTION_CHANGE_EQ_ENABLED)) {
			// Reapplies every band from preferences, which means the on/off switch takes effect
			// from the stored "eq_enabled" value.
			if (bassMediaPlayer!=null)
				loadEQ();
		}
	}

	private boolean isRecording() {
		// Recording counts as active until streamRecorder reports it has stopped.
		return !streamRecorder.isStopRecording();
	}

	private void startRecording() {
		streamRecorder.startRecording(recordingUrl, recordingFilename, false, recordingListener);
	}

	protected void startRecordNotification() {
		showNotification(NotificationHelper.RECORDING_NOTIFICATION_ID, getString(R.string.recording), "");
		sendStartRecord();
	}

	/**
	 * The recording notification is removed and the stop broadcast is sent right away, while the
	 * toast is posted to the handler's main-thread looper.
	 */
	protected void showRecordCompleteNotification(final String filename, final boolean error) {
		notificationHelper.killNotification(NotificationHelper.RECORDING_NOTIFICATION_ID);
		sendStopRecord();
		handler.post(new Runnable () {
			@Override
			public void run() {
				if (error)
					Toast.makeText(RadioService.this, getString(R.string.recording_failed), Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(RadioService.this, getString(R.string.file) + " " + filename + " " + getString(R.string.recorded), Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Sends the full current state to the UI. The URL comes from preferences, so it reflects the
	 * last stream that actually started rather than one still connecting. The widgets get the
	 * station and song while playing, otherwise the app name and an empty line.
	 */
	private void sendStatus() {
		Intent intent = new Intent();
		intent.setAction(EVENT_STATUS);
		intent.putExtra(FIELD_PLAYBACK_URL,  settings.getString(FIELD_PLAYBACK_URL, RadioList.getInstance().getChannels().get(0).stream));
		intent.putExtra(FIELD_RADIO_TITLE,  currentTitle);
		intent.putExtra(FIELD_RECORD_URL,  recordingUrl);
		intent.putExtra(FIELD_RECORD_FILENAME,  recordingFilename);
		intent.putExtra(FIELD_SONG_INFO,  lastSongInfo);
		intent.putExtra(FIELD_PLAYBACK, isPlaying.get());
		intent.putExtra(FIELD_RECORDING, isRecording());
		sendBroadcast(intent);
		if (isPlaying.get())
			sendToWidget(currentTitle, lastSongInfo);
		else
			sendToWidget(getString(R.string.app_name), "");
	}

	/**
	 * Broadcasts the start and switches the session to playing, which offers pause and skip
	 * actions.
	 */
	private void sendStartPlay() {
		Intent intent = new Intent();
		intent.setAction(EVENT_START_PLAYBACK);
		intent.putExtra(FIELD_PLAYBACK_URL,  playbackUrl);
		intent.putExtra(FIELD_RADIO_TITLE,  currentTitle);
		sendBroadcast(intent);
		toggleMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);
	}

	/**
	 * The widget shows the connecting text under the station title while the session reports
	 * connecting.
	 */
	private void sendStartConnecting() {
		Intent intent = new Intent();
		intent.setAction(EVENT_START_CONNECTING);
		intent.putExtra(FIELD_PLAYBACK_URL,  playbackUrl);
		intent.putExtra(FIELD_RADIO_TITLE,  currentTitle);
		sendBroadcast(intent);
		sendToWidget(currentTitle, getString(R.string.connecting_to_stream));
        toggleMediaPlaybackState(PlaybackStateCompat.STATE_CONNECTING);
    }

	private void sendStopRecord() {
		Intent intent = new Intent();
		intent.setAction(EVENT_STOP_RECORDING);
		intent.putExtra(FIELD_RECORD_URL,  recordingUrl);
		intent.putExtra(FIELD_RECORD_FILENAME,  recordingFilename);
		sendBroadcast(intent);
	}

	private void sendStartRecord() {
		Intent intent = new Intent();
		intent.setAction(EVENT_START_RECORDING);
		intent.putExtra(FIELD_RECORD_URL,  recordingUrl);
		intent.putExtra(FIELD_RECORD_FILENAME,  recordingFilename);
		sendBroadcast(intent);
	}

	/**
	 * The session is set to paused rather than stopped, but either state offers the play action.
	 */
	private void sendStopPlay() {
		Intent intent = new Intent();
		intent.setAction(EVENT_STOP_PLAYBACK);
		intent.putExtra(FIELD_PLAYBACK_URL,  playbackUrl);
		intent.putExtra(FIELD_RADIO_TITLE,  currentTitle);
		sendBroadcast(intent);
		sendToWidget(getString(R.string.app_name), "");
        toggleMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED);
    }

	private void sendBuffering(long progress) {
		Intent intent = new Intent();
		intent.setAction(EVENT_BUFFERING);
		intent.putExtra(FIELD_BUFFERING_PROGRESS,  progress);
		sendBroadcast(intent);
		// Example: progress 40 shows the connecting text followed by " 40%" on the widgets.
		sendToWidget(currentTitle, getString(R.string.connecting_to_stream) + " " + progress + "%");
        // The buffering progress is passed as both the position and the buffered position of the
        // session state.
        toggleMediaPlaybackState(PlaybackStateCompat.STATE_BUFFERING, progress, null);
    }

	/**
	 * Counts recording as activity too, so onStartCommand keeps the service alive while only a
	 * recording runs.
	 */
	public boolean isPlaying() {
		return isPlaying.get() || isRecording();
	}

	/**
	 * Pausing fully stops the stream; resuming later reconnects from scratch, because a live
	 * stream has nothing to continue.
	 */
	private void pausePlayback() {
        playbackState = PlaybackState.PAUSED;
        stopPlayer(true);
	}

    /**
     * Setting STOPED before stopPlayer ensures a reconnect that is still queued or a late
     * onStartPlayback sees the stop.
     */
    private void stopPlayback() {
        playbackState = PlaybackState.STOPED;
        stopPlayer(true);
    }

    private void resumePlayback() {
        playbackState = PlaybackState.PLAY;
        startPlayer();
    }

    // Runs on the main thread, through the handler. A failure that was still being handled when
    // the user stopped may post it after that stop's removeCallbacks; the stop then still holds.
    private final Runnable reconnect = new Runnable() {
        @Override
        public void run() {
            if (playbackState != PlaybackState.STOPED)
                resumePlayback();
        }
    };

    /**
     * stopPlay is true for a requested stop or pause: it broadcasts the stop and does not retry.
     * It is false for a failure and leaves playbackState unchanged, so the reconnect runs. Example
     * with the default limit of 10: failures one to ten each schedule a retry one second later,
     * with attempts rising to 10, and the eleventh failure shows the error and resets the count to
     * 0.
     */
    private void stopPlayer(boolean stopPlay) {
        LogHelper.i(TAG, "stopPlayer ", stopPlay);
        // Focus is released on every stop, including failures; startPlayer requests it again on
        // the reconnect.
        giveUpAudioFocus();
        // A stop, or a new failure, cancels a reconnect that is still due.
        handler.removeCallbacks(reconnect);

        isPlaying.set(false);
		// убить нотификацию
		notificationHelper.killNotification(NotificationHelper.RADIO_NOTIFICATION_ID);
		// загасить плайер
		if (bassMediaPlayer != null) {
			bassMediaPlayer.stop();
		}
		if (stopPlay)
			sendStopPlay();

		if (!stopPlay) {
            if (connectionAttempts < settings.getInt("reconnect_attempts", 10)) {
                connectionAttempts++;
                handler.postDelayed(reconnect, 1000);
            } else {
                showStreamError();
                // Giving up leaves playbackState as it was but reports a stop to the UI and the
                // session.
                sendStopPlay();
            }
        }
	}

    /**
     * Clears the call-pause flag, requests focus, creates the player on first use and opens
     * playbackUrl. An empty proxy string is passed when "use_proxy" is off; otherwise the
     * "proxy_server" preference is passed. Exceptions from the player are only printed.
     */
    private void startPlayer() {
        LogHelper.i(TAG, "startPlayer");
        pausedForDial.set(false);
        tryToGetAudioFocus();
        try {
            // Create a new MediaPlayer to start playback.
            if (bassMediaPlayer==null)
                bassMediaPlayer = new BASSMediaPlayer(this, bassEventListener);
            if (!settings.getBoolean("use_proxy", false))
                bassMediaPlayer.play(playbackUrl, "");
            else
                bassMediaPlayer.play(playbackUrl, settings.getString("proxy_server", ""));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies all EQ_LINES bands: gains come from "eq_param_<band>" (default 0) when "eq_enabled"
     * is on (the default), otherwise every band is set to 0. It requires bassMediaPlayer to be
     * non-null.
     */
    private void loadEQ() {
        if (settings.getBoolean("eq_enabled", true)) {
            for (int i = 0; i < BASSMediaPlayer.EQ_LINES; i++) {
                bassMediaPlayer.setEQParam(i, settings.getFloat("eq_param_" + i, 0.0f));
            }
        }
        else {
            for (int i = 0; i < BASSMediaPlayer.EQ_LINES; i++) {
                bassMediaPlayer.setEQParam(i, 0.0f);
            }
        }
    }

    //** аудиофокус ****************************************************************************

    // получить аудиофокус
    private void tryToGetAudioFocus() {
        LogHelper.d(TAG, "tryToGetAudioFocus");
        // Skips the request while focus is already held, so repeated reconnects do not stack
        // requests.
        if (audioFocus == AUDIO_FOCUSED)
            return;
        // Request audio focus for playback, this service is the focus listener
        int result =
                audioManager.requestAudioFocus(this, // Use the music stream.
                        AudioManager.STREAM_MUSIC,
                        // Request permanent focus.
                        AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            audioFocus = AUDIO_FOCUSED;
        }
    }

    // убрать аудиофокус
    private void giveUpAudioFocus() {
        LogHelper.d(TAG, "giveUpAudioFocus");
        // The field stays AUDIO_FOCUSED if abandoning is not granted, so a later stop tries again.
        if (audioFocus == AUDIO_FOCUSED) {
            if (audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                audioFocus = AUDIO_NO_FOCUS_NO_DUCK;
            }
        }
    }

    // обработчик изменений аудио фокуса
    @Override
    public void onAudioFocusChange(int focusChange) {
        LogHelper.d(TAG, "onAudioFocusChange. focusChange=", focusChange);
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                audioFocus = AUDIO_FOCUSED;
                if (playbackState == PlaybackState.DUCKED)
                {
                    bassMediaPlayer.setVolume(VOLUME_NORMAL);
                }
                if (playbackState == PlaybackState.PAUSED)
                {
                    resumePlayback();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // фокус потерян: если можно, приглушаем звук, иначе ставим на паузу
                boolean canDuck = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;
                audioFocus = canDuck ? AUDIO_NO_FOCUS_CAN_DUCK : AUDIO_NO_FOCUS_NO_DUCK;
                if (canDuck)
                {
                    // Marking DUCKED lets the next AUDIOFOCUS_GAIN know to restore VOLUME_NORMAL.
                    playbackState = PlaybackState.DUCKED;
                    bassMediaPlayer.setVolume(VOLUME_DUCK);
                }
                else {
                    pausePlayback();
                }
                break;
            default:
                LogHelper.e(TAG, "onAudioFocusChange: Ignoring unsupported focusChange: ", focusChange);
        }
    }

   //** оповещение ****************************************************************************

    // показать травленькое сообщение с информацией о записи и воспроизведении
	private void showNotification(int notificationId, String artistName, String trackName) {
        RadioChannel currentChannel = RadioList.getInstance().getChannelByUrl(playbackUrl);
		File imageFile = ImageLoader.getInstance().getDiskCache().get(currentChannel.logo);
        Bitmap icon = null;
        if (imageFile.exists())
            icon = BitmapFactory.decodeFile(imageFile.getPath());
		if (icon == null)
			icon = BitmapFactory.decodeResource(getResources(), R.drawable.default_image);

        // Only the playback and recording ids build a notification; any other id is ignored.
        if (notificationId == NotificationHelper.RADIO_NOTIFICATION_ID) {
            notificationHelper.buildNotification(currentTitle,
                    artistName,
                    trackName,
                    icon,
                    true);
        }
        else if (notificationId == NotificationHelper.RECORDING_NOTIFICATION_ID) {
            notificationHelper.buildRecordingNotification(currentTitle,
                    artistName,
                    icon);
        }
	}

    private void showNotification(String artistName, String trackName) {
        showNotification(NotificationHelper.RADIO_NOTIFICATION_ID, artistName, trackName);
    }

    // стрим не открылся :-(
	private void showStreamError() {
        connectionAttempts = 0;
		handler.post(new Runnable () {
		    @Override
		    public void run() {
		    	Toast.makeText(RadioService.this, R.string.network_error, Toast.LENGTH_SHORT).show();
		    }
		});
	}

    // *************** телефон *************************************************************

    // изменение состояния телефона
	private void callDetect() {
		if (isPlaying.get()) {
			pausedForDial.set(true);
            pausePlayback();
        }
	}
	
    // послать информацию о песне
    protected void sendSongName(String songName) {
  		if (songName != null)
  		{
  	        sendToWidget(currentTitle, songName);
            // добавить в список играемых песен
            addToSongList(songName);
            // послать
            Intent intent = new Intent();
            intent.setAction(EVENT_SONG_INFO);
            intent.putExtra(FIELD_SONG_INFO, songName);
            sendBroadcast(intent);
        }
  	}

    // добавить в список песен
    private void addToSongList(String songName) {
        String artistName = songName;
        String trackName = "";
        if (songName.contains(" - "))  {
            artistName = songName.substring(0, songName.indexOf(" - "));
            trackName = songName.substring(songName.indexOf(" - ")+3);
        }
        String time =  new SimpleDateFormat("HH:mm").format(new Date());
        RadioList.getInstance().addSong(artistName, trackName, time, currentTitle);
    }

    // послать информацию на виджет
    private void sendToWidget(String title, String songInfo) {
		Intent widgetUpdateIntent = new Intent(this, PlayWidgetProvider.class);
		widgetUpdateIntent.setAction("com.garrorel.radio.ACTION_WIDGET_UPDATE");
		widgetUpdateIntent.putExtra(FIELD_RADIO_TITLE, title);
		widgetUpdateIntent.putExtra(FIELD_SONG_INFO, songInfo);
        RadioChannel currentChannel = RadioList.getInstance().getChannelByUrl(playbackUrl);
		widgetUpdateIntent.putExtra("imageUrl", currentChannel.logo);
		sendBroadcast(widgetUpdateIntent);
		sendBroadcast(new Intent(widgetUpdateIntent).setClass(this, LockWidgetProvider.class));
        File imageFile = ImageLoader.getInstance().getDiskCache().get(currentChannel.logo);
        Bitmap icon = BitmapFactory.decodeFile(imageFile.getPath());
        if (icon == null)
            icon = BitmapFactory.decodeResource(getResources(), R.drawable.default_image);
        // обновим медиаинформацию
        initMediaMetaData(title, songInfo, icon);
	}
	
	@Override
	public void onCall() {
        LogHelper.e(TAG, "onCall");
		callDetect();
	}

	@Override
	public void onOffHook() {
        LogHelper.e(TAG, "onOffHook");
		callDetect();
	}

	@Override
	public void onIdle() {
        LogHelper.e(TAG, "onIdle");
		// продолжить проигрывание, если было проиграно
		if (pausedForDial.get()) 
			resumePlayback();
	}

    /**
     * Combines the tags into one line: "Artist" and "Track" give "Artist - Track", while an empty
     * or null track gives just "Artist". The result is stored as lastSongInfo for later status
     * broadcasts.
     */
    public void playerReciveSongTitle(String artistName, String trackName) {
        lastSongInfo = artistName + (TextUtils.isEmpty(trackName) ? "" : " - " + trackName);
		// сообщаем подключаемым
		sendSongName(lastSongInfo);
        // сообщаем в нотификацию
        showNotification(artistName, trackName);
	}

    //****************** Android Auto ***********************************************************************************************

    private void initMediaMetaData(String title, String songInfo, Bitmap logo) {
        MediaMetadataCompat.Builder meta = new MediaMetadataCompat.Builder();
        meta.putText(MediaMetadataCompat.METADATA_KEY_ARTIST, songInfo);
        meta.putText(MediaMetadataCompat.METADATA_KEY_TITLE, title);
        meta.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, -1);
        meta.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, logo);
        mediaSession.setMetadata(meta.build());
    }

    private void toggleMediaPlaybackState(int playbackState) {
        toggleMediaPlaybackState(playbackState, 0L, null);
    }

    /**
     * Publishes a session state with matching actions. Playing, buffering and connecting offer
     * pause, while paused, stopped and error offer play; skip next and previous are always
     * offered. Any other state code builds nothing and leaves the session unchanged.
     */
    private void toggleMediaPlaybackState(int playbackState, long bufferProgress, String errorMessage) {
        PlaybackStateCompat playbackStateCompat = null;
        switch (playbackState) {
            case PlaybackStateCompat.STATE_BUFFERING:
                playbackStateCompat = new PlaybackStateCompat.Builder()
                        .setActions(PlaybackStateCompat.ACTION_PAUSE |
                                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                                PlaybackStateCompat.ACTION_SKIP_TO_NEXT)
                        .setState(playbackState, bufferProgress, 1.0f)
                        .setBufferedPosition(bufferProgress)
                        .build();
                break;
            case PlaybackStateCompat.STATE_PLAYING:
                playbackStateCompat = new PlaybackStateCompat.Builder()
                        .setActions(PlaybackStateCompat.ACTION_PAUSE |
                                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                                PlaybackStateCompat.ACTION_SKIP_TO_NEXT)
                        .setState(playbackState, 0L, 1.0f)
                        .build();
                break;
            case PlaybackStateCompat.STATE_PAUSED:
            case PlaybackStateCompat.STATE_STOPPED:
                playbackStateCompat = new PlaybackStateCompat.Builder()
                        .setActions(PlaybackStateCompat.ACTION_PLAY |
                                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                                PlaybackStateCompat.ACTION_SKIP_TO_NEXT)
                        .setState(playbackState, 0L, 1.0f)
                        .build();
                break;
            case PlaybackStateCompat.STATE_ERROR:
                playbackStateCompat = new PlaybackStateCompat.Builder()
                        .setActions(PlaybackStateCompat.ACTION_PLAY |
                                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                                PlaybackStateCompat.ACTION_SKIP_TO_NEXT)
                        .setState(playbackState, 0L, 1.0f)
                        .setErrorMessage(errorMessage)
                        .build();
                break;
            case PlaybackStateCompat.STATE_CONNECTING:
                playbackStateCompat = new PlaybackStateCompat.Builder()
                        .setActions(PlaybackStateCompat.ACTION_PAUSE |
                                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                                PlaybackStateCompat.ACTION_SKIP_TO_NEXT)
                        .setState(playbackState, 0L, 1.0f)
                        .build();
                break;
        }
        if (playbackStateCompat != null) {
            mediaSession.setPlaybackState(playbackStateCompat);
        }
    }

    // при запросе данных от системы
    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        LogHelper.d(TAG, "onGetRoot");
        return new BrowserRoot(getString(R.string.app_name), null);
    }

    // внутренние узлы
    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        LogHelper.d(TAG, "onLoadChildren");
        result.sendResult(RadioList.getInstance().getMediaChildren(parentId, getResources()));
    }

    /**
     * Pause and stop both do a full stopPlayback, so a later play reconnects the stream instead of
     * continuing a buffer.
     */
    MediaSessionCompat.Callback mediaSessionCallback = new MediaSessionCompat.Callback() {

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            LogHelper.d(TAG, "playFromMediaId mediaId:", mediaId, "  extras=", extras);
            // The media id must be a decimal integer; Integer.valueOf throws NumberFormatException
            // for anything else.
            RadioChannel channel = RadioList.getInstance().getChannel(Integer.valueOf(mediaId));
            playbackUrl = channel.stream;
            currentTitle = channel.title;
            resumePlayback();
        }

        @Override
        public void onPlay() {
            LogHelper.d(TAG, "media play");
            resumePlayback();
        }

        @Override
        public void onPause() {
            LogHelper.d(TAG, "media pause");
            stopPlayback();
        }

        @Override
        public void onStop() {
            LogHelper.d(TAG, "media stop");
            stopPlayback();
        }

        @Override
        public void onSkipToNext() {
            LogHelper.d(TAG, "media skipToNext");
            // These calls reuse the intent action paths with a null intent, which works because
            // the next/prev branches never read the intent.
            handleMessage(ACTION_PLAY_NEXT_STREAM, null);
        }

        @Override
        public void onSkipToPrevious() {
            LogHelper.d(TAG, "media skipToPrev");
            handleMessage(ACTION_PLAY_PREV_STREAM, null);
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            LogHelper.d(TAG, "media playFromSearch  query=", query, " extras=", extras);
            // запустить на воспроизведение первое что найдено
            if (TextUtils.isEmpty(query)) {
                // All results are valid, choose random channel
                RadioChannel station = RadioList.getInstance().getRandomChannel(false, null);
                playbackUrl = station.stream;
                currentTitle = station.title;
                resumePlayback();
            } else {
                // Try to search for stations matching query
                RadioChannel result = RadioList.getInstance().searchForChannel(query);
                if (result != null) {
                    playbackUrl = result.stream;
                    currentTitle = result.title;
                    resumePlayback();
                } else {
                    stopPlayback();
                    // This runs after stopPlayback, so the error state replaces the paused state
                    // that the stop just published.
                    toggleMediaPlaybackState(PlaybackStateCompat.STATE_ERROR, 0L, getString(R.string.error_not_found));
                }
            }
        }
    };

}
