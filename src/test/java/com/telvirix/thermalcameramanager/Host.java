package com.telvirix.thermalcameramanager;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import javax.net.SocketFactory;

import standin.MediaStoreProvider;

/**
 * The host's part of running the app on Robolectric, for the start and the tests: mounted external
 * storage, an H.264 encoder, the MediaStore stand-in, the phone's Wi-Fi; and moving between screens
 * as Android would.
 */
public class Host {
    public static void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(4 << 20, 4 << 20, (in, out) -> out.put(in)));
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /**
     * The phone's Wi-Fi: connected to "home", the camera's setup network in range, and sockets on
     * the Wi-Fi network made by this machine's own socket factory.
     */
    public static void setUpWifi() {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        shadowOf(wifi).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("Pdcam-setting", "02:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -40, 2412)));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("home");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
        WifiConfiguration home = new WifiConfiguration();
        home.SSID = "\"home\"";
        wifi.addNetwork(home);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        for (Network network : connectivity.getAllNetworks()) {
            shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
            shadowOf(network).setSocketFactory(SocketFactory.getDefault());
        }
    }

    /** Runs the main looper, its clock following real time, until the condition holds; fails after the given time. */
    public static void waitFor(String what, long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("Timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** Starts, as Android would, the activity that the given one started last. */
    public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("No activity started from " + from.getClass().getSimpleName(), intent);
        assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Hands a finished activity's result back to the activity that started it. */
    public static void returnResult(Activity child, Activity parent) {
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }
}
