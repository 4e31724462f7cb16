/*
 * Runs the live thermal-camera screen. A CameraControlThread, started by startCamera or
 * connectCamera, hands each frame to controlListener, which runs processFrame on an AsyncTask and
 * posts the finished bitmap to cameraView on the main thread. processFrame converts the raw buffer
 * through ThermalRange and undistorts it with the matrices calibrateCamera builds once OpenCV is
 * loaded. It keeps the range centre tracking the monitor point through BaseMonitorInfo, runs the
 * fever test, and blends the thermal colours with a warped natural image. Fever, warm-up, FFC and
 * monitor-caution states feed showAlert, which colours the frame borders, plays the alarm and
 * switches any USB relays found at start. Listeners wired in onCreate change view mode, rotation,
 * calibration and Lepton parameters, take photos and drive recording through movieWriter; most of
 * this state lives in fields read by both the UI thread and the render task.
 */
package com.telvirix.thermalcameramanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.MediaScannerConnection;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import app.camera.VideoEncoder;

import usbrelay.RelayListener;
import usbrelay.UsbDeviceFinder;
import usbrelay.UsbRelay;
import usbrelay.UsbRelayManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.calib3d.Calib3d;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Range;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Many fields here are read by the render task and written by main-thread listeners. Only
 * rotationMatrix is accessed under a lock, and only movieRecording is volatile; the rest are plain
 * fields.
 */
public class CameraActivity extends Activity {
    static {
        // Runs at class initialisation, before any instance field initialiser creates a Mat, so
        // the native OpenCV code those constructors call is already loaded.
        System.loadLibrary("opencv_java3");
    }

    /**
     * Chooses the test checkFever applies to the cropped temperature grid; filterType selects
     * FILTER_MB unless changed.
     */
    private static enum feverFilterType {
        FILTER_RESIZE,
        FILTER_BLUR,
        FILTER_MB
    }

    /**
     * Only Fever starts the ringtone and turns the relays on in playAlertSound; every other value
     * stops the sound and turns the relays off.
     */
    private enum AlertSoundType {
        None,
        FFC,
        Disconnect,
        TooLowHigh,
        PlusMinus1,
        PlusMinus2,
        WarmingUp,
        HousingLow,
        Fever
    }

    /**
     * Mapped to a border colour in showAlertFrame; None hides the four border views, and every
     * other value shows them.
     */
    private enum AlertFrameType {
        None,
        FFC,
        Disconnect,
        TooLowHigh,
        PlusMinus1,
        PlusMinus2,
        WarmingUp,
        HousingLow,
        Fever
    }

    feverFilterType filterType = feverFilterType.FILTER_MB;
    private Context appContext;
    /**
     * Arrives serialized in the launching intent and is handed back unchanged in type by
     * backListener. Settings, trims, calibration results and Lepton parameters are written into it
     * throughout, so it carries this screen's state back to the caller.
     */
    private CameraData cameraData;
    /**
     * Passed unchanged to the ThermalRange constructor in onCreate.
     */
    private String colorMode;
    /**
     * Stays null when the intent carried a direct IP address. controlListener checks it to choose
     * between searching again by serial and a timed reconnect to the same address.
     */
    private SearchDevice searchDevice;
    private CameraControlThread controlThread;
    private Handler handler;

    private ImageView cameraView;

    /**
     * Created and released on the movieWriter thread; recListener only checks it for null before
     * stopping a recording.
     */
    private VideoEncoder videoWriter;
    private int movieWidth, movieHeight, movieFps;
    String movieFileName, moviePath;

    private Bitmap feverBitmap = null;
    private Bitmap normalBitmap = null;
    ThermalRange thermalRange;

    /**
     * Stays false until openCvCallback has run calibrateCamera. Until then processFrame returns an
     * empty bitmap, so no frame is undistorted with the empty matrices the fields start with.
     */
    boolean openCvReady = false;
    /**
     * Set in onDestroy so a search timeout arriving after teardown does not start another search.
     */
    private boolean destroyed = false;
    /**
     * Applied by the render task when it crops each frame, and changed on the main thread by the
     * rotate and flip listeners, so every access is synchronized on the matrix itself.
     */
    private Matrix rotationMatrix = new Matrix();
    /**
     * The four show flags are written only by updateViewModeButton and read by processFrame when
     * it calls composeImage.
     */
    private boolean showTemp = true;
    private boolean showEdge = true;
    private boolean showColor = false;
    private boolean showDigits = true;

    /**
     * Both matrices start empty and are replaced by calibrateCamera; Calib3d.undistort in
     * processFrame reads them every frame.
     */
    private Mat cameraMatrix = new Mat();
    private Mat distCoeffs = new Mat();

    /**
     * Touch position mapped back into uncropped viewSize coordinates by the touch listener;
     * processFrame scales it to the 320 by 240 grid when pickPending is set.
     */
    private float[] touchPoint = {0,0};
    /**
     * Every raw frame is resized to this grid, so the water point, monitor point and picked points
     * are all in 320 by 240 coordinates.
     */
    private final Size leptonSize = new Size(320, 240);
    /**
     * Output size of composed frames and the space trims and touches are measured in. checkFever
     * scales trims by 320 / 960, so a 60 pixel trim removes 20 grid rows.
     */
    private Size viewSize = new Size(960, 720);

    /**
     * Set by a long press in calibrating or trim mode and cleared by the next processFrame, so a
     * press acts on at most one frame.
     */
    private boolean pickPending = false;
    private boolean longPressed = false;
    /**
     * Counts calibration steps of 50. The step buttons disable themselves at -200 and 200, so four
     * presses in one direction reach a limit.
     */
    private int calibrationOffset = 0;
    private boolean stopped = false;

    /**
     * Read by processFrame instead of the frame's own warp values only while the tuning layout is
     * visible.
     */
    private class Tuning { public Double offsetX = 0.0,offsetY = 0.0,roll = 0.0,scale = 1.0; };
    private Tuning tuning = new Tuning();


    Mat sharpenKernel = new Mat(3,3, CvType.CV_32FC1); // [Sharpen ] { 0,-1, 0},{-1, 5,-1}, { 0,-1, 0},
    /**
     * Both kernels are filled row by row in onCreate. edgeKernel is applied to the natural image
     * before detectEdges; its weights sum to 1 (nine minus eight), so flat areas keep their
     * brightness while edges are boosted.
     */
    Mat edgeKernel = new Mat(3,3, CvType.CV_32FC1);    // [edge     ] {-1,-1,-1},{-1, 9,-1}, {-1,-1,-1},

    /**
     * At most one of these is true at a time, because turning on either log toggle disables the
     * other. The primary log writes the water temperature shifted by the range centre, the
     * secondary writes it raw.
     */
    private boolean saveLogPrimary = false;
    private boolean saveLogSecondary = false;
    /**
     * dataStartTime gives the elapsed-milliseconds column of each log line; dataLastSaveTime
     * spaces the lines more than 2000 ms apart.
     */
    private long dataStartTime, dataLastSaveTime;
    private String dataFileName, dataFilePath;
    /**
     * A point on the 320 by 240 grid whose temperature is logged and drawn in trim mode. onCreate
     * replaces this default with cameraData.WaterPoint, and a long press in trim mode moves it.
     */
    private Point waterPoint = new Point(166,186);
    /**
     * Set when the first FFC is seen while no FFC timestamp is held, and cleared only by a manual
     * calibration. It selects the FFC border and is mirrored into cameraData.cautionFFC so it
     * survives a return to the caller.
     */
    private boolean ffcActive = false;
    /**
     * Edge detector on data.ffcCount: set on the first frame with a count above zero, cleared when
     * the count drops back to zero.
     */
    private boolean ffcTriggered = false;
    private boolean housingLow =  false;
    private boolean housingHigh =  false;
    /**
     * True only after five frames in a row outside warm-up have had a housing value below the low
     * threshold.
     */
    private boolean housingCaution =  false;
    /**
     * Raw housing value of the latest frame, shown by drawOverlay and written to the log with
     * 27315 subtracted.
     */
    private int housingTemp = 0;
    /**
     * Shift register of low-housing results, newest at index 0; processFrame moves entries up one
     * slot per frame outside warm-up.
     */
    private boolean[] housingLowHistory = new boolean[5];
    private boolean warmingUp = false;
    private boolean fever = false;
    private boolean feverPrev = false;
    /**
     * -1 means no alert is held. checkFever stamps the current time on every frame that trips, so
     * isAlertHeld measures the hold from the most recent trip.
     */
    private long alertStartTime = -1;
    /**
     * Time of the last manual-alert press, or -1. While it is set, isAlertHeld reports no alert
     * and clears both stamps 5000 ms after the press.
     */
    private long manualAlertTime = -1;
    /**
     * Set at the end of the first frame that passes the OpenCV check, so the module serial string
     * is built only once.
     */
    private boolean moduleSerialRead = false;
    /**
     * Holds the monitor point's temperature history, base temperature, offset and FFC timing that
     * processFrame uses to re-centre the thermal range.
     */
    private BaseMonitorInfo monitorInfo = new BaseMonitorInfo();
    /**
     * hoseiEnabled gates the whole timed-offset block in processFrame; hoseiRunning records
     * whether hoseiRunnable is scheduled and chooses between the start and stop checks.
     */
    boolean hoseiEnabled = true;
    boolean hoseiRunning = false;

    int initialFrameCount = 50;
    /**
     * 50 * 60 * 9 = 27000. endFrameThreshold starts there and is compared with data.frameNumber;
     * processFrame replaces it from stepTimeTable when the timed offset starts.
     */
    int endFrameInitial = 50 * 60 * 9;
    int endFrameThreshold = endFrameInitial;

    /**
     * Default alarm ringtone loaded in onCreate; set to null in onDestroy after stopping it.
     */
    Ringtone alertRingtone;
    private UsbRelayManager usbRelayManager;
    /**
     * Read from the intent; when false, usbRelayManager stays null and every relay call does
     * nothing.
     */
    private boolean usbRelayEnabled;

