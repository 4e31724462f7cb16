/*
 * Runs a camera settings screen that talks to one camera through a CameraControlThread. onCreate
 * reads CameraData from the intent, wires the buttons and opens a non-cancelable connect dialog,
 * while retrySearch looks for the camera's serial. When it is found, connectCamera opens the
 * thread and the connected listener requests the SSID, name and CloudPi info. Replies come back
 * through camListener and are applied on the main thread by the handler; once all three have
 * arrived the dialog closes. Each button then goes through applySetting, which sends one command
 * and either finishes with camData in the result or re-enables the screen.
 */
package com.telvirix.thermalcameramanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;
import java.util.Locale;

import app.camera.WifiListAdapter;

public class CameraSettingActivity extends Activity {
	/**
	 * Compared with elapsed milliseconds in retrySearch's onTimeout; searches repeat until more
	 * than this much time has passed since retrySearch began.
	 */
	private static final int CONNECT_TIMEOUT = 5 * 1000;
	private static final int BUSY_TIMEOUT = 5 * 1000;
	private CameraData camData;
	Handler handler;
	/**
	 * Set on the main thread by the matching update method, even when the reply is empty;
	 * isAllReceived needs all three before the connect dialog is closed.
	 */
	private boolean cloudpiReceived=false;
	private boolean ssidReceived=false;
	private boolean nameReceived=false;
	private ConnectedListener connectedListener;
	private CancelListener cancelListener;
	private ConnectTimeoutListener timeoutListener;
	private WifiListAdapter wifiAdapter;
	CameraControlThread camThread = null;
	/**
	 * Set by Cancel, by a successful connection, by timeout and by onDestroy; once true,
	 * retrySearch stops starting new searches.
	 */
	private boolean finishing = false;
	/**
	 * Each entry is {ssid, quality text}; the adapter reads this same list, so entries are added
	 * on the main thread through the handler.
	 */
	private List<String []> wifiEntries = new ArrayList<>();
	private ListView wifiListView;
	private AlertDialog connectDialog = null;
	private LinearLayout itemLayout;
	CameraSetting currentSetting = null;

	/**
	 * Commands for applySetting. WRITABLE_ERROR marks a failed connection, and the GET_ and scan
	 * values leave the screen open. The other values finish the activity once their command has
	 * been sent.
	 */
	protected enum CameraSetting {
		CAMERA_NAME,
		GET_CAMERA_NAME,
		WIFI_SETTING,
		WIFI_SCAN,
		CLOUDPI_SETTING,
		GET_CLOUDPI_INFO,
		GET_WIFI_SSID,
		DO_REBOOT,
		WRITABLE_ERROR;
	}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				setContentView(R.layout.dialog_camera_setting);
				setFinishOnTouchOutside(false);

				itemLayout = (LinearLayout) findViewById(R.id.layout_cam_setting_item);
				wifiListView = (ListView) findViewById(R.id.lvWifiList);
				handler = new Handler();

				Intent intent = getIntent();
				// camData may be null here, and then retrySearch runs the timeout path at once, so
				// the activity finishes with RESULT_CANCELED.
				camData = (CameraData) intent.getSerializableExtra("CameraSettingActivity.CamData");
				if(camData!=null){
					((EditText)findViewById(R.id.et_camsetting_name)).setText(camData.CameraName);
				}

