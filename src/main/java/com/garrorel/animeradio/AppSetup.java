/*
 * Loads app-wide settings once from the bundled app_setup.xml asset and exposes them through a
 * lazily created singleton, next to fixed preference keys and store links. get() builds the
 * instance, and its constructor parses the asset with android.sax listeners that copy attributes
 * of the root's billing, crittercism, paths, files and config children into public fields. The
 * asset is read through MyApp.get(), so the application object must exist before get() or any
 * static field here is first touched.
 */
package com.garrorel.animeradio;

import android.os.Environment;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.garrorel.utils.FileUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.xml.sax.Attributes;

public class AppSetup {
	/**
	 * 24 * 3600 * 1000 = 86,400,000 milliseconds, well within int range.
	 */
	public static final int UPDATE_INTERVAL = 24 * 3600 * 1000; //1 day
	public static final int LIB_VERSION = 2;
	public static final String MORE_APPS_URL = "market://search?q=pub:Example+Developer";
	public static final String PREFS_NAME = "AnimeRadio";
	public static final String PREFS_GENDER = "gender";
	public static final String PREFS_AGE = "age";
	public static final String PREF_CONNECTIONS_ATTEMPTS = "reconnect_attempts";
	public static final String PREF_AUTOSTART = "autostart";
	public static final String PREF_USE_DEFAULT_PLAYER = "use_default_player";
	public static final String PREF_STOP_WHEN_UNPLUGGED = "stopIfUnplugged";
	public static final String PREF_USE_PROXY = "use_proxy";
	public static final String PREF_PROXY_SERVER = "proxy_server";
	public static final String PREF_EQ_ENABLED = "eq_enabled";
	public static final String PREF_EQ_PARAM = "eq_param_";
	/**
	 * Evaluated during class initialisation, so the first use of any static member of this class
	 * calls get() and loads the XML.
	 */
	public static final String RECORDING_DIR = Environment.getExternalStorageDirectory() + "/" + get().recordDir + "/";
    public static final String APP_URL = "market://details?id=" + MyApp.get().getPackageName();
    public static final String AMAZON_APP_URL = "http://www.amazon.com/gp/mas/dl/android?p=" + MyApp.get().getPackageName();
    public static final String MORE_APPS_AMAZON_URL = "http://www.amazon.com/gp/mas/dl/android?p=" + MyApp.get().getPackageName() + "&showAll=1";
    public static final String APP_FULL_URL = "https://play.google.com/store/apps/details?id=" + MyApp.get().getPackageName();

	private static AppSetup instance;

	public String recordDir;
	public String playlistUrl;
	public String billingPublicKey;
    public String crittercismId;
    public String versionUrl;
	public String vkUrl = null;
	public String facebookUrl = null;
	public String promoUrl = null;
    public boolean enableAds = true;
    public boolean enableIap = true;

	/**
	 * Failures from load are printed and swallowed, so fields keep their defaults: null strings,
	 * and true for enableAds and enableIap.
	 */
	private AppSetup() {
		try {
			load();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static synchronized AppSetup get() {
		if (instance == null)
			instance = new AppSetup();
		return instance;
	}

	private void load() throws UnsupportedEncodingException, IOException {
		String setupData =  FileUtils.readAssetTextFile(MyApp.get(), "app_setup.xml");
		// Listeners fire only for the named elements directly under a root element called app, and
		// read attributes when the start tag is seen.
		RootElement root = new RootElement("app");

		root.getChild("billing").setStartElementListener(new StartElementListener() {
			public void start(Attributes attr) {
				billingPublicKey = attr.getValue("key");
			}
		});

        root.getChild("crittercism").setStartElementListener(new StartElementListener() {
            public void start(Attributes attr) {
                crittercismId = attr.getValue("id");
            }
        });

		root.getChild("paths").setStartElementListener(new StartElementListener() {
			public void start(Attributes attr) {
				recordDir = attr.getValue("records");
				vkUrl = attr.getValue("vkUrl");
				facebookUrl = attr.getValue("facebookUrl");
				promoUrl = attr.getValue("promoUrl");
			}
		});

		root.getChild("files").setStartElementListener(new StartElementListener() {
			public void start(Attributes attr) {
				playlistUrl = attr.getValue("playlist");
                versionUrl = attr.getValue("version");
			}
		});

        root.getChild("config").setStartElementListener(new StartElementListener() {
            public void start(Attributes attr) {
                // Boolean.valueOf gives true only for "true" in any case, so a config element that
                // lacks the attribute turns the flag off, while a missing config element leaves it
                // true.
                enableAds =  Boolean.valueOf(attr.getValue("enableAds"));
                enableIap =  Boolean.valueOf(attr.getValue("enableIap"));
            }
        });

		// Parse errors stop here, so load returns normally with whatever fields the listeners set
		// before the failure.
		try {
			Xml.parse(setupData, root.getContentHandler());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
