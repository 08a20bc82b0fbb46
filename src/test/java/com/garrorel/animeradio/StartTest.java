package com.garrorel.animeradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void opensWithStationsTabsAndWhatsNew() {
        RadioActivity activity = new Host().start().get();
        assertEquals(5, activity.vpPager.getAdapter().getCount());
        assertEquals(5, activity.lvChannels.getAdapter().getCount());
        assertEquals("Example Radio One", activity.tvStationTitle.getText().toString());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(com.garrorel.animeradio.base.R.string.new_title), shadowTitle(dialog));
    }

    private static String shadowTitle(AlertDialog dialog) {
        return org.robolectric.Shadows.shadowOf(dialog).getTitle().toString();
    }
}
