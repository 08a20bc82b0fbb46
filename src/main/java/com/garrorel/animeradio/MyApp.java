/*
 * Application subclass that sets up analytics, image loading, in-app billing and the AppBrain SDK
 * when the process starts, and exposes itself through the static get(). The constructor records
 * the instance, so static callers such as AppSetup can reach the application context before
 * onCreate runs. onCreate then creates the tracker, configures the shared ImageLoader with three
 * display styles, and builds the Billing connection and Checkout. The billing public key comes
 * from AppSetup, so this step also triggers its asset load.
 */
package com.garrorel.animeradio;

import android.app.Application;
import android.graphics.Bitmap;

import com.appbrain.AppBrain;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.garrorel.animeradio.base.R;
import com.garrorel.utils.CircleImageDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.Arrays;
import java.util.concurrent.Executor;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.solovyev.android.checkout.Billing;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.Products;
import org.solovyev.android.checkout.RobotmediaDatabase;
import org.solovyev.android.checkout.RobotmediaInventory;

public final class MyApp extends Application {
    Tracker tracker = null;
    private static MyApp instance;
    private static ImageLoader imageLoader;
    public DisplayImageOptions defaultDisplayOptions;
    public DisplayImageOptions circleDisplayOptions;
    public DisplayImageOptions circleSelectedDisplayOptions;
    public static DisplayImageOptions blurredImageOptions;

    public MyApp() {

        instance = this;
    }

    /**
     * Builds the tracker from the tracker XML resource on the first call and returns that same
     * tracker afterwards. It is synchronized so that two concurrent first calls cannot each build
     * a tracker.
     */
    synchronized Tracker getTracker() {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker(R.xml.tracker);
        }
        return tracker;
    }

    public static MyApp get() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Forces AsyncTask to initialise on the thread running onCreate, which is the main thread;
        // any failure is ignored.
        try {
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) { }
        getTracker();
        initImageLoader();
        initBilling();
        AppBrain.init(this);
    }

    private void initImageLoader() {
        imageLoader = ImageLoader.getInstance();
        defaultDisplayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(300))
                .resetViewBeforeLoading(true)
                .build();
        // Both circle styles copy every default option and change only the displayer; they differ
        // just in the stroke colour resource.
        circleDisplayOptions = new DisplayImageOptions.Builder()
                .cloneFrom(defaultDisplayOptions)
                .displayer(new CircleImageDisplayer(getResources().getColor(R.color.hi_blue), getResources().getDimension(R.dimen.image_stroke_size)))
                .build();
        circleSelectedDisplayOptions = new DisplayImageOptions.Builder()
                .cloneFrom(defaultDisplayOptions)
                .displayer(new CircleImageDisplayer(getResources().getColor(R.color.main), getResources().getDimension(R.dimen.image_stroke_size)))
                .build();

        // The default options become the loader's fallback for any display call that passes no
        // options of its own.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(defaultDisplayOptions)
                .build();
        imageLoader.init(config);
    }

    private void initBilling() {
        // The billing library calls these overrides later, so they read AppSetup and the billing
        // field at that time, after this assignment has completed.
        billing = new Billing(this, new Billing.DefaultConfiguration() {
            @Override
            public String getPublicKey() {
                return AppSetup.get().billingPublicKey;
            }

            @Nullable
            @Override
            public Inventory getFallbackInventory(@Nonnull Checkout checkout, @Nonnull Executor onLoadExecutor) {
                // we return non-null fallback inventory only if we have older version of the database (robotmedia)
                return RobotmediaDatabase.exists(billing.getContext()) ? new RobotmediaInventory(checkout, onLoadExecutor) : null;
            }
        });
        // Declares the in-app product identifiers that Checkout is built with, all under the inapp
        // type.
        final Products products = Products.create()
                .add("inapp", Arrays.asList("donate_1", "donate_4", "donate_ad"));
        checkout = Checkout.forApplication(billing, products);

        // Connects to the billing service only after Checkout has been created around it.
        billing.connect();
    }

    @Nonnull
    private Billing billing;

    /**
     * Despite the annotation, this is null until onCreate reaches initBilling, so getCheckout
     * cannot be relied on before then.
     */
    @Nonnull
    private Checkout checkout;

    @Nonnull
    public Checkout getCheckout() {
        return checkout;
    }

}