    /**
     * Each run adds stepTempWLepton to the monitor offset, copies it into
     * cameraData.monitoringDelta and schedules itself again after stepTimeWLepton ms. The offset
     * therefore moves in equal steps until stopHosei1D removes the callback. With WLepton 200 the
     * step time is 36000000 / 200 = 180000 ms, so the offset rises by 10 every three minutes.
     */
    Runnable hoseiRunnable = new Runnable() {
        @Override
        public void run() {
            // If any of these is null the runnable ends without scheduling itself again, which
            // stops the steps.
            if (handler != null && monitorInfo != null && cameraData != null) {
                monitorInfo.addTempOffset(cameraData.stepTempWLepton);
                cameraData.monitoringDelta = monitorInfo.getTempOffset();
                Log.d("Hosei1D", "DoneHosei1D:time:" + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(System.currentTimeMillis())) + " Delta:" + monitorInfo.getTempOffset() + " Center:" + thermalRange.getRange()[1]);
                /* スケジュールをクリア */
                handler.removeCallbacks(hoseiRunnable);
                /* 再度セット */
                handler.postDelayed(hoseiRunnable, cameraData.stepTimeWLepton);
            }
        }
    };

    /**
     * Called from onResume on every resume, so the camera matrices are rebuilt each time the
     * screen comes back.
     */
    private BaseLoaderCallback openCvCallback = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            super.onManagerConnected(status);
            // 0 is OpenCV's success status. calibrateCamera runs before openCvReady is raised, so
            // the first frame processed already sees the calibrated matrices.
            if (status == 0) {
                /* Now Opencv is ready to use */
                calibrateCamera();
                openCvReady = true;
            }
        }
    };

    /**
     * Called for every processed frame. Fever starts the ringtone and turns the relays on only
     * when the tone is not already playing, so repeated calls neither restart the sound nor resend
     * the relay command. Any other value stops the tone and turns every relay off on each call.
     * The manual alert button is shown only while the sound is Fever.
     */
    private void playAlertSound(AlertSoundType sounds) {
        if (sounds == AlertSoundType.Fever) {
            if (alertRingtone != null) {
                if (!alertRingtone.isPlaying()) {
                    Log.d("RingtoneDebug", "play start");
                    alertRingtone.play();
                    setRelays(true);
                }
            }
        } else {
            if (alertRingtone != null) {
                alertRingtone.stop();
                setRelays(false);
            }
        }
        findViewById(R.id.btAlertManual).setVisibility(
                (sounds == AlertSoundType.Fever) ? View.VISIBLE : View.INVISIBLE);
    }
    /**
     * Border and sound are set independently, so a non-fever frame such as WarmingUp or Disconnect
     * can still carry the Fever sound.
     */
    private void showAlert(AlertFrameType frame, AlertSoundType sound) {
        showAlertFrame(frame);
        playAlertSound(sound);

    }
    /**
     * Holds the decoded chessboard image; calibrateCamera refills it on each run.
     */
    Mat chessImage = new Mat();

    /**
     * Switches relays by their index in the manager's list, in list order; does nothing when
     * relays were not enabled.
     */
    private void setRelays(boolean on) {
        if (usbRelayManager != null) {
            for (int i = 0; i<usbRelayManager.getRelays().size(); i++) {
                setRelay(i, on);
            }
        }
    }

    /**
     * Paints the four border strips one colour; their visibility is set separately in
     * showAlertFrame.
     */
    private void setAlertFrameColor(int color) {
    findViewById(R.id.view_alert_top)   .setBackgroundColor(color);
    findViewById(R.id.view_alert_bottom).setBackgroundColor(color);
    findViewById(R.id.view_alert_left)  .setBackgroundColor(color);
    findViewById(R.id.view_alert_right) .setBackgroundColor(color);
}

    /**
     * Does not talk to the USB device itself; it notifies every RelayListener registered on the
     * relay at that index. index must be valid for the manager's current list.
     */
    private void setRelay(int index, boolean on) {
        if (usbRelayManager != null) {
            UsbRelay device = (UsbRelay) usbRelayManager.getRelays().get(index);
            List statusListeners = device.listeners;
            for (int i = 0; i < statusListeners.size(); i++) {
                RelayListener listener = (RelayListener) statusListeners.get(i);
                listener.onRelayChanged(on);
            }
        }
    }

    /**
     * Picks the border colour per alert type. None leaves color at 0, but the borders are hidden
     * in that case anyway.
     */
    private void showAlertFrame(AlertFrameType frame) {
        int color = 0;
        switch (frame) {
            case FFC:
                color = getResources().getColor(R.color.AlertYellow);
                break;
            case Disconnect:
                color = getResources().getColor(R.color.Error);
                break;
            case TooLowHigh:
                color = getResources().getColor(R.color.Error);
                break;
            case PlusMinus1:
                color = getResources().getColor(R.color.AlertYellow);
                break;
            case PlusMinus2:
                color = getResources().getColor(R.color.Error);
                break;
            case WarmingUp:
                color = getResources().getColor(R.color.AlertOrange);
                break;
            case HousingLow:
                color = getResources().getColor(R.color.Error);
                break;
            case Fever:
                color = getResources().getColor(R.color.AlertPurple);
                break;
        }
        setAlertFrameColor(color);

        if(frame == AlertFrameType.Fever) {
            ((ImageView) findViewById(R.id.img_frame)).setVisibility(View.INVISIBLE);
        }else {
            ((ImageView) findViewById(R.id.img_frame)).setVisibility(View.INVISIBLE);
        }
        // The four strips are shown together for every type except None.
        findViewById(R.id.view_alert_top).setVisibility((frame == AlertFrameType.None)? View.INVISIBLE : View.VISIBLE);
        findViewById(R.id.view_alert_bottom).setVisibility((frame == AlertFrameType.None)? View.INVISIBLE : View.VISIBLE);
        findViewById(R.id.view_alert_left).setVisibility((frame == AlertFrameType.None)? View.INVISIBLE : View.VISIBLE);
        findViewById(R.id.view_alert_right).setVisibility((frame == AlertFrameType.None)? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Opening the panel starts the step counter over at 0 and re-enables both step buttons; the
     * thermal range keeps whatever shift it already has.
     */
    private void setCalibrationVisible(boolean visible) {
        View v= findViewById(R.id.layout_calibration);
        if (visible) {
            calibrationOffset = 0;
            v.setVisibility(View.VISIBLE);
            View buttonAnalyze= findViewById(R.id.bt_color_up);
            buttonAnalyze.setEnabled(true);
            buttonAnalyze= findViewById(R.id.bt_color_down);
            buttonAnalyze.setEnabled(true);
            calibrating = true;
            ((ImageButton) findViewById(R.id.ibt_calibration)).setImageResource(R.drawable.icon_bt_adjust_en);
        } else {
            v.setVisibility(View.INVISIBLE);
            calibrating = false;
            ((ImageButton) findViewById(R.id.ibt_calibration)).setImageResource(R.drawable.icon_bt_adjust_dis);
        }
    }

    /**
     * Showing the settings panel also collapses the three Lepton parameter panels and clears their
     * shown flags. While kLeptonShown is false, processFrame keeps copying K values from each
     * frame.
     */
    private void setFramerateVisible(boolean visible) {
        findViewById(R.id.layout_framerate).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.layout_img_enable).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        if (visible) {
            kLeptonShown = false;
            findViewById(R.id.layoutKLepton).setVisibility(View.GONE);
            wLeptonShown = false;
            findViewById(R.id.layoutWLepton).setVisibility(View.GONE);
            uLeptonShown = false;
            findViewById(R.id.layoutULepton).setVisibility(View.GONE);
        }
    }

    /**
     * Clears any alert before the new control thread starts; the thread reports frames and
     * connection events through controlListener.
     */
    private void startCamera(String mac) {
        showAlert(AlertFrameType.None, AlertSoundType.None);
        controlThread = new CameraControlThread(mac);
        controlThread.setFrameListener(controlListener);
        // The control thread runs at maximum priority, above the render task and the UI thread.
        controlThread.setPriority(Thread.MAX_PRIORITY);
        controlThread.start();
    }
    /**
     * isTyuukan is true only for the timed reconnect in controlListener. In that case the existing
     * alert is left as it is, so the Disconnect border stays until frames arrive again.
     */
    private void connectCamera(String mac, boolean isTyuukan) {
        if (!isTyuukan) {
            showAlert(AlertFrameType.None, AlertSoundType.None);
        }
        controlThread = new CameraControlThread(mac);
        controlThread.setFrameListener(controlListener);
        controlThread.setPriority(Thread.MAX_PRIORITY);
        controlThread.start();
    }

    /**
     * Fits a rectangle with the view's aspect ratio into the height left after the top and bottom
     * trims. With a 960 by 720 view and top and bottom trims of 60, fitH is 600 and fitW is 800;
     * biased then centres it with left and right at 80. If left was already 200, right comes out
     * at 960 - 800 - 200 = -40, so 40 moves onto left, giving left 160 and right 0.
     */
    private void updateTrimStatus(Boolean biased) {
        int fitH =  (int)viewSize.height - (cameraData.TrimTop.intValue() + cameraData.TrimBottom.intValue());
        int fitW = (int)(viewSize.width * fitH / viewSize.height);
        if(biased){
            cameraData.TrimLeft = (int)((viewSize.width - fitW)/2.0);
        }
        cameraData.TrimRight = (int)(viewSize.width - fitW - cameraData.TrimLeft.intValue());
        if(cameraData.TrimRight <0){
            cameraData.TrimLeft += cameraData.TrimRight;
            cameraData.TrimRight = 0;
        }
        /* update string */
        String debugString = "";
        String fmt =  "TrimTop :%d[pix]";
        // Each trim is printed negated, so a 60 pixel trim reads -60.
        debugString += String.format(fmt,-cameraData.TrimTop);
        fmt                  =  "\nTrimBottom :%d[pix]";
        debugString += String.format(fmt,-cameraData.TrimBottom);
        fmt                  =  "\nTrimLeft :%d[pix]";
        debugString += String.format(fmt,-cameraData.TrimLeft);
        fmt                  =  "\nTrimRight :%d[pix]";
        debugString += String.format(fmt,-cameraData.TrimRight);
        ((TextView)findViewById(R.id.tx_cam_trim_status)).setText(debugString);
    }

    /**
     * Offsets and roll are printed negated and scale as a percentage, so a scale of 1.0 shows
     * "Scale 100%".
     */
    private void updateTuningStatus() {
        String debugString = "";
        String fmt =  "X :%1$.1f  ";
        debugString += String.format(fmt,-tuning.offsetX);
        fmt                  =  "Y :%1$.1f";
        debugString += String.format(fmt,-tuning.offsetY);
        fmt                  =  "\nRoll :%1$.1f";
        debugString += String.format(fmt,-tuning.roll);
        fmt                  =  "\nScale %1$.0f%%";
        debugString += String.format(fmt,tuning.scale*100.0);
        ((TextView)findViewById(R.id.tx_cam_tuning_status)).setText(debugString);
    }

    /**
     * Uses one PendingIntent per relay, with the relay index as request code so the intents stay
     * distinct. The DeviceIndex extra tells usbPermissionReceiver which relay to switch off once
     * permission is granted.
     */
    private void requestUsbPermissions() {
        for (int deviceIndex = 0; deviceIndex < usbRelayManager.getRelays().size(); deviceIndex++) {
            UsbRelay uRelay = (UsbRelay) usbRelayManager.getRelays().get(deviceIndex);
            UsbManager manager = (UsbManager) this.getSystemService(Context.USB_SERVICE);
            PendingIntent mPermissionIntent = PendingIntent.getBroadcast(
                    this, deviceIndex, new Intent(ACTION_USB_PERMISSION).putExtra("DeviceIndex", deviceIndex), 0);
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            // The same receiver is registered on every pass of the loop; it unregisters itself
            // when it handles an answer.
            registerReceiver(usbPermissionReceiver, filter);
            manager.requestPermission(uRelay.getDevice(), mPermissionIntent);
        }
    }

    /**
     * Builds the chessboard model as points (column, row, 0) in unit squares, row by row. For
     * width 8, the point at row 1, column 2 lands at (1 * 8 + 2) * 3 = 30, so pos[30..32] holds 2,
     * 1, 0. The result is a (width * height) by 1 Mat of three-channel floats.
     */
    private void fillObjectPoints(Mat objectPoints, int rWidth, int rHeight) {
        float pos[] = new float[rWidth * rHeight * 3];
        for (int r = 0; r < rHeight; ++r) {
            for (int c = 0; c < rWidth; ++c) {
                int index = (r * rWidth + c) * 3;
                pos[index +0] = c;
                pos[index +1] = r;
                pos[index +2] = 0.0f;
            }
        }
        // create reallocates the Mat passed in, replacing the 8 by 5 zero Mat calibrateCamera
        // made, so only the size given here matters.
        objectPoints.create(rHeight*rWidth,1, CvType.CV_32FC3);
        objectPoints.put(0,0, pos);
    }

    /**
     * Starts from an identity camera matrix and five zero distortion coefficients. If no
     * chessboard is found, those defaults are kept, and undistort in processFrame then leaves
     * frames unchanged. Otherwise one view of the bundled chessboard image is used to solve for
     * both.
     */
    private void calibrateCamera() {
        /* cameramatrix 3*3 */
        Mat cameraMatrix = new Mat();
        Mat.eye(3, 3, CvType.CV_64FC1).copyTo(cameraMatrix);
        cameraMatrix.put(0, 0, 1.0);
        /* distcoeff 5*1 */
        Mat distCoeffs = new Mat();
        Mat.zeros(5,1,CvType.CV_64FC1).copyTo(distCoeffs);

        /* object points 8*5 */
        List<Mat> objPoints = new ArrayList<>();
        objPoints.add(Mat.zeros(8,5,CvType.CV_32FC3));
        fillObjectPoints(objPoints.get(0), 8,5);

        /* load chessboard image 320*240 */
        BitmapFactory.Options op = new BitmapFactory.Options();
        // Turning off density scaling keeps the decoded bitmap at the image's own pixel size, so
        // its corners line up with the 320 by 240 frames.
        op.inScaled = false;
        Bitmap chessboardBmp = BitmapFactory.decodeResource(getResources(),R.drawable.cammat_chess_320_240,op);
        Utils.bitmapToMat(chessboardBmp,chessImage);

        /* image points */
        Mat gray = new Mat();
        Imgproc.cvtColor(chessImage,gray, Imgproc.COLOR_RGBA2GRAY);
        List<Mat> imgPoints = new ArrayList<Mat>();
        MatOfPoint2f cornerPoints = new MatOfPoint2f();
        /* find chessboard corners */
        boolean found = Calib3d.findChessboardCorners(gray, new Size(8,5),cornerPoints,11);
        if(found == true) {
            Log.i("Corners_1", cornerPoints.dump());
            /* calibrate camera */
            List<Mat> rvecs = new ArrayList<Mat>();
            List<Mat> tvecs = new ArrayList<Mat>();
            Log.i("Points", "ImgPoints:" + cornerPoints.dump());
            Log.i("Points", "ObjPoints:" + objPoints.get(0).dump());
            imgPoints.add(cornerPoints);
            Calib3d.calibrateCamera(objPoints, imgPoints, gray.size(), cameraMatrix, distCoeffs, rvecs, tvecs, 4238);
            Log.i("CamCalib", "Camera matrix:" + cameraMatrix.dump());
            Log.i("CamCalib", "Dist Coef:" + distCoeffs.dump());
        }
        // The fields are replaced only after both matrices are complete, so processFrame reads
        // either the old pair or the new pair.
        this.cameraMatrix = cameraMatrix;
        this.distCoeffs = distCoeffs;
    }

    /**
     * Wires the two step buttons. The listener on bt_color_up shifts the range down by 50 and the
     * one on bt_color_down shifts it up. Each press is refused with a toast during warm-up or
     * while monitorInfo reports a recent FFC. Otherwise it steps calibrationOffset, shifts
     * thermalRange, re-anchors the monitor offset and clears the FFC border.
     */
    private void setupCalibrationButtons() {

        View buttonDown = findViewById(R.id.bt_color_up);
        buttonDown.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (warmingUp) {
                    handler.post(new Runnable(){
                        @Override
                        public void run() {
                            Toast.makeText(CameraActivity.this, R.string.toast_disable_calibration, Toast.LENGTH_LONG).show();
                        }
                    });
                } else if (monitorInfo.isRecent()) {
                    handler.post(new Runnable(){
                        @Override
                        public void run() {
                            Toast.makeText(CameraActivity.this, R.string.toast_disable_by_FFC, Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    Log.d("CalibDebug", "[up]CalibrationOffset:" + calibrationOffset + " ->" + (calibrationOffset - 50));
                    // Leaving the +200 limit re-enables the opposite button, which disabled itself
                    // on reaching that limit.
                    if (calibrationOffset == 200) {
                        View buttonUp = findViewById(R.id.bt_color_down);
                        buttonUp.setEnabled(true);

                    }
                    calibrationOffset -= 50;
                    // Reaching -200 disables this button, so the offset cannot go past four steps
                    // down.
                    if (calibrationOffset == -200) {
                        v.setEnabled(false);
                    }
                    // Shifts the whole range by 50 raw units, which is 0.50 on the overlay's
                    // hundredths scale, and copies the new range into cameraData so it is returned
                    // to the caller.
                    thermalRange.shift(-50);
                    cameraData.ThermalRange = thermalRange.getRange();

                    Log.d("CalibDebug", "center:" + thermalRange.getRange()[1]);

                    // Re-anchors the monitor so its corrected temperature follows the new centre.
                    // The new offset is centre minus corrected temperature plus the old offset:
                    // with centre 3400, corrected 3350 and old offset 20, it becomes 70.
                    if (monitorInfo.isValid()) {
                        monitorInfo.setBaseTemp(monitorInfo.getInitialTemp());
                        cameraData.monitoringTemp = monitorInfo.getBaseTemp();
                        Log.d("CalibDebug", "baseTempValue:" + monitorInfo.getInitialTemp());
                        Log.d("CalibDebug", "before Delta:" + monitorInfo.getTempOffset());
                        monitorInfo.setTempOffset(thermalRange.getRange()[1] - monitorInfo.correctTemp(monitorInfo.getInitialTemp(), cameraData.KLepton[0]) + monitorInfo.getTempOffset());
                        Log.d("CalibDebug", "after Delta:" + monitorInfo.getTempOffset());
                        cameraData.monitoringDelta = monitorInfo.getTempOffset();
                    }
                    // A manual calibration ends the FFC state, so the yellow FFC border no longer
                    // shows.
                    ffcActive = false;
                    cameraData.cautionFFC = ffcActive;
                }
            }
        });

        View buttonUp = findViewById(R.id.bt_color_down);
        buttonUp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (warmingUp) {
                    handler.post(new Runnable(){
                        @Override
                        public void run() {
                            Toast.makeText(CameraActivity.this, R.string.toast_disable_calibration, Toast.LENGTH_LONG).show();
                        }
                    });
                } else if (monitorInfo.isRecent()) {
                    handler.post(new Runnable(){
                        @Override
                        public void run() {
                            Toast.makeText(CameraActivity.this, R.string.toast_disable_by_FFC, Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    // Mirror of the handler above, stepping up by 50 toward the +200 limit.
                    Log.d("CalibDebug", "[down]CalibrationOffset:" + calibrationOffset + " ->" + (calibrationOffset + 50));
                    if (calibrationOffset == -200) {
                        View buttonUp = findViewById(R.id.bt_color_up);
                        buttonUp.setEnabled(true);

                    }
                    calibrationOffset += 50;
                    if (calibrationOffset == 200) {
                        v.setEnabled(false);
                    }
                    thermalRange.shift(50);
                    cameraData.ThermalRange = thermalRange.getRange();

                    Log.d("CalibDebug", "center:" + thermalRange.getRange()[1]);

                    if (monitorInfo.isValid()) {
                        monitorInfo.setBaseTemp(monitorInfo.getInitialTemp());
                        cameraData.monitoringTemp = monitorInfo.getBaseTemp();
                        Log.d("CalibDebug", "baseTempValue:" + monitorInfo.getInitialTemp());
                        Log.d("CalibDebug", "before Delta:" + monitorInfo.getTempOffset());
                        monitorInfo.setTempOffset(thermalRange.getRange()[1] - monitorInfo.correctTemp(monitorInfo.getInitialTemp(), cameraData.KLepton[0]) + monitorInfo.getTempOffset());
                        Log.d("CalibDebug", "after Delta:" + monitorInfo.getTempOffset());
                        cameraData.monitoringDelta = monitorInfo.getTempOffset();
                    }
                    ffcActive = false;
                    cameraData.cautionFFC = ffcActive;
                }
            }
        });

    }

    /**
     * Draws the diagnostic text in trim mode. Temperatures are raw minus 27315, divided by 100.
     * Text rows sit at fixed distances above thermalBmp.rows(): 10, 50, 90, 130, 170 and 210.
     */
    private void drawOverlay(Mat thermalBmp, int frameNum, int fpaTemp, Mat floatTempMat, Point waterPoint, int ffcCounter, boolean isAtomDataValid, int absRange, int[] version, int temp) {
        int iFontSize = 1;
        double dFontSize = iFontSize;
        Point loc;
        Scalar color;
        String portString = "";
        // The status prefix encodes the two flags: "[F!]" for FFC and fever, "[!]" for FFC only,
        // "[F]" for fever only, "[ ]" for neither.
        if(ffcActive ){
            if(fever){
                loc = new Point(10,thermalBmp.rows()-10);
                color = new Scalar(255,255,255,255);
                portString = "[F!] FN:"+ String.format(Locale.JAPAN,"%08d",frameNum)
                        + ", FpaTemp:" + String.format(Locale.JAPAN,"%.2f",(fpaTemp-27315)/100.0)
                        + ", HousingTemp:" + String.format(Locale.JAPAN,"%.2f",(housingTemp-27315)/100.0);
            }else{
                loc = new Point(10,thermalBmp.rows()-10);
                color = new Scalar(255,255,255,255);
                portString = "[!] FN:"+ String.format(Locale.JAPAN,"%08d",frameNum)
                        + ", FpaTemp:" + String.format(Locale.JAPAN,"%.2f",(fpaTemp-27315)/100.0)
                        + ", HousingTemp:" + String.format(Locale.JAPAN,"%.2f",(housingTemp-27315)/100.0);
            }
        }else{
            if(fever){
                loc = new Point(10,thermalBmp.rows()-10);
                color = new Scalar(255,255,255,255);
                portString = "[F] FN:"+ String.format(Locale.JAPAN,"%08d",frameNum)
                        + ", FpaTemp:" + String.format(Locale.JAPAN,"%.2f",(fpaTemp-27315)/100.0)
                        + ", HousingTemp:" + String.format(Locale.JAPAN,"%.2f",(housingTemp-27315)/100.0);
            }else{
                loc = new Point(10,thermalBmp.rows()-10);
                color = new Scalar(255,255,255,255);
                portString = "[ ] FN:"+ String.format(Locale.JAPAN,"%08d",frameNum)
                        + ", FpaTemp:" + String.format(Locale.JAPAN,"%.2f",(fpaTemp-27315)/100.0)
                        + ", HousingTemp:" + String.format(Locale.JAPAN,"%.2f",(housingTemp-27315)/100.0);
            }
        }
        Imgproc.putText(thermalBmp,portString,loc,Imgproc.FONT_HERSHEY_DUPLEX,dFontSize,color,iFontSize*2);
        // The monitor lines are drawn only when monitorInfo has a valid monitor point.
        if (monitorInfo.isValid()) {
            int monitorTemp = monitorInfo.getInitialTemp();
            // The monitor column is mirrored before reading the grid: on 320 columns, x 100 reads
            // column 220. The diff compares temp with the monitor temperature, both in hundredths.
            Imgproc.putText(thermalBmp,
                    "atomTemp "+ String.format(Locale.JAPAN,"%.2f",(temp/100.0)) + " ("+ (floatTempMat.cols()-(int)monitorInfo.getMonitorPoint().x) +  ","+(int)monitorInfo.getMonitorPoint().y +") " + String.format(Locale.JAPAN,"%.2f",((int)floatTempMat.get((int)monitorInfo.getMonitorPoint().y, floatTempMat.cols()-(int)monitorInfo.getMonitorPoint().x)[0]-27315)/100.0)+" diff " +
                            String.format(Locale.JAPAN,"%.2f",((temp-monitorTemp)/100.0)),
                    new Point(10,thermalBmp.rows()-210), Imgproc.FONT_HERSHEY_DUPLEX,dFontSize,
                    new Scalar(255,255,255,255),iFontSize*2);
            // isAtomDataValid receives processFrame's hosei flag, which is true only while the
            // range is held at the FFC reference. When it is false, the monitor's corrected
            // estimate and offset are shown instead of the FFC averages.
            if(!isAtomDataValid){
                // A base temperature equal to -27315 is printed as "(--)" instead of a value.
                if(monitorInfo.getBaseTemp()!=-27315) {
                    Imgproc.putText(thermalBmp,"monitor:(" + (int) monitorInfo.getMonitorPoint().x + ", " + (int) monitorInfo.getMonitorPoint().y + ") " + String.format(Locale.JAPAN, "%.2f", (monitorTemp / 100.0)) + " estimate:" + String.format(Locale.JAPAN, "%.2f", (monitorInfo.correctTemp(monitorTemp, cameraData.KLepton[0]) / 100.0))
                            + " Delta:" + monitorInfo.getTempOffset() + "(" + String.format(Locale.JAPAN, "%.2f", (monitorInfo.getBaseTemp() / 100.0)) + ")", new Point(10, thermalBmp.rows() - 90), Imgproc.FONT_HERSHEY_DUPLEX, dFontSize,
                            new Scalar(255, 255, 255, 255), iFontSize * 2);
                }else{
                    Imgproc.putText(thermalBmp,"monitor:(" + (int)monitorInfo.getMonitorPoint().x  +", "+(int)monitorInfo.getMonitorPoint().y +") "+ String.format(Locale.JAPAN,"%.2f",(monitorTemp/100.0)) + " estimate:"+ String.format(Locale.JAPAN,"%.2f",(monitorInfo.correctTemp(monitorTemp,cameraData.KLepton[0])/100.0))
                            + " Delta:" + monitorInfo.getTempOffset() + "(--)",
                            new Point(10,thermalBmp.rows()-90), Imgproc.FONT_HERSHEY_DUPLEX,dFontSize,
                            new Scalar(255,255,255,255),iFontSize*2);
                }
            }else{
                Imgproc.putText(thermalBmp,"monitor:("+(int)monitorInfo.getMonitorPoint().x +", "+(int)monitorInfo.getMonitorPoint().y + ") "+String.format(Locale.JAPAN,"%.2f",(monitorTemp/100.0)),
                        new Point(10,thermalBmp.rows()-90), Imgproc.FONT_HERSHEY_DUPLEX,dFontSize,
                        new Scalar(255,255,255,255),iFontSize*2);
                Imgproc.putText(thermalBmp,"B-Cntr:" +  String.format(Locale.JAPAN,"%.2f",(monitorInfo.getThresholdTemp()/100.0)) + " B-Ave:" + String.format(Locale.JAPAN,"%.2f",(monitorInfo.getStableTemp()/100.0)) + " A-Ave:"+  String.format(Locale.JAPAN,"%.2f",(monitorInfo.getAvgTemp()/100.0)),
                        new Point(10,thermalBmp.rows()-50), Imgproc.FONT_HERSHEY_DUPLEX,dFontSize,
                        new Scalar(255,255,255,255),iFontSize*2);
            }
        }
        // The "+" marker scales the water point from the grid to the view: x 166 on 320 columns
        // becomes 166 * 960 / 320 = 498.
        Imgproc.putText(thermalBmp,"+",new Point(((int)waterPoint.x*this.viewSize.width)/floatTempMat.cols(),((int)waterPoint.y*viewSize.height)/floatTempMat.rows()),Imgproc.FONT_HERSHEY_DUPLEX,1.0,new Scalar(255,255,255,255),2);
        // The second water value adds 3400 minus the range centre. A reading of 3500 with centre
        // 3450 prints 35.00 -> 34.50. An FFC counter of 0 prints "-".
        Imgproc.putText(thermalBmp,"water:(" +  (int)waterPoint.x  +", " +  (int)waterPoint.y+ ") "+ String.format(Locale.JAPAN,"%.2f",(((int)floatTempMat.get((int)waterPoint.y,(int)waterPoint.x)[0]-27315)/100.0))+"->"+String.format(Locale.JAPAN,"%.2f",(((int)floatTempMat.get((int)waterPoint.y,(int)waterPoint.x)[0]-27315+(3400-thermalRange.getRange()[1]))/100.0))+ " FFC:"+(ffcCounter==0?"-":ffcCounter),
                new Point(10,thermalBmp.rows()-130), Imgproc.FONT_HERSHEY_DUPLEX,dFontSize,new Scalar(255,255,255,255),iFontSize*2);
        // The firmware version is printed only when its two parts sum above zero.
        if( (version[0] + version[1]) > 0){
            Imgproc.putText(thermalBmp,"FarmVer " + version[0] + "." + version[1] + ", Lepton " + cameraData.LeptonVer+ ", CamID " + cameraData.Serial,new Point(10,thermalBmp.rows()-170), Imgproc.FONT_HERSHEY_DUPLEX,dFontSize,new Scalar(255,255,255,255),iFontSize*2);
        }else{
            Imgproc.putText(thermalBmp,"Lepton " + cameraData.LeptonVer + ", CamID " + cameraData.Serial,new Point(10,thermalBmp.rows()-170), Imgproc.FONT_HERSHEY_DUPLEX,dFontSize,new Scalar(255,255,255,255),iFontSize*2);
        }
    }

    /**
     * Holds the pending timed reconnect so onDestroy can remove it.
     */
    Runnable disconnectRunnable = null;
    /**
     * Non-null while a frame is rendering. Frames arriving meanwhile are dropped, so processFrame
     * never runs twice at once and its fields are written by one render at a time.
     */
    private AsyncTask renderTask = null;

    /**
     * Receives connection events and frames from the control thread. Every view change is posted
     * through handler rather than made inline.
     */
    private CameraControlThread.NotifyListener controlListener = new CameraControlThread.NotifyListener() {
        @Override
        public void notifyMessage(final CameraControlThread.NotifyMessage message, Object msg) {
            // The message detail is kept as the address connectCamera retries after a disconnect.
            final String detail = (String)msg;
            switch (message) {
                // The USB path searches again by serial with a 1000 ms wait. The direct-address
                // path schedules connectCamera with the same address after 3000 ms. In both cases
                // the Disconnect border is shown and the alarm keeps sounding if fever was set.
                case Disconnect:
                    if (searchDevice != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showAlert(AlertFrameType.Disconnect, fever ? AlertSoundType.Fever : AlertSoundType.None);
                                searchDevice.searchForSerial(cameraData.Serial, 1000);
                            }
                        });
                    } else {
                        disconnectRunnable = new Runnable() {

                            public void run() {
                                connectCamera(detail, true);
                            }

                        };

                        handler.postDelayed(disconnectRunnable, 3000);


                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showAlert(AlertFrameType.Disconnect, fever ? AlertSoundType.Fever : AlertSoundType.None);
                                Toast.makeText(CameraActivity.this, getResources().getString(R.string.dialog_cam_connect_title), Toast.LENGTH_SHORT).show();
                            }
                        });

                    }
                    break;
                // Both branches show the Disconnect border and a toast; no retry is scheduled for
                // a failed connection.
                case ConnectFailed:
                    if (cameraData.DirectIpAddr != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showAlert(AlertFrameType.Disconnect, fever ? AlertSoundType.Fever : AlertSoundType.None);
                                Toast.makeText(CameraActivity.this, getResources().getString(R.string.dialog_cam_connect_title), Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showAlert(AlertFrameType.Disconnect, fever ? AlertSoundType.Fever : AlertSoundType.None);
                                Toast.makeText(CameraActivity.this, getResources().getString(R.string.dialog_cam_connect_title), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    break;
            }
        }

        // Time of the previous frame, used only for the loop-time log.
        long lastFrameTime = 0;
        @Override
        public void deliverFrame(final Bitmap src, final short[] buf, final int bufSize, final int bufWidth, final FrameData data) {
            if (src != null) {
                /* frame time */
                Log.i("Loop Time", "LoopTime----- " + (System.currentTimeMillis() - lastFrameTime) + "[ms]");
                lastFrameTime = System.currentTimeMillis();
                // Only one render task runs at a time; the check and the reset in onPostExecute
                // both happen on the thread that delivers frames and on the main thread
                // respectively.
                if(renderTask == null) {
                    renderTask = new AsyncTask() {
                        @Override
                        protected Object doInBackground(Object[] params) {
                            // processFrame runs on the thread pool, off the main thread, and
                            // returns a full viewSize frame before cropping.
                            Bitmap buffer = processFrame(src, buf, bufSize, bufWidth, data);
                            int offsetX, offsetY;
                            int imgWidth, imgHeight;
                            // Trim mode shows the whole frame so the trim rectangle drawn by
                            // processFrame stays visible. Otherwise the trims are cut off: a 960
                            // by 720 frame with left and right 80 and top and bottom 60 yields 800
                            // by 600 starting at (80, 60).
                            if (trimMode) {
                                offsetX = 0;
                                offsetY = 0;
                                imgWidth = buffer.getWidth();
                                imgHeight = buffer.getHeight();
                            } else {
                                offsetX = cameraData.TrimLeft;
                                offsetY = cameraData.TrimTop;
                                imgWidth = buffer.getWidth() - (cameraData.TrimLeft + cameraData.TrimRight);
                                imgHeight = buffer.getHeight() - (cameraData.TrimTop + cameraData.TrimBottom);
                            }
                            final Bitmap out;
                            // Rotation and flip are applied while cropping. The lock keeps the
                            // rotate and flip listeners from changing the matrix during this call.
                            synchronized (rotationMatrix) {
                                out = Bitmap.createBitmap(buffer, offsetX, offsetY, imgWidth, imgHeight,
                                        rotationMatrix, true);
                            }
                            // The view can be updated only on the main thread, so the finished
                            // bitmap is posted there.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    cameraView.setImageBitmap(out);
                                    cameraView.invalidate();
                                }
                            });
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Object o){
                            super.onPostExecute(o);
                            Log.e("CameraActivity", "onPostExecute(Object o)");
                            renderTask = null;
                        }
                    };
                    renderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }else{
                    /* Thread not finished. */
                    Log.e("Thread Fuel!!", "///////////////////////////////////ThreadFuel!!");
                }
            }
        }


    };



    /**
     * Any tap on the camera view hides the soft keyboard left open by the Lepton parameter fields.
     */
    private View.OnClickListener hideKeyboardListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            InputMethodManager methodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            IBinder windowToken = v.getWindowToken();
            methodManager.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    };

    /**
     * Advances the saved angle by 90 and post-rotates the matrix, so later frames turn another
     * quarter. The touch listener switches on the saved angle to undo the turn.
     */
    private View.OnClickListener rotateListener = new View.OnClickListener() {
        public void onClick(View v) {
            cameraData.angle = CameraData.ImageAngle.getAngle(cameraData.angle.getInt() + 90);
            synchronized (rotationMatrix) {
                rotationMatrix.postRotate(90);
            }
        }
    };

    /**
     * preScale mirrors in source coordinates before the existing rotation applies, so a flip stays
     * horizontal in the camera image whatever the angle.
     */
    private View.OnClickListener flipListener = new View.OnClickListener() {
        public void onClick(View v) {
            cameraData.isReverse = !cameraData.isReverse;
            synchronized (rotationMatrix) {
                rotationMatrix.preScale(-1, 1);
            }
        }
    };

    /**
     * recordingOn follows the record button. alertRecStarted marks a recording started by a fever,
     * so only that recording is stopped automatically when the fever ends.
     */
    private boolean recordingOn = false;
    private boolean alertRecStarted = false;
    private View.OnClickListener recListener = new View.OnClickListener() {
        // Toggles recording. Starting fixes the movie size from the frame currently shown and
        // starts movieWriter on a new thread; stopping clears movieRecording so that thread ends
        // its loop and finishes the file.
        public void onClick(View v) {
            /* no frame shown yet: nothing to size the movie from */
            if (cameraView.getDrawable() == null) {
                return;
            }
            recordingOn = !recordingOn;
            ((ImageButton) findViewById(R.id.ibt_rec)).setImageResource(recordingOn ? R.drawable.icon_bt_rec_en : R.drawable.icon_bt_rec_dis);
            findViewById(R.id.tx_rec).setVisibility(recordingOn ? View.VISIBLE : View.INVISIBLE);
            if (recordingOn) {
                // When storage is not mounted the button still shows recording, but no writer
                // thread is started.
                if (isExternalStorageMounted()) {
                    SimpleDateFormat date_format = new SimpleDateFormat("yyyyMMdd_HHmmss");
                    movieFileName = date_format.format(new Date(System.currentTimeMillis())) + ".mp4";
                    String dirName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/ThermalCamera" + cameraData.Serial;
                    // Below Android Q the folder is created here; from Q on, the MediaStore row's
                    // relative path places the file instead.
                    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        final File moviePath = new File(dirName);
                        if (!moviePath.exists()) {
                            moviePath.mkdirs();
                        }
                    }
                    moviePath = dirName + "/" + movieFileName;

                    // Rotation is disabled while recording because the movie size is fixed from
                    // the first frame and every later frame is scaled to it.
                    findViewById(R.id.ibt_rotate).setEnabled(false);
                    Bitmap sample = ((BitmapDrawable) cameraView.getDrawable()).getBitmap();
                    int sx = sample.getWidth();
                    // Each side is rounded down to a multiple of 16: 800 stays 800 and 600 becomes
                    // 592.
                    sx = (sx % 16 == 0) ? sx : sx / 16 * 16;
                    int sy = sample.getHeight();
                    sy = (sy % 16 == 0) ? sy : sy / 16 * 16;
                    // The scaled copy is made only to read the rounded size back.
                    sample = Bitmap.createScaledBitmap(sample, sx, sy, true);
                    movieWidth = sample.getWidth();
                    movieHeight = sample.getHeight();
                    movieFps = 30;
                    movieRecording = true;
                    Thread thread1 = new Thread(movieWriter);
                    thread1.start();
                }
            } else {
                // Stopping only clears the volatile flag; movieWriter then releases the encoder
                // and finishes the MediaStore entry on its own thread.
                if (videoWriter != null) {
                    movieRecording = false;
                    Toast.makeText(CameraActivity.this, R.string.toast_movie, Toast.LENGTH_LONG).show();
                    findViewById(R.id.ibt_rotate).setEnabled(true);
                }
                alertRecStarted = false;
            }
        }
    };

    /**
     * Volatile because the movieWriter thread polls it in its loop while the main thread clears
     * it.
     */
    volatile boolean movieRecording = false;
    /**
     * Inserts a MediaStore video row first, marked pending on Q and later, then encodes frames
     * until movieRecording is cleared. The loop has no wait, so it encodes whatever bitmap
     * cameraView holds on each pass and repeats a frame until the next one arrives. The finally
     * block releases the encoder, closes the descriptor, clears the pending flag and asks the
     * media scanner to index the path.
     */
    private Runnable movieWriter = new Runnable() {
        public void run() {
            final Uri videoCollection;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                videoCollection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            } else {
                videoCollection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            }
            ContentResolver resolver = getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.DISPLAY_NAME, movieFileName);
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            values.put(MediaStore.Video.Media.DATA, moviePath);
            // From Q on, the row's relative path comes from getRelativePath, and IS_PENDING hides
            // the entry from other apps until the finally block clears it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.Video.Media.RELATIVE_PATH, getRelativePath(moviePath));
                values.put(MediaStore.Video.Media.IS_PENDING, true);
            }
            Uri uri = resolver.insert(videoCollection, values);
            ParcelFileDescriptor pfd = null;
            try {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // On Android O and later the encoder writes through the resolver's descriptor,
                    // closed once the encoder is released; older versions write to the path.
                    pfd = resolver.openFileDescriptor(uri, "w");
                    FileDescriptor fd = pfd.getFileDescriptor();
                    videoWriter = new VideoEncoder(movieWidth, movieHeight, movieFps, fd);
                } else {
                    videoWriter = new VideoEncoder(movieWidth, movieHeight, movieFps, moviePath);
                }
                while (movieRecording) {
                    BitmapDrawable drawable = (BitmapDrawable) cameraView.getDrawable();
                    if (drawable != null) {
                        // Each frame is scaled to the fixed movie size chosen when recording
                        // started.
                        Bitmap sc = Bitmap.createScaledBitmap(drawable.getBitmap(), movieWidth, movieHeight, true);
                        Log.d("Mp4Enc", "w=" + sc.getWidth() + ", h=" + sc.getHeight());
                        videoWriter.encodeFrame(sc);
                    } else {
                        Log.i("Drawable is null!!", "!!");
                    }
                }
            } catch (RuntimeException|FileNotFoundException e) {
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    resolver.delete(uri, null, null);
                }
                e.printStackTrace();
            } finally {
                videoWriter.release();
                if (pfd != null) {
                    try {
                        pfd.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.put(MediaStore.Video.Media.IS_PENDING, false);
                    resolver.update(uri, values, null, null);
                }
                MediaScannerConnection.scanFile(getApplicationContext(), new String[]{moviePath}, new String[]{"video/mp4"}, null);
            }
        }
    };


    /**
     * Collects files ending in ".jpg" or ".mp4", judged by the last four characters, from this
     * camera's picture folder. If the folder is missing or cannot be listed, a toast is shown
     * instead of opening the album; an existing empty folder still opens it with an empty list.
     */
    private View.OnClickListener galleryListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(appContext, AlbumActivity.class);
            intent.putExtra("AlbumActivity.CamName", cameraData.CameraName);
            intent.putExtra("AlbumActivity.CamId", cameraData.Serial);
            String fullPath = "";
            fullPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/ThermalCamera" + cameraData.Serial;
            File pathList = new File(fullPath);
            ArrayList<String> idList = new ArrayList<String>();
            File[] list = null;
            if (pathList.exists()) {
                list = pathList.listFiles();
            }
            if (list != null) {
                for (File picFile : list) {
                    String fName = picFile.toString();
                    String ext = fName.substring(fName.length() - 4);
                    if( ext.equals(".jpg")  || ext.equals(".mp4")){
                        Log.d("GalleryDebug", "picfile: " + picFile.toString());
                        idList.add(picFile.toString());
                    }
                }
                intent.putStringArrayListExtra("AlbumActivity.FileList", idList);
                startActivity(intent);
            } else {
                Toast.makeText(CameraActivity.this, getResources().getText(R.string.album_none), Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Toggles the settings panels based on the current visibility of the frame-rate layout.
     */
    private View.OnClickListener settingsListener = new View.OnClickListener() {
        public void onClick(View v) {
            View layout = findViewById(R.id.layout_framerate);
            setFramerateVisible(layout.getVisibility() == View.INVISIBLE);
        }
    };

    private CameraData.ViewMode viewMode = CameraData.ViewMode.Temp_Natural;
    /**
     * Cycles Temp_Only, Temp_Natural, Temp_Edge and back to Temp_Only. Temp_Digits also goes to
     * Temp_Only, but clicking never enters it.
     */
    private View.OnClickListener viewModeListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (viewMode) {
                case Temp_Only:
                    viewMode = CameraData.ViewMode.Temp_Natural;
                    break;
                case Temp_Natural:
                    viewMode = CameraData.ViewMode.Temp_Edge;
                    break;
                case Temp_Edge:
                case Temp_Digits:
                    viewMode = CameraData.ViewMode.Temp_Only;
                    break;
                default:
                    break;
            }
            updateViewModeButton();
        }
    };

    /**
     * Sets the four show flags for each mode and stores the mode in cameraData so it is returned
     * to the caller. The default branch leaves the flags as they were.
     */
    private void updateViewModeButton() {
        ImageButton button = findViewById(R.id.ibt_view_mode);
        switch (viewMode) {
            case Temp_Only:
                button.setImageResource(R.drawable.icon_temp);
                showTemp = true;
                showColor = false;
                showEdge = false;
                showDigits = false;
                break;
            case Temp_Natural:
                button.setImageResource(R.drawable.icon_temp_color);
                showTemp = true;
                showColor = true;
                showEdge = false;
                showDigits = false;
                break;
            case Temp_Edge:
                button.setImageResource(R.drawable.icon_temp_edge);
                showTemp = true;
                showColor = false;
                showEdge = true;
                showDigits = false;
                break;
            case Temp_Digits:
                button.setImageResource(R.drawable.icon_temp_digits);
                showTemp = false;
                showColor = false;
                showEdge = false;
                showDigits = true;
                break;
            default:
                break;
        }
        cameraData.viewMode = viewMode;
    }

    private boolean kLeptonShown = false;
    private boolean wLeptonShown = false;
    private boolean uLeptonShown = false;
    /**
     * Saves the bitmap currently shown, cropped and rotated as displayed, as a quality-100 JPEG in
     * this camera's picture folder through the same MediaStore steps movieWriter uses.
     */
    private View.OnClickListener captureListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (isExternalStorageMounted() && cameraView.getDrawable() != null)
            {
                Bitmap b = ((BitmapDrawable)cameraView.getDrawable()).getBitmap();
                SimpleDateFormat date_format = new SimpleDateFormat("yyyyMMdd_HHmmss");
                String fileName = date_format.format(new Date(System.currentTimeMillis())) + ".jpg";
                String dirName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/ThermalCamera" + cameraData.Serial;
                String fullPath = dirName + "/" + fileName;
                if ( android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    File path = new File(dirName);
                    if (!path.exists()) {
                        path.mkdirs();
                    }
                }
                Uri imageCollection = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                    imageCollection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                }else {
                    imageCollection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                }
                ContentResolver resolver = getContentResolver();
                ContentValues imgCollValues = new ContentValues();
                imgCollValues.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
                imgCollValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                imgCollValues.put(MediaStore.Images.Media.DATA, fullPath);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    imgCollValues.put(MediaStore.Images.Media.RELATIVE_PATH, getRelativePath(fullPath));
                    imgCollValues.put(MediaStore.Images.Media.IS_PENDING, true);
                }
                Uri uri = resolver.insert(imageCollection, imgCollValues);
                // try-with-resources closes the stream before the pending flag is cleared below.
                try (OutputStream outputStream = resolver.openOutputStream(uri)) {
                    b.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                } catch (FileNotFoundException e) {
                    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        resolver.delete(uri, null, null);
                    }
                    e.printStackTrace();
                } catch (IOException e) {
                    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        resolver.delete(uri, null, null);
                    }
                    e.printStackTrace();
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // The values are cleared so the update changes only IS_PENDING and leaves the
                    // name and path as inserted.
                    imgCollValues.clear();
                    imgCollValues.put(MediaStore.Images.Media.IS_PENDING, false);
                    resolver.update(uri, imgCollValues, null, null);
                }
                MediaScannerConnection.scanFile(getApplicationContext(), new String[]{fullPath}, new String[]{"image/jpeg"}, null);
                Toast.makeText(CameraActivity.this, R.string.toast_capture, Toast.LENGTH_LONG).show();
            }
        }
    };
    /**
     * Strips the public storage root from an absolute path and returns the parent folder, as
     * MediaStore's relative path expects. For root + "/Pictures/ThermalCamera12/a.jpg" it returns
     * "Pictures/ThermalCamera12".
     */
    public String getRelativePath(String absolutePath) {
        String rootPath = Environment.getExternalStoragePublicDirectory("").getPath() + "/";
        String imagePath = absolutePath.replace(rootPath, "");
        return new File(imagePath).getParent();
    }

    /**
     * True while the calibration panel is open. A long press then picks a calibration point, and
     * the step buttons are active.
     */
    private boolean calibrating = false;
    private View.OnClickListener calibrationListener = new View.OnClickListener() {
        public void onClick(View v) {
            View layout = findViewById(R.id.layout_calibration);
            setCalibrationVisible(layout.getVisibility() == View.INVISIBLE);
        }
    };

    /**
     * Returns the possibly changed cameraData to the caller with RESULT_OK; dispatchKeyEvent
     * routes the back key here with a null view.
     */
    private View.OnClickListener backListener = new View.OnClickListener() {
        public void onClick (View v) {
            Intent data = new Intent();
            data.putExtra("CameraActivity.CamData", cameraData);
            setResult(RESULT_OK, data);
            finish();
        }
    };

    /**
     * Opening the panel refreshes its text first. While it is visible, processFrame warps with the
     * tuning values instead of the frame's own.
     */
    private View.OnClickListener tuningListener = new View.OnClickListener() {
        public void onClick(View v) {
            if( findViewById(R.id.layout_tuning).getVisibility() == View.VISIBLE){
                findViewById(R.id.layout_tuning).setVisibility(View.INVISIBLE);
            }else{
                updateTuningStatus();
                findViewById(R.id.layout_tuning).setVisibility(View.VISIBLE);
            }
        }
    };
    /**
     * True while the trim panel is open. The full frame is then shown with the trim rectangle and
     * diagnostic overlay, and a long press moves the water point.
     */
    private boolean trimMode = false;

    /**
     * Opening computes the right trim from the others without centring, then shows the panel.
     */
    private View.OnClickListener trimListener = new View.OnClickListener() {
        public void onClick(View v) {
            if ( findViewById(R.id.layout_trim).getVisibility() == View.VISIBLE) {
                findViewById(R.id.layout_trim).setVisibility(View.INVISIBLE);
                trimMode = false;
            } else {
                updateTrimStatus(false);
                findViewById(R.id.layout_trim).setVisibility(View.VISIBLE);
                trimMode = true;
            }
        }
    };

    /**
     * Blurs, takes the Laplacian with a delta of 100, spreads the histogram and converts back to
     * four channels. The result has the same type as the natural image, so composeImage can blend
     * the two.
     */
    private Mat detectEdges(Mat frame) {
        Mat gray = new Mat(frame.cols(), frame.rows(), CvType.CV_8UC4);
        Imgproc.cvtColor(frame, gray, Imgproc.COLOR_RGBA2GRAY);
        Imgproc.blur(gray, gray, new Size(3.0,3.0));
        Imgproc.Laplacian(gray, gray, gray.depth(), 1, 1, 100);
        Imgproc.equalizeHist(gray, gray);
        Imgproc.cvtColor(gray, gray, Imgproc.COLOR_GRAY2RGBA);

        return gray;
    }

    /**
     * Resizes the natural image to 480 by 360, then rotates it by roll degrees and scales it about
     * its centre. It is drawn into a canvas twice that size, and the centre 480 by 360 window is
     * cropped and resized to viewSize. Because the half-size translation added to the matrix
     * cancels the crop origin, the net shift is -offsetX across and +offsetY down. offsetX 10
     * moves the content 10 pixels left, which is 20 view pixels after the final resize.
     */
    private Mat warpNaturalImage(Bitmap sourceImage, double roll, double scale, double offsetX, double offsetY, Size viewSize){
        Size dsize = new Size(480,360);

        Mat buffer = new Mat(sourceImage.getWidth(), sourceImage.getHeight(), CvType.CV_8UC4);
        Mat work;

        Utils.bitmapToMat(sourceImage, buffer);
        Log.d("naturalImg:s", "w:" + buffer.cols() + " h:" + buffer.rows());
        // Only a width different from 480 triggers a resize, so an input already 480 wide keeps
        // its height.
        if(buffer.cols() != dsize.width) {
            Imgproc.resize(buffer, buffer, dsize, 1.0, 1.0, Imgproc.INTER_LINEAR);
        }
        Log.d("naturalImg:e", "w:" + buffer.cols() + " h:" + buffer.rows());

        /* offset */
        int xAbs1 = buffer.cols() /2;
        int yAbs1 = buffer.rows() /2;
        /*affine*/
        int xAbs2 = buffer.cols() /2;
        int yAbs2 = buffer.rows() /2;
        work = Mat.zeros(buffer.rows()*2, buffer.cols()*2, CvType.CV_8UC4);
        Mat rm = Imgproc.getRotationMatrix2D(new Point(xAbs1, yAbs1),roll,scale);
        double [] array = new double[(int)rm.total()];
        Log.i("AffineArray",rm.dump());
        rm.get(0,0,array);
        array[2] += (xAbs1 - offsetX);
        array[5] += (yAbs1 + offsetY);
        rm.put(0,0,array);
        Imgproc.warpAffine(buffer,work,rm,work.size());

        /* crop */
        Rect cropRect = new Rect(work.cols() /2 - xAbs2,work.rows() /2 - yAbs2,buffer.cols(),buffer.rows());
        Mat cropMat = new Mat(work,cropRect);
        // cropMat shares work's pixel data through OpenCV reference counting, so releasing work's
        // header does not free the pixels cropMat still uses.
        work.release();

        Imgproc.resize(cropMat, cropMat, viewSize, 1.0, 1.0, Imgproc.INTER_LINEAR);
        return cropMat;
    }

    /**
     * Decides the held fever state from alertStartTime. With alerts off or no trip stamped it
     * reports false. Without a manual press it reports true while alertTime is negative, or until
     * alertTime seconds after the latest trip: with alertTime 10, a trip at t holds until t +
     * 10000 ms, then the stamp is cleared. After a manual press it reports false, and once 5000 ms
     * have passed it clears both stamps so later trips count again.
     */
    private boolean isAlertHeld() {
        if (cameraData.isAlert) {
            if (alertStartTime < 0) {
                return false;
            }
            long now = System.currentTimeMillis();
            if (manualAlertTime < 0) {
                if(cameraData.alertTime < 0 || (now - alertStartTime) <= cameraData.alertTime.intValue() * 1000) {
                    return true;
                } else {
                    alertStartTime = -1;
                    return false;
                }
            } else {
                if ((now - manualAlertTime) >= 5000) {
                    alertStartTime = -1;
                    manualAlertTime = -1;
                }
            }
        }
        return false;
    }

    /**
     * Crops the trims, scaled by 320 / 960, from the temperature grid and tests the rest with the
     * method in filterType. The main limit is the range centre plus alertDiffTemp plus 27315 in
     * raw units: centre 3450 and diff 200 give 30965. A tripped test stamps alertStartTime.
     */
    private boolean checkFever(Mat floatTempMat, FrameData data) {
        Size mbSize = new Size(24,18);
        double ratio = leptonSize.width / this.viewSize.width;
        int offsetY = (int)(data.trimTop * ratio);
        int offsetHeight = (int)(data.trimBottom * ratio);
        int offsetX = (int)(data.trimLeft * ratio);
        int offsetWidth = (int)(data.trimRight * ratio);

        // croppedMat is a view into the caller's grid, sharing its pixels.
        Mat croppedMat = new Mat(floatTempMat,new Range(offsetY, (int)leptonSize.height-offsetHeight),new Range(offsetX, (int)leptonSize.width-offsetWidth));

        boolean cautionFEVER;
        if(filterType == feverFilterType.FILTER_RESIZE) {
            // Area resizing averages the crop down to 24 by 18 cells, and any cell above the limit
            // trips the test.
            Imgproc.resize(croppedMat, croppedMat, mbSize, 1.0, 1.0, Imgproc.INTER_AREA);
            int alertAbsLimit = thermalRange.getRange()[1] + cameraData.alertDiffTemp + 27315;
            long alertArrayLength = croppedMat.total();
            Log.d("AlertDebug", "alertArrayLength:" + alertArrayLength);
            short[] rawTempData = new short[(int) alertArrayLength];
            croppedMat.get(0, 0, rawTempData);

            cautionFEVER = false;
            for (int i = 0; i < alertArrayLength; i++) {
                if (cautionFEVER == true) {
                    break;
                }
                // Masking reads each short as unsigned, so raw values above 32767, which Java
                // stores as negative shorts, still compare correctly.
                if ((int) (rawTempData[i] & 0x0000ffff) > alertAbsLimit) {
                    cautionFEVER = true;
                }
            }
        } else if(filterType == feverFilterType.FILTER_BLUR) {
            // A 15 by 15 box blur averages out single hot pixels before the maximum is compared
            // with the limit.
            Imgproc.blur(croppedMat, croppedMat, new Size(15,15));
            int alertAbsLimit = thermalRange.getRange()[1] + cameraData.alertDiffTemp + 27315;
            int maxVal = (int)Core.minMaxLoc(croppedMat).maxVal;
            Log.d("filterBLUR","maxVal ="+(maxVal-27315) +" (thre: "+(alertAbsLimit - 27315) +")");
            cautionFEVER = maxVal > alertAbsLimit;
        } else if(filterType == feverFilterType.FILTER_MB) {
            cautionFEVER = false;
            int threExTemp = 700;
            int alertAbsLimitLow = thermalRange.getRange()[1] + 27315 + threExTemp;
            int alertAbsLimitHigh = thermalRange.getRange()[1] + cameraData.alertDiffTemp + 27315;
            Size boxSize = new Size(croppedMat.cols()/(int)mbSize.width, croppedMat.rows()/(int)mbSize.height);
            Log.d("filterMB","mbSize:("+boxSize.width +", "+boxSize.height+")");
            for(int yStep = 0; yStep< mbSize.height; yStep++){
                String meanLine = "ave: ";
                String stdDevLine = "sdv: ";
                for(int xStep = 0; xStep< mbSize.width; xStep++){
                    int yEnd = ((int)boxSize.height*yStep + (int)boxSize.height) > croppedMat.rows() ? croppedMat.rows() : ((int)boxSize.height*yStep + (int)boxSize.height);
                    int xEnd = ((int)boxSize.width*xStep + (int)boxSize.width) > croppedMat.cols() ? croppedMat.cols() : ((int)boxSize.width*xStep + (int)boxSize.width);
                    Mat boxMat = new Mat(croppedMat,new Range((int)boxSize.height*yStep, yEnd),new Range((int)boxSize.width*xStep, xEnd));
                    MatOfDouble mean = new MatOfDouble();
                    MatOfDouble stdDev = new MatOfDouble();
                    Core.meanStdDev(boxMat,mean,stdDev);
                    // The two strings collect one row of box means and deviations for the per-row
                    // debug logs; "@" marks a box that tripped.
                    meanLine += String.format(Locale.JAPAN, "%5d",(int)mean.get(0,0)[0]- 27315);
                    stdDevLine += String.format(Locale.JAPAN, "%5d",(int)stdDev.get(0,0)[0]);
                    if((int)mean.get(0,0)[0] > alertAbsLimitHigh){
                        if((int)mean.get(0,0)[0] < alertAbsLimitLow) {
                            if((int)stdDev.get(0,0)[0] < 60){
                                cautionFEVER = true;
                                meanLine += "@, ";
                            }else{
                                meanLine += "-, ";
                            }
                        }else{
                            meanLine += "-, ";
                        }
                        stdDevLine += "*, ";
                    }else{
                        meanLine += " , ";
                        stdDevLine += " , ";
                    }
                    boxMat.release();
                    mean.release();
                    stdDev.release();
                }
                Log.d("FMB1", meanLine);
                Log.d("FMB2", stdDevLine);

            }
            Log.d("FMB","");
        } else{
            cautionFEVER = false;
        }
        // Releasing the view's header does not free the caller's grid.
        croppedMat.release();

        if (cautionFEVER) {
            alertStartTime = System.currentTimeMillis();
        }
        return cautionFEVER;

    }

    /**
     * At the call site thermalFrame receives the warped natural image and background the coloured
     * thermal image. The base is the thermal image when showTemp is set, the edge image when
     * showDigits is set, and black otherwise. Edges are then blended in at 18 percent and the
     * natural image at 50 percent. All inputs must be four-channel viewSize images; background is
     * resized in place to ensure that.
     */
    private Mat composeImage(Mat thermalFrame, Mat edgeFrame, Mat background, boolean showColor, boolean showEdge, boolean showTemp, boolean showDigits){
        Mat out;
        Imgproc.resize(background, background, this.viewSize, 1.0, 1.0, Imgproc.INTER_LINEAR);
        if (showTemp) {
            out = background.clone();
        } else if (showDigits) {
            out = edgeFrame.clone();
        } else {
            out = Mat.zeros(background.rows(), background.cols(), CvType.CV_8UC4);
        }
        if (showEdge) {
            Core.addWeighted(out,0.82, edgeFrame,0.18,0.0,out);
        }
        if (showColor) {
            Core.addWeighted(out,0.5, thermalFrame,0.5,0.0,out);
        }
        return out;
    }

    /**
     * Turns one raw frame into the composed display bitmap. Along the way it updates housing
     * caution, the timed offset, the monitor's temperature and the FFC re-centring of the range,
     * handles a pending long-press pick, runs the fever test and posts the alert. It also writes
     * the log line and draws the trim overlay. It runs on the render task, so every view change it
     * makes is posted through handler.
     */
    private Bitmap processFrame(Bitmap src, short[] buf, int bufSize, int bufWidth, FrameData data) {
        Mat out;
        long startTime = System.currentTimeMillis();
        // Before OpenCV is ready it returns an empty bitmap sized from the buffer dimensions,
        // without touching any state.
        if (!openCvReady) {
            return Bitmap.createBitmap(bufSize, bufWidth, Bitmap.Config.ARGB_8888);
        }
        housingTemp = data.housingTemp;
        // Builds the module serial once as 16 bytes in hex with a dash after every fourth byte,
        // giving four groups of eight hex digits. The log toggles take characters 18 to 26 of it,
        // which is the third group.
        if (! moduleSerialRead) {
            cameraData.ModuleSerial = "";
            for (int i = 0; i < 16; i++) {
                cameraData.ModuleSerial += String.format(Locale.JAPAN, "%02x", (byte) data.moduleSerial[i]);
                if ((i+1)%4 == 0 && i+1 != 16) {
                    cameraData.ModuleSerial += "-";
                }
            }
        }
        // A 160-wide buffer is reported as Lepton 3.5, any other width as 2.5.
        cameraData.LeptonVer = bufSize == 160 ? "3.5":"2.5";
        warmingUp = data.warmingUp;
        Log.d("WarmingUpFlg","Housing:" + (data.housingTemp-27315) + ", warmUpFlg:" + warmingUp);
        // Outside warm-up, shifts the low-housing history up one slot and checks that the four
        // previous frames were all low. Caution is raised only when the current frame is low too,
        // which means five low frames in a row. The threshold 29815 is 2500 after subtracting
        // 27315, shown as 25.00. During warm-up the history and caution keep their last values.
        if (! warmingUp) {
            boolean TempStatusFlg = true;
            for (int i = 4; i > 0; i--) {
                this.housingLowHistory[i] = this.housingLowHistory[i - 1];
                if (TempStatusFlg && this.housingLowHistory[i]) {
                    TempStatusFlg = true;
                } else {
                    TempStatusFlg = false;
                }
            }
            int housingValue = data.housingTemp;
            final int HosingLowThreshold = 29815;
            if (housingValue < HosingLowThreshold) {
                this.housingLowHistory[0] = true;
                housingCaution = TempStatusFlg;
            } else {
                this.housingLowHistory[0] = false;
                housingCaution = false;
            }
        }
        Log.d("CautionHousingLow", "Housing:" + (data.housingTemp-27315) + ", caution:" + housingCaution);

        monitorInfo.setMonitorMode(data.uLepton);
        // Frame counts that become endFrameThreshold, chosen by how far the housing is above the
        // monitor.
        int stepTimeTable[] = new int[]{18900,13500,8100,5400};
        // When not running, the timed offset starts only if the frame has a non-zero wLepton, the
        // housing is at least 2700 and no later than endFrameThreshold, and housing minus monitor
        // is at most 1600. The monitor temperature here is still the previous frame's, because it
        // is refreshed further down.
        if (hoseiEnabled) {
            cameraData.WLepton = data.wLepton;
            if (! hoseiRunning) {

                if (data.wLepton != 0) {
                    int Housing1D = (data.housingTemp - 27315);
                    if (Housing1D >= 2700 && data.frameNumber <= endFrameThreshold) {
                            Housing1D = (data.housingTemp - 27315);
                            if ((Housing1D - monitorInfo.getInitialTemp()) <= 1600) {
                                Log.d("Hosei1D", "Hosei1D:Start: time:" + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(System.currentTimeMillis())) + " Housing:" + (data.housingTemp - 27315) + " FrameNumber:"+ String.format(Locale.JAPAN,"%08d",data.frameNumber) + " H-M:" + ((data.housingTemp - 27315) - monitorInfo.getInitialTemp()) );

                                /* end frame depends on the housing minus monitor temperature */
                                if ((data.housingTemp - 27315) - monitorInfo.getInitialTemp() < 200){
                                    endFrameThreshold = stepTimeTable[0];
                                }else if((data.housingTemp - 27315) - monitorInfo.getInitialTemp() < 1000){
                                    endFrameThreshold = stepTimeTable[1];
                                }else if((data.housingTemp - 27315) - monitorInfo.getInitialTemp() < 1500){
                                    endFrameThreshold = stepTimeTable[2];
                                } else if ((data.housingTemp - 27315) - monitorInfo.getInitialTemp() <= 1600) {
                                    endFrameThreshold = stepTimeTable[3];
                                }

                                cameraData.WLepton = data.wLepton;
                                if (cameraData.WLepton != 0) {
                                    // The step time is 36000000 divided by the size of WLepton,
                                    // rounded, and the step is 10 with WLepton's sign. WLepton
                                    // -150 gives 240000 ms and -10.
                                    cameraData.stepTimeWLepton = (int) Math.round(36000000.0 / ((cameraData.WLepton < 0) ? cameraData.WLepton * -1.0 : cameraData.WLepton));
                                    cameraData.stepTempWLepton = (cameraData.WLepton < 0) ? -10 : 10;
                                } else {
                                    cameraData.stepTimeWLepton = 180000;
                                    cameraData.stepTempWLepton = 0;
                                }
                                Log.d("Hosei1D", "WLepton:" + cameraData.WLepton + " stepTimeWLepton:" + cameraData.stepTimeWLepton + " stepTempWLepton:" + cameraData.stepTempWLepton + " endFrameThreshold:" + endFrameThreshold);
                                startHosei1D();
                        }
                    }
                }
            } else {
                // running ...
                /* stop after the end frame or when housing minus monitor temperature reaches 20 degrees */
                Boolean done = false;
                if (data.frameNumber > endFrameThreshold ) {
                    done = true;
                }else if((data.housingTemp - 27315) - monitorInfo.getInitialTemp() >= 2000){
                    done = true;
                }
                if (done) {
                    Log.d("Hosei1D", "Hosei1D:End: time:" + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(System.currentTimeMillis())) + " FrameNumber:"+ String.format(Locale.JAPAN,"%08d",data.frameNumber)  + " H-M:" + ((data.housingTemp - 27315) - monitorInfo.getInitialTemp()) );

                    stopHosei1D();
                }
            }
        }


        // The raw buffer becomes a Mat and is resized to 320 by 240, so every later pixel lookup
        // uses grid coordinates.
        Mat bm = thermalRange.createRawMat(buf, new Size(bufSize, bufWidth));
        Imgproc.resize(bm, bm, leptonSize, 1.0, 1.0, Imgproc.INTER_LINEAR);

        // Runs every frame, so the monitor temperature, the housing flags and the caution status
        // are current before the pick, fever and FFC steps below read them.
        if (monitorInfo.isValid()) {
            // The monitor temperature is read from the resized raw frame at monitorInfo's monitor
            // point. housingLow means below 15.00 and housingHigh means above 35.00.
            monitorInfo.setInitialTemp((int)bm.get((int)monitorInfo.getMonitorPoint().y,(int)monitorInfo.getMonitorPoint().x)[0]-27315);
            housingLow = monitorInfo.getInitialTemp() < 1500 ? true:false;
            housingHigh = monitorInfo.getInitialTemp() > 3500 ? true:false;
            monitorInfo.updateCautionStatus(monitorInfo.getInitialTemp());
        }

        Mat undistorted = new Mat(bm.size(), bm.type());
        /* wide angle distortion correction */
        Log.d("undistort:", cameraMatrix.dump());
        Log.d("undistort:", distCoeffs.dump());
        // Corrects lens distortion with the matrices from calibrateCamera; with the default
        // identity matrix and zero coefficients the grid passes through unchanged.
        Calib3d.undistort(bm, undistorted, cameraMatrix, distCoeffs);

        // A pending long press is scaled from view to grid coordinates: a touch at (480, 360) on
        // the 960 by 720 view reads cell (160, 120). Touches on the view's edge or outside it are
        // ignored, but the pending flag is still cleared.
        if(pickPending) {
            if (touchPoint[0] > 0 && touchPoint[0] < viewSize.width && touchPoint[1] > 0 && touchPoint[1] < viewSize.height) {
                int x = (int)(touchPoint[0] * undistorted.cols() / viewSize.width);
                int y = (int)(touchPoint[1] * undistorted.rows() / viewSize.height);
                if (calibrating) {
                    if (warmingUp) {
                        handler.post(new Runnable(){
                            @Override
                            public void run() {
                                Toast.makeText(CameraActivity.this, R.string.toast_disable_calibration, Toast.LENGTH_LONG).show();
                            }
                        });
                    } else if (monitorInfo.isRecent()) {
                        handler.post(new Runnable(){
                            @Override
                            public void run() {
                                Toast.makeText(CameraActivity.this, R.string.toast_disable_by_FFC, Toast.LENGTH_LONG).show();
                            }
                        });
                    } else {
                        // Calibration sets the range from the raw value under the touch. It then
                        // re-anchors the monitor offset by the picked temperature minus the
                        // monitor's corrected temperature, and ends the FFC border.
                        thermalRange.calibrate((int)undistorted.get(y,x)[0]);
                        cameraData.ThermalRange = thermalRange.getRange();
                        if (monitorInfo.isValid()) {
                            monitorInfo.setBaseTemp(monitorInfo.getInitialTemp());
                            cameraData.monitoringTemp = monitorInfo.getBaseTemp();
                            monitorInfo.setTempOffset((int)undistorted.get(y,x)[0] - 27315 - monitorInfo.correctTemp(monitorInfo.getInitialTemp(), cameraData.KLepton[0]) + monitorInfo.getTempOffset());
                            cameraData.monitoringDelta = monitorInfo.getTempOffset();
                        }
                        ffcActive = false;
                        cameraData.cautionFFC = ffcActive;
                    }
                }
                // In trim mode the same cell becomes the water point and is saved into cameraData.
                if (trimMode) {
                    cameraData.WaterPoint[0] = (double)x;
                    cameraData.WaterPoint[1] = (double)y;
                    waterPoint.x = x;
                    waterPoint.y = y;
                }
            }
            pickPending = false;
        }

        // checkFever's answer matters only through the alertStartTime it stamps; isAlertHeld then
        // decides the fever state, so a trip keeps fever on for the hold time.
        fever = checkFever(undistorted, data);

        fever = isAlertHeld();
        // On each change of the fever state, alert recording starts or stops by posting a click on
        // the record button. Only a recording the alert itself started is stopped.
        if( fever != feverPrev) {
            Log.d("AlertRec", "change cautionFever: " + feverPrev + " -> " + fever);
            if (fever) {
                if(cameraData.enableAlertRec == true) {
                    if(recordingOn == false) {
                        Log.d("AlertRec", "alertRec: Start");
                        handler.post(new Runnable() {
                            public void run() {
                                findViewById(R.id.ibt_rec).performClick();
                            }
                        });
                        alertRecStarted = true;
                    }
                }
            } else {
                if(cameraData.enableAlertRec == true) {
                    if (alertRecStarted) {
                        if (recordingOn == true) {
                            Log.d("AlertRec", "alertRec: Stop");
                            handler.post(new Runnable() {
                                public void run() {
                                    findViewById(R.id.ibt_rec).performClick();
                                }
                            });
                        }
                        alertRecStarted = false;
                    }
                }
            }
            feverPrev = fever;
        }
        boolean hosei = false;
        // FFC handling runs only with a valid monitor point. On the first frame with an FFC count
        // after a frame without one, it stamps the FFC time and sets the FFC border if no stamp
        // was held. It also captures the stable temperature and the current centre as threshold if
        // none was held. While the count stays above zero and the border is off, each frame clears
        // the stamp and the stable temperature again.
        if (monitorInfo.isValid()) {
            // ＦＦＣ発生時刻を記録する（１回のみ）
            if (data.ffcCount > 0) {
                if (! ffcTriggered) {
                   ffcTriggered = true;
                   if (! monitorInfo.hasTimestamp()) {
                       monitorInfo.setTimestamp(System.currentTimeMillis());
                       /* ＦＦＣ中はアラート表示を行う */
                       ffcActive = true;
                       cameraData.cautionFFC = ffcActive;
                   }
                   if (! monitorInfo.hasStableTemp()) {
                       monitorInfo.updateStableTemp();
                       monitorInfo.setThresholdTemp(thermalRange.getRange()[1]);
                       monitorInfo.reset();
                   }
                }else {
                    if(!ffcActive){
                            monitorInfo.clearTimestamp();
                            monitorInfo.resetStableTemp();
                            monitorInfo.reset();
                    }
                }
            } else {
                if(ffcTriggered){
                    ffcTriggered = false;

                }
            }

            int monitorTemp = monitorInfo.getInitialTemp();
            // The monitor temperature is added to monitorInfo's samples every frame, whatever the
            // FFC state.
            monitorInfo.addTempSample(monitorTemp);
            // Within the recent-FFC period, and with the FFC border off, the offset is re-anchored
            // once if a stamp is still held, and the range is re-centred on the corrected monitor
            // temperature every frame.
            if (monitorInfo.isRecent()){
                if(!ffcActive){
                    // FFCの直後に１回だけ入る
                    if (monitorInfo.hasTimestamp()) {
                        monitorInfo.setBaseTemp(monitorInfo.getBaseTemp() - monitorInfo.getTempOffset());
                        // The new offset is the centre minus the corrected temperature without the
                        // old offset: centre 3400, corrected 3380 and old offset 30 give 3400 -
                        // 3350 = 50. Base temperature loses the old offset and gains the new one.
                        monitorInfo.setTempOffset(thermalRange.getRange()[1] - (monitorInfo.correctTemp(monitorTemp, cameraData.KLepton[0]) - monitorInfo.getTempOffset()));
                        cameraData.monitoringDelta = monitorInfo.getTempOffset();
                        monitorInfo.setBaseTemp(monitorInfo.getBaseTemp() + monitorInfo.getTempOffset());
                        monitorInfo.clearTimestamp();
                        monitorInfo.resetStableTemp();
                    }
                    //FFC直後の閾値中央値をリファレンスにして閾値を作り直す
                    thermalRange.calibrate(monitorInfo.correctTemp(monitorTemp, cameraData.KLepton[0]) + 27315);
                    cameraData.ThermalRange = thermalRange.getRange();
                }else{
                    // FFC中
                    thermalRange.setReference(monitorInfo.getThresholdTemp(), monitorInfo.getDeltaTemp());
                    cameraData.ThermalRange = thermalRange.getRange();
                    hosei = true;
                    Log.d("baseMonitorInfo", "Before Center:" + monitorInfo.getThresholdTemp() + " Before Ave:"+monitorInfo.getStableTemp() + " After Ave:"+(int)monitorInfo.getAvgTemp());
                }
            }else {
                //　ＦＦＣイベントが発生しない、または発生から一定時間が経過した
                if (monitorInfo.hasTimestamp()) {
                    monitorInfo.setBaseTemp(monitorInfo.getBaseTemp() - monitorInfo.getTempOffset());
                    monitorInfo.setTempOffset(thermalRange.getRange()[1] - (monitorInfo.correctTemp(monitorTemp, cameraData.KLepton[0]) - monitorInfo.getTempOffset()));
                    cameraData.monitoringDelta = monitorInfo.getTempOffset();
                    monitorInfo.setBaseTemp(monitorInfo.getBaseTemp() + monitorInfo.getTempOffset());
                    monitorInfo.clearTimestamp();
                    monitorInfo.resetStableTemp();
                }
                thermalRange.calibrate(monitorInfo.correctTemp(monitorTemp,cameraData.KLepton[0]) + 27315);
                cameraData.ThermalRange = thermalRange.getRange();
                Log.d("baseMonitorInfo", "monitor:"+monitorTemp + " estimate:" + monitorInfo.correctTemp(monitorTemp,cameraData.KLepton[0]));
            }
        }
        // Posted to the main thread because views and the ringtone are changed there. Priority
        // runs warm-up, then fever, then FFC, then too low or high, then plus or minus 2, then
        // plus or minus 1; during warm-up the sound still follows fever.
        handler.post(new Runnable() {
            @Override
            public void run() {
                AlertFrameType frame;
                AlertSoundType sound;
                if (warmingUp) {
                    frame = AlertFrameType.WarmingUp;
                    sound = fever ? AlertSoundType.Fever : AlertSoundType.None;
                } else if (fever) {
                    frame = AlertFrameType.Fever;
                    sound = AlertSoundType.Fever;
                } else {
                    if (ffcActive) {
                        frame = AlertFrameType.FFC;
                    } else if (monitorInfo.cautionStatus == BaseMonitorInfo.CautionTempStatus.Lower || monitorInfo.cautionStatus ==  BaseMonitorInfo.CautionTempStatus.Higher) {
                        frame = AlertFrameType.TooLowHigh;
                    } else if (monitorInfo.cautionStatus == BaseMonitorInfo.CautionTempStatus.Low2 || monitorInfo.cautionStatus == BaseMonitorInfo.CautionTempStatus.High2) {
                        frame = AlertFrameType.PlusMinus2;
                    } else if (monitorInfo.cautionStatus == BaseMonitorInfo.CautionTempStatus.Low1 || monitorInfo.cautionStatus == BaseMonitorInfo.CautionTempStatus.High1) {
                        frame = AlertFrameType.PlusMinus1;
                    } else {
                        frame = AlertFrameType.None;
                    }
                    sound = fever ? AlertSoundType.Fever : AlertSoundType.None;
                }
                showAlert(frame, sound);
            }
        });

        Mat colored = thermalRange.colorize(undistorted);

        /* Warp Matrix */
        double roll, scale, offsetX, offsetY;
        // Tuning values replace the frame's own warp parameters only while the tuning layout is
        // visible.
        if (findViewById(R.id.layout_tuning).getVisibility() == View.INVISIBLE) {
            roll = data.roll;
            scale = data.scale;
            offsetX = data.offsetX;
            offsetY = data.offsetY;
        } else {
            roll = tuning.roll;
            scale = tuning.scale;
            offsetX = tuning.offsetX;
            offsetY = tuning.offsetY;
        }
        Mat naturalImage = warpNaturalImage(src, roll, scale, offsetX, offsetY, viewSize);

        // The natural image is sharpened with edgeKernel before edge detection, so both the edge
        // layer and the blended natural layer carry the sharpened version.
        Imgproc.filter2D(naturalImage, naturalImage, naturalImage.depth(), edgeKernel);
        Mat edgeImage = detectEdges(naturalImage);
        out = composeImage(naturalImage, edgeImage, colored, showColor, showEdge, showTemp, showDigits);

        // With a valid monitor point and a log active, appends a line more than 2000 ms after the
        // last one. The line holds elapsed ms, housing, monitor and water temperatures in
        // hundredths-based units, and the FFC count. The primary log shifts the water value by
        // 3400 minus the centre, as the overlay does; the secondary log writes it unshifted.
        if (monitorInfo.isValid()) {
            if (saveLogPrimary) {
                if (isExternalStorageMounted()) {
                    long dataCurrentTime = System.currentTimeMillis();
                    if( (dataCurrentTime - dataLastSaveTime) > 2000){
                        double gosaTemp = ((int)undistorted.get((int)waterPoint.y,(int)waterPoint.x)[0]-27315+(3400-thermalRange.getRange()[1]))/100.0;
                        Log.d("SaveDataFlg", "before:" + String.format(Locale.JAPAN, "%.2f", ((int)undistorted.get((int)waterPoint.y,(int)waterPoint.x)[0]-27315)/100.0) + " -> after:" + String.format(Locale.JAPAN, "%.2f", gosaTemp) + " (center:" + String.format(Locale.JAPAN, "%.2f", (thermalRange.getRange()[1]/100.0)) + ")");
                        long elapsedTime = dataCurrentTime - dataStartTime;
                        String strData = elapsedTime + "," + String.format(Locale.JAPAN,"%.2f", (housingTemp-27315)/100.0) + "," + String.format(Locale.JAPAN,"%.2f", monitorInfo.getInitialTemp()/100.0) + "," + String.format(Locale.JAPAN,"%.2f", gosaTemp) + "," + data.ffcCount +"\n";
                        dataLastSaveTime = dataCurrentTime;
                        File file = new File(dataFilePath);
                        try (FileOutputStream fileOutput = new FileOutputStream(file, true);
                             BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fileOutput, "UTF-8"))) {
                            writer.write(strData);
                            writer.flush();
                            Log.d("SAVE_DATA", "write= " + strData);
                            Uri uri = Uri.fromFile(file);
                            // The broadcast asks the media scanner to index the appended file, so
                            // it shows up over a USB connection.
                            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                        } catch (Exception e) {
                            Log.d("SAVE_DATA", "Exception");
                            e.printStackTrace();
                        }
                    }
                }
            }else if (saveLogSecondary) {
                if (isExternalStorageMounted()) {
                    long dataCurrentTime = System.currentTimeMillis();
                    if( (dataCurrentTime - dataLastSaveTime) > 2000){
                        long elapsedTime = dataCurrentTime - dataStartTime;
                        String strData = elapsedTime + "," + String.format(Locale.JAPAN,"%.2f", (housingTemp-27315)/100.0) + "," + String.format(Locale.JAPAN,"%.2f", monitorInfo.getInitialTemp()/100.0) + "," + String.format(Locale.JAPAN,"%.2f", ((int)undistorted.get((int)waterPoint.y,(int)waterPoint.x)[0]-27315)/100.0) + "," + data.ffcCount +"\n";
                        dataLastSaveTime = dataCurrentTime;
                        File file = new File(dataFilePath);
                        try (FileOutputStream fileOutput = new FileOutputStream(file, true);
                             BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fileOutput, "UTF-8"))) {
                            writer.write(strData);
                            writer.flush();
                            Log.d("SAVE_DATA2", "write= " + strData);
                            Uri uri = Uri.fromFile(file);
                            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                        } catch (Exception e) {
                            Log.d("SAVE_DATA2", "Exception");
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        // In trim mode the diagnostic text and the trim rectangle are drawn on the full frame.
        // Otherwise the trims are taken from each frame's data.
        if (trimMode) {
            drawOverlay(out,data.frameNumber,data.fpaTemp,undistorted,waterPoint,data.ffcCount,hosei,bufSize,data.version,data.atomTemp);
            Imgproc.rectangle(out,new Point(cameraData.TrimLeft,cameraData.TrimTop),
                    new Point(out.cols()-cameraData.TrimRight,out.rows()-cameraData.TrimBottom),new Scalar(0,200,200),2,Imgproc.LINE_4);
        } else {
            cameraData.TrimTop = data.trimTop;
            cameraData.TrimBottom = data.trimBottom;
            cameraData.TrimLeft = data.trimLeft;
            cameraData.TrimRight = data.trimRight;
        }
        // While kLeptonShown is false, each frame's case, thresholds and K rows overwrite
        // cameraData's. Values typed in the K panel last only until the next frame unless that
        // flag is set.
        if (kLeptonShown == false) {
            /* get KLeptonValue */
            cameraData.CaseLepton = data.caseLepton;
            cameraData.ThreLepton[0] = data.threLepton[0];
            cameraData.ThreLepton[1] = data.threLepton[1];
            cameraData.ThreLepton[2] = data.threLepton[2];
            cameraData.ThreLepton[3] = data.threLepton[3];
            for(int i = 0; i < 5; i++) {
                cameraData.KLepton[i][0] = data.kLepton[i][0];
                cameraData.KLepton[i][1] = data.kLepton[i][1];
                cameraData.KLepton[i][2] = data.kLepton[i][2];
            }
            Log.d("statusData(KLepton): ", String.format(Locale.JAPAN,"CaseNum: %d", data.caseLepton));
            Log.d("statusData(KLepton): ", String.format(Locale.JAPAN,"Threshold: %d, %d, %d, %d", data.threLepton[0], data.threLepton[1], data.threLepton[2], data.threLepton[3]));
            for(int i = 0; i < 5; i++)
                Log.d("statusData(KLepton): ", "KLepton" + i + String.format(Locale.JAPAN,": %f, %f, %f", data.kLepton[i][0], data.kLepton[i][1], data.kLepton[i][2]));
        }
        // The bitmap takes its size from the coloured Mat, which must match out for matToBitmap.
        Bitmap bmp = Bitmap.createBitmap(colored.cols(), colored.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(out, bmp);

        /* GC */

        naturalImage.release();
        edgeImage.release();
        colored.release();
        out.release();
        undistorted.release();
        Log.i("loopTime", "-------------------------------0:" + (System.currentTimeMillis() - startTime) + "[ms]");
        moduleSerialRead = true;
        return bmp;
    }

    /**
     * Schedules the first step after stepTimeWLepton ms and marks the offset as running; with no
     * handler, nothing is scheduled and the flag stays false.
     */
    void startHosei1D(){
        if (handler != null) {
            handler.postDelayed(hoseiRunnable, cameraData.stepTimeWLepton);
            hoseiRunning = true;
        }
    }
    /**
     * Removing the callback ends the step chain, and clearing the flag lets processFrame test the
     * start conditions again.
     */
    void stopHosei1D() {
        if (handler != null) {
            handler.removeCallbacks(hoseiRunnable);
            hoseiRunning = false;
        }
    }
    /** The Lepton case typed in edt; empty or non-numeric text counts as case 0, a bad case. */
    private int caseOf(EditText edt) {
        try {
            return Integer.valueOf(edt.getText().toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
    /**
     * Only the key-down of Back is taken over, so the return goes through backListener and
     * cameraData reaches the caller; every other event passes on.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            backListener.onClick(null);
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Sets up the screen in this order: kernels, intent data and USB relays, the rotation matrix
     * from the saved angle and flip, then the camera connection. After that come the handler,
     * touch and button listeners, alert and log controls, and finally thermalRange and the monitor
     * state restored from cameraData.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each kernel is written as nine one-element rows, put cell by cell in row order, so the
        // third row of edgeMatData lands at (0, 2).
        float[][] sharpenMatData = {{ 0}, {-1}, { 0}, {-1}, { 5}, {-1}, { 0}, {-1}, { 0}};
        float[][] edgeMatData    = {{-1}, {-1}, {-1}, {-1}, { 9}, {-1}, {-1}, {-1}, {-1}};
        int counter = 0;
        for(int y = 0; y<3; y++) {
            for (int x = 0; x < 3; x++) {
                sharpenKernel.put(y,x,sharpenMatData[counter]);
                edgeKernel.put(y,x,edgeMatData[counter]);
                counter++;
            }
        }

        Log.d("filter2D-4", sharpenKernel.dump());
        Log.d("filter2D-8", edgeKernel.dump());

        Log.d("RingtoneDebug", "CameraActivity onCreate");
        appContext = this;
        setContentView(R.layout.activity_camera);

        cameraData = (CameraData)getIntent().getSerializableExtra("CameraActivity.CamData");
        colorMode = getIntent().getStringExtra("CameraActivity.ColorMode");
        usbRelayEnabled = getIntent().getBooleanExtra("CameraActivity.enableUsbRelay", false);
        // Relays are scanned only when the caller enabled them, and permission is requested only
        // when at least one was found.
        if (usbRelayEnabled) {
            usbRelayManager = UsbRelayManager.getInstance();
            int numRelays = scanUsbRelays();
            if ( numRelays > 0) {
                requestUsbPermissions();
            }
        }

        Resources res = getResources();
        feverBitmap  = BitmapFactory.decodeResource(res, R.drawable.image_fever);
        normalBitmap = BitmapFactory.decodeResource(res, R.drawable.image_normal);

        // Built in the same order the listeners use, rotate then mirror, so the first frames
        // render with the saved orientation.
        rotationMatrix.postRotate(cameraData.angle.getInt());
        if (cameraData.isReverse) {
            rotationMatrix.preScale(-1, 1);
        }

        /* check for direct ip or USB device */
        String DirectIpAddr = getIntent().getStringExtra("CameraActivity.CamIpAddress");
        // A direct address connects at once. Otherwise the USB search looks for the saved serial
        // and starts the camera when it is found.
        if (DirectIpAddr != null) {
            cameraData.DirectIpAddr = DirectIpAddr;
            startCamera(DirectIpAddr);
        } else {
            cameraData.DirectIpAddr = null;
            /* USB */
            searchDevice = new SearchDevice(this);
            searchDevice.setListener(new SearchDevice.SearchCallback() {
                /* 指定シリアルを検出した */
                @Override
                public void onDeviceFound(String serial, String a, String b, String c) {
                    startCamera(serial);
                }
                @Override
                public void onTimeout() {
                    // Each timeout shows a toast and searches again with a 3000 ms wait until the
                    // screen is destroyed.
                    if (! destroyed) {
                        Toast.makeText(CameraActivity.this, getResources().getString(R.string.toast_camera_not_found), Toast.LENGTH_SHORT).show();
                        searchDevice.searchForSerial(cameraData.Serial, 3000);
                    }
                }
            });
            searchDevice.searchForSerial(cameraData.Serial, 1000);
        }

        handler = new Handler();
        View decorView = getWindow().getDecorView();
        // Immersive sticky mode hides the status and navigation bars, and they hide again after
        // the user swipes them in.
        final int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(flags);

        cameraView = findViewById(R.id.img_camera);
        cameraView.setOnClickListener(hideKeyboardListener);
        // Maps a touch from view coordinates back to the uncropped, unrotated viewSize frame. It
        // inverts the ImageView's matrix, undoes the saved angle and flip, and then adds the left
        // and top trims outside trim mode. At Angle90 with top and bottom trims of 60, a touch at
        // (100, 200) becomes (200, 600 - 100 = 500) before the trims are added.
        cameraView.setOnTouchListener(new View.OnTouchListener() {
            float[] touched = {0,0};
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                if(e.getAction() == MotionEvent.ACTION_DOWN) {
                    touched[0] = e.getX();
                    touched[1] = e.getY();

                    Matrix m = new Matrix();
                    cameraView.getImageMatrix().invert(m);
                    m.postTranslate(cameraView.getScrollX(), cameraView.getScrollY());
                    m.mapPoints(touched);
                    switch (cameraData.angle) {
                        case Angle0:
                            touchPoint[0] = touched[0];
                            touchPoint[1] = touched[1];
                            break;
                        case Angle90:
                            touchPoint[0] = touched[1];
                            touchPoint[1] = trimMode ? (float)viewSize.height - touched[0]: (float)(viewSize.height - (cameraData.TrimTop + cameraData.TrimBottom)) - touched[0];
                            break;
                        case Angle180:
                            touchPoint[0] = trimMode ? (float)viewSize.width - touched[0]: (float)(viewSize.width - (cameraData.TrimLeft + cameraData.TrimRight)) - touched[0];
                            touchPoint[1] = trimMode ? (float)viewSize.height - touched[1]: (float)(viewSize.height - (cameraData.TrimTop + cameraData.TrimBottom)) - touched[1];
                            break;
                        case Angle270:
                            touchPoint[0] = trimMode ? (float)viewSize.width - touched[1]: (float)(viewSize.width - (cameraData.TrimLeft + cameraData.TrimRight)) - touched[1];
                            touchPoint[1] = touched[0];
                            break;
                    }
                    if (cameraData.isReverse) {
                        touchPoint[0] = trimMode ? (float)viewSize.width - touchPoint[0] : (float)(viewSize.width - (cameraData.TrimLeft + cameraData.TrimRight)) - touchPoint[0];
                    }
                    touchPoint[0] += trimMode ? 0 :cameraData.TrimLeft;
                    touchPoint[1] += trimMode ? 0 :cameraData.TrimTop;
                }
                // Returning false lets the click and long-click listeners still receive the
                // gesture.
                return false;
            }
        });
        // A long press arms a pick only in calibrating or trim mode; otherwise it cancels any pick
        // still pending.
        cameraView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (calibrating || trimMode) {
                    pickPending = true;
                }else {
                    pickPending = false;
                }
                longPressed = false;
                return true;
            }
        });
        findViewById(R.id.ibt_view_mode).setOnClickListener(viewModeListener);
        findViewById(R.id.ibt_gallery).setOnClickListener(galleryListener);
        findViewById(R.id.ibt_rec).setOnClickListener(recListener);
        findViewById(R.id.ibt_rotate).setOnClickListener(rotateListener);
        findViewById(R.id.ibt_flip).setOnClickListener(flipListener);
        findViewById(R.id.ibt_setting).setOnClickListener(settingsListener);
        findViewById(R.id.ibt_cap).setOnClickListener(captureListener);
        findViewById(R.id.ibt_calibration).setOnClickListener(calibrationListener);
        setupCalibrationButtons();
        findViewById(R.id.ibt_back).setOnClickListener(backListener);

        /* tuning */
        View bt = findViewById(R.id.bt_tuning);
        bt.setVisibility(View.GONE);


        /* trim */
        bt = findViewById(R.id.bt_trim);
        bt.setVisibility(View.GONE);

        // The saved view mode is applied before any frame is drawn.
        viewMode = cameraData.viewMode;
        updateViewModeButton();

        // Asks the camera to run a flat-field correction; nothing happens before a control thread
        // exists.
        findViewById(R.id.bt_fcc).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (controlThread != null) {
                    /* FCCを実行 */
                    controlThread.runFfc();
                }
            }
        });

        // Shows K panels 1 to n for the typed case. Case 5 returns after showing all five, while
        // the other cases hide panel 5 at the end. Any case outside 1 to 5 only shows a toast.
        findViewById(R.id.btCaseLeptonSet).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText edt = (EditText) findViewById(R.id.etCaseLepton);
                int numCase = caseOf(edt);
                if ( 1<= numCase && numCase <= 5) {
                } else {
                    Toast.makeText(CameraActivity.this, "Bad caseLepton:"+numCase, Toast.LENGTH_LONG).show();
                    return;
                }
                switch(numCase){
                    case 1:
                        findViewById(R.id.layoutKLepton1).setVisibility(View.VISIBLE);
                        findViewById(R.id.layoutKLepton2).setVisibility(View.GONE);
                        findViewById(R.id.layoutKLepton3).setVisibility(View.GONE);
                        findViewById(R.id.layoutKLepton4).setVisibility(View.GONE);
                        break;
                    case 2:
                        findViewById(R.id.layoutKLepton1).setVisibility(View.VISIBLE);
                        findViewById(R.id.layoutKLepton2).setVisibility(View.VISIBLE);
                        findViewById(R.id.layoutKLepton3).setVisibility(View.GONE);
                        findViewById(R.id.layoutKLepton4).setVisibility(View.GONE);
                        break;
                    case 3:
                        findViewById(R.id.layoutKLepton1).setVisibility(View.VISIBLE);
                        findViewById(R.id.layoutKLepton2).setVisibility(View.VISIBLE);
                        findViewById(R.id.layoutKLepton3).setVisibility(View.VISIBLE);
                        findViewById(R.id.layoutKLepton4).setVisibility(View.GONE);
                        break;
                    case 4:
                        findViewById(R.id.layoutKLepton1).setVisibility(View.VISIBLE);
                        findViewById(R.id.layoutKLepton2).setVisibility(View.VISIBLE);
                        findViewById(R.id.layoutKLepton3).setVisibility(View.VISIBLE);
                        findViewById(R.id.layoutKLepton4).setVisibility(View.VISIBLE);
                        break;
                    case 5:
                        findViewById(R.id.layoutKLepton1).setVisibility(View.VISIBLE);
                        findViewById(R.id.layoutKLepton2).setVisibility(View.VISIBLE);
                        findViewById(R.id.layoutKLepton3).setVisibility(View.VISIBLE);
                        findViewById(R.id.layoutKLepton4).setVisibility(View.VISIBLE);
                        findViewById(R.id.layoutKLepton5).setVisibility(View.VISIBLE);
                        return;
                }
                findViewById(R.id.layoutKLepton5).setVisibility(View.GONE);

            }
        });

        // Stores the K rows and thresholds for the typed case and sends them to the camera. Rows
        // past the case are zeroed, and ThreLepton[i] is filled only when row i + 1 is in use, so
        // case 2 sets ThreLepton[0] and zeroes the other three. Thresholds are typed in whole
        // units and stored times 100, so 30 becomes 3000.
        findViewById(R.id.btKLeptonSet).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText edt;
                EditText edt0;
                EditText edt1;
                EditText edt2;
                edt = (EditText) findViewById(R.id.etCaseLepton);
                int numCase = caseOf(edt);
                if ( 1<= numCase && numCase <= 5) {
                    cameraData.CaseLepton = numCase;
                    cameraData.ThreLepton[0] = 0;
                    edt0 = (EditText) findViewById(R.id.etKLepton12);
                    edt1 = (EditText) findViewById(R.id.etKLepton11);
                    edt2 = (EditText) findViewById(R.id.etKLepton10);
                    cameraData.KLepton[0][0] = Float.valueOf(edt0.getText().toString());
                    cameraData.KLepton[0][1] = Float.valueOf(edt1.getText().toString());
                    cameraData.KLepton[0][2] = Float.valueOf(edt2.getText().toString());
                    if(cameraData.CaseLepton > 1) {
                        edt = (EditText) findViewById(R.id.etThreLepton12);
                        cameraData.ThreLepton[0] = Integer.valueOf(edt.getText().toString()) * 100;
                        edt0 = (EditText) findViewById(R.id.etKLepton22);
                        edt1 = (EditText) findViewById(R.id.etKLepton21);
                        edt2 = (EditText) findViewById(R.id.etKLepton20);
                        cameraData.KLepton[1][0] = Float.valueOf(edt0.getText().toString());
                        cameraData.KLepton[1][1] = Float.valueOf(edt1.getText().toString());
                        cameraData.KLepton[1][2] = Float.valueOf(edt2.getText().toString());
                    }else{
                        cameraData.KLepton[1][0] = 0;
                        cameraData.KLepton[1][1] = 0;
                        cameraData.KLepton[1][2] = 0;
                    }
                    cameraData.ThreLepton[1] = 0;
                    if(cameraData.CaseLepton > 2) {
                        edt = (EditText) findViewById(R.id.etThreLepton22);
                        cameraData.ThreLepton[1] = Integer.valueOf(edt.getText().toString()) * 100;

                        edt0 = (EditText) findViewById(R.id.etKLepton32);
                        edt1 = (EditText) findViewById(R.id.etKLepton31);
                        edt2 = (EditText) findViewById(R.id.etKLepton30);
                        cameraData.KLepton[2][0] = Float.valueOf(edt0.getText().toString());
                        cameraData.KLepton[2][1] = Float.valueOf(edt1.getText().toString());
                        cameraData.KLepton[2][2] = Float.valueOf(edt2.getText().toString());
                    }else{
                        cameraData.KLepton[2][0] = 0;
                        cameraData.KLepton[2][1] = 0;
                        cameraData.KLepton[2][2] = 0;
                    }
                    cameraData.ThreLepton[2] = 0;
                    if(cameraData.CaseLepton > 3) {
                        edt = (EditText) findViewById(R.id.etThreLepton32);
                        cameraData.ThreLepton[2] = Integer.valueOf(edt.getText().toString()) * 100;

                        edt0 = (EditText) findViewById(R.id.etKLepton42);
                        edt1 = (EditText) findViewById(R.id.etKLepton41);
                        edt2 = (EditText) findViewById(R.id.etKLepton40);
                        cameraData.KLepton[3][0] = Float.valueOf(edt0.getText().toString());
                        cameraData.KLepton[3][1] = Float.valueOf(edt1.getText().toString());
                        cameraData.KLepton[3][2] = Float.valueOf(edt2.getText().toString());
                    }else{
                        cameraData.KLepton[3][0] = 0;
                        cameraData.KLepton[3][1] = 0;
                        cameraData.KLepton[3][2] = 0;
                    }
                    cameraData.ThreLepton[3] = 0;
                    if(cameraData.CaseLepton > 4) {
                        edt = (EditText) findViewById(R.id.etThreLepton42);
                        cameraData.ThreLepton[3] = Integer.valueOf(edt.getText().toString()) * 100;

                        edt0 = (EditText) findViewById(R.id.etKLepton52);
                        edt1 = (EditText) findViewById(R.id.etKLepton51);
                        edt2 = (EditText) findViewById(R.id.etKLepton50);
                        cameraData.KLepton[4][0] = Float.valueOf(edt0.getText().toString());
                        cameraData.KLepton[4][1] = Float.valueOf(edt1.getText().toString());
                        cameraData.KLepton[4][2] = Float.valueOf(edt2.getText().toString());
                    }else{
                        cameraData.KLepton[4][0] = 0;
                        cameraData.KLepton[4][1] = 0;
                        cameraData.KLepton[4][2] = 0;
                    }
                } else {
                    Toast.makeText(CameraActivity.this, "Bad caseLepton:"+numCase, Toast.LENGTH_LONG).show();
                }

                // Runs even when the case was rejected, resending the values cameraData already
                // holds.
                if (controlThread != null) {
                    controlThread.setKLepton(cameraData.CaseLepton, cameraData.ThreLepton, cameraData.KLepton);
                }
            }
        });

        // Scales the typed value by 100 and rounds half away from zero: "1.5" gives 150, and a
        // step time of 36000000 / 150 = 240000 ms with step 10. "-0.004" gives (int)(-0.4 - 0.5) =
        // 0, which selects the 180000 ms default with step 0.
        findViewById(R.id.btWLeptonSet).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText edt = (EditText) findViewById(R.id.etWLepton);
                int valWLepton;
                float wLeptonFloat;
                try {
                    wLeptonFloat = Float.valueOf(edt.getText().toString()) * 100.0f;
                } catch (NumberFormatException e) {
                    return;
                }
                valWLepton = (int)(wLeptonFloat + (wLeptonFloat >= 0.0 ? 0.5F:-0.5F));
                cameraData.WLepton = valWLepton;
                if (cameraData.WLepton != 0) {
                    cameraData.stepTimeWLepton = (int) Math.round(36000000.0 / ((cameraData.WLepton < 0) ? cameraData.WLepton * -1.0 : cameraData.WLepton));
                    cameraData.stepTempWLepton = (cameraData.WLepton < 0) ? -10 : 10;
                } else {
                    cameraData.stepTimeWLepton = 180000;
                    cameraData.stepTempWLepton = 0;
                }
                if (controlThread != null) {
                    controlThread.setWLepton(cameraData.WLepton);
                }
                Log.d("hosei1D", "sent WLepton:" + cameraData.WLepton + " stepTimeWLepton:" + cameraData.stepTimeWLepton + " stepTempWLepton:" + cameraData.stepTempWLepton);
            }
        });

        // Negative values are clamped to 0; the value sets the local monitor mode and is sent to
        // the camera.
        findViewById(R.id.btULeptonSet).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText edt = (EditText) findViewById(R.id.etULepton);
                int uLeptonVal;
                try {
                    uLeptonVal = Integer.valueOf(edt.getText().toString());
                } catch (NumberFormatException e) {
                    return;
                }
                uLeptonVal = (uLeptonVal > 0)?uLeptonVal:0;
                monitorInfo.setMonitorMode(uLeptonVal);
                if (controlThread != null) {
                    controlThread.setULepton(uLeptonVal);
                }
            }
        });

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        adapter.add(getResources().getString(R.string.rate_item_high));
        adapter.add(getResources().getString(R.string.rate_item_middle));
        adapter.add(getResources().getString(R.string.rate_item_low));

        Spinner spn = (Spinner)findViewById(R.id.spn_rate);
        spn.setAdapter(adapter);
        // Spinner position 0 maps to HIGH, 1 to MIDDLE, and any other to LOW; the rate is sent
        // only once a control thread exists.
        findViewById(R.id.bt_rate_app).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CameraControlThread.FRAME_RATE rate;
                Spinner spn = (Spinner)findViewById(R.id.spn_rate);
                int pos = spn.getSelectedItemPosition();
                if (pos == 0) {
                    rate = CameraControlThread.FRAME_RATE.HIGH;
                } else if (pos == 1) {
                    rate = CameraControlThread.FRAME_RATE.MIDDLE;
                } else {
                    rate = CameraControlThread.FRAME_RATE.LOW;
                }
                if (controlThread != null) {
                    controlThread.setFrameRate(rate);
                }
            }
        });

        ToggleButton tb = (ToggleButton)findViewById(R.id.tbAlert);
        // Every change clears both alert stamps, so a new alert starts fresh, and shows or hides
        // the alert options with the toggle.
        tb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                alertStartTime = -1;
                manualAlertTime = -1;
                if (b) {
                    findViewById(R.id.spnAlertDiffTemp).setVisibility(View.VISIBLE);
                    findViewById(R.id.spnAlertTime).setVisibility(View.VISIBLE);
                    findViewById(R.id.tbAlertRec).setVisibility(View.VISIBLE);
                    cameraData.isAlert= true;
                } else {
                    findViewById(R.id.spnAlertDiffTemp).setVisibility(View.INVISIBLE);
                    findViewById(R.id.spnAlertTime).setVisibility(View.INVISIBLE);
                    findViewById(R.id.tbAlertRec).setVisibility(View.INVISIBLE);
                    cameraData.isAlert = false;
                }
            }
        });
        // Set after the listener is attached, so a change from the layout's default state runs the
        // listener and syncs the option views.
        tb.setChecked(cameraData.isAlert);

        tb = (ToggleButton)findViewById(R.id.tbAlertRec);
        // Turning on during a fever starts recording at once and marks it as alert-started.
        // Turning off stops only a recording the alert started.
        tb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    cameraData.enableAlertRec = true;
                    if (fever && ! recordingOn) {
                        Log.d("AlertRec", "alertRec: Start");
                        alertRecStarted = true;
                        handler.post(new Runnable() {
                            public void run() {
                                findViewById(R.id.ibt_rec).performClick();
                            }
                        });
                    }
                } else {
                    cameraData.enableAlertRec = false;
                    if (fever && alertRecStarted) {
                        if (recordingOn) {
                            Log.d("AlertRec", "alertRec: Stop");
                            handler.post(new Runnable() {
                                public void run() {
                                    findViewById(R.id.ibt_rec).performClick();
                                }
                            });
                        }
                    }
                    alertRecStarted = false;
                }
            }
        });
        tb.setChecked(cameraData.enableAlertRec);
        tb.setText(getResources().getString(R.string.alert_rec));
        tb.setTextOn(getResources().getString(R.string.alert_rec));
        tb.setTextOff(getResources().getString(R.string.alert_rec));

        adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        adapter.add(getResources().getString(R.string.alert_dTemp_item_0));
        adapter.add(getResources().getString(R.string.alert_dTemp_item_1));
        adapter.add(getResources().getString(R.string.alert_dTemp_item_2));
        adapter.add(getResources().getString(R.string.alert_dTemp_item_3));
        adapter.add(getResources().getString(R.string.alert_dTemp_item_4));
        spn = (Spinner)findViewById(R.id.spnAlertDiffTemp);
        spn.setAdapter(adapter);
        // Positions 0 to 4 set a fever margin of 150 to 350 raw units, shown as 1.50 to 3.50; an
        // unexpected position selects item 3.
        spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Spinner spinner = (Spinner)parent;
                switch(position) {
                    case 0:
                        cameraData.alertDiffTemp = 150;
                        break;
                    case 1:
                        cameraData.alertDiffTemp = 200;
                        break;
                    case 2:
                        cameraData.alertDiffTemp = 250;
                        break;
                    case 3:
                        cameraData.alertDiffTemp = 300;
                        break;
                    case 4:
                        cameraData.alertDiffTemp = 350;
                        break;
                    default:
                        spinner.setSelection(3);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // A saved margin not in the list leaves the spinner on its default item.
        switch (cameraData.alertDiffTemp) {
            case 150:
                spn.setSelection(0);
                break;
            case 200:
                spn.setSelection(1);
                break;
            case 250:
                spn.setSelection(2);
                break;
            case 300:
                spn.setSelection(3);
                break;
            case 350:
                spn.setSelection(4);
                break;
        }

        adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        adapter.add(getResources().getString(R.string.alert_time_item_1));
        adapter.add(getResources().getString(R.string.alert_time_item_2));
        adapter.add(getResources().getString(R.string.alert_time_item_3));
        adapter.add(getResources().getString(R.string.alert_time_item_4));
        spn = (Spinner)findViewById(R.id.spnAlertTime);
        spn.setAdapter(adapter);
        // Positions 0 to 2 hold an alert for 5, 10 or 60 seconds. Position 3 stores -1, which
        // isAlertHeld treats as no time limit, so the alert lasts until a manual press.
        spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Spinner spinner = (Spinner)parent;
                switch(position) {
                    case 0:
                        cameraData.alertTime = 5;
                        break;
                    case 1:
                        cameraData.alertTime = 10;
                        break;
                    case 2:
                        cameraData.alertTime = 60;
                        break;
                    case 3:
                        cameraData.alertTime = -1;
                        break;
                    default:
                        spinner.setSelection(0);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        switch (cameraData.alertTime) {
            case 5:
                spn.setSelection(0);
                break;
            case 10:
                spn.setSelection(1);
                break;
            case 60:
                spn.setSelection(2);
                break;
            case -1:
                spn.setSelection(3);
                break;
        }

        // The press time lets isAlertHeld report no alert and clear the hold after 5000 ms.
        findViewById(R.id.btAlertManual).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manualAlertTime = System.currentTimeMillis();
            }
        });


        Log.d("RingtoneDebug", "ringtone create");
        alertRingtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));

        ToggleButton btn = (ToggleButton)findViewById(R.id.bt_save_onoff);
        // Starting a log requires a valid monitor point; otherwise the toggle unchecks itself. It
        // disables the other log toggle, creates the log folder and names the file from the time
        // and the third group of the module serial. dataLastSaveTime is set to the start, so the
        // first line is written more than 2000 ms later.
        btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    if (monitorInfo.isValid() != false) {
                        ToggleButton btn = (ToggleButton)findViewById(R.id.bt_save_onoff2);
                        btn.setEnabled(false);
                        File logDir = new File(Environment.getExternalStorageDirectory().getPath() + "/ThermalCamera");
                        if (!logDir.exists()) {
                            logDir.mkdir();
                        }
                        logDir = new File(Environment.getExternalStorageDirectory().getPath() + "/ThermalCamera/" + cameraData.Serial);
                        if (!logDir.exists()) {
                            logDir.mkdir();
                        }
                        dataFileName = "data" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis())) + "_" + cameraData.ModuleSerial.substring(18, 26) + ".txt";
                        dataFilePath = Environment.getExternalStorageDirectory().getPath() + "/ThermalCamera/" + cameraData.Serial  + "/" + dataFileName;
                        dataStartTime = System.currentTimeMillis();
                        dataLastSaveTime = dataStartTime;
                        saveLogPrimary = true;
                        Log.d("SAVE_DATA", "dataFileName=" + dataFileName);
                        Log.d("SAVE_DATA", "dataFilePath=" + dataFilePath);
                    } else {
                        compoundButton.setChecked(false);
                    }
                } else {
                    saveLogPrimary = false;
                    ToggleButton btn = (ToggleButton)findViewById(R.id.bt_save_onoff2);
                    btn.setEnabled(true);
                }
            }
        });
        ToggleButton btn2 = (ToggleButton)findViewById(R.id.bt_save_onoff2);
        // Same setup as the primary toggle, but starts the log that writes the unshifted water
        // temperature.
        btn2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    if (monitorInfo.isValid() != false) {
                        ToggleButton btn = (ToggleButton)findViewById(R.id.bt_save_onoff);
                        btn.setEnabled(false);
                        File logDir = new File(Environment.getExternalStorageDirectory().getPath() + "/ThermalCamera");
                        if (!logDir.exists()) {
                            logDir.mkdir();
                        }
                        logDir = new File(Environment.getExternalStorageDirectory().getPath() + "/ThermalCamera/" + cameraData.Serial);
                        if (!logDir.exists()) {
                            logDir.mkdir();
                        }
                        dataFileName = "data" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis())) + "_" + cameraData.ModuleSerial.substring(18, 26) + ".txt";
                        dataFilePath = Environment.getExternalStorageDirectory().getPath() + "/ThermalCamera/" + cameraData.Serial  + "/" + dataFileName;
                        dataStartTime = System.currentTimeMillis();
                        dataLastSaveTime = dataStartTime;
                        saveLogSecondary = true;
                        Log.d("SAVE_DATA", "dataFileName=" + dataFileName);
                        Log.d("SAVE_DATA", "dataFilePath=" + dataFilePath);
                    } else {
                        compoundButton.setChecked(false);
                    }
                } else {
                    saveLogSecondary = false;
                    ToggleButton btn = (ToggleButton)findViewById(R.id.bt_save_onoff);
                    btn.setEnabled(true);
                }
            }
        });

        // processFrame returns early until onResume has made OpenCV ready, so the range and
        // monitor state set here are in place before any frame uses them.
        thermalRange = new ThermalRange(colorMode);
        thermalRange.setRange(cameraData.ThermalRange);
        cameraData.ThermalRange = thermalRange.getRange();

        // The monitor's base temperature and offset resume from the values cameraData carried in.
        monitorInfo.setBaseTemp(cameraData.monitoringTemp);
        monitorInfo.setTempOffset(cameraData.monitoringDelta);

        ffcActive = cameraData.cautionFFC;

        // The low-housing history starts empty, so five new low frames are needed before housing
        // caution is raised.
        for(int i=0;i<5;i++){
            housingLowHistory[i] = false;
        }
        waterPoint.x = cameraData.WaterPoint[0];
        waterPoint.y = cameraData.WaterPoint[1];

        // Starts with the borders hidden, the alarm stopped and any relays off.
        showAlert(AlertFrameType.None, AlertSoundType.None);
    }


    /**
     * Stops the alarm and relays and drops the permission receiver. It stops the device search,
     * terminates and joins the control thread so no further frames are delivered, then removes the
     * pending offset and reconnect callbacks.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
        Log.d("RingtoneDebug", "CameraActivity onDestroy");
        if(alertRingtone != null){
            alertRingtone.stop();
            alertRingtone = null;
        }
        setRelays(false);
        try {
            // The receiver unregisters itself after an answer, and it is never registered without
            // relays, so an IllegalArgumentException is expected here.
            unregisterReceiver(usbPermissionReceiver);
        } catch (IllegalArgumentException e) {
            // not registered: no relay asked, or its answer came already
        }

        Log.d("searchDevice", "CameraActivity onDestroy");
        if (searchDevice != null) {
            searchDevice.stopSearch();
        }

        Log.d("cameraControlThread", "CameraActivity onDestroy");
        if (controlThread != null) {
            controlThread.terminate();
            try {
                controlThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (handler != null) {
            handler.removeCallbacks(hoseiRunnable);
            hoseiRunning = false;
            handler.removeCallbacks(disconnectRunnable);

        }

        Log.d("CameraActivity", "onDestroy finish");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // initDebug loads the OpenCV library bundled with the app; only if that fails does it fall
        // back to the asynchronous manager load. A successful bundled load calls the callback
        // directly with status 0, so calibration runs before frames are processed.
        if (! OpenCVLoader.initDebug() ) {
            OpenCVLoader.initAsync("2.4.13", this, openCvCallback);
        } else {
            openCvCallback.onManagerConnected(0);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        stopped = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;
    }


    /**
     * Clears the manager and adds each attached device with the vendor id 0x2a19 and a product id
     * in UsbRelay's list. Relays are numbered 0 to n - 1 in the order found, which is the index
     * setRelay and the permission receiver use.
     */
    private int scanUsbRelays() {
        int count = 0;
        if (usbRelayManager != null) {
            UsbManager usbManager = (UsbManager) this.getSystemService(Context.USB_SERVICE);
            ArrayList<UsbDevice> devices = UsbDeviceFinder.findDevices(usbManager);
            usbRelayManager.clear();
            ArrayList<Integer> productIds =  UsbRelay.getProductIds();
            if (! devices.isEmpty()) {
                for (UsbDevice d : devices) {
                    if (d.getVendorId() == 0x2a19) {
                        if (productIds.contains(d.getProductId())) {
                            UsbRelay dd = new UsbRelay(count, d, usbManager);
                            usbRelayManager.add(dd);
                            count++;
                        }
                    }
                }
            }
        }
        return count;
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only or missing storage makes capture, recording and
     * logging skip their writes.
     */
    public boolean isExternalStorageMounted() {
        boolean mExternalStorageAvailable = false;
        boolean result;
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            result = true;
        } else {
            result = mExternalStorageAvailable;
        }

        return result;
    }
    /**
     * Action name shared by the permission PendingIntents and the receiver's filter.
     */
    private static final String ACTION_USB_PERMISSION = "USB_PERMISSION";
    /**
     * On a grant, switches the relay named by the DeviceIndex extra off as its starting state; a
     * missing extra reads as 0. On a refusal it shows a toast. Either answer unregisters the
     * receiver.
     */
    private final BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice device = (UsbDevice)intent.getParcelableExtra("device");
                    if (intent.getBooleanExtra("permission", false)) {
                        if (device != null) {
                            Bundle bundle = intent.getExtras();
                            if (bundle == null){
                                return;
                            }
                            int deviceIndex = bundle.getInt("DeviceIndex");
                            setRelay(deviceIndex, false);
                        }
                    }
                    else {
                        Toast.makeText(CameraActivity.this, CameraActivity.this.getString(R.string.usb_permission_decliend), Toast.LENGTH_SHORT).show();

                    }
                    unregisterReceiver(usbPermissionReceiver);
                }
            }
        }
    };
}
