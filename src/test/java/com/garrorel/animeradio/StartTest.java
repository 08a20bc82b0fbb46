/*
 * Checks what RadioActivity does on start under Robolectric: it fills the station pager and
 * channel list, shows the first station's title, opens the what's-new dialog, and asks for
 * permissions one request at a time. Each permission request is answered, here always denied,
 * before the next one appears. The second case shows that storage permissions granted before start
 * still end with a phone-state request as the last one asked.
 */
package com.garrorel.animeradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void opensWithStationsTabsWhatsNewAndAsksPermissionsInTurn() {
        // Both counts of 5 match the five example stations the activity loads through Host.
        RadioActivity activity = new Host().start().get();
        assertEquals(5, activity.vpPager.getAdapter().getCount());
        assertEquals(5, activity.lvChannels.getAdapter().getCount());
        assertEquals("Example Radio One", activity.tvStationTitle.getText().toString());
        // getLatestDialog gives the dialog shown most recently, so the what's-new dialog has to be
        // the last one opened during start.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(com.garrorel.animeradio.base.R.string.new_title), shadowOf(dialog).getTitle().toString());

        String[] asked = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
        // The next request appears only after the previous result arrives, so the order checked is
        // write storage, read storage, then phone state.
        for (String permission : asked) {
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertEquals(permission, request.requestedPermissions[0]);
            // Android answers as the user chose: the request is over, then the activity hears the result.
            ReflectionHelpers.setField(android.app.Activity.class, activity, "mHasCurrentPermissionsRequest", false);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        }
        // After the final denial the latest request is still phone state, so no other permission
        // is asked for after it.
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void heldStoragePermissionsStillLeadToPhoneState() {
        // Granted on the application before the activity exists, so start-up already sees them as
        // held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        RadioActivity activity = new Host().start().get();
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}
