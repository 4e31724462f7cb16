/*
 * Background job that hands Wi-Fi credentials to the camera over its setup access point.
 * doInBackground scans for the fixed setup SSID, adds a WPA network for it with the built-in key
 * and top priority, and waits until the supplicant reports COMPLETED. It then opens a TCP socket
 * through a Wi-Fi network and writes a one-byte WPS flag, followed, when WPS mode is off, by
 * length-prefixed SSID and key. The success path and each cancel or caught socket error call
 * restoreOriginalWifi. Progress and errors reach the listener on the main thread.
 */
package com.telvirix.thermalcameramanager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

import javax.net.SocketFactory;

public class RaspiWifiSettingTask extends AsyncTask<Void, String, String> {

    /**
     * Callbacks for the caller: reportProgress and reportError deliver onProgress and onError on
     * the main thread, and onFinished comes from onPostExecute, which AsyncTask also runs there.
     */
    public interface WifiSetupListener extends EventListener {
        void onProgress(int progress, String message);
        void onError(ErrorCode code, String message);
        void onFinished(boolean isSuccess);
    }

    /**
     * Passed to onError; each value matches exactly one reportError call in doInBackground or
     * restoreOriginalWifi.
     */
    public enum ErrorCode {
        InvalidSecurityType,    //　不正なセキュリティタイプ
        InvalidNetworkID,   //　不正なネットワークID
        NotFindConfig,  //　設定ファイルが見つからない
        Socket_UnknownHostExp,  //　ソケット UnknownHost例外
        Socket_IOExp,   //　ソケット IO例外
        Socket_SecurityExp, //　ソケット セキュリティ例外
        Socket_IllegalArgExp,   //　ソケット 不正な引数例外
        NotFindSSID,    //　指定されたSSIDが見つからない
        WifiStateDisable    //　WiFiが無効状態となっている
    }

    /**
     * Only scan results whose SSID equals this exact string are treated as the setup access point.
     */
    private final static String RASPI_SSID = "Pdcam-setting";
    /**
     * Passphrase for the setup access point; createConfiguration quotes it unless it is 64 hex
     * digits.
     */
    private final static String RASPI_KEY = "1234pdcam5678";

    private enum SecurityType {
        SECURITY_NONE,
        SECURITY_WEP,
        SECURITY_PSK,
        SECURITY_EAP,
    }

    /**
     * doInBackground returns one of these names as its result string; SecurityTypeError,
     * InvalidNetworkError and ProgressDialogIsCanceled all count as failure, because onPostExecute
     * compares only with Success.
     */
    private enum TaskResult {
        Success,
        Error,
        SecurityTypeError,
        InvalidNetworkError,
        ProgressDialogIsCanceled,
    }   //　タスクの結果

    private final boolean wpsMode;
    private final String ssid;
    private final String key;
    private final WifiManager wifiManager;
    private final ConnectivityManager connectivityManager;
    /**
     * Id returned by addNetwork for the setup network; it stays -1 until then, and
     * restoreOriginalWifi removes whatever id is held.
     */
    private int networkId = -1;
    private String originalSsid;    //　接続に変更に変更する前のSSID
    private WifiSetupListener listener;
    /**
     * Set from another thread to abort; volatile so the worker sees the change at its next check,
     * which comes between blocking steps rather than during a sleep.
     */
    public volatile boolean canceled = false;

    /**
     * The constructor records the SSID that is connected when the task is built, so it must be
     * created while the user's normal network is still active.
     */
    public RaspiWifiSettingTask(Context context, boolean wpsMode, String ssid, String key) {
        this.wpsMode = wpsMode;
        this.ssid = ssid;
        this.key = key;

        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        //　元のSSIDを取得する
        String tmpSsid = wifiManager.getConnectionInfo().getSSID();
        //　元のSSIDがnullか、文字数が１以下の場合
        if(tmpSsid == null || tmpSsid.length() <= 1) {
            tmpSsid = null;
        }
        // originalSsid keeps the form getSSID returns, usually wrapped in double quotes, which is
        // the same form WifiConfiguration.SSID uses, so restoreOriginalWifi can compare them
        // directly.
        originalSsid = tmpSsid;
    }

    @Override protected void onPreExecute() {}

