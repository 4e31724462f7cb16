/*
 * Finds devices on the local network over UDP. One thread repeatedly broadcasts each local
 * non-loopback IPv4 address from and to port 7777. Another thread listens on port 8888 for
 * replies, parses each into an address, name, serial number and connection type, and reports it
 * through a SearchCallback. The volatile mScanning flag is shared by both threads and the caller,
 * and clearing it makes both loops stop at their next check. Before starting a new pair of
 * threads, startSearch waits until both static thread fields are null again. Device results are
 * posted to the main looper, except during the blocking findDeviceBySerial, when they are
 * delivered on the receiving thread.
 */
package com.telvirix.thermalcameramanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.List;

public class SearchDevice {

    // 通知設定インターフェース
    public interface SearchCallback extends EventListener {
        // デバイスが見つかったときのコールバック
        void onDeviceFound(String ipAddress, String hostname, String serialNum, String connectType);

        // タイムアウトになったときのコールバック
        void onTimeout();
    }

    // インターフェースに対する処理インスタンス
    private SearchCallback listener;

    // 検索のタイムアウト時間(ms)
    private final int searchTimeout = 15000;

    // アプリのコンテキスト情報
    private Context context = null;

    // 現在の動作状態
    private volatile boolean mScanning = false;

    // 検索動作の種類
    private enum SearchType  {
        /**
         * Every parsed reply is reported to the listener.
         */
        All,        // すべて
        /**
         * Only a reply whose serial equals mSerialFilter is reported, and the first such match
         * ends the search.
         */
        ForSerial,  // シリアル番号の指定
    }
    /**
     * Written by searchAll or searchForSerial before the threads start, then read by the receiving
     * thread for each reply.
     */
    private SearchType mSearchType = SearchType.All;

    // 指定されたシリアル番号
    private String mSerialFilter = "";

    // ブロックを行うか
    private boolean mBlocking = false;

    // デバイス情報クラス
    public class DeviceInfo {
        /**
         * Holds the address text from the reply payload, not the packet's source address.
         */
        final String ipAddress;         // IPアドレス
        final String hostname;          // ホスト名
        final String serialNumber;      // シリアル番号
        final String connectionType;    // 接続方式

        public DeviceInfo(String ipAddress, String hostname, String serialNum, String connectType) {
            this.ipAddress      = ipAddress;
            this.hostname       = hostname;
            this.serialNumber   = serialNum;
            this.connectionType = connectType;
        }
    }

    // スレッドシステムを生成
    private static volatile Thread receiveThread = null;     // デバイスからの返答を処理するスレッド
    /**
     * Static, so they are shared by every SearchDevice instance; each thread sets its own field
     * back to null when its run method returns.
     */
    private static volatile Thread multicastThread = null;   // 検索要求UDPを列挙したIPアドレスからブロードキャストさせるスレッド


    /**
     * コンストラクター
     */
    public SearchDevice(Context context) {
        this.context = context;
    }

