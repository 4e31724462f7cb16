package com.telvirix.thermalcameramanager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Client of one thermal camera, over TCP to port 7700 of the camera's address. The frame
 * constructor receives the camera's frame stream; the command constructor, with false, only sends
 * commands and receives their replies. Socket writes run on a writer thread of their own, so any
 * thread may send.
 *
 * Wire protocol: every message is a code byte and its body, in DataOutputStream's forms (big-endian
 * int, float and double, boolean as one byte, strings as writeUTF).
 * To the camera:
 *   'H' hello, first on every connection: boolean frames (the camera streams frames only if true)
 *   'F' run FFC
 *   'K' K Lepton: int case, int[4] thresholds, float[5][3] coefficients
 *   'W' W Lepton: int          'U' U Lepton: int
 *   'R' frame rate: byte, the FRAME_RATE ordinal
 *   'N' set camera name: string          'n' get camera name
 *   'S' Wi-Fi scan
 *   'I' Wi-Fi settings: boolean wps, string ssid, string key
 *   'C' CloudPi setting: string uid, string name          'c' get CloudPi info
 *   's' get Wi-Fi SSID
 *   'V' version request, 'T' status request, 'P' ping: no body, no reply
 * From the camera:
 *   'f' frame: int frameNumber, fpaTemp, housingTemp, atomTemp, ffcCount, uLepton, wLepton,
 *       caseLepton, trimTop, trimBottom, trimLeft, trimRight; boolean warmingUp; double roll, scale,
 *       offsetX, offsetY; 16 bytes module serial; int[4] thresholds; float[5][3] K; int[2] version;
 *       int width, int height and width * height unsigned shorts, the raw thermal values row by row
 *       in hundredths of a kelvin; int length and that many bytes, the natural-light JPEG
 *   'n' camera name: string
 *   'S' Wi-Fi scan: int count, then count times string ssid and int quality
 *   'c' CloudPi info: boolean enabled, string uid
 *   's' Wi-Fi SSID: string
 */
public class CameraControlThread extends Thread {
	public static final int PORT = 7700;
	private static final int CONNECT_TIMEOUT = 3000;
	/** A frame stream silent this long counts as lost. */
	private static final int FRAME_TIMEOUT = 5000;
	private static final String TAG = "CameraControlThread";

	public enum FRAME_RATE {
		HIGH, MIDDLE, LOW
	}

	/** The message's Object is the camera's address, for reconnecting. */
	public enum NotifyMessage {
		Disconnect, ConnectFailed
	}

	public interface NotifyListener {
		void notifyMessage(NotifyMessage message, Object msg);

		void deliverFrame(Bitmap natural, short[] raw, int width, int height, FrameData data);
	}

	public interface CommandListener {
		void onCameraName(String name);

		void onWifiScan(int size, String[] SSIDs, int[] qualities);

		void onDisconnected(String msg);

		void onCloudpiInfo(boolean isEnabled, String uid);

		void onWifiSsid(String ssid);
	}

	private interface Body {
		void write(DataOutputStream out) throws IOException;
	}

	private final String address;
	private final boolean frames;
	private final ExecutorService writer = Executors.newSingleThreadExecutor();
	private volatile Socket socket;
	private volatile DataOutputStream out;
	private volatile boolean connected = false;
	private volatile boolean closing = false;
	private volatile NotifyListener frameListener;
	private volatile CommandListener commandListener;

	public CameraControlThread(String address) {
		this(address, true);
	}

	public CameraControlThread(String address, boolean frames) {
		this.address = address;
		this.frames = frames;
	}

	public void setFrameListener(NotifyListener listener) {
		frameListener = listener;
	}

	public void setCommandListener(CommandListener listener) {
		commandListener = listener;
	}

	public boolean isConnected() {
		return connected;
	}