				// Button for "Set Camera Name"
				findViewById(R.id.bt_set_name).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						applySetting(CameraSetting.CAMERA_NAME);
					}
				});
				// Button for "Do Wifi Scan"
				findViewById(R.id.bt_wifi_scan).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Button button = (Button)v;
						// The button's label doubles as its state: the scan label means no scan is
						// showing, so a press starts one and switches to the cancel label;
						// otherwise the list is hidden and emptied.
						if(button.getText().toString().equals(getResources().getString(R.string.cam_wifi_scan))) {
							button.setText(getResources().getString(R.string.cam_wifi_scan_cancel));
							applySetting(CameraSetting.WIFI_SCAN);
						} else {
							button.setText(getResources().getString(R.string.cam_wifi_scan));
							findViewById(R.id.layoutWifiList).setVisibility(View.GONE);
							wifiEntries.clear();
						}
					}
				});
				wifiAdapter = new WifiListAdapter(this, R.layout.wifi_list_item, wifiEntries);
				wifiListView.setAdapter(wifiAdapter);
				wifiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Index 0 of each entry is the SSID, as built in addWifiEntry.
						String[] entry = (String[]) ((ListView)parent).getItemAtPosition(position);
						String ssid = entry[0];
						EditText editText = (EditText)findViewById(R.id.et_camsetting_wifi_ssid);
						editText.setText(ssid);
						findViewById(R.id.layoutWifiList).setVisibility(View.GONE);
						wifiEntries.clear();
					}
				});
				// "Reset-WiFi" チェックボックス
				((CheckBox) findViewById(R.id.cbResetWifi)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Reset-WiFi and WPS both replace manual SSID/key entry, so checking one
						// hides the other box and the SSID and key inputs, and closes any open
						// scan list.
						if (isChecked) {
							findViewById(R.id.cbWPS).setVisibility(View.GONE);
							findViewById(R.id.layout_ssid_title).setVisibility(View.GONE);
							findViewById(R.id.layout_ssid).setVisibility(View.GONE);
							if(findViewById(R.id.layoutWifiList).getVisibility() == View.VISIBLE){
								((Button)findViewById(R.id.bt_wifi_scan)).setText(getResources().getString(R.string.cam_wifi_scan));
								findViewById(R.id.layoutWifiList).setVisibility(View.GONE);
								wifiEntries.clear();
							}
							findViewById(R.id.layoutWifiList).setVisibility(View.GONE);
							findViewById(R.id.txt_KEY).setVisibility(View.GONE);
							((EditText)findViewById(R.id.et_camsetting_wifi_key)).setEnabled(false);
							// INVISIBLE rather than GONE keeps the key field's space in the layout
							// while it is hidden.
							findViewById(R.id.et_camsetting_wifi_key).setVisibility(View.INVISIBLE);
						} else {
							CheckBox checkBox = (CheckBox)(findViewById(R.id.cbWPS));
							// Unchecking Reset-WiFi also clears WPS, so both boxes come back
							// unchecked and the manual SSID/key form is shown again.
							if (checkBox.isChecked()) {
								checkBox.setChecked(false);
							}
							checkBox.setVisibility(View.VISIBLE);
							findViewById(R.id.layout_ssid_title).setVisibility(View.VISIBLE);
							findViewById(R.id.layout_ssid).setVisibility(View.VISIBLE);
							findViewById(R.id.txt_KEY).setVisibility(View.VISIBLE);
							findViewById(R.id.et_camsetting_wifi_key).setVisibility(View.VISIBLE);
							((EditText)findViewById(R.id.et_camsetting_wifi_key)).setEnabled(true);
						}
					}
				});

				// "WPS" チェックボックス
				((CheckBox) findViewById(R.id.cbWPS)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if(isChecked) {
							findViewById(R.id.cbResetWifi).setVisibility(View.GONE);
							findViewById(R.id.layout_ssid_title).setVisibility(View.GONE);
							findViewById(R.id.layout_ssid).setVisibility(View.GONE);
							if(findViewById(R.id.layoutWifiList).getVisibility() == View.VISIBLE){
								((Button)findViewById(R.id.bt_wifi_scan)).setText(getResources().getString(R.string.cam_wifi_scan));
								findViewById(R.id.layoutWifiList).setVisibility(View.GONE);
								wifiEntries.clear();
							}
							findViewById(R.id.layoutWifiList).setVisibility(View.GONE);
							findViewById(R.id.txt_KEY).setVisibility(View.GONE);
							((EditText)findViewById(R.id.et_camsetting_wifi_key)).setEnabled(false);
							findViewById(R.id.et_camsetting_wifi_key).setVisibility(View.INVISIBLE);

						} else {
							CheckBox checkBox = (CheckBox)findViewById(R.id.cbResetWifi);
							if(checkBox.isChecked()) {
								checkBox.setChecked(false);
							}
							checkBox.setVisibility(View.VISIBLE);
							findViewById(R.id.cbResetWifi).setVisibility(View.VISIBLE);
							findViewById(R.id.layout_ssid_title).setVisibility(View.VISIBLE);
							findViewById(R.id.layout_ssid).setVisibility(View.VISIBLE);
							findViewById(R.id.txt_KEY).setVisibility(View.VISIBLE);
							findViewById(R.id.et_camsetting_wifi_key).setVisibility(View.VISIBLE);
							((EditText)findViewById(R.id.et_camsetting_wifi_key)).setEnabled(true);

						}
					}
				});

				// "Set Wifi" "Ssid" "Key" ここから
				// Button for "Set Wifi"
				findViewById(R.id.bt_set_wifi).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						applySetting(CameraSetting.WIFI_SETTING);
					}
				});
				// "Set CloudPi" 以下
				// Button for "Set CloudPi"
				findViewById(R.id.bt_set_cloudpi).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						applySetting(CameraSetting.CLOUDPI_SETTING);
					}
				});

				// Button for "Do Reboot"
				findViewById(R.id.bt_do_reboot).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showRebootDialog();
					}
				});

				// Button for "OK"
				findViewById(R.id.bt_camsetting_ok).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// OK searches for the serial again, for up to 3000, and uses a second,
						// short-lived control thread just to send a changed name. The result is
						// RESULT_OK with camData whether or not the camera was found.
						itemLayout.setEnabled(false);
						findViewById(R.id.progress_camconfig).setVisibility(View.VISIBLE);
						SearchDevice searchDevice = new SearchDevice(CameraSettingActivity.this);
						SearchDevice.DeviceInfo deviceInfo = searchDevice.findDeviceBySerial(camData.Serial, 3000);
						if (deviceInfo != null) {
							CameraControlThread camController = new CameraControlThread(deviceInfo.ipAddress, false);
							camController.start();
							// Busy-wait until the camera accepts commands, or its connection attempt
							// has ended; a camera that refuses gets no name.
							while (!camController.isConnected() && camController.isAlive()) {}
							String name = ((EditText)findViewById(R.id.et_camsetting_name)).getText().toString();
							// Only a connected camera whose name differs from camData gets the new
							// name, and camData is updated to match.
							if (camController.isConnected() && !camData.CameraName.equals(name)) {
								camController.sendString(name);
								camData.CameraName = name;
							}
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							camController.close();
						}

						findViewById(R.id.progress_camconfig).setVisibility(View.INVISIBLE);
						Intent resultIntent = new Intent();
						resultIntent.putExtra("CameraSettingActivity.CamData", CameraSettingActivity.this.camData);
						setResult(RESULT_OK, resultIntent);
						CameraSettingActivity.this.finish();
					}
				});
				// Button for "Cancel"
				findViewById(R.id.bt_camsetting_cancel).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Cancel also returns RESULT_OK with camData, which may already hold a
						// name read back from the camera by updateCameraName.
						Intent resultIntent = new Intent();
						resultIntent.putExtra("CameraSettingActivity.CamData", CameraSettingActivity.this.camData);
						setResult(RESULT_OK, resultIntent);
						CameraSettingActivity.this.finish();
					}
				});
				showConnectDialog();
		}

	/**
	 * All three listener fields are assigned before retrySearch runs, because with null camData
	 * retrySearch calls invokeTimeout straight away and needs timeoutListener to be set.
	 */
	private void showConnectDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(CameraSettingActivity.this);
		builder.setTitle(getResources().getString(R.string.dialog_cam_connect_title));
		builder.setNegativeButton(getResources().getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface _dialog, int which) {
				// Setting finishing first stops further search retries; the control thread exists
				// only if a connection was already started.
				finishing = true;
				if(camThread != null){
					camThread.close();
				}
				finish();
			}
		});
		// Only Cancel closes the dialog before the connection, so no setting is tried without one.
		builder.setCancelable(false);

		connectedListener = new ConnectedListener() {
			@Override
			public void onConnected() {
				// finishing ends the retry loop; the three GET commands are sent in turn, and
				// their replies arrive later through camListener.
				finishing = true;
				applySetting(CameraSetting.GET_WIFI_SSID);
				applySetting(CameraSetting.GET_CAMERA_NAME);
				applySetting(CameraSetting.GET_CLOUDPI_INFO);
			}
		};
		connectDialog = builder.create();
		connectDialog.show();

		cancelListener = new CancelListener() {
			@Override
			public void onCancelled() {
				// Runs once the SSID, name and CloudPi replies have all been handled; cancelling
				// the dialog exposes the settings screen.
				finishing = true;
				connectDialog.cancel();
			}
		};
		timeoutListener = new ConnectTimeoutListener() {
			@Override
			public void onConnectTimeout() {
				connectDialog.cancel();
				// onDisconnected shows the offline toast and finishes with RESULT_CANCELED.
				onDisconnected("CameraSettingActivity: connect timeout.");
			}
		};

		retrySearch(null);
	}

	/**
	 * The first search waits 1000 and each retry 3000. Elapsed time is only checked when a search
	 * reports a timeout, so giving up happens at the first timeout after CONNECT_TIMEOUT.
	 */
	private void retrySearch(final CameraSetting cmd) {
		// Without camera data there is no serial to search for: the timeout path runs at once.
		if (camData == null) {
			invokeTimeout();
			return;
		}
		final long startTime = System.currentTimeMillis();
		final SearchDevice searchDevice = new SearchDevice(this);
		Log.d("CameraSettingActivity", "serialNum: " + camData.Serial);
		searchDevice.setListener(new SearchDevice.SearchCallback() {
			@Override
			public void onDeviceFound(String addr, String hostName, String serial, String productName) {
				// connectCamera returns null on success, and applySetting ignores null. On
				// WRITABLE_ERROR it shows the connect error toast and finishes with
				// RESULT_CANCELED.
				CameraSetting result = connectCamera(addr);
				applySetting(result);
			}

			@Override
			public void onTimeout() {
				// finishing is set before the check below, so once time has run out no new search
				// is started.
				if (System.currentTimeMillis() - startTime > CONNECT_TIMEOUT) {
					Toast.makeText(CameraSettingActivity.this, getResources().getString(R.string.cam_offline), Toast.LENGTH_SHORT).show();
					finishing = true;
					invokeTimeout();
				}
				if (!finishing) {
					searchDevice.searchForSerial(camData.Serial, 3000);
				}
			}
		});
		searchDevice.searchForSerial(camData.Serial, 1000);
	}

	/**
	 * Polls isConnected with 1 ms sleeps and counts iterations. BUSY_TIMEOUT of 5000 iterations
	 * means at least 5 s. The connected listener runs only when the wait did not time out.
	 */
	private CameraSetting connectCamera(String ipAddr) {
		CameraSetting result = null;
		if (ipAddr != null) {
			camThread = new CameraControlThread(ipAddr, false);
			camThread.start();
			// The command listener routes the camera's replies to camListener.
			camThread.setCommandListener(camListener);
			int timer = 0;
			while (true) {
				if (camThread.isConnected()) {
					break;
				}
				try {
					Thread.sleep(1);
					timer += 1;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				if (timer >= BUSY_TIMEOUT) {
						Log.d("CameraControlThread", "Writable TIMEOUT");
					result = CameraSetting.WRITABLE_ERROR;
					break;
				}
			}
			Log.d("CameraControlThread", "camThread is Writable.");
			if (result == null) {
				invokeConnected();
			}
		} else {
			// A null address is treated like a connection that never became writable.
			result = CameraSetting.WRITABLE_ERROR;
		}
		return result;
	}

	private void invokeTimeout() {
		if (timeoutListener != null) {
			timeoutListener.onConnectTimeout();
		}
	}

	/**
	 * The reboot command is sent only after the user confirms; dismissing or Cancel sends nothing.
	 */
	private void showRebootDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(CameraSettingActivity.this);
		builder.setTitle(getResources().getString(R.string.cam_remove_title));
		builder.setMessage(getResources().getString(R.string.cam_reboot_confirmation));

		builder.setPositiveButton(getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface _dialog, int which) {
				applySetting(CameraSetting.DO_REBOOT);
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.str_cancel), null);
		builder.setCancelable(true);
		builder.create().show();
	}

	private void onDisconnected(String message) {
		// The handler was created in onCreate, so the toast is shown on the main thread whichever
		// thread calls this.
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(CameraSettingActivity.this, getResources().getString(R.string.cam_offline), Toast.LENGTH_SHORT).show();
			}
		});
		setResult(RESULT_CANCELED);
		finish();
	}

	private void invokeConnected() {
		if (connectedListener != null) {
			connectedListener.onConnected();
		}
	}

	private void invokeCancel() {
		if (cancelListener != null) {
			cancelListener.onCancelled();
		}
	}

	/**
	 * Passing null does nothing. Otherwise the screen is disabled while the command runs. ready
	 * decides the outcome: true finishes with a result, false re-enables the screen.
	 */
	private void applySetting(CameraSetting code) {
		boolean ready = false;
		if (code != null) {
			itemLayout.setEnabled(false);
			findViewById(R.id.progress_camconfig).setVisibility(View.VISIBLE);
			switch (code) {
				case CAMERA_NAME:
					String name = ((EditText)findViewById(R.id.et_camsetting_name)).getText().toString();
					// An unchanged name sends nothing and leaves ready false, so the screen stays
					// open.
					if (!camData.CameraName.equals(name)) {
						ready = true;
						camThread.sendString(name);
						camData.CameraName = name;
					}
					// Pauses the calling thread 1 s after the command, before the result is set.
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					break;
				// Request commands keep ready false; the reply is applied later by camListener.
				case GET_CAMERA_NAME:
					ready = false;
					camThread.sendGetCameraName();
					Log.d("GetCameraName", "sent get camera-name command.");
					break;
				case WIFI_SCAN:
					ready = false;
					camThread.startWifiScan();
					Log.d("WifiList", "sent wifi scan command.");
					Log.d("WifiList", "camThread is closed.");
					findViewById(R.id.layoutWifiList).setVisibility(View.VISIBLE);
					break;
				case WIFI_SETTING:
					boolean reset = ((CheckBox)findViewById(R.id.cbResetWifi)).isChecked();
					boolean wps = ((CheckBox)findViewById(R.id.cbWPS)).isChecked();
					String ssid = ((EditText)findViewById(R.id.et_camsetting_wifi_ssid)).getText().toString();
					int ssidLength = ssid.length();
					String key = ((EditText)findViewById(R.id.et_camsetting_wifi_key)).getText().toString();
					int keyLength = key.length();

					// With Reset-WiFi checked, the request-version command is sent and the SSID
					// and key are not checked.
					if (reset) {
						ready = true;
						camThread.sendRequestVersion();
					} else if (((ssidLength > 0) && (ssidLength <= 32) && (keyLength >= 8) && (keyLength <= 63) && (!ssid.matches(".*\\s+.*")) && (!key.matches(".*\\s+.*"))) | wps) {
							ready = true;
							camThread.sendWifiSettings(wps, ssid, key);
					} else {
						// The space warning is shown on its own. After it, only one length warning
						// appears: an empty SSID with key "abc" gives the SSID warning but no key
						// warning or yellow highlight.
						if(ssid.matches(".*\\s+.*") || key.matches(".*\\s+.*")) {
							Toast.makeText(getApplicationContext(), getResources().getString(R.string.cam_caution_spaces), Toast.LENGTH_LONG).show();
						}
						if(ssidLength <= 0 || ssidLength > 32) {
							Toast.makeText(getApplicationContext(), getResources().getString(R.string.cam_caution_ssid), Toast.LENGTH_LONG).show();
						}
						else if(keyLength < 8 || keyLength > 63) {
							Toast.makeText(getApplicationContext(), getResources().getString(R.string.cam_caution_pass), Toast.LENGTH_LONG).show();
							((EditText)findViewById(R.id.et_camsetting_wifi_key)).setBackgroundColor(Color.YELLOW);
						}
					}

					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					break;
				case CLOUDPI_SETTING:
					boolean enable = ((CheckBox)findViewById(R.id.checkBox)).isChecked();
					String uid = ((EditText)findViewById(R.id.et_camsetting_cpi_uid)).getText().toString();
					int uidLength = uid.length();
					String cpiName = ((EditText)findViewById(R.id.et_camsetting_name3)).getText().toString();
					int cpiNameLength = cpiName.length();

					// With CloudPi unchecked, a ping is sent and the screen finishes. When
					// checked, the UID must be exactly 20 characters and the name 4 to 10.
					// Otherwise nothing is sent, no warning is shown and the screen stays open.
					if (!enable) {
						ready = true;
						camThread.sendPing();
					} else if ((uidLength == 20) && ((cpiNameLength >= 4) && (cpiNameLength <= 10))) {
						ready = true;
						camThread.sendCloudPiSetting(uid, cpiName);
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					break;
				case GET_CLOUDPI_INFO:
					camThread.sendGetCloudpiInfo();
					Log.d("GetCloudpiInfo", "sent get cloudpi-info command.");
					Log.d("GetCloudpiInfo", "camThread is closed.");
					break;
				case GET_WIFI_SSID:
					camThread.sendGetWifiSsid();
					Log.d("GetWifiSsid", "sent get wifi-ssid command.");
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Log.d("GetWifiSsid", "camThread is closed.");
					break;
				// A confirmed reboot sends the request-status command and then finishes the
				// screen.
				case DO_REBOOT:
					ready = true;
					camThread.sendRequestStatus();
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					break;
				case WRITABLE_ERROR:
					ready = true;
					Toast.makeText(CameraSettingActivity.this, getResources().getString(R.string.toast_connect_error), Toast.LENGTH_SHORT).show();
					break;
			}
			findViewById(R.id.progress_camconfig).setVisibility(View.INVISIBLE);
			if (ready) {
				// A failed connection returns RESULT_CANCELED with no data; every other finishing
				// command returns camData.
				if (code == CameraSetting.WRITABLE_ERROR) {
					setResult(RESULT_CANCELED);
				} else {
					Intent resultIntent = new Intent();
					resultIntent.putExtra("CameraSettingActivity.CamData", CameraSettingActivity.this.camData);
					setResult(RESULT_OK, resultIntent);
				}
				CameraSettingActivity.this.finish();
			} else {
				itemLayout.setEnabled(true);
			}
		}
	}

	/**
	 * True only after all three replies requested in onConnected have been applied.
	 */
	private boolean isAllReceived() {
		return cloudpiReceived && ssidReceived && nameReceived;
	}

	/**
	 * Callbacks from the control thread. Each one forwards to a method that posts its UI work to
	 * the handler, or to onDisconnected, which posts its toast the same way.
	 */
	private CameraControlThread.CommandListener camListener = new CameraControlThread.CommandListener() {

		@Override
		public void onCameraName(String name) {
			Log.d("CameraName", "(" + name.length() + "): " + name);
			updateCameraName(name);
		}

		@Override
		public void onWifiScan(int size, String [] SSIDs, int [] qualities) {
			for (int n=0; n<size; n++) {
				// Quality is shown out of 70; for example, 42 becomes "42/70".
				addWifiEntry(SSIDs[n], String.format(Locale.JAPAN,"%d/70", qualities[n]));
				Log.d("WifiList", "ssid:" + SSIDs[n] + ", quality:" + qualities[n]);
			}
		}

		@Override
		public void onDisconnected(String msg) {
			Log.d("DisconnectE", "message: " + msg);
			CameraSettingActivity.this.onDisconnected(msg);
		}

		@Override
		public void onCloudpiInfo(boolean isEnabled, String uid) {
			Log.d("CloudpiInfo", (isEnabled?"on":"off") + ", uid:" + uid);
			updateCloudpi(isEnabled, uid);
		}

		@Override
		public void onWifiSsid(String ssid) {
			Log.d("WifiSsid", "(" + ssid.length() + "): " + ssid);
			updateWifiSsid(ssid);
		}
	};

	/**
	 * An empty name leaves the field and camData as they are, but still counts as received so the
	 * connect dialog can close.
	 */
	private void updateCameraName(final String name) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (name.length() > 0) {
					((EditText)findViewById(R.id.et_camsetting_name)).setText(name);
					camData.CameraName = name;
				}
				nameReceived = true;
				if (isAllReceived()) {
					invokeCancel();
				}
			}
		});
	}

	private void updateCloudpi(final boolean enable, final String uid) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				((CheckBox)findViewById(R.id.checkBox)).setChecked(enable);
				if (uid.length() > 0) {
					((EditText)findViewById(R.id.et_camsetting_cpi_uid)).setText(uid);
				}
				cloudpiReceived = true;
				if (isAllReceived()) {
					invokeCancel();
				}
			}
		});
	}

	/**
	 * Entries are built here but added on the main thread.
	 */
	private void addWifiEntry(String ssid, String qual) {
		// Index 0 is the SSID and index 1 the quality text. The list item click handler reads
		// entry[0].
		// Added on the main thread, where the list view reads it.
		final String []dat = {ssid, qual};
		handler.post(new Runnable() {
			@Override
			public void run() {
				wifiEntries.add(dat);
				wifiAdapter.notifyDataSetChanged();
			}
		});
	}

	private void updateWifiSsid(final String ssid) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// An empty SSID keeps the current field text but still marks the SSID as received.
				if (ssid.length() > 0) {
					((EditText)findViewById(R.id.et_camsetting_wifi_ssid)).setText(ssid);
				}
				ssidReceived = true;
				if (isAllReceived()) {
					invokeCancel();
				}
			}
		});
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops any pending retry, closes the control thread if one was started, and dismisses the
		// connect dialog so its window is not left behind the finished activity.
		finishing = true;
		if(camThread != null){
			camThread.close();
		}
		if (connectDialog != null) {
			connectDialog.dismiss();
		}
	}

	/**
	 * Single-method callbacks held in fields; the invoke methods check each for null before
	 * calling it.
	 */
	private interface ConnectedListener extends EventListener {
		void onConnected();
	}
	private interface CancelListener extends EventListener {
		void onCancelled();
	}
	private interface ConnectTimeoutListener extends EventListener {
		void onConnectTimeout();
	}
}
