/*
 * Checks the states PermissionRequester passes to its callback: 0 at once when the permission is
 * already granted, and 1 after a denied or interrupted request. Results carrying another request
 * code are ignored. The end of the test opens the settings dialog and checks that its positive
 * button starts the app-details settings screen for a result.
 */
package com.cn21.ehome.pro.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.cn21.ehome.pro.TestApp;
import com.cn21.ehome.pro.x_activity.SettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequesterTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    @Test
    public void grantedAnswersAtOnce() {
        // Granting before the activity starts makes requestPermissions answer straight away, so
        // the callback fires as soon as it is set.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        List<Integer> states = new ArrayList<>();
        PermissionRequester.withActivity(activity).requestPermissions(0, STORAGE)
                .setCallback((requester, code, state) -> states.add(state));
        assertEquals(1, states.size());
        assertEquals(Integer.valueOf(0), states.get(0));
    }

    @Test
    public void deniedAnswersAfterTheRequestThenTheSettingsDialogOpensTheSettings() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        List<Integer> states = new ArrayList<>();
        PermissionRequester requester = PermissionRequester.withActivity(activity).requestPermissions(0, STORAGE);
        requester.setCallback((r, code, state) -> states.add(state));
        // Without a grant, the callback waits for onRequestPermissionsResult, and the activity has
        // recorded a permission request instead.
        assertTrue(states.isEmpty());
        assertEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Request code 5 differs from the 0 passed to requestPermissions, so this result produces
        // no state.
        requester.onRequestPermissionsResult(5, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue("another request code is ignored", states.isEmpty());
        requester.onRequestPermissionsResult(0, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Integer.valueOf(1), states.get(0));
        // Empty permission and result arrays, the form an interrupted request takes, still produce
        // state 1.
        requester.onRequestPermissionsResult(0, new String[0], new int[0]);
        assertEquals("an interrupted request counts as denied", Integer.valueOf(1), states.get(1));

        requester.showSettingsDialog(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs anything the click posted before the started activity is
        // read.
        TestApp.idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }
}