    @Override
    protected String doInBackground(Void... voids) {
        TaskResult taskResult = TaskResult.Error;
        if(wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED){
            List<ScanResult> networks = findSetupNetworks();
            // Only the first match is used when several access points share the setup SSID.
            ScanResult foundNetwork = networks.size() > 0 ? networks.get(0) : null;
            if (foundNetwork != null) {

                reportProgress(10, "find SSID:" + foundNetwork.SSID);

                // The setup network must advertise PSK; anything else ends the task before a
                // network is added, so nothing needs restoring.
                if (!foundNetwork.capabilities.contains("PSK")) {
                    reportError(ErrorCode.InvalidSecurityType, "Invalid Security Type");
                    taskResult = TaskResult.SecurityTypeError;
                    return taskResult.name();
                }

                WifiConfiguration wifiConf = createConfiguration(foundNetwork, RASPI_KEY);

                // From Android N on, the new config's priority is raised to one above the highest
                // configured priority, in any list order; for example, existing priorities 0, 3
                // and 7 give 8.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    List<WifiConfiguration> listWifiConf = wifiManager.getConfiguredNetworks();
                    if(listWifiConf != null) {
                        for (WifiConfiguration tmpWifiConf : listWifiConf) {
                            if (wifiConf.priority <= tmpWifiConf.priority) {
                                wifiConf.priority = tmpWifiConf.priority + 1;
                            }
                        }
                        reportProgress(30, "wifiConf priority:" + wifiConf.priority);
                    }
                }
                // addNetwork returns -1 when the system rejects the config; the id is copied into
                // wifiConf so later updateNetwork calls target the same entry.
                networkId = wifiManager.addNetwork(wifiConf);
                wifiConf.networkId = networkId;
                Log.d("RaspiWifiSettingTask", "Network ID: " + networkId);
                if(networkId == -1) {
                    reportError(ErrorCode.InvalidNetworkID, "Invalid Network ID");
                    taskResult = TaskResult.InvalidNetworkError;
                    return taskResult.name();
                }
                List<WifiConfiguration> availableNetworks = wifiManager.getConfiguredNetworks();

                // Re-enables every saved network without selecting one and waits 5 s;
                // enableNetwork with true then selects the setup network and disables the others.
                for (WifiConfiguration network : availableNetworks) {
                    wifiManager.enableNetwork(network.networkId, false);
                }
                try{
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                //  start connect
                boolean enableNetwork = wifiManager.enableNetwork(this.networkId, true);
                Log.d("doInBackground", "enableNetwork(): " + enableNetwork+"\n");
                // If selection fails, the config is pushed again with updateNetwork and selection
                // is retried once, without checking the second result.
                if(!enableNetwork) {
                    wifiManager.updateNetwork(wifiConf);
                    wifiManager.enableNetwork(this.networkId, true);
                }
                //  start wait for connecting completion
                try{
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                WifiInfo info = wifiManager.getConnectionInfo();
                Log.d("doInBackground", "getConnectionInfo(): " + info.getSupplicantState()+"\n");
                // Polls until the supplicant reports COMPLETED, reselecting the setup network each
                // round of about 6 s. The only other exit is the canceled flag, which restores
                // the original network and returns Error.
                if (info.getSupplicantState() != SupplicantState.COMPLETED) {
                    while (info.getSupplicantState() != SupplicantState.COMPLETED) {
                        Log.d("RaspiWifiSettingTask", "progressDialogIsCanceled:" + this.canceled);
                        if(this.canceled) {
                            restoreOriginalWifi();
                            taskResult = TaskResult.Error;
                            return taskResult.name();
                        }
                        info = wifiManager.getConnectionInfo();
                        Log.d("doInBackground", "keep getConnectionInfo(): " + info.getSupplicantState() + " SSID: " + info.getSSID() + "\n");
                        try{
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        wifiManager.updateNetwork(wifiConf);
                        wifiManager.enableNetwork(this.networkId, true);
                        try{
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        info = wifiManager.getConnectionInfo();
                        Log.d("doInBackground", "retry getConnectionInfo(): " + info.getSupplicantState() + " SSID: " + info.getSSID() + "\n");
                    }
                }

                Socket socket = null;
                try {
                    reportProgress(20, "START Socket connection");
                    Log.d("RaspiWifiSettingTask", "START Socket connection");
                    Log.d("RaspiWifiSettingTask", "progressDialogIsCanceled:" + this.canceled);
                    // Cancellation is checked after each step from here on; each cancel path
                    // closes whatever stream or socket is already open before restoring the
                    // original network.
                    if(this.canceled) {
                        restoreOriginalWifi();
                        return TaskResult.ProgressDialogIsCanceled.name();
                    }

                    Network[] networks2 = null;
                    // Each network is inspected so the socket can be bound to a Wi-Fi one. If
                    // several are Wi-Fi, the last in the array wins; with none, the default
                    // SocketFactory is used, which routes over the system default network.
                    networks2 = connectivityManager.getAllNetworks(); // We must check all networks!!

                    int numNetwork = networks2.length;
                    SocketFactory socketFactory = SocketFactory.getDefault();
                    reportProgress(25, "num of networks: " + numNetwork);
                    Log.d("RaspiWifiSettingTask", "num of networks: " + numNetwork);
                    Log.d("RaspiWifiSettingTask", "progressDialogIsCanceled:" + this.canceled);
                    if(this.canceled) {
                        restoreOriginalWifi();
                        return TaskResult.ProgressDialogIsCanceled.name();
                    }
                    for (Network tmpNetwork : networks2) {
                        NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(tmpNetwork);
                        reportProgress(30, "Found Network");
                        Log.d("RaspiWifiSettingTask", "Found Network");
                        Log.d("RaspiWifiSettingTask", "progressDialogIsCanceled:" + this.canceled);
                        if(this.canceled) {
                            restoreOriginalWifi();
                            return TaskResult.ProgressDialogIsCanceled.name();
                        }
                        if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                            reportProgress(35, "...is Wifi.");
                            Log.d("RaspiWifiSettingTask", "...is Wifi." );
                            Log.d("RaspiWifiSettingTask", "progressDialogIsCanceled:" + this.canceled);
                            if(this.canceled) {
                                restoreOriginalWifi();
                                return TaskResult.ProgressDialogIsCanceled.name();
                            }

                            socketFactory = tmpNetwork.getSocketFactory();
                        }
                    }
                    // Connects to the camera's setup address (a setting, 192.168.0.20 unless set) and port.
                    socket = socketFactory.createSocket(System.getProperty("raspiwifi.setup.address", "192.168.0.20"), 34567);
                    reportProgress(40, "create Socket");
                    Log.d("RaspiWifiSettingTask", "create Socket");
                    Log.d("RaspiWifiSettingTask", "progressDialogIsCanceled:" + this.canceled);
                    if(this.canceled) {
                        socket.close();
                        restoreOriginalWifi();
                        return TaskResult.ProgressDialogIsCanceled.name();
                    }
                    DataOutputStream out = new DataOutputStream(socket.getOutputStream());

                    // Wire format: one byte, 1 or 0, for WPS mode. Only when it is 0 do an SSID
                    // length byte, the SSID bytes, a key length byte and the key bytes follow.
                    // writeByte keeps only the low 8 bits, so lengths are sent modulo 256, and
                    // writeBytes sends the low byte of each char; for example, a 9-char SSID sends
                    // 0x09 and then 9 bytes.
                    int   wpsModeNum = wpsMode ? 1 : 0;
                    out.writeByte(wpsModeNum);

                    reportProgress(45, "write WPS mode:" + ((wpsMode) ? "true" : "false"));
                    Log.d("RaspiWifiSettingTask", "write WPS mode:" + ((!wpsMode) ? "false" : "true"));
                    Log.d("RaspiWifiSettingTask", "progressDialogIsCanceled:" + this.canceled);
                    if(this.canceled) {
                        out.close();
                        socket.close();
                        restoreOriginalWifi();

                        return TaskResult.ProgressDialogIsCanceled.name();
                    }

                    if (!wpsMode) {
                        out.writeByte(ssid.length());
                        reportProgress(50, "write SSID length:" + ssid.length());
                        Log.d("RaspiWifiSettingTask", "write SSID length:" + ssid.length());
                        Log.d("RaspiWifiSettingTask", "progressDialogIsCanceled:" + this.canceled);
                        if(this.canceled) {
                            out.close();
                            socket.close();
                            restoreOriginalWifi();
                            return TaskResult.ProgressDialogIsCanceled.name();
                        }
                        out.writeBytes(ssid);
                        reportProgress(55, "write SSID:" + ssid);
                        Log.d("RaspiWifiSettingTask", "write SSID:" + ssid);
                        Log.d("RaspiWifiSettingTask", "progressDialogIsCanceled:" + this.canceled);
                        if(this.canceled) {
                            out.close();
                            socket.close();
                            restoreOriginalWifi();
                            return TaskResult.ProgressDialogIsCanceled.name();
                        }

                        out.writeByte(key.length());
                        reportProgress(60, "write KEY length:" + key.length());
                        Log.d("RaspiWifiSettingTask", "write KEY length:" + key.length());
                        Log.d("RaspiWifiSettingTask", "progressDialogIsCanceled:" + this.canceled);
                        if(this.canceled) {
                            out.close();
                            socket.close();
                            restoreOriginalWifi();
                            return TaskResult.ProgressDialogIsCanceled.name();
                        }
                        out.writeBytes(key);
                        reportProgress(70, "write KEY:" + key);
                        Log.d("RaspiWifiSettingTask", "write KEY:***");
                        Log.d("RaspiWifiSettingTask", "progressDialogIsCanceled:" + this.canceled);
                        if(this.canceled) {
                            out.close();
                            socket.close();
                            restoreOriginalWifi();
                            return TaskResult.ProgressDialogIsCanceled.name();
                        }
                    }


                    // The stream and socket are flushed and closed before restoring, because
                    // restoreOriginalWifi moves Wi-Fi away from the camera's network.
                    out.flush();
                    out.close();
                    socket.close();
                    reportProgress(85, "setting to original Wifi Conf");
                    Log.d("RaspiWifiSettingTask", "setting to original Wifi Conf");
                    Log.d("RaspiWifiSettingTask", "progressDialogIsCanceled:" + this.canceled);
                    restoreOriginalWifi();

                } catch (UnknownHostException u) {
                    // Each caught socket failure reports its own ErrorCode, restores the original
                    // network and returns Error.
                    reportError(ErrorCode.Socket_UnknownHostExp, "Socket <UnknownHostException>");
                    u.printStackTrace();
                    restoreOriginalWifi();
                    taskResult = TaskResult.Error;
                    return taskResult.name();
                } catch (IOException i) {
                    reportError(ErrorCode.Socket_IOExp, "Socket <IOException>");
                    i.printStackTrace();
                    restoreOriginalWifi();
                    taskResult = TaskResult.Error;
                    return taskResult.name();
                } catch (SecurityException s) {
                    reportError(ErrorCode.Socket_SecurityExp, "Socket <SecurityException>");
                    s.printStackTrace();
                    restoreOriginalWifi();
                    taskResult = TaskResult.Error;
                    return taskResult.name();
                } catch (IllegalArgumentException d) {
                    reportError(ErrorCode.Socket_IllegalArgExp, "Socket <IllegalArgumentException>");
                    d.printStackTrace();
                    restoreOriginalWifi();
                    taskResult = TaskResult.Error;
                    return taskResult.name();
                } finally {
                    // A failure after the socket opened leaves it open; closing it again is harmless.
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Reached only when the socket stage finished without an exception or a cancel.
                taskResult = TaskResult.Success;
                return taskResult.name();
            }
            else {
                // The scan found no access point named exactly RASPI_SSID; this path adds no
                // network, so nothing is restored.
                reportError(ErrorCode.NotFindSSID, "Cannot find SSID:Pdcam-setting");
            }
        }
        else {
            reportError(ErrorCode.WifiStateDisable, "Wifi State is Disable" );
        }
        taskResult = TaskResult.Error;
        return taskResult.name();
    }

    @Override
    protected void onPostExecute(String result) {
        if(listener != null){
            // result is never null here, because every return in doInBackground yields an enum
            // name.
            listener.onFinished(result.equals(TaskResult.Success.name()));
        }
    }

    public void setListener(WifiSetupListener listener){
        this.listener = listener;
    }

    /**
     * Looks up the saved config whose SSID equals originalSsid, disconnects, waits 5 s and
     * reconnects to it, then removes the setup network. With no match, including a null
     * originalSsid, it reports NotFindConfig but still removes the setup network. The blocking
     * sleeps total about 15 s with a match and 10 s without, all on the calling thread.
     */
    private void restoreOriginalWifi(){
        Log.d("ChangeToOrgSsid", "start: setting to original Wifi Conf");
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        WifiConfiguration originalConfig = null;
        for (WifiConfiguration tmpConfig : configuredNetworks) {
            if (tmpConfig.SSID.equals(this.originalSsid)) {
                originalConfig = tmpConfig;
                break;
            }
        }
        if(originalConfig != null) {
            wifiManager.disconnect();
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            wifiManager.enableNetwork(originalConfig.networkId, true);
        }
        else {
            reportError(ErrorCode.NotFindConfig, "Cannnot find raspConfig");
        }
        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        wifiManager.removeNetwork(this.networkId);
        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks in the order WEP, PSK, EAP, so a capabilities string listing both PSK and EAP counts
     * as PSK; for example, "[WPA2-PSK-CCMP][ESS]" gives SECURITY_PSK, and anything unmatched is
     * treated as open.
     */
    private static SecurityType getSecurityType(ScanResult result) {
        if (result.capabilities.contains("WEP"))
            return SecurityType.SECURITY_WEP;
        else if (result.capabilities.contains("PSK"))
            return SecurityType.SECURITY_PSK;
        else if (result.capabilities.contains("EAP"))
            return SecurityType.SECURITY_EAP;
        else
            return SecurityType.SECURITY_NONE;
    }

    /**
     * Builds a WifiConfiguration that is not yet saved, for one scan result, with the SSID wrapped
     * in double quotes as the framework expects. Every SecurityType value has its own case, and
     * EAP leaves key management unset.
     */
    public static WifiConfiguration createConfiguration(ScanResult result, String password) {
        WifiConfiguration conf = new WifiConfiguration();
        conf.SSID = "\"" + result.SSID + "\""; // Please note the quotes. String should contain ssid in quotes
        conf.hiddenSSID = false;
        SecurityType securityType = getSecurityType(result);

        switch (securityType) {
            case SECURITY_NONE:
                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;

            case SECURITY_WEP:
                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                if (password != null) {
                    int length = password.length();
                    // WEP-40, WEP-104, and 256-bit WEP (WEP-232?)
                    if ((length == 10 || length == 26 || length == 58) &&
                            password.matches("[0-9A-Fa-f]*")) {
                        // Exactly 10, 26 or 58 hex digits are taken as a raw hex key; any other
                        // password is quoted and used as ASCII.
                        conf.wepKeys[0] = password;
                    } else {
                        conf.wepKeys[0] = '"' + password + '"';
                    }
                }
                break;

            case SECURITY_PSK:
                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                if (password != null) {
                    // Exactly 64 hex digits is a raw PSK; any other passphrase is quoted, so
                    // abc12345 is stored as "abc12345" with the quotes.
                    if (password.matches("[0-9A-Fa-f]{64}")) {
                        conf.preSharedKey = password;
                    } else {
                        conf.preSharedKey = '"' + password + '"';
                    }
                }
                break;

            case SECURITY_EAP:
                Log.e("ContentValues", "EAP: Does not support");
                break;

            default:
                return null;
        }

        return conf;
    }

    /**
     * Starts a scan, waits a fixed 5 s, then reads whatever results the system holds, which may
     * come from an earlier scan; it returns each entry whose SSID equals RASPI_SSID.
     */
    private List<ScanResult> findSetupNetworks() {
        List<ScanResult> foundNetworks = new ArrayList<>();
        wifiManager.startScan();
        try{
            Log.d("searchRaspi(): ", "Waiting...");
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            Log.d("searchRaspi(): ","Waiting...ExceptionError!!!");
            e.printStackTrace();
        }
        List<ScanResult> results= wifiManager.getScanResults();
        for(int pos = 0; pos < results.size(); pos++ ) {
            if(results.get(pos).SSID.equals(RASPI_SSID)) {
                foundNetworks.add(results.get(pos));
            }
        }

        return foundNetworks;
    }

    /**
     * Calls the listener directly on the main thread. From any other thread it posts to a
     * main-looper Handler, so the callback runs later and the worker continues without waiting for
     * it.
     */
    private void reportError(final ErrorCode code, final String message) {
        if(listener != null) {
            if(Looper.myLooper() == Looper.getMainLooper()) {
                listener.onError(code, message);
            }else{
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(code, message);
                    }
                });
            }
        }
    }

    /**
     * Uses the same thread handling as reportError; both post to the one main looper, so progress
     * and error callbacks arrive in the order they were posted.
     */
    private void reportProgress(final int progress, final String message) {
        if(listener != null) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                listener.onProgress(progress, message);
            }
            else {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onProgress(progress, message);
                    }
                });
            }
        }
    }
}
