/*
 * The main screen of the radio player: it builds a five-page pager (stations, songs, recordings,
 * news, settings) with tab buttons, sends play, stop, record and EQ commands through RadioHelper,
 * and updates buttons, titles and list highlights from the callbacks in radioEventsListener. Those
 * callbacks arrive only between radioHelper.register() in onStart and unregister() in onStop.
 * onCreate must run ButterKnife.bind and bindControls before any callback or list refresh touches
 * the adapters. currentChannel, favoriteMode and the shared RadioList singleton are read and
 * written by button handlers, menus and service callbacks alike. Ads, the donate purchase, the
 * sleep timer, playlist import from opened files or links, and a one-at-a-time permission chain
 * are handled here as well.
 */
package com.garrorel.animeradio;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.ClipboardManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.appbrain.AppBrain;
import com.crittercism.app.Crittercism;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.garrorel.ads.CustomAds;
import com.garrorel.animeradio.adapters.ChannelAdapter;
import com.garrorel.animeradio.adapters.ChannelSetFavoriteListener;
import com.garrorel.animeradio.adapters.EQUpdateListener;
import com.garrorel.animeradio.adapters.RecordsAdapter;
import com.garrorel.animeradio.adapters.SongSetFavoriteListener;
import com.garrorel.animeradio.adapters.SongsAdapter;
import com.garrorel.animeradio.alarm.AlarmReceiver;
import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.data.RadioChannel;
import com.garrorel.animeradio.data.RadioList;
import com.garrorel.animeradio.data.RecordingFile;
import com.garrorel.animeradio.data.SongItem;
import com.garrorel.animeradio.playlist.PlaylistParser;
import com.garrorel.animeradio.service.RadioEventsListener;
import com.garrorel.animeradio.service.RadioHelper;
import com.garrorel.animeradio.views.ChannelView;
import com.garrorel.animeradio.views.NewsView;
import com.garrorel.animeradio.views.SettingsView;
import com.garrorel.animeradio.views.SongsView;
import com.garrorel.ui.dialogs.StationFilterDialog;
import com.garrorel.utils.DownloadResult;
import com.garrorel.utils.FileDownloader;
import com.garrorel.utils.FileUtils;
import com.garrorel.utils.LogHelper;
import com.garrorel.utils.RequestCompleteListener;
import com.garrorel.utils.ToolbarColorizeHelper;
import com.garrorel.utils.ViewUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;

import javax.annotation.Nonnull;