    /**
     * 前回の検索の終了を待ってから検索を開始する
     * @param millisTimeout タイムアウト時間（ミリ秒）
     */
    private void startSearch(final Integer millisTimeout) {
        // 検索開始処理
        if (mScanning) {
            // まだ検索が継続していたときの注意表示
            Log.d("SearchDeviceLog", "+++++ Haven't finished previous search (mScanning == true) +++++");
        }
        // Clearing the flag asks any earlier pair of threads to leave their loops; the spin below
        // then waits until both have cleared their static fields.
        mScanning = false;

        // Stays true only if no wait was needed, so the start and end wait messages are each
        // logged at most once.
        boolean isFirstMsg = true;
        while (true) {
            if ((receiveThread == null) && (multicastThread == null)) {
                break;
            } else {
                if (isFirstMsg) {
                    Log.d("SearchDeviceLog", "+++++ Waiting for finishing previous search (start) +++++");
                }
                isFirstMsg = false;
            }
        }
        if (!isFirstMsg) {
            Log.d("SearchDeviceLog", "+++++ Waiting for finishing previous search (end) +++++");
        }
        Log.d("SearchDeviceLog", "-----------------------Search Start!!-----------------------");

        // Must be true before the new threads run, otherwise their loops would see the cleared
        // flag and exit after the first pass.
        mScanning = true;

        // 受信処理スレッド立ち上げ
        if (receiveThread == null) {
            receiveThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    receiveReplies(millisTimeout);

                    Log.d("SearchDeviceLog", "UDP received thread is ended.");

                    // Resetting the field when the loop ends is what lets a later startSearch get
                    // past its wait.
                    receiveThread = null;
                }
            });
            receiveThread.start();
        }

        // ブロードキャスト送信スレッド立ち上げ
        if (multicastThread == null) {
            multicastThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The sender has its own limit of twice millisTimeout, but it normally stops
                    // earlier because the receiver clears mScanning on timeout or match.
                    sendBroadcastProbes(millisTimeout);

                    Log.d("SearchDeviceLog", "UDP multicast thread is ended.");

                    multicastThread = null;
                }
            });
            multicastThread.start();
        }
    }

    /**
     * デバイス検出のコールバック
     */
    private void notifyDevice(final String ipAddress, final String hostname, final String serialNum, final String connectType) {
        if (listener != null) {
            // Off the main thread the callback is posted to the main looper. In blocking mode it
            // runs directly on the receiving thread, so findDeviceBySerial's array is filled
            // before mScanning is cleared after a match.
            if ((Looper.myLooper() != Looper.getMainLooper()) && (!mBlocking)) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDeviceFound(ipAddress, hostname, serialNum, connectType);
                    }
                });
            } else {
                listener.onDeviceFound(ipAddress, hostname, serialNum, connectType);
            }
        }
    }

    /**
     * 自身のIPv4アドレス(ループバック以外)を列挙する
     */
    private List<InetAddress> getLocalIpv4Addresses() {
        try {
            List<InetAddress> localAddresses = new ArrayList<InetAddress>();
            for (Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces(); networkInterfaces.hasMoreElements(); ) {
                NetworkInterface nInterface = networkInterfaces.nextElement();
                for (Enumeration<InetAddress> iNetAddresses = nInterface.getInetAddresses(); iNetAddresses.hasMoreElements(); ) {
                    InetAddress iNetAddress = iNetAddresses.nextElement();
                    // Keeps only non-loopback IPv4 addresses; each one gets its own probe socket
                    // in sendBroadcastProbes.
                    if (!iNetAddress.isLoopbackAddress() && (iNetAddress instanceof Inet4Address) && (iNetAddress.getHostAddress() != null)) {
                        localAddresses.add(iNetAddress);
                    }
                }
            }
            return localAddresses;
        } catch (SocketException exception) {
            // On failure the method returns null rather than an empty list.
            return null;
        }
    }

    /**
     * BUFFER_SIZE分のデータを受信する
     *     0-15    : デバイスのIPアドレス
     *     16      : デバイスの接続方式
     *                 0     : WiFi
     *                 15    : Ethernet
     *                 その他 : USB
     *     17      : デバイス名(ホスト名)のバイト数
     *     18~     : デバイス名
     *     その次   : シリアル番号のバイト数
     *     その次~  : シリアル番号
     */
    private void receiveReplies(final Integer millisTimeout) {
        // タイムアウト処理のため開始日時を記録
        long startTime = System.currentTimeMillis();

        // 受信ループ
        while (true) {
            // タイムアウト処理
            if (System.currentTimeMillis() - startTime > millisTimeout) {
                // 規定時間よりも長時間経過したときはタイムアウト
                Log.d("SearchDeviceLog", "-----------------------Time Out!!(2)----------------------");
                mScanning = false;
                notifyTimeout();
                break;
            }

            // 受信処理
            DatagramSocket udpSocket = null;
            try {
                // ソケット作成
                udpSocket = new DatagramSocket(null);
                udpSocket.setReuseAddress(true);
                // A fresh socket is bound to fixed port 8888 for every reply, with address reuse
                // enabled so the rebind succeeds right after the previous close.
                udpSocket.bind(new InetSocketAddress(8888));

                // 受信パケットを作成
                final int BUFFER_SIZE = 1024;
                byte[] buffer = new byte[BUFFER_SIZE];
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

                // 呼び出し元に指定されたミリ秒数の残りをセット
                udpSocket.setSoTimeout((int) Math.max(1, millisTimeout - (System.currentTimeMillis() - startTime)));

                // 受信待ち状態に入る
                udpSocket.receive(packet);

                // 受信データを取得
                final byte[] replyBuffer = packet.getData();
                final int replyLength = packet.getLength();
                // 18 bytes is the fixed header: 16 address bytes, the type byte and the
                // name-length byte.
                if (replyLength < 18) {
                    udpSocket.close();
                    throw new IOException("Reply is too short: " + replyLength);
                }

                // IPアドレスの情報
                final String receivedIpaddr = (new String(replyBuffer, 0, 16)).trim();
                // 送信元アドレスと受信データ内のアドレスを比較
                String  tmpRecIpaddrStr = packet.getAddress().getHostAddress();
                // The comparison is only logged; the address reported to the listener is always
                // the one inside the payload.
                if (receivedIpaddr.equals(tmpRecIpaddrStr)) {
                    Log.d("recUDP","tmpRecIpaddrStr="+tmpRecIpaddrStr+", equal");
                } else {
                    Log.d("recUDP","tmpRecIpaddrStr="+tmpRecIpaddrStr+", differ");
                }

                // 接続方式の情報
                final int connectInfo = (int)replyBuffer[16];
                final String  connectType;

                switch (connectInfo) {
                    case 0:  connectType = context.getResources().getString(R.string.device_connect_type_wifi); break;
                    case 15: connectType = context.getResources().getString(R.string.device_connect_type_ethernet); break;
                    default: connectType = context.getResources().getString(R.string.device_connect_type_usb); break;
                }

                final int device_name_length = (int)replyBuffer[17];
                Log.d("SearchDeviceLog", "receiveData:hostname_length:" + device_name_length + ".\n");
                // The check ensures the serial-length byte at index 18 + n lies inside the reply.
                // For example, a 30-byte reply with n = 12 is rejected, because that byte would
                // sit at index 30.
                if (device_name_length < 0 || 18 + device_name_length >= replyLength) {
                    udpSocket.close();
                    throw new IOException("Invalid hostname length: " + device_name_length);
                }

                // 製品名(ホスト名)の情報
                int startIdx = 18;
                final String hostname = (new String(replyBuffer,startIdx, device_name_length)).trim();
                Log.d("SearchDeviceLog", "receiveData:hostname:" + hostname + ".\n");

                // シリアル番号の情報
                startIdx += device_name_length;
                final int serial_num_length = (int)replyBuffer[startIdx];
                Log.d("SearchDeviceLog", "receiveData:serialNumLength:" + serial_num_length + ".\n");
                ++startIdx ;
                // startIdx now points at the first serial byte. For example, with a 5-byte name,
                // startIdx is 24, and a 6-byte serial needs replyLength of at least 30.
                if (serial_num_length < 0 || startIdx + serial_num_length > replyLength) {
                    udpSocket.close();
                    throw new IOException("Invalid serial number length: " + serial_num_length);
                }
                final String serialNumber = (new String(replyBuffer,startIdx, serial_num_length)).trim();
                Log.d("SearchDeviceLog", "receiveData:serialNum:" + serialNumber + ".\n");

                switch (mSearchType) {
                    case All: {
                        // すべて表示のときの処理
                        notifyDevice(receivedIpaddr, hostname, serialNumber, connectType);
                        break;
                    }

                    case ForSerial: {
                        // 指定シリアルでの検索のときの処理
                        if (mSerialFilter.equals(serialNumber)) {
                            notifyDevice(receivedIpaddr, hostname, serialNumber, connectType);
                            // Clearing the flag stops this loop after the socket closes, and stops
                            // the sender at its next check.
                            mScanning = false;
                        }
                        break;
                    }
                }

                udpSocket.close();
            } catch (SocketTimeoutException e) {
                /* 指定したmsの間に返信無し */
                Log.d("SearchDeviceLog", "-----------------------Time Out!!(1)-----------------------");
                // No reply arrived in the remaining time, so the search ends and onTimeout is
                // delivered. The sender also stops, because mScanning is now false.
                mScanning = false;
                notifyTimeout();
                break;
            } catch (SocketException e) {
                // Socket and I/O errors, including the malformed-reply exceptions thrown above,
                // are only logged; the loop then opens a new socket with the recomputed remaining
                // time.
                Log.d("SearchDeviceLog", "SocketException.\n");
            } catch (SecurityException e) {
                Log.d("SearchDeviceLog", "SecurityException.\n");
            } catch (IOException e) {
                Log.d("SearchDeviceLog", "IOException.\n");
            } finally {
                if (udpSocket != null) {
                    udpSocket.close();
                }
            }

            // 処理の終了判定
            if (!mScanning) {
                break;
            }
        }
    }

    /**
     * デバイス検出のタイムアウト時のコールバック
     */
    private void notifyTimeout() {
        if (listener != null) {
            // Unlike notifyDevice, this posts to the main looper whenever it runs off the main
            // thread, even in blocking mode.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                listener.onTimeout();
            } else {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onTimeout();
                    }
                });
            }
        }
    }

    /**
     * 検索が停止されるかタイムアウトするまで検索要求をブロードキャストし続ける
     */
    private void sendBroadcastProbes(final Integer millisTimeout) {
        // タイムアウト処理のため開始日時を記録
        long startTime = System.currentTimeMillis();

        // 送信処理スレッド
        while (true) {
            boolean allClear = true;

            // タイムアウト処理
            if (System.currentTimeMillis() - startTime > 2 * millisTimeout) {
                // 規定時間よりも長時間経過したときはタイムアウト
                Log.d("SearchDeviceLog", "-----------------------Time Out!!(3)----------------------");
                break;
            }

            // ブロードキャスト送信処理
            // ループでの送信
            for (InetAddress iNetAddress : getLocalIpv4Addresses()) {
                String myAddress = iNetAddress.getHostAddress();
                Log.d("SearchDeviceLog", "MyAddress:" + myAddress + ".\n");

                DatagramSocket udpSocket = null;
                try {
                    // ソケット作成
                    udpSocket = new DatagramSocket(null);
                    udpSocket.setBroadcast(true);
                    udpSocket.setReuseAddress(true);
                    // Binding to each local address sends that probe out through the matching
                    // interface, with 7777 as its source port.
                    udpSocket.bind(new InetSocketAddress(iNetAddress, 7777));

                    // The payload is the sender's own dotted-quad address; its character count
                    // equals its byte count because the text is ASCII.
                    DatagramPacket packet = new DatagramPacket(
                            myAddress.getBytes(),
                            myAddress.length(),
                            InetAddress.getByName(System.getProperty("searchdevice.probe.address", "255.255.255.255")),
                            7777
                            );

                    udpSocket.send(packet);
                    udpSocket.close();
                } catch (SocketException e) {
                    Log.d("SearchDeviceLog", "SocketException.\n");
                } catch (SecurityException e) {
                    Log.d("SearchDeviceLog", "SecurityException.\n");
                } catch (IOException e) {
                    Log.d("SearchDeviceLog", "IOException.\n");
                } finally {
                    if (udpSocket != null) {
                        udpSocket.close();
                    }
                }
            }

            // 処理の終了判定
            if (!mScanning) {
                allClear = true;
            } else {
                allClear = false;
            }
            // 検索が停止されたときには終了処理
            if (allClear) {
                break;
            }

            // 一時停止
            try {
                long sleeptime = System.currentTimeMillis();
                // Probe rounds are spaced 1.5 s apart; an interrupt only logs and moves on to the
                // check below.
                Thread.sleep(1500);
                Log.d("SearchDeviceLog", "------------------" + (System.currentTimeMillis() - sleeptime));
            } catch (InterruptedException e) {
                Log.d("SearchDeviceLog", "Error!!-----------" + e.getMessage());
            }

            // 処理の終了判定
            if (!mScanning) {
                // Checking again after the sleep keeps a stop that happened during the pause from
                // triggering one more round of probes.
                break;
            }
        }
    }

    /**
     * すべてのデバイスを検出するモード
     */
    public void searchAll(final Integer millisTimeout) {
        // 指定シリアルをクリア，オールモードを設定
        mSerialFilter = "";
        // Clearing the filter keeps a serial from an earlier searchForSerial from lingering.
        mSearchType = SearchType.All;

        // 検索開始
        startSearch(millisTimeout);
    }

    /**
     * 指定されたシリアル番号のデバイスを検出するモード
     */
    public void searchForSerial(final String serialNum, final Integer millisTimeout) {
        // 指定シリアルを設定，指定シリアルモードを設定
        mSerialFilter = serialNum;
        mSearchType = SearchType.ForSerial;

        // 検索開始
        startSearch(millisTimeout);
    }

    /**
     * 指定されたシリアル番号のデバイスを検出して，その情報を返す（ブロック動作）
     */
    public SearchDevice.DeviceInfo findDeviceBySerial(final String serialNum, Integer timeout) {
        // 後にここから検出されたIPアドレスなどの情報が入る
        final String[] deviceData = new String[4];

        // 受信時のコールバックを設定
        listener = new SearchCallback() {
            @Override
            public void onDeviceFound(String ipAddress, String hostname, String serialNum, String connectType) {
                deviceData[0] = ipAddress;
                deviceData[1] = hostname;
                deviceData[2] = serialNum;
                deviceData[3] = connectType;
            }

            @Override
            public void onTimeout() {
                deviceData[0] = null;
            }
        };
        // Makes notifyDevice call the listener directly on the receiving thread, so the array is
        // filled before mScanning drops.
        mBlocking = true;

        // 指定シリアルでの検索の開始
        searchForSerial(serialNum, timeout);

        // 検索が終了するまで待ち受け
        String str = "Waiting for being over the scanning.";
        //可視化のログ
        Log.d("SearchDeviceLog", str);
        // Spins until a match or the timeout clears mScanning; startSearch has already set it true
        // before returning, so the loop cannot exit before the search begins.
        while (true) {
            if (mScanning){
                continue;
            }
            Log.d("SearchDeviceLog", "Scanning is over.");
            break;
        }
        mBlocking = false;

        // deviceData[0] stays null unless a matching reply was received.
        if (deviceData[0] == null) {
            // 候補が見つからなかったのでnullを返す
            return null;
        } else {
            // 候補が見つかったことを表すために値を返す
            return new SearchDevice.DeviceInfo(
                    deviceData[0],
                    deviceData[1],
                    deviceData[2],
                    deviceData[3]
                    );
        }
    }

    /**
     * 自動的に終了する場合もあるので，明示的に終了するときはこれを呼ぶ
     */
    public void stopSearch (){
        Log.d("SearchDeviceLog", "-----------------------Search Stop!!-----------------------");

        // 処理終了条件を満たしてスレッドの終了を待つ
        mScanning = false;
        // join()の割り込み例外を捕捉する
        try {
            // 送信スレッドの終了待ち（スレッドが自分でnullにしても読んだものを待つ）
            Thread sender = multicastThread;
            // Copied to a local variable because the thread may set the static field to null
            // itself during the join.
            if (sender != null) {
                Log.d("SearchDeviceLog", "udpmuliticastThread.join() start");
                sender.join();
                multicastThread = null;
            }

            // 受信スレッドの終了待ち
            Thread receiver = receiveThread;
            if (receiver != null){
                Log.d("SearchDeviceLog", "udpreceiveThread.join() start");
                // The receiver can block inside receive until its socket timeout expires, so this
                // join may wait up to the remaining search time.
                receiver.join();
                receiveThread = null;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
     * コールバック指定用セッター
     */
    public void setListener(SearchCallback listener) {
        this.listener = listener;
    }
}
