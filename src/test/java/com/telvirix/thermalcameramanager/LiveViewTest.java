package com.telvirix.thermalcameramanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import standin.CameraStandIn;

/** The live view against the camera stand-in, opened by the camera's direct address. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
    private CameraStandIn camera;
    private ActivityController<CameraActivity> live;
    private CameraActivity activity;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        camera = new CameraStandIn("--serial", "TC-0001").start();
        Intent intent = new Intent()
                .putExtra("CameraActivity.CamData", new CameraData("TC-0001", "Lab camera"))
                .putExtra("CameraActivity.CamIpAddress", "127.0.0.1")
                .putExtra("CameraActivity.ColorMode", "Normal");
        live = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        activity = live.get();
        // Waiting for width 960 means a full-size frame is on screen before any test runs.
        Host.waitFor("a frame", 20000, () -> cameraBitmap() != null && cameraBitmap().getWidth() == 960);
    }

    @After
    public void tearDown() {
        live.pause().stop().destroy();
        camera.stop();
    }

    private Bitmap cameraBitmap() {
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.img_camera)).getDrawable();
        return drawable == null ? null : drawable.getBitmap();
    }

    private void click(int id) {
        shadowOf((View) activity.findViewById(id)).checkedPerformClick();
    }

    private int alertColor() {
        View top = activity.findViewById(R.id.view_alert_top);
        // Returns 0 while the bar is hidden and its background colour otherwise, so tests can
        // compare it with colour resources such as Error or AlertPurple.
        return top.getVisibility() == View.VISIBLE ? ((ColorDrawable) top.getBackground()).getColor() : 0;
    }

    private int color(int id) {
        return activity.getResources().getColor(id);
    }

    private File cameraFolder() {
        // Captures and recordings go into Pictures/ThermalCameraTC-0001, one folder per serial.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ThermalCameraTC-0001");
    }

    @Test
    public void framesFillTheViewAndBackReturnsTheCamera() throws Exception {
        Bitmap frame = cameraBitmap();
        assertEquals(960, frame.getWidth());
        assertEquals(720, frame.getHeight());
        // One click each on view mode, rotate and flip; the result intent later shows Temp_Edge,
        // Angle90 and reversed.
        click(R.id.ibt_view_mode);
        click(R.id.ibt_rotate);
        click(R.id.ibt_flip);
        // Rotating by 90 degrees swaps the frame's sides, so a 960 by 720 frame becomes 720 wide.
        Host.waitFor("a turned frame", 5000, () -> cameraBitmap().getWidth() == 720);
        click(R.id.ibt_back);
        assertTrue(activity.isFinishing());
        // Back finishes the activity and returns the camera data, which now holds the version and
        // module serial the camera reported.
        CameraData returned = (CameraData) shadowOf(activity).getResultIntent().getSerializableExtra("CameraActivity.CamData");
        assertEquals("3.5", returned.LeptonVer);
        assertEquals("54432d30-30303100-00000000-00000000", returned.ModuleSerial);
        assertEquals(CameraData.ViewMode.Temp_Edge, returned.viewMode);
        assertEquals(CameraData.ImageAngle.Angle90, returned.angle);
        assertTrue(returned.isReverse);
    }

    @Test
    public void aLostCameraShowsTheDisconnectFrameAndIsReconnected() throws Exception {
        // A 60-second interval stops new frames. The one-second quiet wait lets any frame already
        // sent arrive before the connections are dropped.
        camera.frameInterval = 60000;
        long quiet = System.currentTimeMillis() + 1000;
        Host.waitFor("the last frame", 2000, () -> System.currentTimeMillis() > quiet);
        camera.dropConnections();
        Host.waitFor("the disconnect frame", 10000, () -> alertColor() == color(R.color.Error));
        // Frames resume every 111 ms so that reconnecting can be seen; the connect toast was shown
        // when the connection was lost.
        camera.frameInterval = 111;
        assertEquals(activity.getString(R.string.dialog_cam_connect_title), ShadowToast.getTextOfLatestToast());
        Bitmap before = cameraBitmap();
        // Reconnected means the alert bar is hidden again and the bitmap has been replaced.
        Host.waitFor("frames after reconnecting", 15000, () -> alertColor() == 0 && cameraBitmap() != before);
    }

    @Test
    public void feverShowsTheAlertFrameAndManualButtonOnlyAboveTheDifference() throws Exception {
        click(R.id.ibt_setting);
        click(R.id.tbAlert);
        // Real time passes so that frames arrive; waitFor with an always-true condition then runs
        // the looper once, for 50 ms, to handle them.
        Thread.sleep(1500);
        Host.waitFor("frames", 5000, () -> true);
        assertEquals(0, alertColor());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btAlertManual).getVisibility());

        click(R.id.tbAlertRec);
        // Raising the face temperature to 38.0 brings the purple alert frame and the manual
        // button, and, with alert recording on, a file starts filling.
        camera.faceTemp = 38.0;
        Host.waitFor("the fever frame", 10000, () -> alertColor() == color(R.color.AlertPurple));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btAlertManual).getVisibility());
        Host.waitFor("the alert recording", 5000, () -> activity.findViewById(R.id.tx_rec).getVisibility() == View.VISIBLE
                && cameraFolder().listFiles() != null && cameraFolder().listFiles()[0].length() > 0);
        // Stops the alert recording before tearDown.
        click(R.id.ibt_rec);
    }

    @Test
    public void beforeTheCameraIsFoundCaptureRecordAndFrameRateDoNothing() throws Exception {
        // With the camera stopped and no address extra, the activity never finds the camera; each
        // button must still be clickable, yet no recording may start.
        camera.stop();
        Intent intent = new Intent()
                .putExtra("CameraActivity.CamData", new CameraData("TC-0001", "Lab camera"))
                .putExtra("CameraActivity.ColorMode", "Normal");
        ActivityController<CameraActivity> searching = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        for (int id : new int[]{R.id.ibt_cap, R.id.ibt_rec, R.id.ibt_setting, R.id.bt_rate_app}) {
            shadowOf((View) searching.get().findViewById(id)).checkedPerformClick();
        }
        assertEquals(View.INVISIBLE, searching.get().findViewById(R.id.tx_rec).getVisibility());
        searching.pause().stop().destroy();
    }

    @Test
    public void calibrationMovesTheRangeBy50AndStopsAt200() throws Exception {
        click(R.id.ibt_calibration);
        // Index 1 of the range is the centre, tracked from its value when calibration starts.
        int centre = activity.thermalRange.getRange()[1];
        for (int i = 1; i <= 4; i++) {
            // Each down click moves the centre up by 50: after four clicks it sits 200 above the
            // start and the button is disabled.
            click(R.id.bt_color_down);
            int expected = centre + 50 * i;
            Host.waitFor("centre " + expected, 5000, () -> activity.thermalRange.getRange()[1] == expected);
        }
        assertFalse(activity.findViewById(R.id.bt_color_down).isEnabled());
        // Eight up clicks would move it down by 400, from +200 to -200, where the up button stops
        // further steps.
        for (int i = 1; i <= 8; i++) {
            click(R.id.bt_color_up);
        }
        Host.waitFor("centre - 200", 5000, () -> activity.thermalRange.getRange()[1] == centre - 200);
        // The pause and the second wait check that the centre stays at -200 and does not pass it.
        Thread.sleep(500);
        Host.waitFor("a steady centre", 5000, () -> activity.thermalRange.getRange()[1] == centre - 200);
        assertFalse(activity.findViewById(R.id.bt_color_up).isEnabled());
        Integer[] range = activity.thermalRange.getRange();
        // The span from index 0 to index 2 is still 800 after the moves.
        assertEquals(800, range[2] - range[0]);
    }

    @Test
    public void leptonValuesFrameRateAndFfcReachTheCamera() throws Exception {
        // With empty fields, setting the case value shows a toast rejecting 0, and the W and U
        // buttons must not fail.
        for (int id : new int[]{R.id.etCaseLepton, R.id.etWLepton, R.id.etULepton}) {
            ((EditText) activity.findViewById(id)).setText("");
        }
        click(R.id.btCaseLeptonSet);
        assertEquals("Bad caseLepton:0", ShadowToast.getTextOfLatestToast());
        click(R.id.btWLeptonSet);
        click(R.id.btULeptonSet);
        ((EditText) activity.findViewById(R.id.etCaseLepton)).setText("1");
        ((EditText) activity.findViewById(R.id.etKLepton12)).setText("0.001");
        ((EditText) activity.findViewById(R.id.etKLepton11)).setText("0.9");
        ((EditText) activity.findViewById(R.id.etKLepton10)).setText("3.5");
        click(R.id.btKLeptonSet);
        ((EditText) activity.findViewById(R.id.etWLepton)).setText("2.5");
        click(R.id.btWLeptonSet);
        ((EditText) activity.findViewById(R.id.etULepton)).setText("3");
        click(R.id.btULeptonSet);
        click(R.id.ibt_setting);
        ((Spinner) activity.findViewById(R.id.spn_rate)).setSelection(2);
        click(R.id.bt_rate_app);
        click(R.id.bt_fcc);
        Host.waitFor("the values at the camera", 5000, () -> camera.uLepton == 3 && camera.frameInterval == 1000);
        assertEquals(1, camera.caseLepton);
        assertArrayEquals(new float[]{0.001f, 0.9f, 3.5f}, camera.kLepton[0], 0);
        // The W value 2.5 arrives at the camera as 250.
        assertEquals(250, camera.wLepton);
        // The FFC command shows the yellow alert frame.
        Host.waitFor("the FFC frame", 10000, () -> alertColor() == color(R.color.AlertYellow));
    }

    @Test
    public void aCaptureShowsInTheAlbumPreviewsAndIsDeletedOnLongPress() throws Exception {
        // A capture is written synchronously: the JPEG is in the folder right after the click.
        click(R.id.ibt_cap);
        File[] files = cameraFolder().listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".jpg"));

        click(R.id.ibt_gallery);
        AlbumActivity album = Host.next(activity, AlbumActivity.class).get();
        GridView grid = album.findViewById(R.id.album_gridview);
        assertEquals(1, grid.getAdapter().getCount());
        View item = grid.getAdapter().getView(0, null, grid);
        assertNotNull(((ImageView) item.findViewById(R.id.album_item_img)).getDrawable());

        // Picking the item opens the preview with the image view in use and the video view hidden.
        shadowOf(grid).performItemClick(0);
        ImagePreviewActivity preview = Host.next(album, ImagePreviewActivity.class).get();
        assertEquals(View.INVISIBLE, preview.findViewById(R.id.preview_video).getVisibility());
        Bitmap picture = ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.preview_image)).getDrawable()).getBitmap();
        assertEquals(960, picture.getWidth());

        // A long press asks for confirmation; after the positive button and a looper idle, the
        // file is deleted and the album is empty.
        grid.getOnItemLongClickListener().onItemLongClick(grid, item, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(files[0].exists());
        assertEquals(0, grid.getAdapter().getCount());
    }

    @Test
    public void aRecordingLeavesAnMp4InTheCameraFolder() throws Exception {
        // Recording shows the REC label, and 1.5 seconds of real time let frames pass through the
        // encoder that Host.setUp registered.
        click(R.id.ibt_rec);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tx_rec).getVisibility());
        Thread.sleep(1500);
        click(R.id.ibt_rec);
        // Finishing the movie is asynchronous, so the test waits for one non-empty .mp4 file.
        Host.waitFor("the movie", 5000, () -> {
            File[] files = cameraFolder().listFiles();
            return files != null && files.length == 1 && files[0].getName().endsWith(".mp4") && files[0].length() > 0;
        });
        assertEquals(activity.getString(R.string.toast_movie), ShadowToast.getTextOfLatestToast());
        click(R.id.ibt_gallery);
        AlbumActivity album = Host.next(activity, AlbumActivity.class).get();
        shadowOf((GridView) album.findViewById(R.id.album_gridview)).performItemClick(0);
        ImagePreviewActivity preview = Host.next(album, ImagePreviewActivity.class).get();
        // A movie opens in the video view, with the image view hidden.
        assertEquals(View.VISIBLE, preview.findViewById(R.id.preview_video).getVisibility());
        assertEquals(View.INVISIBLE, preview.findViewById(R.id.preview_image).getVisibility());
    }

    @Test
    public void theDataLogWritesRowsOfFiveFields() throws Exception {
        click(R.id.ibt_setting);
        click(R.id.bt_save_onoff);
        // While logging is on, the second save button is disabled.
        assertFalse(activity.findViewById(R.id.bt_save_onoff2).isEnabled());
        // The log goes under ThermalCamera/TC-0001 at the external storage root, not under
        // Pictures.
        File folder = new File(Environment.getExternalStorageDirectory(), "ThermalCamera/TC-0001");
        Host.waitFor("a log row", 10000, () -> folder.listFiles() != null && folder.listFiles().length == 1
                && folder.listFiles()[0].length() > 0);
        List<String> rows = Files.readAllLines(folder.listFiles()[0].toPath());
        String[] fields = rows.get(0).split(",");
        assertEquals(5, fields.length);
        assertEquals("30.00", fields[1]);
        assertEquals("35.00", fields[2]);
    }
}