import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.BillingRequests;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.RequestListener;
import org.solovyev.android.checkout.ResponseCodes;
import org.solovyev.android.checkout.Sku;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class RadioActivity extends AppCompatActivity {
	static String TAG = "RadioActivity";
	static boolean inDebug = true;
	/**
	 * Writes to logcat only while inDebug is set and the text is non-null; a null message is
	 * dropped rather than passed to Log.i.
	 */
	public static void log(String text) {
		if (inDebug && text != null)
			Log.i(TAG, text);
	}

	private static final String PREFS_PLAYLIST_VERSION = "playlist_version";
	private static final String PREFS_FEEDS_VERSION = "feeds_version";
	/**
	 * Preference key for whether a sleep alarm is pending. setupOffAlarm sets it true; cancelTimer
	 * and an accepted "off" intent in onCreate set it false. showSleepDialog reads it to decide
	 * whether to offer a Cancel button.
	 */
	private static final String PREFS_NEED_TIMER = "timer";
	private static final String PREFS_APP_RATED = "appRated";
	private static final String PREFS_APP_VERSION = "version";
	private static final String PREFS_LIB_VERVION = "libVersion";
	/**
	 * Serves both as the in-app SKU id and as a boolean preference key. Either a purchased SKU or
	 * a true preference suppresses ads in checkBanner and onBackPressed.
	 */
	private static final String DONATE_ID_AD = "donate_ad";
	/**
	 * Milliseconds an "off" intent's "time" extra may lag behind now and still make onCreate exit
	 * the app.
	 */
	private static final int OFF_TIMER_TIMEOUT = 1000;
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1000;
    private static final int PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1001;
    private static final int PERMISSIONS_REQUEST_READ_PHONE_STATE = 1002;
	/**
	 * Analytics event categories; the action is the station title and the label is the device
	 * language taken in onCreate.
	 */
	private static final String CATEGORY_ADD_TOFAVS = "Fav station";
	private static final String CATEGORY_PLAY = "Play station";
	/**
	 * Sleep durations in seconds, indexed by the position of the tapped item in
	 * R.array.sleep_timer, so both must keep the same length and order. Example: item 3 is 2700 s,
	 * which setupOffAlarm schedules 2700 s ahead and reports as 45 minutes.
	 */
	private final int[] sleepTimerTimes = new int[] {900, 1200, 1800, 2700, 3600, 5400, 7200};
	/**
	 * Filled by ButterKnife.bind in onCreate and null before it. These ids come from the kpopradio
	 * R class, while the layout and other views use the base R class.
	 */
	@BindView(com.garrorel.kpopradio.R.id.ivFAB) ImageView ivFAB;
	@BindView(com.garrorel.kpopradio.R.id.btnPlay) ImageButton btnPlay;
	@BindView(com.garrorel.kpopradio.R.id.btnStop) ImageButton btnStop;
	@BindView(com.garrorel.kpopradio.R.id.btnNext) ImageButton btnNext;
	@BindView(com.garrorel.kpopradio.R.id.btnPrev) ImageButton btnPrev;
	@BindView(com.garrorel.kpopradio.R.id.btnRec) ImageButton btnRecord;
	@BindView(com.garrorel.kpopradio.R.id.btnRandom) ImageButton btnRandom;
	ViewPager vpPager;
	StickyListHeadersListView lvChannels;
	/**
	 * Page indexes, shared by the views array, the tabButtons array and the pager positions, so
	 * they must stay 0 to 4 to fit both arrays of length 5.
	 */
	private static final int VIEW_CHANNELS = 0;
	private static final int VIEW_SONGS = 1;
	private static final int VIEW_RECORDS = 2;
	private static final int VIEW_NEWS = 3;
	private static final int VIEW_SETTINGS = 4;
	ViewGroup[] views = new ViewGroup[5];
	Button[] tabButtons = new Button[5];
	HorizontalScrollView hsvTabs;
	/**
	 * Written by selectButton to the page index shown last.
	 */
	private int currentView = VIEW_CHANNELS;
	private AdView adView;
	ImageView ivAdView;
	CustomAds customAds;
	TextView tvStationTitle;
	TextView tvTrackTitle;
	SongsAdapter songsAdapter;
	RecordsAdapter recordsAdapter;
	ChannelAdapter channelAdapter;
	/**
	 * Replaced as a whole on the UI thread by loadRecords, in the same order as recordsAdapter, so
	 * the record list's click handlers can index it by list position.
	 */
	ArrayList<RecordingFile> recordsFiles = new ArrayList<>();
	RadioList radioList;
	RadioHelper radioHelper;
	/**
	 * Set by playChannel and by the playback callbacks. It stays null until one of them runs, and
	 * while it is null Play and Record do nothing.
	 */
	RadioChannel currentChannel;
	ArrayList<RadioChannel> favorites = new ArrayList<>();
	/**
	 * Holds the stream URL being recorded, set in onStartRecording and cleared to "" in
	 * onStopRecording.
	 */
	String recordingUrl = "";
	String localeLang;
	Tracker tracker;
	SharedPreferences prefs;
	Handler handler;
	InterstitialAd mInterstitialAd;
    /**
     * Assigned in billingSetup; isPurchased treats a null inventory as "nothing bought".
     */
    @Nonnull
    protected Inventory inventory;
    @Nonnull
    protected final ActivityCheckout checkout = Checkout.forActivity(this, MyApp.get().getCheckout());
	/**
	 * One-shot flag: onCreate and onNewIntent arm it, and the first onLastStatus callback consumes
	 * it through checkAutostart.
	 */
	private boolean needCheckAutostart = true;
	private boolean favoriteMode = false;
	/**
	 * Counts playChannel calls with a non-null channel since the activity was created; playChannel
	 * shows the interstitial when it reaches exactly 5.
	 */
	private int clickedStation = 0;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// Binding must come before bindControls, which tints btnRecord, btnPlay and the other
		// bound buttons.
		ButterKnife.bind(this);

		Crittercism.init(this, AppSetup.get().crittercismId);

		localeLang = getResources().getConfiguration().locale.getLanguage();
		tracker = MyApp.get().getTracker();
		// Sends one screen-view hit under the app name and asks Analytics to dispatch stored hits
		// at once.
		tracker.enableAdvertisingIdCollection(true);
		tracker.setScreenName(getString(R.string.app_name));
		tracker.send(new HitBuilders.AppViewBuilder().build());
		GoogleAnalytics.getInstance(this.getBaseContext()).dispatchLocalHits();

		// All preferences of this screen live in the private "AnimeRadio" file.
		prefs = getSharedPreferences("AnimeRadio", MODE_PRIVATE);

		adView = (AdView) findViewById( R.id.admobBanner );
		// The interstitial is only configured here; checkBanner loads it, and playChannel may show
		// it.
		mInterstitialAd = new InterstitialAd( this );
		mInterstitialAd.setAdUnitId( getString( R.string.ad_interstitial_id ) );
		ivAdView = (ImageView) findViewById( R.id.ivAdView );
		// customAds must exist before billingSetup, because the inventory callback calls
		// checkBanner, which uses it.
		customAds = new CustomAds(this, "ads_config.json", ivAdView, tracker);
		billingSetup();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

		// Runs before RadioHelper is created, so stale files under dataDir/libs are deleted before
		// playback starts.
		checkNativeLibsVersion();

		radioList = RadioList.getInstance();
		handler = new Handler();
		// The listener is attached now, but events reach it only after register() in onStart.
		radioHelper = new RadioHelper(this, radioEventsListener);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Needs radioList and handler already set: bindControls hands radioList's channel list to
		// the adapter and ends by loading records.
		bindControls();

		// An intent whose "message" extra is "off" is honoured only when its "time" extra lies
		// within OFF_TIMER_TIMEOUT ms of now. Example: stamped 400 ms ago it clears the timer flag
		// and exits; stamped 1500 ms ago it falls through to a normal start. The return skips the
		// whats-new dialog, file import and permission requests.
		if (getIntent().getExtras() != null) {
			String message = getIntent().getExtras().getString("message");
			if (message != null && message.equalsIgnoreCase("off")) {
				long time = getIntent().getExtras().getLong("time");
				if (System.currentTimeMillis() - time < OFF_TIMER_TIMEOUT) {
					prefs.edit().putBoolean(PREFS_NEED_TIMER, false).commit();
					exitApp();
					return;
				}
			}
		}

		// With checkVersion true the dialog appears only when the installed version code is higher
		// than the stored one.
		showWhatsNewDialog(true);

		// Playlist import. A scheme containing "file" reads the local path directly; one
		// containing "http", which includes "https", is downloaded first. filePath joins the
		// scheme, a colon and the scheme-specific part, so it is the opened URI without its
		// fragment.
		if (getIntent().getData() != null && getIntent().getScheme() != null) {
			String filePath = getIntent().getScheme() + ":" + getIntent().getData().getSchemeSpecificPart();
			log("open file " + filePath);
			Toast.makeText(this, getString(R.string.open_file) + " " + filePath, Toast.LENGTH_SHORT).show();
			if (getIntent().getScheme().contains("file")) {
				loadPlaylist(getIntent().getData().getSchemeSpecificPart());
			} else if (getIntent().getScheme().contains("http")) {
				downloadPlaylist(filePath);
			}
		}

        // Re-armed so the first status report from the service can start autostart playback.
        needCheckAutostart = true;
        checkPermissions();
	}

    private void checkPermissions() {
        askNextPermission(0);
    }

    /**
     * A permission that is already held gets no request and no result callback, so the chain moves
     * on at once. When a rationale is due, the request is sent only from the dialog's OK button.
     */
    private void checkPermission(final String permission, final int requestCode, String explanation) {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                LogHelper.e(TAG, "shouldShowRequestPermissionRationale");
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(explanation);
                builder.setPositiveButton(R.string.btn_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(RadioActivity.this, new String[]{permission}, requestCode);
                                dialog.cancel();
                            }
                        });
                builder.show();

            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }
        } else {
            askNextPermission(requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, R.string.permission_write_external_storage_denied, Toast.LENGTH_LONG).show();
                } else {
                    // The recordings folder may have been unreadable before this grant, so the
                    // list is rebuilt.
                    loadRecords();
                }
                break;
            }
            case PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadRecords();
                }
                break;
            }
            case PERMISSIONS_REQUEST_READ_PHONE_STATE: {
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, R.string.permission_phone_state_denied, Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
        // The chain advances whatever the answer, so a denial does not stop the next permission
        // from being asked.
        askNextPermission(requestCode);
    }

    /**
     * Permissions are asked one at a time: write storage, then read storage, then phone state.
     * Case 0 starts the chain. Each later case is the request code just answered, so these codes
     * must stay distinct from 0 and from each other. The chain advances from
     * onRequestPermissionsResult, or at once for a held permission, and phone state has no case, so
     * it ends there.
     */
    private void askNextPermission(int requestCode) {
        switch(requestCode) {
            case 0:
                checkPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, getString(R.string.permission_write_external_storage_explanation));
                break;
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                checkPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE, PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE, getString(R.string.permission_write_external_storage_explanation));
                break;
            case PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE:
                checkPermission(android.Manifest.permission.READ_PHONE_STATE, PERMISSIONS_REQUEST_READ_PHONE_STATE, getString(R.string.permission_read_phone_state_explanation));
                break;
        }
    }

	/**
	 * super.onBackPressed finishes the activity first, so isFinishing() is true here. The AppBrain
	 * interstitial is offered on exit only when the donation is not owned, its preference flag is
	 * false and ads are enabled.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (isFinishing() && !isPurchased(DONATE_ID_AD)
				&& !prefs.getBoolean(DONATE_ID_AD, false) && AppSetup.get().enableAds)
			AppBrain.getAds().maybeShowInterstitial(this);
	}

	/**
	 * Runs once per arming of needCheckAutostart. It plays the channel that onLastStatus has just
	 * stored in currentChannel, but only if the "autostart" preference is on and nothing is
	 * playing already.
	 */
	private void checkAutostart(boolean inPlayback) {
		if (needCheckAutostart) {
			needCheckAutostart = false;
			if (prefs.getBoolean("autostart", false) && !inPlayback) {
				log("autostart");
				playChannel(currentChannel);
			}
		}
	}

	/**
	 * A stored value below AppSetup.LIB_VERSION, including 0 on a fresh install, deletes
	 * dataDir/libs once and then records LIB_VERSION. Raising it makes the deletion happen again
	 * on the next launch.
	 */
	private void checkNativeLibsVersion() {
		int localVer = prefs.getInt(PREFS_LIB_VERVION, 0);
		if (AppSetup.LIB_VERSION > localVer) {
			log("Delete old libs");
			FileUtils.deleteFile(getApplicationInfo().dataDir + "/libs");
			prefs.edit().putInt(PREFS_LIB_VERVION, AppSetup.LIB_VERSION).commit();
		}
	}

	/**
	 * Passing the result to checkout lets the purchase flow finish and reach PurchaseListener.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        checkout.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Both registrations here are undone in onStop, so service events and volume updates reach the
	 * screen only while it is started.
	 */
	@Override
	public void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		radioHelper.register();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.media.VOLUME_CHANGED_ACTION");
		registerReceiver(volumeListener, filter);
	}

	/**
	 * Refreshes the settings page's volume control on each volume-change broadcast. It casts
	 * views[VIEW_SETTINGS], so createPageViews must have run.
	 */
	BroadcastReceiver volumeListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			((SettingsView)views[VIEW_SETTINGS]).updateVolume();
		}
	};

	/**
	 * Rebuilds the songs page on each return to the foreground, after the 100 ms delay inside
	 * loadSongList.
	 */
	@Override
	public void onResume() {
		super.onResume();
		loadSongList();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		// Any exception from either unregister call is swallowed so onStop still completes.
		try {
			radioHelper.unregister();
			unregisterReceiver(volumeListener);
		} catch (Exception ignored) {}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
        checkout.stop();
	}

    /**
     * setIntent makes later getIntent calls see this intent. The "off" and file-open handling in
     * onCreate does not run for it; only autostart is re-armed.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        needCheckAutostart = true;
    }

    /**
     * Called with true at start-up and with false from the menu, which shows the dialog
     * unconditionally. If the package lookup fails, currentVersion stays 0 and the start-up check
     * never passes. Example: stored 0 and versionCode 120 shows the dialog, clears both image
     * caches because 0 < 101, and stores 120; stored 120 and versionCode 121 shows it but keeps
     * the caches.
     */
    private void showWhatsNewDialog(boolean checkVersion) {
        int userVersion = prefs.getInt(PREFS_APP_VERSION, 0);
        int currentVersion = 0;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            currentVersion = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (!checkVersion || currentVersion > userVersion) {

            if (currentVersion > userVersion && userVersion < 101) {
                ImageLoader.getInstance().clearDiskCache();
                ImageLoader.getInstance().clearMemoryCache();
            }

            // Linkify marks URLs and similar text as spans. The LinkMovementMethod set after
            // show() makes them tappable, and it has to wait until show() because the message view
            // exists only then.
            final SpannableString message = new SpannableString(getString(R.string.new_message));
            Linkify.addLinks(message, Linkify.ALL);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.new_title);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.btn_ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            builder.setNegativeButton(R.string.rate,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            rateApp();
                        }
                    });
            builder.setNeutralButton(R.string.more,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            gotoSite("market://search?q=pub:Sample+Publisher");
                        }
                    });
            AlertDialog dialog = builder.show();

            if ( dialog.findViewById(android.R.id.message) instanceof TextView) {
                ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
            }

            // Stored after showing, so the same version code never triggers the start-up dialog
            // twice.
            prefs.edit().putInt(PREFS_APP_VERSION, currentVersion).commit();
        }
    }

	private void downloadPlaylist(String filePath) {
		// Each download overwrites cacheDir/playlist. runOnUiThread puts the parse and its dialogs
		// on the UI thread whichever thread reports completion, and a failed download is only
		// logged.
		FileDownloader.downloadAsync(filePath, getCacheDir() + "/playlist", new RequestCompleteListener() {
			@Override
			public void onRequestComplete(String data, DownloadResult result) {
				if (result == DownloadResult.OK) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							loadPlaylist(getCacheDir() + "/playlist");
						}
					});
				} else {
					log("Playlist downloading error: " + result);
				}
			}
		});
	}

	/**
	 * Any read or parse exception is printed and no dialog appears. Otherwise the found channels
	 * are offered one dialog at a time, starting at index 0.
	 */
	private void loadPlaylist(String filepath) {
		try {
			String playlistData = FileUtils.readFile(filepath);
			ArrayList<RadioChannel> finded = PlaylistParser.getRadioChannels(playlistData);
			log("found " + finded.size());
			addStreamDialogs(finded, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each call posts its own rebuild 100 ms later, which clears songsAdapter and refills it from
	 * radioList.songList, keeping only favourite songs while favoriteMode is on. The adapter must
	 * exist, so bindControls must already have run.
	 */
	private void loadSongList() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				songsAdapter.clear();
				for (int i=0; i<radioList.songList.size(); i++) {
					if (favoriteMode) {
						if (radioList.songList.get(i).isFavorite)
							songsAdapter.add(radioList.songList.get(i));
					} else {
						songsAdapter.add(radioList.songList.get(i));
					}
				}
				songsAdapter.notifyDataSetChanged();
			}
		}, 100);
	}

	/**
	 * Menu positions map to R.array.song_menu: 0 web search, 1 video search, 2 copy, 3 share. Each
	 * action receives "title - track".
	 */
	protected void songClick(SongItem song) {
		if (song == null) return;
		final String title = song.title + " - " + song.track;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.what);
		builder.setItems(R.array.song_menu, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0:
					webSearchSong(title);
					break;
				case 1:
					youtubeSearch(title);
					break;
				case 2:
					copyToClipboard(title);
					break;
				case 3:
					shareSong(title);
					break;
				}
			}
		});
		builder.create().show();
	}

	protected void shareSong(String title) {
		// "@song@" is replaced literally, while "@link@" goes through replaceAll, so it is a regex
		// and the URL is used as a replacement string.
		String text = getString(R.string.share_song_text).replace("@song@", title).replaceAll("@link@", AppSetup.APP_FULL_URL);
		shareDialog(text);
	}

	private void shareDialog(String text) {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.share_with));
		sendIntent.putExtra(Intent.EXTRA_TEXT, text);
		sendIntent.setType("text/plain");
		startActivity(Intent.createChooser(sendIntent, getString(R.string.share_with)));
	}

	@SuppressWarnings("deprecation")
	private void copyToClipboard(String text) {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText(text);
		Toast.makeText(this, text + " " + getString(R.string.copied), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Any failure to start the view intent, such as no app handling a market: URI, becomes a
	 * search_error toast.
	 */
	protected void gotoSite(String url) {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.search_error, Toast.LENGTH_SHORT).show();
		}
	}

	private void webSearchSong(String song) {
		Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
		intent.putExtra(SearchManager.QUERY, song);
		try {
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.search_error, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * First asks the package named in setPackage to search. If that start throws, for example
	 * because no activity matches, it falls back to a web results URL with the query passed
	 * through Uri.encode, so "a b - c" becomes "a%20b%20-%20c".
	 */
	private void youtubeSearch(String song) {
		Intent intent = new Intent(Intent.ACTION_SEARCH);
		intent.setPackage("com.google.android.youtube");
		intent.putExtra(SearchManager.QUERY, song);
		try {
			startActivity(intent);
		} catch (Exception e) {
			gotoSite("http://www.youtube.com/results?lclk=video&search_query=" + Uri.encode(song));
		}
	}

	/**
	 * The records page reuses SongsView for its list layout. Array slots follow the VIEW_
	 * constants, which the pager and tab buttons also use.
	 */
	private void createPageViews() {
		views[VIEW_CHANNELS] = new ChannelView(this);
		views[VIEW_SONGS] = new SongsView(this);
		views[VIEW_RECORDS] = new SongsView(this);
		views[VIEW_NEWS] = new NewsView(this);
		views[VIEW_SETTINGS] = new SettingsView(this, eqUpdateListener);
	}

	private void bindControls() {
		createPageViews();

		hsvTabs = (HorizontalScrollView)findViewById(R.id.hsvTabs);
		vpPager = (ViewPager) findViewById(R.id.vpPager);
		PagerAdapter adapter = new ViewPagerAdapter();
		vpPager.setAdapter(adapter);
		// Swiping and tapping a tab both end in selectButton, because tab clicks only move the
		// pager and this listener reacts to the page change.
		vpPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			@Override
			public void onPageScrollStateChanged(int state) {}
			@Override
			public void onPageSelected(int position) {
				selectButton(position);
			}
		});
		tabButtons[VIEW_CHANNELS] = (Button)findViewById(R.id.btnRadio);
		tabButtons[VIEW_CHANNELS].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				vpPager.setCurrentItem(VIEW_CHANNELS);
			}
		});
		tabButtons[VIEW_SONGS] = (Button)findViewById(R.id.btnSongs);
		tabButtons[VIEW_SONGS].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				vpPager.setCurrentItem(VIEW_SONGS);
			}
		});
		tabButtons[VIEW_RECORDS] = (Button)findViewById(R.id.btnRecords);
		tabButtons[VIEW_RECORDS].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				vpPager.setCurrentItem(VIEW_RECORDS);
			}
		});
		tabButtons[VIEW_NEWS] = (Button)findViewById(R.id.btnNews);
		tabButtons[VIEW_NEWS].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				vpPager.setCurrentItem(VIEW_NEWS);
			}
		});
		tabButtons[VIEW_SETTINGS] = (Button)findViewById(R.id.btnSettings);
		tabButtons[VIEW_SETTINGS].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				vpPager.setCurrentItem(VIEW_SETTINGS);
			}
		});

		ListView lvSongs = ((SongsView)views[VIEW_SONGS]).lvItems;
		// The song list starts empty and is filled by loadSongList; row favourite toggles go to
		// setFavSongListener.
		songsAdapter = new SongsAdapter(this, setFavSongListener, new ArrayList<SongItem>());
		lvSongs.setAdapter(songsAdapter);
		lvSongs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				songClick(songsAdapter.getItem(position));
			}
		});

		// With both flags false, images keep loading while the list scrolls or flings.
		PauseOnScrollListener listener = new PauseOnScrollListener(ImageLoader.getInstance(), false, false);
		lvChannels = ((ChannelView)views[VIEW_CHANNELS]).lvItems;
		// The adapter is built on radioList's own channel list, so code that changes that list
		// calls notifyDataSetChanged afterwards.
		channelAdapter = new ChannelAdapter(this, setFavListener, radioList.getChannels());
		lvChannels.setOnScrollListener(listener);
		lvChannels.setAdapter(channelAdapter);
		lvChannels.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The item is read back from the list view's adapter at the tapped position and
				// played; a long press opens the channel menu instead.
				playChannel(((RadioChannel)lvChannels.getAdapter().getItem(position)));
			}
		});
		lvChannels.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				showChannelMenu(((RadioChannel)lvChannels.getAdapter().getItem(position)));
				return true;
			}
		});

		ListView lvRecords = ((SongsView)views[VIEW_RECORDS]).lvItems;
		recordsAdapter = new RecordsAdapter(this, new ArrayList<RecordingFile>());
		lvRecords.setAdapter(recordsAdapter);
		lvRecords.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions index recordsFiles, which loadRecords fills in the same order as
				// recordsAdapter. playFile takes a bare file name, while showRecordMenu gets the
				// full path under RECORDING_DIR.
				playFile(recordsFiles.get(position).filename);
			}
		});
		lvRecords.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				showRecordMenu(AppSetup.RECORDING_DIR + recordsFiles.get(position).filename);
				return true;
			}
		});

		// All six transport icons are tinted with the accent colour.
		btnRecord.setImageDrawable(ViewUtils.coloriseDrawable(getResources().getDrawable(R.drawable.ic_control_rec), getResources().getColor(R.color.colorAccent)));
		btnStop.setImageDrawable(ViewUtils.coloriseDrawable(getResources().getDrawable(R.drawable.ic_control_stop), getResources().getColor(R.color.colorAccent)));
		btnPlay.setImageDrawable(ViewUtils.coloriseDrawable(getResources().getDrawable(R.drawable.ic_control_play), getResources().getColor(R.color.colorAccent)));
		btnPrev.setImageDrawable(ViewUtils.coloriseDrawable(getResources().getDrawable(R.drawable.ic_control_prev), getResources().getColor(R.color.colorAccent)));
		btnNext.setImageDrawable(ViewUtils.coloriseDrawable(getResources().getDrawable(R.drawable.ic_control_next), getResources().getColor(R.color.colorAccent)));
		btnRandom.setImageDrawable(ViewUtils.coloriseDrawable(getResources().getDrawable(R.drawable.ic_control_rnd), getResources().getColor(R.color.colorAccent)));
		// Tapping the title area opens the song menu for the first entry of songList, and does
		// nothing while that list is empty.
		findViewById(R.id.llTexts).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (radioList.songList.size() > 0) {
					songClick(radioList.songList.get(0));
				}
			}
		});

		tvTrackTitle = (TextView) findViewById(R.id.tvTrackTitle);
		// Selected state lets a marquee-ellipsized track title scroll.
		tvTrackTitle.setSelected(true);
		tvStationTitle= (TextView) findViewById(R.id.tvStationTitle);
		// This first load may find nothing if storage access is not granted yet; the permission
		// results reload the list.
		loadRecords();
		selectButton(VIEW_CHANNELS);
	}

	@OnClick(com.garrorel.kpopradio.R.id.btnPlay)
	public void btnPlayClick(View v) {
		// playChannel ignores a null currentChannel, so Play does nothing until a station has been
		// chosen or reported by the service.
		playChannel(currentChannel);
	}

	@OnClick(com.garrorel.kpopradio.R.id.btnStop)
	public void btnStopClick(View v) {
		RadioHelper.stopPlayback(this);
	}

	@OnClick(com.garrorel.kpopradio.R.id.btnRandom)
	public void onBtnRandomClick(View v) {
		// The random, next and previous choices respect favoriteMode, and a null result is ignored
		// by playAndScrollStation.
		RadioChannel station = radioList.getRandomChannel(favoriteMode, currentChannel);
		playAndScrollStation(station);
	}

	@OnClick(com.garrorel.kpopradio.R.id.btnNext)
	public void btnNextClick(View v) {
		playAndScrollStation(
				radioList.getNextChannel(currentChannel, favoriteMode));
	}

	@OnClick(com.garrorel.kpopradio.R.id.btnPrev)
	public void btnPrevClick(View v) {
		playAndScrollStation(
				radioList.getPrevChannel(currentChannel, favoriteMode));
	}

	@OnClick(com.garrorel.kpopradio.R.id.btnRec)
	public void btnRecClick(View v) {
		startRecording();
	}

	private void playAndScrollStation(RadioChannel station) {
		if (station != null) {
			playChannel(station);
			scrollToStation(station);
		}
	}

	/**
	 * Scrolls to the station's index in channelAdapter.
	 */
	private void scrollToStation(RadioChannel station) {
		int scrollTo = channelAdapter.getPosition(station);
		lvChannels.smoothScrollToPosition(scrollTo);
	}

	/**
	 * On SDK 16 or lower, when Build.MANUFACTURER equals the compared string exactly, the menu key
	 * opens the options menu by hand. onKeyDown consumes the matching key-down under the same
	 * test.
	 */
	@Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled;
        if (keyCode == KeyEvent.KEYCODE_MENU && Build.VERSION.SDK_INT <= 16
                && Build.MANUFACTURER.compareTo("LGE") == 0) {
            openOptionsMenu();
            handled = true;
        } else {
            handled = super.onKeyUp(keyCode, event);
        }

        return handled;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_MENU && Build.VERSION.SDK_INT <= 16 && Build.MANUFACTURER.compareTo("LGE") == 0 || super.onKeyDown(keyCode, event);
    }

	/**
	 * Only the first item of R.array.recordings_menu (delete) has an action. It deletes the given
	 * path and then rebuilds the list.
	 */
	protected void showRecordMenu(final String file) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.what);
		builder.setItems(R.array.recordings_menu, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0:
					FileUtils.deleteFile(file);
					loadRecords();
					break;
				}
			}
		});
		builder.create().show();
	}

	/**
	 * Listing and sorting run off the UI thread into a new list, and only the swap and the adapter
	 * update are posted back. When listFiles returns null, the previous list is kept as it is.
	 */
	private void loadRecords() {
		new Thread(new Runnable() {
			public void run() {
				File recordsDir = new File(AppSetup.RECORDING_DIR);
				if (recordsDir.listFiles() != null) {
					final ArrayList<RecordingFile> list = new ArrayList<>();
					File[] files = recordsDir.listFiles();
					Arrays.sort(files, new Comparator<File>() {
						public int compare(File lhs, File rhs) {
							// Newest first by modification time. Example: files changed at 200 and
							// 100 sort as 200 then 100, and equal times compare as 0.
							return lhs.lastModified() > rhs.lastModified() ? -1 : lhs.lastModified() < rhs.lastModified() ? 1 : 0;
						}
					});
					for (File file: files) {
						list.add(new RecordingFile(file.getName(), new Date(file.lastModified())));
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The swap and adapter refill happen together on the UI thread, so
							// click positions match recordsFiles again.
							recordsFiles = list;
							recordsAdapter.clear();
							for (RecordingFile item: recordsFiles) {
								recordsAdapter.add(item);
							}
							recordsAdapter.notifyDataSetChanged();
						}
					});
				}
			}
		}).start();
	}

	protected void playFile(String file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(AppSetup.RECORDING_DIR + file)), "audio/*");
		try {
			startActivity(intent);
		} catch (Exception ignored) {}
	}

	/**
	 * Clears every tab's selected state, marks the chosen one and scrolls the tab strip to that
	 * button's left edge.
	 */
	protected void selectButton(int position) {
		currentView = position;
		resetButtons();
		tabButtons[position].setSelected(true);
		hsvTabs.smoothScrollTo(tabButtons[position].getLeft(), 0);
	}

	private void resetButtons() {
		for (int i=0; i<tabButtons.length; i++) {
			tabButtons[i].setSelected(false);
		}
	}

	/**
	 * The favourite test comes first, so a custom station that is also a favourite gets the
	 * favourite menu. Positions follow each string array: favourite (remove, share, site, copy
	 * URL), custom (add to favourites, share, edit, delete) and regular (add, share, site, copy
	 * URL).
	 */
	protected void showChannelMenu(final RadioChannel channel) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.what);

		if (channel.isFavorite) {
			builder.setItems(R.array.favorite_chanel_menu, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					switch (item) {
					case 0:
						removeFromFavorites(channel);
						break;
					case 1:
						shareChannel(channel.title);
						break;
					case 2:
						gotoSite(channel.site);
						break;
					case 3:
						copyToClipboard(channel.stream);
						break;
					}
				}
			});
		} else if (channel.isCustom) {
			builder.setItems(R.array.custom_chanel_menu, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					switch (item) {
					case 0:
						addToFavorites(channel);
						break;
					case 1:
						shareChannel(channel.title);
						break;
					case 2:
						// forceAdd false with a channel means the dialog edits this station in
						// place through updateChannel.
						addStreamDialog(channel, false);
						break;
					case 3:
						deleteChannel(channel);
						break;
					}
				}
			});
		} else {
			builder.setItems(R.array.chanel_menu, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					switch (item) {
					case 0:
						addToFavorites(channel);
						break;
					case 1:
						shareChannel(channel.title);
						break;
					case 2:
						gotoSite(channel.site);
						break;
					case 3:
						copyToClipboard(channel.stream);
						break;
					}
				}
			});
		}
		builder.create().show();
	}

	protected void shareChannel(String title) {
		String text = getString(R.string.share_station_text).replace("@station@", title).replaceAll("@link@", AppSetup.APP_FULL_URL);
		shareDialog(text);
	}

	/**
	 * The flag is changed on the channel object before radioList.updateFavorites runs, then the
	 * list redraws.
	 */
	protected void removeFromFavorites(RadioChannel channel) {
		channel.isFavorite = false;
		radioList.updateFavorites();
		channelAdapter.notifyDataSetChanged();
	}

	protected void addToFavorites(RadioChannel channel) {
		channel.isFavorite = true;
		radioList.updateFavorites();
		channelAdapter.notifyDataSetChanged();
		// Only adding a favourite sends an analytics event; removing one does not.
		if (tracker != null)
			tracker.send(new HitBuilders.EventBuilder().setCategory(CATEGORY_ADD_TOFAVS).setAction(channel.title).setLabel(localeLang).build());
	}

	protected void deleteChannel(RadioChannel channel) {
		radioList.removeChannel(channel);
		channelAdapter.notifyDataSetChanged();
	}

	/**
	 * currentChannel is set as soon as the play request is sent, before onStartPlayback confirms
	 * it. Example: plays 1 to 4 show nothing, play 5 shows the interstitial if it has loaded, and
	 * later plays never reach 5 again.
	 */
	private void playChannel(RadioChannel channel) {
		if (channel != null) {
			RadioHelper.playStream(this, channel.stream, channel.title);
			currentChannel = channel;
			if (tracker != null)
				tracker.send(new HitBuilders.EventBuilder().setCategory(CATEGORY_PLAY).setAction(channel.title).setLabel(localeLang).build());
			clickedStation++;
			if (clickedStation == 5 && mInterstitialAd.isLoaded())
				mInterstitialAd.show();
		}
	}

	/**
	 * Callbacks map stream URLs back to channels with getChannelByUrl and read the result's id or
	 * fields directly.
	 */
	RadioEventsListener radioEventsListener = new RadioEventsListener() {
		@Override
		public void onStopRecording(String url, String filename, boolean error) {
			// After recording stops, the list is reloaded so the new file appears and the
			// station's recording mark is cleared.
			recordingUrl = "";
			btnRecord.setSelected(false);
			loadRecords();
			channelAdapter.setRecording(false, radioList.getChannelByUrl(url).id);
		}
		@Override
		public void onStopPlayback(String url, String title, boolean error) {
			btnPlay.setVisibility(View.VISIBLE);
			btnStop.setVisibility(View.GONE);
			// Clears the playing mark and passes an empty song, which updateSongName shows as the
			// default song text.
			channelAdapter.setPlaying(false, 0);
			updateSongName(title, "");
		}
		@Override
		public void onStartRecording(String url, String filename) {
			recordingUrl = url;
			btnRecord.setSelected(true);
			channelAdapter.setRecording(true, radioList.getChannelByUrl(url).id);
		}
		@Override
		public void onStartPlayback(String url, String title) {
			btnPlay.setVisibility(View.GONE);
			btnStop.setVisibility(View.VISIBLE);
			// currentChannel follows the stream the service actually started, and the round logo
			// uses the selected display options while playing.
			currentChannel = radioList.getChannelByUrl(url);
			channelAdapter.setPlaying(true, currentChannel.id);
			ImageLoader.getInstance().displayImage(currentChannel.logo, ivFAB, MyApp.get().circleSelectedDisplayOptions);
		}
		@Override
		public void onSongInfo(String url, String title, String info) {
			updateSongName(title, info);
		}
		@Override
		public void onLastStatus(boolean playback, boolean recording, String playbackUrl, String title, String recodrUrl, String filename, String songInfo) {
			RadioChannel channel = radioList.getChannelByUrl(playbackUrl);
			btnRecord.setSelected(recording);
			channelAdapter.setRecording(recording, radioList.getChannelByUrl(recodrUrl).id);
			channelAdapter.setPlaying(playback, channel.id);
			currentChannel = radioList.getChannelByUrl(playbackUrl);
			updateSongName(channel.title, songInfo);
			if (playback) {
				btnPlay.setVisibility(View.GONE);
				btnStop.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(channel.logo, ivFAB, MyApp.get().circleSelectedDisplayOptions);
			} else {
				btnPlay.setVisibility(View.VISIBLE);
				btnStop.setVisibility(View.GONE);
				ImageLoader.getInstance().displayImage(channel.logo, ivFAB, MyApp.get().circleDisplayOptions);
			}
			checkAutostart(playback);
		}
		@Override
		public void onStartConnecting(String url, String title) {
			// Marks the station as connecting and shows the connecting text until song info or
			// buffering updates replace it.
			RadioChannel channel = radioList.getChannelByUrl(url);
			channelAdapter.setConnecting(channel.id);
			updateSongName(channel.title, getString(R.string.connecting_to_stream));
			ImageLoader.getInstance().displayImage(channel.logo, ivFAB, MyApp.get().circleDisplayOptions);
		}
		@Override
		public void onBuffering(long percent) {
			// A null station name keeps the shown station title. Example: percent 40 shows the
			// connecting text followed by " 40%".
			updateSongName(null, getString(R.string.connecting_to_stream) + " " + percent + "%");
		}
	};

	/**
	 * Passes the settings page's EQ switch and per-band gain changes straight to RadioHelper.
	 */
	EQUpdateListener eqUpdateListener = new EQUpdateListener() {
		@Override
		public void onEQEnabled(boolean enabled) {
			RadioHelper.setEnableEQ(RadioActivity.this, enabled);
		}
		@Override
		public void onChangeEQ(int line, float gain) {
			RadioHelper.changeEQ(RadioActivity.this, line, gain);
		}
	};

	ChannelSetFavoriteListener setFavListener = new ChannelSetFavoriteListener() {
		@Override
		public void setFavorite(RadioChannel channel, boolean isFavorite) {
			// addToFavorites and removeFromFavorites already notify the adapter; this handler
			// notifies it once more.
			if (isFavorite)
				addToFavorites(channel);
			else
				removeFromFavorites(channel);
			channelAdapter.notifyDataSetChanged();
		}
	};

	SongSetFavoriteListener setFavSongListener = new SongSetFavoriteListener() {
		@Override
		public void setFavorite(SongItem song, boolean isFavorite) {
			// The song's flag is changed in place and radioList.saveSongs is called before the
			// list redraws.
			song.isFavorite = isFavorite;
			radioList.saveSongs();
			songsAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Runs on the UI thread so service callbacks may call it from any thread. An empty station
	 * name keeps the current one. The track text changes only when it differs ignoring case, so
	 * "abc" shown and "ABC" received is no change. An empty song sets the default text, and the
	 * song list reloads only when the track changed.
	 */
	private void updateSongName(final String stationName, final String songName) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!TextUtils.isEmpty(stationName))
					tvStationTitle.setText(stationName);
				if (!tvTrackTitle.getText().toString().equalsIgnoreCase(songName)) {
					if (!TextUtils.isEmpty(songName))
						tvTrackTitle.setText(songName);
					else
						tvTrackTitle.setText(getString(R.string.default_song));
					loadSongList();
				}
			}
		});
	}

	private void startRecording() {
		if (currentChannel != null) {
			DateUtils.formatDateTime(this, System.currentTimeMillis(),
					DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NUMERIC_DATE);
			// The path is RECORDING_DIR, then the station title with slashes replaced, a space,
			// the current milliseconds, a dot and the channel's type. Example: title "a/b" with
			// type mp3 gives "a_b <millis>.mp3". Replacing slashes keeps the title from adding
			// folder levels.
			String filename = AppSetup.RECORDING_DIR + removeSlashes(currentChannel.title) + " " + System.currentTimeMillis() + "." + currentChannel.type;
			FileUtils.checkDir(filename);
			RadioHelper.recordStream(this, currentChannel.stream, filename);
		}
	}

	/**
	 * Replaces each "/" with "_"; "a/b/c" becomes "a_b_c".
	 */
	public static String removeSlashes(String s) {
    	return s.replaceAll("/", "_");
    }

	/**
	 * Redraws the station list when the filter dialog reports a change through this listener.
	 */
	DialogInterface.OnClickListener updateFilterListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			channelAdapter.notifyDataSetChanged();
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
        // Tints the toolbar icons with the main colour after the menu is inflated.
        ToolbarColorizeHelper.colorizeToolbar((Toolbar)findViewById(R.id.toolbar), getResources().getColor(R.color.main), this);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.item_donate_ad);
		// The donate item shows only while purchases are enabled and the donation is not owned.
		// checkBanner calls invalidateOptionsMenu, so this is re-evaluated after each inventory
		// load.
		item.setVisible(AppSetup.get().enableIap && !isPurchased(DONATE_ID_AD));

		item = menu.findItem(R.id.item_favorites);
		if (favoriteMode)
			item.setIcon(R.drawable.ic_action_action_favorite);
		else
			item.setIcon(R.drawable.ic_action_action_favorite_outline);

		// A null promoUrl hides the promo item.
		if (AppSetup.get().promoUrl == null)
			menu.findItem(R.id.item_promo).setVisible(false);
		else {
			Drawable icon = getResources().getDrawable(R.drawable.ic_action_promo);
			icon.setColorFilter(getResources().getColor(R.color.main), PorterDuff.Mode.MULTIPLY);
		}

		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		int id = item.getItemId();
		if (id == R.id.item_sleep) {
			showSleepDialog();
			result = true;
		} else if (id == R.id.item_exit) {
			exitApp();
			result = true;
		} else if (id == R.id.item_share) {
			shareDialog(getString(R.string.share_app_text).replaceAll("@link@", AppSetup.APP_FULL_URL));
			result = true;
		} else if (id == R.id.item_rate) {
			rateApp();
			result = true;
		} else if (id == R.id.item_add) {
			addStreamDialog(null, false);
			result = true;
		} else if (id == R.id.item_promo) {
			gotoSite(AppSetup.get().promoUrl);
		} else if (id == R.id.item_whats_new) {
			showWhatsNewDialog(false);
			result = true;
		} else if (id == R.id.action_filter) {
			showFilterDialog();
		} else if (id == R.id.item_more_apps) {
			gotoSite("market://search?q=pub:Sample+Publisher");
			result = true;
		} else if (id == R.id.item_favorites) {
			// Flipping the mode redraws the menu so onPrepareOptionsMenu swaps the heart icon, and
			// it reloads the songs page with or without the favourites filter.
			favoriteMode = !favoriteMode;
			invalidateOptionsMenu();
			loadSongList();
		} else if (id == R.id.item_donate_ad) {
			purchaseItem(DONATE_ID_AD);
			result = true;
		}
		return result;
	}

	private void showFilterDialog() {
		StationFilterDialog filterDialog = new StationFilterDialog(this, RadioList.getInstance().getBitrates(), updateFilterListener);
		filterDialog.show();
	}

	/**
	 * Runs once checkout is ready and buys DONATE_ID_AD as an in-app product through the
	 * activity's purchase flow. The result comes back through onActivityResult to
	 * PurchaseListener.
	 */
	private void purchaseItem(final String purchaseId) {
		checkout.whenReady(new Checkout.ListenerAdapter() {
			@Override
			public void onReady(@Nonnull BillingRequests requests) {
				requests.purchase(ProductTypes.IN_APP, DONATE_ID_AD, null, checkout.getPurchaseFlow());
			}
		});
	}

	/**
	 * The rated flag is stored after gotoSite returns, whether or not the store page opened.
	 */
	private void rateApp() {
		gotoSite(AppSetup.APP_URL);
		prefs.edit().putBoolean(PREFS_APP_RATED, true).commit();
	}

	/**
	 * Shows one add dialog per parsed channel; the dismiss of one opens the next. Example: with 3
	 * channels, dialogs 0, 1 and 2 appear in turn, and dismissing 2 calls with 3, which returns.
	 * An empty list shows nothing.
	 */
	private void addStreamDialogs(final ArrayList<RadioChannel> newChannels, final int startWith) {
		if (newChannels.size() == 0 || startWith > newChannels.size()-1)
			return;
		AlertDialog dialog = addStreamDialog(newChannels.get(startWith), true);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				addStreamDialogs(newChannels, startWith+1);
			}
		});
	}

	/**
	 * Returns the dialog already shown so addStreamDialogs can attach its dismiss listener. A
	 * source channel pre-fills the fields, and any type other than "mp3", ignoring case,
	 * pre-checks AAC.
	 */
	private AlertDialog addStreamDialog(final RadioChannel sourceChannel, final boolean forceAdd) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.stream_dialog);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(R.layout.add_channel, null);
		alert.setView(view);

		if (sourceChannel != null) {
			((EditText) view.findViewById(R.id.etDisplayName)).setText(sourceChannel.title);
			((EditText) view.findViewById(R.id.etStreamUrl)).setText(sourceChannel.stream);
			if (sourceChannel.type.equalsIgnoreCase("mp3"))
				((RadioButton) view.findViewById(R.id.rgMp3)).setChecked(true);
			else
				((RadioButton) view.findViewById(R.id.rgAac)).setChecked(true);
		}

		alert.setPositiveButton(R.string.btn_add, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Fields are trimmed. With a source channel and forceAdd false the channel is
				// edited in place; with forceAdd true or no source a new channel is added, even if
				// the form came from a parsed playlist.
				final String title = ((EditText) view.findViewById(R.id.etDisplayName)).getText().toString().trim();
				final String stream = ((EditText) view.findViewById(R.id.etStreamUrl)).getText().toString().trim();
				String type;
				if (((RadioButton) view.findViewById(R.id.rgMp3)).isChecked())
					type = "mp3";
				else
					type = "aac";
				if (sourceChannel != null && !forceAdd) {
					updateChannel(sourceChannel, title, stream, type);
				} else {
					addChannel(title, stream, type);
				}
			}
		});

		alert.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		return alert.show();
	}

	/**
	 * An empty title or stream after trimming is ignored silently, with no toast.
	 */
	protected void addChannel(final String title, final String stream, final String type) {
		if (!title.equalsIgnoreCase("") && !stream.equalsIgnoreCase("")) {
			radioList.addChannel(title, stream, type);
			channelAdapter.notifyDataSetChanged();
			Toast.makeText(this,  getString(R.string.added) + " " + title, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Uses the same empty-field rule as addChannel. It edits the existing object and then saves
	 * the whole radioList.
	 */
	protected void updateChannel(final RadioChannel updatedChannel, final String title, final String stream, final String type) {
		if (!title.equalsIgnoreCase("") && !stream.equalsIgnoreCase("")) {
			updatedChannel.title = title;
			updatedChannel.stream = stream;
			updatedChannel.type = type;
			radioList.save();
			channelAdapter.notifyDataSetChanged();
			Toast.makeText(this,  getString(R.string.added) + " " + updatedChannel.title, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Stops recording before playback, then finishes the activity.
	 */
	private void exitApp() {
		RadioHelper.stopRecording(this);
		RadioHelper.stopPlayback(this);
		finish();
	}

	/**
	 * Tapping a duration schedules it. The Cancel button appears only while PREFS_NEED_TIMER says
	 * an alarm is pending.
	 */
	protected void showSleepDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.sleep_timer);
		builder.setItems(R.array.sleep_timer, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				setupOffAlarm(sleepTimerTimes[item]);
			}
		});
		builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				dialog.dismiss();
			}
		});
		if (prefs.getBoolean(PREFS_NEED_TIMER, false)) {
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					cancelTimer();
					dialog.dismiss();
				}
			});
		}
		builder.create().show();
	}

	private void cancelTimer() {
		Intent intent = new Intent(this, AlarmReceiver.class);
		intent.putExtra("message", "off");
		// The PendingIntent is built from the same receiver, action extras and request code 0 as
		// in setupOffAlarm, so am.cancel removes that scheduled alarm.
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
		am.cancel(sender);
		prefs.edit().putBoolean(PREFS_NEED_TIMER, false).commit();
		Toast.makeText(this, R.string.cancel_timer, Toast.LENGTH_SHORT).show();
	}

	/**
	 * newTime is in seconds from now and uses RTC_WAKEUP, so the alarm can wake the device. Any
	 * earlier alarm for the same intent is cancelled first, leaving one timer at a time. Example:
	 * 5400 s schedules 90 minutes ahead and the toast shows 5400/60 = 90.
	 */
	private void setupOffAlarm(int newTime) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.SECOND, newTime);
		Intent intent = new Intent(this, AlarmReceiver.class);
		intent.putExtra("message", "off");
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
		am.cancel(sender);
		am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
		prefs.edit().putBoolean(PREFS_NEED_TIMER, true).commit();
		Toast.makeText(this, getString(R.string.set_timer) + " " + newTime/60 + " " + getString(R.string.minutes), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Order matters: checkout starts, the purchase flow is created before purchaseItem uses
	 * getPurchaseFlow, and the inventory load reports to InventoryLoadedListener, which decides
	 * about ads.
	 */
	private void billingSetup() {
		checkout.start();
		checkout.createPurchaseFlow(new PurchaseListener());
		inventory = checkout.loadInventory();
		inventory.whenLoaded(new InventoryLoadedListener());
	}

	@Nonnull
	public ActivityCheckout getCheckout() {
		return checkout;
	}

	/**
	 * Pages are the fixed objects in views. instantiateItem returns the view itself, so
	 * isViewFromObject can compare by identity, and destroyItem only detaches the view.
	 */
	class ViewPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return views.length;
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(views[position]);
			return views[position];
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((ViewGroup)object);
		}
	}

	/**
	 * The default onError does nothing; PurchaseListener overrides it for an item that is already
	 * owned.
	 */
	private abstract class BaseRequestListener<R> implements RequestListener<R> {
		@Override
		public void onError(int response, @Nonnull Exception e) {

		}
	}

	/**
	 * Runs after the first inventory load and after each reload triggered by PurchaseListener.
	 */
	private class InventoryLoadedListener implements Inventory.Listener {
        @Override
        public void onLoaded(@Nonnull Inventory.Products products) {
            Inventory.Product product = products.get(ProductTypes.IN_APP);
            if (product.supported) {
                for(Sku sku : product.getSkus()) {
                    Purchase purchase = product.getPurchaseInState(sku, Purchase.State.PURCHASED);
                    if (sku.id.equalsIgnoreCase(DONATE_ID_AD) && purchase != null) {
                    }
                }
            }
			// Re-evaluates ads and the menu after each load, whatever the products contain.
			checkBanner();
        }
    }

	private void checkBanner() {
		checkBanner(false);
	}

	/**
	 * Returns false while the inventory is null or has no products; otherwise the IN_APP product
	 * decides.
	 */
	private boolean isPurchased(String sku) {
		return (inventory != null && inventory.getProducts().size() != 0) ? inventory.getProducts().get(ProductTypes.IN_APP).isPurchased(sku) : false;
	}

	private void checkBanner(boolean forceAdMob) {
		// Refreshes the menu so the donate item's visibility follows the new purchase state.
		invalidateOptionsMenu();
		// Ads appear only when the donation is neither purchased nor flagged in preferences and
		// ads are enabled. Custom ads take precedence; without them the AdMob banner is shown and
		// an interstitial is requested. In every other case both ad views are hidden.
		if (!isPurchased(DONATE_ID_AD) && !prefs.getBoolean(DONATE_ID_AD, false) && AppSetup.get().enableAds) {
			if (customAds.haveCustomAds()) {
				adView.setVisibility(View.GONE);
				customAds.show();
			} else {
				log("No custom ads, load admob");
				customAds.hide();
				adView.setVisibility(View.VISIBLE);
				AdRequest adRequest = new AdRequest.Builder().build();
				adView.loadAd(adRequest);
				requestNewInterstitial();
			}
		} else {
			adView.setVisibility(View.GONE);
			customAds.hide();
		}
	}

	/**
	 * Loads one interstitial for playChannel to show when the play count reaches 5.
	 */
	private void requestNewInterstitial() {
		AdRequest adRequest = new AdRequest.Builder().build();
		mInterstitialAd.loadAd(adRequest);
	}

    /**
     * A successful purchase, or an already-owned error, reloads the inventory so checkBanner can
     * hide the ads, and shows a thank-you toast. Any other error falls through to the empty base
     * handler.
     */
    private class PurchaseListener extends BaseRequestListener<Purchase> {
        @Override
        public void onSuccess(@Nonnull Purchase purchase) {
            onPurchased();
        }

        private void onPurchased() {
            inventory.load().whenLoaded(new InventoryLoadedListener());
            Toast.makeText(RadioActivity.this, R.string.thank_you, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onError(int response, @Nonnull Exception e) {
            if (response == ResponseCodes.ITEM_ALREADY_OWNED) {
                onPurchased();
            } else {
                super.onError(response, e);
            }
        }
    }

}