	@Override
	public void run() {
		socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(address, PORT), CONNECT_TIMEOUT);
			socket.setSoTimeout(frames ? FRAME_TIMEOUT : 0);
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			DataOutputStream stream = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			stream.writeByte('H');
			stream.writeBoolean(frames);
			stream.flush();
			out = stream;
			connected = true;
			while (!closing) {
				receive(in);
			}
		} catch (IOException e) {
			if (!closing) {
				Log.w(TAG, address + ": " + e);
				NotifyListener listener = frameListener;
				if (listener != null) {
					listener.notifyMessage(connected ? NotifyMessage.Disconnect : NotifyMessage.ConnectFailed, address);
				}
				CommandListener commands = commandListener;
				if (connected && commands != null) {
					commands.onDisconnected("Lost the connection to " + address);
				}
			}
		} finally {
			close();
			closeSocket();
		}
	}

	/** Ends the connection once the commands already sent are written; no callback follows. */
	public void close() {
		if (closing) {
			return;
		}
		closing = true;
		connected = false;
		writer.execute(new Runnable() {
			@Override
			public void run() {
				closeSocket();
			}
		});
		writer.shutdown();
	}

	public void terminate() {
		close();
	}

	private void closeSocket() {
		Socket s = socket;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				Log.d(TAG, "close: " + e);
			}
		}
	}

	private void receive(DataInputStream in) throws IOException {
		int code = in.readByte();
		CommandListener commands = commandListener;
		switch (code) {
			case 'f':
				receiveFrame(in);
				break;
			case 'n':
				String name = in.readUTF();
				if (commands != null) {
					commands.onCameraName(name);
				}
				break;
			case 'S':
				int count = in.readInt();
				String[] ssids = new String[count];
				int[] qualities = new int[count];
				for (int i = 0; i < count; i++) {
					ssids[i] = in.readUTF();
					qualities[i] = in.readInt();
				}
				if (commands != null) {
					commands.onWifiScan(count, ssids, qualities);
				}
				break;
			case 'c':
				boolean enabled = in.readBoolean();
				String uid = in.readUTF();
				if (commands != null) {
					commands.onCloudpiInfo(enabled, uid);
				}
				break;
			case 's':
				String ssid = in.readUTF();
				if (commands != null) {
					commands.onWifiSsid(ssid);
				}
				break;
			default:
				throw new IOException("Unknown message " + code);
		}
	}

	private void receiveFrame(DataInputStream in) throws IOException {
		FrameData data = new FrameData();
		data.frameNumber = in.readInt();
		data.fpaTemp = in.readInt();
		data.housingTemp = in.readInt();
		data.atomTemp = in.readInt();
		data.ffcCount = in.readInt();
		data.uLepton = in.readInt();
		data.wLepton = in.readInt();
		data.caseLepton = in.readInt();
		data.trimTop = in.readInt();
		data.trimBottom = in.readInt();
		data.trimLeft = in.readInt();
		data.trimRight = in.readInt();
		data.warmingUp = in.readBoolean();
		data.roll = in.readDouble();
		data.scale = in.readDouble();
		data.offsetX = in.readDouble();
		data.offsetY = in.readDouble();
		in.readFully(data.moduleSerial);
		for (int i = 0; i < 4; i++) {
			data.threLepton[i] = in.readInt();
		}
		for (int i = 0; i < 5; i++) {
			for (int j = 0; j < 3; j++) {
				data.kLepton[i][j] = in.readFloat();
			}
		}
		data.version[0] = in.readInt();
		data.version[1] = in.readInt();
		int width = in.readInt();
		int height = in.readInt();
		short[] raw = new short[width * height];
		for (int i = 0; i < raw.length; i++) {
			raw[i] = in.readShort();
		}
		byte[] jpeg = new byte[in.readInt()];
		in.readFully(jpeg);
		NotifyListener listener = frameListener;
		if (listener != null) {
			listener.deliverFrame(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length), raw, width, height, data);
		}
	}

	/** Queues a message for the writer thread; until connected, messages are dropped. */
	private void send(final int code, final Body body) {
		if (closing) {
			return;
		}
		writer.execute(new Runnable() {
			@Override
			public void run() {
				DataOutputStream stream = out;
				if (stream == null) {
					Log.w(TAG, "Not connected; dropped '" + (char) code + "'");
					return;
				}
				try {
					stream.writeByte(code);
					if (body != null) {
						body.write(stream);
					}
					stream.flush();
				} catch (IOException e) {
					Log.w(TAG, address + ": " + e);
				}
			}
		});
	}

	private void sendInt(int code, final int value) {
		send(code, new Body() {
			@Override
			public void write(DataOutputStream out) throws IOException {
				out.writeInt(value);
			}
		});
	}

	public void runFfc() {
		send('F', null);
	}

	/** The tables are copied now, as the caller goes on changing its own. */
	public void setKLepton(final int caseLepton, int[] thresholds, float[][] coefficients) {
		final int[] thre = thresholds.clone();
		final float[][] k = new float[5][];
		for (int i = 0; i < 5; i++) {
			k[i] = coefficients[i].clone();
		}
		send('K', new Body() {
			@Override
			public void write(DataOutputStream out) throws IOException {
				out.writeInt(caseLepton);
				for (int i = 0; i < 4; i++) {
					out.writeInt(thre[i]);
				}
				for (int i = 0; i < 5; i++) {
					for (int j = 0; j < 3; j++) {
						out.writeFloat(k[i][j]);
					}
				}
			}
		});
	}

	public void setWLepton(int value) {
		sendInt('W', value);
	}

	public void setULepton(int value) {
		sendInt('U', value);
	}

	public void setFrameRate(final FRAME_RATE rate) {
		send('R', new Body() {
			@Override
			public void write(DataOutputStream out) throws IOException {
				out.writeByte(rate.ordinal());
			}
		});
	}

	/** Sets the camera's name. */
	public void sendString(final String name) {
		send('N', new Body() {
			@Override
			public void write(DataOutputStream out) throws IOException {
				out.writeUTF(name);
			}
		});
	}

	public void sendGetCameraName() {
		send('n', null);
	}

	public void startWifiScan() {
		send('S', null);
	}

	public void sendRequestVersion() {
		send('V', null);
	}

	public void sendWifiSettings(final boolean wps, final String ssid, final String key) {
		send('I', new Body() {
			@Override
			public void write(DataOutputStream out) throws IOException {
				out.writeBoolean(wps);
				out.writeUTF(ssid);
				out.writeUTF(key);
			}
		});
	}

	public void sendPing() {
		send('P', null);
	}

	public void sendCloudPiSetting(final String uid, final String name) {
		send('C', new Body() {
			@Override
			public void write(DataOutputStream out) throws IOException {
				out.writeUTF(uid);
				out.writeUTF(name);
			}
		});
	}

	public void sendGetCloudpiInfo() {
		send('c', null);
	}

	public void sendGetWifiSsid() {
		send('s', null);
	}

	public void sendRequestStatus() {
		send('T', null);
	}
}
