package com.garrorel.animeradio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.garrorel.animeradio.data.RadioList;
import com.garrorel.animeradio.service.RadioService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * The host's part, as Android itself would do it: a native library folder for the app, one
 * RadioService that receives every started-service intent, and a main looper that is idled.
 */
public class Host {
    public RadioService service;
    private int startId;

    public Host() {
        // The app's singletons outlive a test in Robolectric's sandbox; a new process starts without them.
        ReflectionHelpers.setStaticField(RadioList.class, "instance", null);
        Application app = RuntimeEnvironment.getApplication();
        File libs = new File(app.getFilesDir().getParentFile(), "lib");
        libs.mkdirs();
        app.getApplicationInfo().nativeLibraryDir = libs.getPath();
    }

    public ActivityController<RadioActivity> start(Intent intent) {
        ActivityController<RadioActivity> controller = Robolectric.buildActivity(RadioActivity.class, intent).setup();
        idle();
        return controller;
    }

    public ActivityController<RadioActivity> start() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Hands the started-service intents to the one service, then runs what the main looper holds. */
    public void idle() {
        Application app = RuntimeEnvironment.getApplication();
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) return;
            if (intent.getComponent() == null || !RadioService.class.getName().equals(intent.getComponent().getClassName())) continue;
            if (service == null) service = Robolectric.buildService(RadioService.class, intent).create().get();
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    /** Idles until the condition holds or the time runs out; background threads post to the main looper. */
    public boolean waitFor(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return true;
            // The player polls its buffer with delayed posts: the main looper's clock moves on too.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
        return false;
    }
}
