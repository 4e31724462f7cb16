/*
 * Drives the camera list screen and the screens it starts, through Robolectric, against a
 * CameraStandIn built fresh for each test with serial TC-0002 and name ThermalCam. Each test seeds
 * the saved list under the SharedPreferences key the activity reads, builds the list screen and
 * clicks its views. Host.next and Host.returnResult move between activities, so results travel
 * back the way Android hands them over. Persistence is checked with reopen, which destroys the
 * screen and builds a new one over the same preferences. Steps that go over the network wait on
 * the main looper through Host.waitFor.
 */
package com.telvirix.thermalcameramanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import standin.CameraStandIn;

/** The camera list, the launcher, and the screens it opens, against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ListScreenTest {
    private CameraStandIn camera;
    private ActivityController<SelectCameraActivity> list;

    @Before
    public void setUp() throws Exception {
        // Must run before the camera starts and before any activity is built: it mounts external
        // storage, registers the H.264 encoder and installs the MediaStore provider.
        Host.setUp();
        camera = new CameraStandIn("--serial", "TC-0002", "--name", "ThermalCam").start();
    }

    @After
    public void tearDown() {
        camera.stop();
    }

    /**
     * Writes the saved cameras as a Gson JSON array under the key the activity loads from, then
     * builds the screen through setup so it is created, started and resumed.
     */
    private SelectCameraActivity open(CameraData... saved) {
        // With no arguments the preferences are left untouched, which lets reopen read back
        // whatever the previous screen saved.
        if (saved.length > 0) {
            RuntimeEnvironment.getApplication().getSharedPreferences("SelectCameraActivity", Context.MODE_PRIVATE).edit()
                    .putString("SelectCameraActivity.CameraList", new Gson().toJson(Arrays.asList(saved))).commit();
        }
        list = Robolectric.buildActivity(SelectCameraActivity.class).setup();
        return list.get();
    }

    private SelectCameraActivity reopen() {
        // The old screen goes through pause, stop and destroy first, so the new screen starts from
        // the preferences and not from the old instance.
        list.pause().stop().destroy();
        return open();
    }

    private ListView rows(Activity activity) {
        ListView view = activity.findViewById(R.id.selcam_cameralist);
        // Lays out the list's rows so getChildAt returns views; without this the row views would
        // not exist under Robolectric.
        shadowOf(view).populateItems();
        return view;
    }

    private View row(Activity activity, int position) {
        return rows(activity).getChildAt(position);
    }

    private static void click(View view) {
        // checkedPerformClick throws if the view is not shown or not enabled, so each click also
        // asserts that the control is usable.
        shadowOf(view).checkedPerformClick();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void theSavedListShowsAndARemovalIsSaved() {
        SelectCameraActivity activity = open(new CameraData("TC-0001", "Gate"), new CameraData("TC-0002", "Hall"));
        // Opening the screen requests fine location, which Robolectric records as the last
        // requested permission.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        assertEquals(2, rows(activity).getAdapter().getCount());
        assertEquals("Gate", text(row(activity, 0), R.id.tv_cam_Name));
        assertEquals("TC-0002", text(row(activity, 1), R.id.tv_cam_id));

        click(row(activity, 0).findViewById(R.id.ibt_cam_remove));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog's button handling is posted to the main looper, so the looper must run before
        // the row count drops from 2 to 1.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rows(activity).getAdapter().getCount());

        activity = reopen();
        assertEquals(1, rows(activity).getAdapter().getCount());
        assertEquals("Hall", text(row(activity, 0), R.id.tv_cam_Name));
    }

    @Test
    public void aCameraFoundBySearchIsAddedAndNotOfferedAgain() throws Exception {
        SelectCameraActivity activity = open();
        click(activity.findViewById(R.id.selcam_add_camera));
        // Host.next asserts that the click started exactly this activity class, then builds it
        // from the same intent.
        AddCameraActivity add = Host.next(activity, AddCameraActivity.class).get();
        click(add.findViewById(R.id.bt_addcam_serch));
        ActivityController<SearchListActivity> search = Host.next(add, SearchListActivity.class);
        ListView devices = search.get().findViewById(R.id.lvDeviceList);
        // The search runs off the main thread, so waitFor pumps the looper for up to 10 seconds
        // until the one camera is listed.
        Host.waitFor("the camera in the search list", 10000, () -> devices.getAdapter().getCount() == 1);
        View found = devices.getAdapter().getView(0, null, devices);
        assertEquals("ThermalCam", text(found, R.id.device_list_item_tx_name));
        assertEquals("127.0.0.1", text(found, R.id.device_list_item_tx_ipaddr));
        shadowOf(devices).performItemClick(0);
        // Picking the device finishes the search screen. Its result goes to the add screen, and
        // the add screen's result then reaches the list: the same two hops Android would make.
        search.pause().stop().destroy();
        Host.returnResult(search.get(), add);
        Host.returnResult(add, activity);
        assertEquals("TC-0002", text(row(activity, 0), R.id.tv_cam_id));
        assertEquals("ThermalCam", text(row(activity, 0), R.id.tv_cam_Name));

        activity = reopen();
        assertEquals(1, rows(activity).getAdapter().getCount());
        click(activity.findViewById(R.id.selcam_add_camera));
        add = Host.next(activity, AddCameraActivity.class).get();
        click(add.findViewById(R.id.bt_addcam_serch));
        SearchListActivity again = Host.next(add, SearchListActivity.class).get();
        Button searchButton = again.findViewById(R.id.btnScanCancel);
        // The button label returning to the search text marks the end of the scan. An empty list
        // at that point means the saved camera was left out, not just not found yet.
        Host.waitFor("the end of the search", 10000, () -> searchButton.getText().toString().equals(again.getString(R.string.cam_search_device)));
        assertEquals(0, ((ListView) again.findViewById(R.id.lvDeviceList)).getAdapter().getCount());
    }

    @Test
    public void theConfigButtonOpensTheSettingsWhoseResultReplacesTheCamera() throws Exception {
        SelectCameraActivity activity = open(new CameraData("TC-0001", "Gate"), new CameraData("TC-0002", "Old name"));
        click(row(activity, 1).findViewById(R.id.bt_cam_config));
        CameraSettingActivity settings = Host.next(activity, CameraSettingActivity.class).get();
        EditText name = settings.findViewById(R.id.et_camsetting_name);
        // The settings screen fills the name field from the camera over the network, so the test
        // waits up to 15 seconds for ThermalCam.
        Host.waitFor("the camera's name", 15000, () -> name.getText().toString().equals("ThermalCam"));
        click(settings.findViewById(R.id.bt_camsetting_ok));
        Host.returnResult(settings, activity);
        assertEquals("ThermalCam", text(row(activity, 1), R.id.tv_cam_Name));
        // Checked again after reopening, which shows the replaced entry was also saved.
        assertEquals("ThermalCam", text(row(reopen(), 1), R.id.tv_cam_Name));
    }

    @Test
    public void theRowBodyAndTheAddressFieldsOpenTheLiveView() throws Exception {
        // The saved entry holds only a serial and a name, so the live view has to locate the
        // camera by serial before a frame appears.
        SelectCameraActivity activity = open(new CameraData("TC-0002", "Hall"));
        click(row(activity, 0));
        ActivityController<CameraActivity> live = Host.next(activity, CameraActivity.class);
        Host.waitFor("a frame found by serial", 20000, () -> ((ImageView) live.get().findViewById(R.id.img_camera)).getDrawable() != null);
        click(live.get().findViewById(R.id.ibt_back));
        live.pause().stop().destroy();
        // Returning from the live view updates the saved entry with data read from the camera,
        // seen here as Lepton version 3.5 in the stored JSON.
        Host.returnResult(live.get(), activity);
        assertEquals("3.5", new Gson().fromJson(RuntimeEnvironment.getApplication().getSharedPreferences("SelectCameraActivity", 0)
                .getString("SelectCameraActivity.CameraList", null), CameraData[].class)[0].LeptonVer);

        String[] address = {"127", "0", "0", "1"};
        int[] fields = {R.id.selcam_et_ip_1, R.id.selcam_et_ip_2, R.id.selcam_et_ip_3, R.id.selcam_et_ip_4};
        for (int i = 0; i < 4; i++) {
            ((EditText) activity.findViewById(fields[i])).setText(address[i]);
        }
        click(activity.findViewById(R.id.selcam_bt_connect_for_ip));
        Intent direct = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), direct.getComponent().getClassName());
        assertEquals("127.0.0.1", direct.getStringExtra("CameraActivity.CamIpAddress"));
    }

    @Test
    public void theViewButtonTogglesTheColourModeWhichIsKeptAndPassedOn() {
        SelectCameraActivity activity = open(new CameraData("TC-0002", "Hall"));
        Button mode = activity.findViewById(R.id.btn_colorMode);
        // The mode label starts at Adapt, and one click switches it to Normal.
        assertEquals("View: Adapt", mode.getText().toString());
        click(mode);
        assertEquals("View: Normal", mode.getText().toString());

        activity = reopen();
        assertEquals("View: Normal", ((Button) activity.findViewById(R.id.btn_colorMode)).getText().toString());
        click(row(activity, 0));
        assertEquals("Normal", shadowOf(activity).getNextStartedActivity().getStringExtra("CameraActivity.ColorMode"));
    }

    @Test
    public void helpShowsTheVersionTheLicenceAndOpensTheLinks() {
        SelectCameraActivity activity = open();
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_help));
        HelpDialog help = Host.next(activity, HelpDialog.class).get();
        assertEquals("1.0", ((TextView) help.findViewById(R.id.tvVersion)).getText().toString());
        click(help.findViewById(R.id.btLicense));
        LicenseDialog licence = Host.next(help, LicenseDialog.class).get();
        String text = ((TextView) licence.findViewById(R.id.tvLicenceView)).getText().toString();
        assertTrue(text.startsWith("ACKNOWLEDGEMENT"));
        assertTrue(text.contains("OPENCV\n(3-clause BSD License)\n\nCopyright"));

        int[] links = {R.id.btManual, R.id.btPrivacyPolicy};
        int[] urls = {R.string.str_manual_url, R.string.str_privacy_policy_url};
        for (int i = 0; i < 2; i++) {
            // A fresh help screen is built for each link, because pressing a link finishes the
            // screen, as the last assertion checks.
            help = Robolectric.buildActivity(HelpDialog.class).setup().get();
            click(help.findViewById(links[i]));
            Intent view = shadowOf(help).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(Uri.parse(help.getString(urls[i])), view.getData());
            assertTrue(help.isFinishing());
        }
    }

    @Test
    public void theRelayDialogReturnsItsToggle() {
        // Starting disabled, toggling and then confirming returns RESULT_OK with the flag now
        // true.
        RelayConfigDialog dialog = Robolectric.buildActivity(RelayConfigDialog.class,
                new Intent().putExtra("RelayConfigDialog.isEnable", false)).setup().get();
        click(dialog.findViewById(R.id.btEnable));
        click(dialog.findViewById(R.id.btOK));
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        assertTrue(shadowOf(dialog).getResultIntent().getBooleanExtra("RelayConfigDialog.isEnable", false));

        // Starting enabled, toggling and then cancelling returns RESULT_CANCELED with no flag at
        // all, so the toggle is discarded.
        dialog = Robolectric.buildActivity(RelayConfigDialog.class,
                new Intent().putExtra("RelayConfigDialog.isEnable", true)).setup().get();
        click(dialog.findViewById(R.id.btEnable));
        click(dialog.findViewById(R.id.btCancel));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
        assertFalse(shadowOf(dialog).getResultIntent().hasExtra("RelayConfigDialog.isEnable"));
    }
}
