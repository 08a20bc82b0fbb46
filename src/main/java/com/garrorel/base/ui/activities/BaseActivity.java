package com.garrorel.base.ui.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.ViewConfiguration;

import butterknife.ButterKnife;

import com.garrorel.animeradio.base.R;
import com.garrorel.base.utils.ActiveHandler;

import java.lang.reflect.Field;

/**
 * A simple and handy Activity, with support for <b><i>active handler</i></b>.
 */
public class BaseActivity extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener {

    public ActiveHandler activeHandler = new ActiveHandler();
    /**
     * Dialog, which can be displayed when child class calls showLoadingDialog() method.
     */
    private ProgressDialog pdLoading;

    static String tag = BaseActivity.class.getSimpleName();
    static boolean inDebug = true;

    public static void log(String s) {
        if (inDebug && s != null) Log.i(tag,s);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        menuButtonHack();

        // Registered so the action bar's Up arrow is refreshed on every back stack change, through
        // onBackStackChanged().
        getFragmentManager().addOnBackStackChangedListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rv = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                rv = true;
                // Home is always reported as handled. With an empty back stack it does nothing,
                // rather than falling through to the default handling.
                if (haveBackStep()) {
                    onNavigateUp();
                }
                break;
            default:
                rv = super.onOptionsItemSelected(item);
                break;
        }
        return rv;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    // Forces the overflow menu to show even on devices with a hardware menu key
    private void menuButtonHack() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // Reflection on a private framework field. Any failure, such as the field being
            // absent, is swallowed below and leaves the default menu behaviour.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        }
        catch (Exception ex) {
        }
    }

    @Override
    public void onBackPressed() {
        // Back pops one fragment at a time. Only when the stack is empty does the default
        // behaviour run.
        if (haveBackStep()) {
            onNavigateUp();
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * @return true if screen orientation should be locked to current value, or false if screen can be rotated.
     */
    protected boolean needLockOrientation() {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runnables buffered by postActive() while paused are posted now, in order.
        activeHandler.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // From here on, postActive() buffers instead of posting.
        activeHandler.pause();
    }

    @Override
    public void onBackStackChanged() {
        shouldDisplayHomeUp();
    }

    public void shouldDisplayHomeUp() {
        // Assumes the activity has a support action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(haveBackStep());
    }

    @Override
    public boolean onNavigateUp() {
        // The pop is asynchronous. The Up arrow is updated afterwards by the back stack listener.
        getFragmentManager().popBackStack();
        return true;
    }

    /**
     * Use this method if you need to bind Views and subscribe Listeners.
     * You have to call this method manually, as it isn't called automatically.
     */
    protected void bindBaseUI() {
        ButterKnife.bind(this);
    }

    /**
     * Shows a fragment in window.
     *
     * @param newFragment Fragment to show.
     * @param addToBack   If true, pushes fragment to back stack, so when user presses Back, user will be
     *                    able to navigate to previous fragment. Otherwise, fragment will be just replaced.
     * @param containerId ID of view, which contains fragment.
     */
    public void showFragment(Fragment newFragment, boolean addToBack, int containerId) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.replace(containerId, newFragment);
        if (addToBack) {
            // The entry is named after the fragment's class, which is the name popToFragment()
            // looks up.
            ft.addToBackStack(newFragment.getClass().getName());
        }
        ft.commit();
    }

    public void showFragment(Fragment newFragment, boolean addToBack) {
        showFragment(newFragment, addToBack, R.id.container);
    }

    public void removeFragment(Fragment fragment) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.remove(fragment);
        ft.commit();
    }

    public void clearBackStack() {
        // A null name with INCLUSIVE pops every entry. It pops immediately, so haveBackStep() is
        // already accurate on the next line.
        getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        shouldDisplayHomeUp();
    }

    public void popToFragment(Class<? extends Fragment> fragmentClass) {
        // Pops up to and including the most recent entry of that class, so that fragment is
        // removed too. If no entry has that name, nothing is popped.
        getFragmentManager().popBackStackImmediate(fragmentClass.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        shouldDisplayHomeUp();
    }

    public void showLoadingDialog(String text) {
        // One dialog is created lazily and reused. The message is replaced on every call.
        if (pdLoading == null) {
            pdLoading = new ProgressDialog(BaseActivity.this);
        }
        pdLoading.setCancelable(false);
        pdLoading.setMessage(text);

        if (!pdLoading.isShowing()) {
            pdLoading.show();
        }
    }

    public void showLoadingDialog(int textId) {
        // An id of 0 means no text, and the dialog shows with a null message.
        if (textId != 0) {
            String text = getString(textId);
            showLoadingDialog(text);
        }
        else {
            showLoadingDialog();
        }
    }

    public void showLoadingDialog() {
        showLoadingDialog(null);
    }

    public void hideLoadingDialog() {
        // Posted to the UI thread, so this may be called from any thread. showLoadingDialog() has
        // no such wrapping.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (pdLoading != null && pdLoading.isShowing()) {
                    pdLoading.dismiss();
                }
            }
        });
    }

    /**
     * Checks whether the fragment back stack has an entry to pop.
     *
     * @return true, if the back stack is not empty, or false otherwise.
     */
    protected boolean haveBackStep() {
        return (getFragmentManager().getBackStackEntryCount() > 0);
    }

}
