/*
 * Robolectric tests of BaseActivity from a caller's side and of the catalog database. Screen
 * supplies a toolbar and the R.id.container frame that fragments are shown in. The first test
 * pushes fragments, navigates back through up and back presses, pops and clears the stack, and
 * shows and hides the loading dialog. It also checks that runnables posted through activeHandler
 * while the activity is paused run only on resume, in order. The second test counts the schema's
 * tables and indexes, then runs onUpgrade on the open database and checks that data is gone and
 * the schema is rebuilt.
 */
package com.garrorel.animeradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.data.db.CatalogDBHelper;
import com.garrorel.animeradio.data.db.CatalogDataSource;
import com.garrorel.animeradio.data.db.Tables;
import com.garrorel.base.ui.activities.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProgressDialog;

import java.util.ArrayList;
import java.util.List;

/** Job 19: BaseActivity and ActiveHandler as a caller uses them, and the catalog database. */
@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {
    /** The caller's activity: a toolbar and the fragment container. */
    public static class Screen extends BaseActivity {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout root = new LinearLayout(this);
            Toolbar toolbar = new Toolbar(this);
            root.addView(toolbar);
            FrameLayout container = new FrameLayout(this);
            // assertShown looks fragments up by this id, so the container must carry it.
            container.setId(R.id.container);
            root.addView(container);
            setContentView(root);
            // Makes the toolbar the support action bar, whose home-as-up option assertShown
            // checks.
            setSupportActionBar(toolbar);
        }
    }

    public static class Second extends Fragment { }

    public static class Third extends Fragment { }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks the top fragment and the back-stack depth, and that home-as-up is shown exactly when
     * the stack is non-empty.
     */
    private static void assertShown(Screen screen, Class<?> shown, int backStack) {
        assertEquals(shown, screen.getFragmentManager().findFragmentById(R.id.container).getClass());
        assertEquals(backStack, screen.getFragmentManager().getBackStackEntryCount());
        assertEquals(backStack > 0, (screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    }

    @Test
    public void fragmentsBackStackUpLoadingAndActiveHandler() {
        ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).setup();
        Screen screen = controller.get();
        // Added without the back stack, so this fragment is the bottom that every back navigation
        // returns to.
        screen.showFragment(new Fragment(), false);
        screen.showFragment(new Second(), true);
        screen.showFragment(new Third(), true);
        // Fragment transactions run on the main looper, so it is idled before checking.
        idle();
        assertShown(screen, Third.class, 2);
        // The up button pops one entry: Third gives way to Second.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        idle();
        assertShown(screen, Second.class, 1);
        screen.onBackPressed();
        idle();
        assertShown(screen, Fragment.class, 0);
        screen.showFragment(new Second(), true);
        screen.showFragment(new Third(), true);
        idle();
        // popToFragment(Third) also removes Third itself, leaving Second; it is checked without
        // idling, so the pop must take effect immediately.
        screen.popToFragment(Third.class);
        assertShown(screen, Second.class, 1);
        // Clearing returns to the bottom fragment with an empty stack.
        screen.clearBackStack();
        assertShown(screen, Fragment.class, 0);

        screen.showLoadingDialog(R.string.connecting_to_stream);
        assertTrue(ShadowProgressDialog.getLatestDialog().isShowing());
        screen.hideLoadingDialog();
        idle();
        assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());

        List<Integer> ran = new ArrayList<>();
        // While paused, postActive holds the runnables; resume releases them in posting order, as
        // "[1, 2]" shows.
        controller.pause();
        screen.activeHandler.postActive(() -> ran.add(1));
        screen.activeHandler.postActive(() -> ran.add(2));
        idle();
        assertTrue(ran.isEmpty());
        controller.resume();
        idle();
        assertEquals("[1, 2]", ran.toString());
    }

    @Test
    public void catalogDatabaseIsCreatedAndRebuiltOnUpgrade() {
        CatalogDataSource source = new CatalogDataSource(RuntimeEnvironment.getApplication());
        // Counts tables and indexes, leaving out SQLite's own objects and Android's
        // android_metadata table.
        String objects = "select count(*) from sqlite_master where type in ('table', 'index') and name not like 'sqlite%' and name != 'android_metadata'";
        assertEquals(18, DatabaseUtils.longForQuery(source.database, objects, null));
        // key is double-quoted as an identifier because KEY is an SQL keyword.
        source.database.execSQL("insert into " + Tables.ATTRIBUTES + " (\"key\") values (?)", new Object[] {"a"});
        // Upgrading from 1 to 3 is expected to drop and recreate everything: the inserted row is
        // gone and the count is back to 18.
        new CatalogDBHelper(RuntimeEnvironment.getApplication()).onUpgrade(source.database, 1, 3);
        assertEquals(0, DatabaseUtils.queryNumEntries(source.database, Tables.ATTRIBUTES));
        assertEquals(18, DatabaseUtils.longForQuery(source.database, objects, null));
        source.close();
    }
}
