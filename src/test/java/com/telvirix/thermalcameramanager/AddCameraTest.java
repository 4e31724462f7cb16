/*
 * Drives AddCameraActivity under Robolectric against a CameraStandIn and checks that a WPS
 * request, or an entered SSID and key, arrive at the camera through the setup flow. Each test
 * grants or withholds location permission, taps one of the two add buttons, then follows the
 * progress dialog until it is dismissed or turns cancelable. The camera's wps, ssid and key fields
 * then show what it received. Host prepares Wi-Fi before the WifiManager is fetched, and the
 * camera is started before the activity is built.
 */
package com.telvirix.thermalcameramanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Collections;


import standin.CameraStandIn;

/** Adding a camera by WPS or by SSID and key, over the camera's setup network (the stand-in here). */
@RunWith(RobolectricTestRunner.class)
public class AddCameraTest {
    /**
     * Both location permissions. grantLocation grants them before a setup starts, and the denial
     * test passes them back as denied.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    private CameraStandIn camera;
    private WifiManager wifi;
    private AddCameraActivity add;

    @Before
    public void setUp() throws Exception {
        Host.setUpWifi();
        wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        camera = new CameraStandIn().start();
        add = Robolectric.buildActivity(AddCameraActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Runs after every test, failed ones included.
        camera.stop();
    }

    private void click(int id) {
        // checkedPerformClick fails the test unless the view is visible and enabled, which a plain
        // performClick would not check.
        shadowOf((View) add.findViewById(id)).checkedPerformClick();
    }

    private void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
    }

    /**
     * Asserts that the progress dialog is up, then waits until it is dismissed or made cancelable.
     * The caller tells the two ends apart: a dismissed dialog means the setup finished, while a
     * dialog still showing but cancelable means it stopped, as in the error-title test.
     */
    private ProgressDialog runningSetup() throws InterruptedException {
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        Host.waitFor("the end of the setup", 60000, () -> !progress.isShowing() || shadowOf(progress).isCancelable());
        return progress;
    }

    @Test
    public void wpsReachesTheCamera() throws Exception {
        // With permission granted, the WPS button must carry the setup to its end and leave the
        // WPS flag set at the camera.
        grantLocation();
        click(R.id.bt_addcam_usewps);
        assertFalse(runningSetup().isShowing());
        assertTrue(camera.wps);
    }

    @Test
    public void theSsidAndKeyEnteredReachTheCameraIntact() throws Exception {
        // With an empty connection info, the input dialog starts with an empty SSID. The home
        // connection is then put back so the later dialog is filled from it.
        WifiInfo home = wifi.getConnectionInfo();
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
        SsidKeyInputDialog offWifi = Robolectric.buildActivity(SsidKeyInputDialog.class).setup().get();
        assertEquals("", ((EditText) offWifi.findViewById(R.id.tx_ssid_ssid)).getText().toString());
        shadowOf(wifi).setConnectionInfo(home);

        grantLocation();
        click(R.id.bt_addcam_sndpass);
        SsidKeyInputDialog input = Host.next(add, SsidKeyInputDialog.class).get();
        EditText ssid = input.findViewById(R.id.tx_ssid_ssid);
        EditText key = input.findViewById(R.id.tx_ssid_key);
        assertEquals("home", ssid.getText().toString());
        View send = input.findViewById(R.id.bt_ssid_send);
        // Each row holds an SSID, a key and the name of the string resource the toast must show:
        // an empty SSID, a key with a space, and keys of 7 and 64 characters. After each rejection
        // the dialog must stay open.
        String[][] rejected = {{"", "secret123", "cam_caution_ssid"}, {"home", "secret 123", "cam_caution_spaces"},
                {"home", "secret1", "cam_caution_pass"}, {"home", "x".repeat(64), "cam_caution_pass"}};
        for (String[] entry : rejected) {
            ssid.setText(entry[0]);
            key.setText(entry[1]);
            shadowOf(send).checkedPerformClick();
            int message = input.getResources().getIdentifier(entry[2], "string", input.getPackageName());
            assertEquals(input.getString(message), ShadowToast.getTextOfLatestToast());
            assertFalse(input.isFinishing());
        }
        // The $ and ! in the key check that symbols reach the camera unchanged.
        ssid.setText("Office-5G");
        key.setText("pa$$w0rd!");
        shadowOf(send).checkedPerformClick();
        // The dialog's result is handed to the add screen, and only then does the setup run.
        Host.returnResult(input, add);
        assertFalse(runningSetup().isShowing());
        assertFalse(camera.wps);
        assertEquals("Office-5G", camera.ssid);
        assertEquals("pa$$w0rd!", camera.key);
    }

    @Test
    public void aCancelWhileJoiningTheSetupNetworkRemovesIt() throws Exception {
        // The supplicant is left ASSOCIATING on the home network, so joining is still under way
        // when cancel is pressed on the progress dialog.
        WifiInfo joining = ShadowWifiInfo.newInstance();
        shadowOf(joining).setSSID("home");
        shadowOf(joining).setSupplicantState(SupplicantState.ASSOCIATING);
        shadowOf(wifi).setConnectionInfo(joining);
        grantLocation();
        click(R.id.bt_addcam_usewps);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        progress.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.waitFor("the end of the setup", 60000, () -> shadowOf(progress).isCancelable());
        // WifiConfiguration keeps SSIDs in quotes, so the setup network's name is compared with
        // its quotes.
        for (WifiConfiguration network : wifi.getConfiguredNetworks()) {
            assertNotEquals("\"Pdcam-setting\"", network.SSID);
        }
        assertFalse(camera.wps);
    }

    @Test
    public void noSetupNetworkInRangeEndsInTheErrorTitle() throws Exception {
        // With an empty scan, runningSetup returns a dialog that is still showing, made cancelable
        // under the error title rather than dismissed.
        shadowOf(wifi).setScanResults(Collections.emptyList());
        grantLocation();
        click(R.id.bt_addcam_usewps);
        ProgressDialog progress = runningSetup();
        assertTrue(progress.isShowing());
        assertEquals(add.getString(R.string.cam_add_error), shadowOf(progress).getTitle());
        assertFalse(camera.wps);
    }

    @Test
    public void aDeclinedLocationPermissionStopsWithAToast() {
        // Without grantLocation, the click asks for permission with request code 100. The denial
        // is then fed in by hand, and no progress dialog may appear.
        click(R.id.bt_addcam_usewps);
        assertEquals(100, shadowOf(add).getLastRequestedPermission().requestCode);
        add.onRequestPermissionsResult(100, LOCATION,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(add.getString(R.string.location_permission_declined), ShadowToast.getTextOfLatestToast());
        assertEquals(null, ShadowDialog.getLatestDialog());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(add).getResultCode());
    }
}
