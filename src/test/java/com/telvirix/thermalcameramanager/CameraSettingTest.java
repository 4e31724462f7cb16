/*
 * Tests CameraSettingActivity, which fills its fields with the camera's name, Wi-Fi SSID and
 * CloudPi UID and sends changes back. setUp builds the CameraStandIn without starting it.
 * openConnected starts it, opens the screen and waits for the replies, while the not-found test
 * opens the screen with the camera never started. Tests fill fields, press a button and read the
 * CameraData the screen finishes with, then wait for the camera's own fields to change.
 */
package com.telvirix.thermalcameramanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.CameraStandIn;

/** The camera settings screen, finding the camera stand-in by its serial. */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingTest {
    private CameraStandIn camera;
    private ActivityController<CameraSettingActivity> screen;
    private CameraSettingActivity activity;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        // The camera's name and SSID differ from the intent's Old name, so the fields show whether
        // their values came from the camera.
        camera = new CameraStandIn("--serial", "TC-0001", "--name", "Lab camera", "--ssid", "office");
        camera.cloudPiEnabled = true;
        camera.cloudPiUid = "ABCDEFGHIJ0123456789";
    }

    @After
    public void tearDown() {
        // Every test must have called open, or screen is still null here.
        screen.pause().stop().destroy();
        camera.stop();
    }

    private void open() throws InterruptedException {
        // The intent carries serial TC-0001 with the saved name Old name. Once connected, the
        // camera's Lab camera replaces it in the name field.
        Intent intent = new Intent().putExtra("CameraSettingActivity.CamData", new CameraData("TC-0001", "Old name"));
        screen = Robolectric.buildActivity(CameraSettingActivity.class, intent).setup();
        activity = screen.get();
    }

    private void openConnected() throws Exception {
        camera.start();
        open();
        // The camera's CloudPi is enabled in setUp, so a checked box marks the CloudPi reply as
        // arrived. The fields are read only after that.
        Host.waitFor("the camera's replies", 15000, () -> ((CheckBox) activity.findViewById(R.id.checkBox)).isChecked());
    }

    private String text(int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    private void enter(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void click(int id) {
        shadowOf((View) activity.findViewById(id)).checkedPerformClick();
    }

    private CameraData result() {
        // The screen must have finished with RESULT_OK. Its CameraData is read from the same extra
        // key the intent used.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return (CameraData) shadowOf(activity).getResultIntent().getSerializableExtra("CameraSettingActivity.CamData");
    }

    @Test
    public void fillsFromTheCameraPicksAScannedSsidAndSetsTheName() throws Exception {
        openConnected();
        assertEquals("Lab camera", text(R.id.et_camsetting_name));
        assertEquals("office", text(R.id.et_camsetting_wifi_ssid));
        assertEquals("ABCDEFGHIJ0123456789", text(R.id.et_camsetting_cpi_uid));

        click(R.id.bt_wifi_scan);
        ListView wifiList = activity.findViewById(R.id.lvWifiList);
        // The camera's scan gives two networks. Picking row 1 copies lab into the SSID field and
        // hides the list.
        Host.waitFor("the scan list", 5000, () -> wifiList.getAdapter().getCount() == 2);
        shadowOf(wifiList).performItemClick(1);
        assertEquals("lab", text(R.id.et_camsetting_wifi_ssid));
        assertEquals(View.GONE, activity.findViewById(R.id.layoutWifiList).getVisibility());

        enter(R.id.et_camsetting_name, "Roof camera");
        click(R.id.bt_set_name);
        // The result carries the new name at once. The camera's name is only waited for, because
        // the command may reach it after the screen has finished.
        assertEquals("Roof camera", result().CameraName);
        Host.waitFor("the new name at the camera", 5000, () -> camera.name.equals("Roof camera"));
    }

    @Test
    public void okWithACameraThatRefusesReturnsTheNameItHas() throws Exception {
        openConnected();
        // Connections are refused after the replies have arrived, so OK returns the camera's
        // current name rather than the typed one, and the camera keeps its name.
        camera.refuseConnections();
        enter(R.id.et_camsetting_name, "Roof camera");
        click(R.id.bt_camsetting_ok);
        assertEquals("Lab camera", result().CameraName);
        assertEquals("Lab camera", camera.name);
    }

    @Test
    public void wifiSettingsAreCheckedBeforeTheyAreSent() throws Exception {
        openConnected();
        // A space in the SSID and a 5-character key are each refused with their own toast, and the
        // screen stays open. Only the corrected pair is sent.
        enter(R.id.et_camsetting_wifi_ssid, "home net");
        enter(R.id.et_camsetting_wifi_key, "secret123");
        click(R.id.bt_set_wifi);
        assertEquals(activity.getString(R.string.cam_caution_spaces), ShadowToast.getTextOfLatestToast());
        enter(R.id.et_camsetting_wifi_ssid, "home");
        enter(R.id.et_camsetting_wifi_key, "short");
        click(R.id.bt_set_wifi);
        assertEquals(activity.getString(R.string.cam_caution_pass), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        enter(R.id.et_camsetting_wifi_key, "secret123");
        click(R.id.bt_set_wifi);
        result();
        Host.waitFor("the Wi-Fi settings at the camera", 5000, () -> camera.ssid.equals("home") && camera.key.equals("secret123"));
    }

    @Test
    public void cloudPiSettingsAreCheckedBeforeTheyAreSent() throws Exception {
        openConnected();
        // A 9-character UID is refused and the screen stays open. A 20-character UID is then sent
        // together with the name field.
        enter(R.id.et_camsetting_cpi_uid, "TOO-SHORT");
        enter(R.id.et_camsetting_name3, "roof");
        click(R.id.bt_set_cloudpi);
        assertFalse(activity.isFinishing());

        enter(R.id.et_camsetting_cpi_uid, "ZYXWVUTSRQ9876543210");
        click(R.id.bt_set_cloudpi);
        result();
        Host.waitFor("the CloudPi setting at the camera", 5000,
                () -> camera.cloudPiUid.equals("ZYXWVUTSRQ9876543210") && camera.cloudPiName.equals("roof"));
    }

    @Test
    public void aCameraThatIsNotFoundOrNotGivenEndsOfflineAndCancelled() throws Exception {
        // The camera is never started here. The back key does not close the connecting dialog;
        // within 20 s the screen gives up by itself, finishing cancelled with the offline toast.
        open();
        Dialog connecting = ShadowDialog.getLatestDialog();
        connecting.onBackPressed();
        assertTrue(connecting.isShowing());
        Host.waitFor("the end of the search", 20000, activity::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        Host.waitFor("the toast", 1000, () -> activity.getString(R.string.cam_offline).equals(ShadowToast.getTextOfLatestToast()));

        // Opened with no intent extra, the screen finishes at once, cancelled.
        ActivityController<CameraSettingActivity> noCamera = Robolectric.buildActivity(CameraSettingActivity.class).setup();
        assertTrue(noCamera.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(noCamera.get()).getResultCode());
        noCamera.pause().stop().destroy();
    }
}
