/*
 * Robolectric tests of RadioActivity's options menu and ad handling, each starting the activity
 * through Host. The select and menu helpers drive the menu without a real action bar: select
 * returns the activity intent an item started, and menu returns the items as onPrepareOptionsMenu
 * leaves them. The ad tests replace the activity's customAds and mInterstitialAd fields, call its
 * private checkBanner by reflection, and then check which banner is visible and how many requests
 * the ad objects recorded. Changes to AppSetup's shared fields are undone in finally blocks, since
 * that object is reached through a static getter and stays around after the test.
 */
package com.garrorel.animeradio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;

import com.appbrain.AppBrain;
import com.garrorel.ads.CustomAds;
import com.garrorel.animeradio.base.R;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.RequestListener;

@RunWith(RobolectricTestRunner.class)
public class MenuAdsTest {
    /**
     * Hands the activity a fake item with the given id and returns the next activity intent it
     * started, or null if it started none.
     */
    static Intent select(RadioActivity a, int id) {
        a.onOptionsItemSelected(new RoboMenuItem(id));
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Inflates the real main menu into a fake menu and lets onPrepareOptionsMenu set each item's
     * visibility.
     */
    static Menu menu(RadioActivity a) {
        Menu menu = new RoboMenu(a);
        a.getMenuInflater().inflate(R.menu.main_menu, menu);
        a.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void menuItemsDoWhatTheySay() {
        Host host = new Host();
        RadioActivity a = host.start().get();
        // With no promoUrl the promo item is hidden, while the donate item shows.
        assertFalse(menu(a).findItem(R.id.item_promo).isVisible());
        assertTrue(menu(a).findItem(R.id.item_donate_ad).isVisible());
        // Share starts a chooser, so the text sits in the intent wrapped under EXTRA_INTENT.
        Intent share = select(a, R.id.item_share).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(a.getString(R.string.share_app_text).replace("@link@", AppSetup.APP_FULL_URL), share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("market://details?id=" + a.getPackageName(), select(a, R.id.item_rate).getDataString());
        // Choosing rate also records appRated in the activity's preferences.
        assertTrue(a.prefs.getBoolean("appRated", false));
        assertTrue(select(a, R.id.item_more_apps).getDataString().startsWith("market://search?q=pub:"));
        // Dismissing the latest dialog here means the what's-new check below reads a dialog shown
        // by that item.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        select(a, R.id.item_whats_new);
        android.app.AlertDialog whatsNew = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(whatsNew.isShowing() && shadowOf(whatsNew).getTitle().equals(a.getString(R.string.new_title)));
        // Setting promoUrl makes the next menu() show the promo item, which opens that URL.
        AppSetup.get().promoUrl = "http://www.example.com/promo";
        try {
            assertTrue(menu(a).findItem(R.id.item_promo).isVisible());
            assertEquals("http://www.example.com/promo", select(a, R.id.item_promo).getDataString());
        } finally {
            AppSetup.get().promoUrl = null;
        }
        // checkout with no store answers: not bought
        int[] answer = new int[1];
        // Replaces the purchase flow with one that records the outcome; with no billing service in
        // the sandbox, donating ends in SERVICE_NOT_CONNECTED and the house ad stays visible.
        a.checkout.destroyPurchaseFlow();
        a.checkout.createPurchaseFlow(new RequestListener<Purchase>() {
            public void onSuccess(Purchase purchase) { answer[0] = -1; }
            public void onError(int response, Exception e) { answer[0] = response; }
        });
        select(a, R.id.item_donate_ad);
        host.idle();
        assertEquals(org.solovyev.android.checkout.ResponseCodes.SERVICE_NOT_CONNECTED, answer[0]);
        assertEquals(View.VISIBLE, a.ivAdView.getVisibility());

        SleepTimerTest.startedActions();
        select(a, R.id.item_exit);
        assertTrue(SleepTimerTest.startedActions().containsAll(SleepTimerTest.STOPS));
        // Exit is expected to send every stop action listed in SleepTimerTest.STOPS and to finish
        // the activity.
        assertTrue(a.isFinishing());
    }

    /**
     * Reports itself loaded every time and counts show calls instead of displaying anything.
     */
    static class LoadedInterstitial extends InterstitialAd {
        int shown;
        LoadedInterstitial(Context context) { super(context); }
        public boolean isLoaded() { return true; }
        public void show() { shown++; }
    }

    @Test
    public void houseAdElseAdMobAndAppBrainOnLeaving() {
        RadioActivity a = new Host().start().get();
        AdView admob = a.findViewById(R.id.admobBanner);
        assertEquals(View.VISIBLE, a.ivAdView.getVisibility());
        assertEquals(View.GONE, admob.getVisibility());
        a.ivAdView.performClick();
        // The house ad opens its link when clicked.
        assertEquals("http://www.example.com/", shadowOf(a).getNextStartedActivity().getDataString());

        a.customAds = new CustomAds(a, "feeds.xml", a.ivAdView, a.tracker);
        LoadedInterstitial interstitial = new LoadedInterstitial(a);
        a.mInterstitialAd = interstitial;
        // With a new CustomAds and a loaded interstitial, checkBanner is expected to hide the
        // house ad, show the AdMob banner with a request, and ask the interstitial to load once.
        ReflectionHelpers.callInstanceMethod(a, "checkBanner");
        assertEquals(View.GONE, a.ivAdView.getVisibility());
        assertEquals(View.VISIBLE, admob.getVisibility());
        assertNotNull(admob.lastRequest);
        assertEquals(1, interstitial.loadRequests);
        // The interstitial is expected to show only after the fifth play click; idling after each
        // click lets the debounce accept the next one.
        for (int play = 1; play <= 5; play++) {
            assertEquals(0, interstitial.shown);
            a.btnPlay.performClick();
            shadowOf(Looper.getMainLooper()).idle(); // the click listener's debounce
        }
        assertEquals(1, interstitial.shown);
        int asked = AppBrain.getAds().interstitialRequests;
        // Leaving through back is expected to ask AppBrain for exactly one more interstitial.
        a.onBackPressed();
        assertEquals(asked + 1, AppBrain.getAds().interstitialRequests);
    }

    @Test
    public void noAdsWhenDisabled() {
        RadioActivity a = new Host().start().get();
        // enableAds is global state, so the finally block turns it back on for later tests.
        AppSetup.get().enableAds = false;
        try {
            ReflectionHelpers.callInstanceMethod(a, "checkBanner");
            assertEquals(View.GONE, a.ivAdView.getVisibility());
            assertEquals(View.GONE, a.findViewById(R.id.admobBanner).getVisibility());
            int asked = AppBrain.getAds().interstitialRequests;
            a.onBackPressed();
            // With ads disabled, leaving asks AppBrain for no interstitial.
            assertEquals(asked, AppBrain.getAds().interstitialRequests);
        } finally {
            AppSetup.get().enableAds = true;
        }
    }
}
