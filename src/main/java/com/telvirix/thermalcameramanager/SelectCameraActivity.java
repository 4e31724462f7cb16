/*
 * Shows the saved list of thermal cameras and lets the user connect to one, edit its settings,
 * remove it, add a new one, or connect directly by a typed IPv4 address. The list is stored in
 * SharedPreferences as Gson JSON and loaded in onCreate. Every later change ends in
 * refreshCameraList, which redraws the ListView and writes the whole list back. Child screens are
 * started with startActivityForResult, and onActivityResult uses the request code to either append
 * the returned CameraData or replace the entry with the same Serial. The color mode and relay flag
 * sit in a separate preferences file and are passed to the camera screen as extras.
 */
package com.telvirix.thermalcameramanager;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.camera.CameraListAdapter;

import java.util.ArrayList;
import java.util.List;

public class SelectCameraActivity extends Activity {
	private enum ColorMode {
		Normal, Adapt
	}
	/**
	 * Each request code links a startActivityForResult call to its branch in onActivityResult;
	 * requestCodeNone is also the code onResume uses for the permission request.
	 */
	private final int requestCodeNone = 0;
	private final int requestCodeCamera = 1;
	private final int requestCodeCameraSetting = 2;
	private final int requestCodeUnused = 3;
	private final int requestCodeAddCamera = 4;
	private final int requestCodeRelayConfig = 5;

	/**
	 * The camera list is kept in its own preferences file, apart from the settings file below, so
	 * saving one never rewrites the other.
	 */
	String cameraPrefsName = "SelectCameraActivity";
	String cameraListKey = "SelectCameraActivity.CameraList";

	String settingPrefsName = "SelectCameraActivity.Setting";
	String colorModeKey = "SelectCameraActivity.ColorMode";
	/**
	 * Adapt is both the default and the fallback when the saved name matches no constant.
	 */
	ColorMode colorMode = ColorMode.Adapt;
	String enableUsbRelayKey = "SelectCameraActivity.enableUsbRelay";
	private boolean enableUsbRelay = false;

	/**
	 * Handed to the adapter in onCreate; later code only changes it in place (add, set, remove)
	 * and then calls refreshCameraList.
	 */
	private ArrayList<CameraData> cameraList;
	// Camera List Adapter
	private CameraListAdapter cameraAdapter;

	private Context context;

	/** カメラ追加画面起動 **/
	private void startAddCameraActivity() {
		Intent intent = null;
		intent = new Intent(context, AddCameraActivity.class);
		// The current list is sent in the same JSON form that saveCameraList stores; the new
		// camera comes back under requestCodeAddCamera.
		intent.putExtra("AddCameraActivity.putCameraList", new Gson().toJson(this.cameraList));
		this.startActivityForResult(intent, this.requestCodeAddCamera);
	}

	private void openCameraSetting(int position) {
		Intent intent = null;

		intent = new Intent(context, CameraSettingActivity.class);

		// CameraData travels as a Serializable extra; the edited copy comes back and is matched to
		// its list entry by Serial.
		intent.putExtra("CameraSettingActivity.CamData", this.cameraList.get(position));
		this.startActivityForResult(intent, this.requestCodeCameraSetting);
	}

	private void openCamera(int position) {
		Intent intent = null;

		intent = new Intent(context, CameraActivity.class);

		intent.putExtra("CameraActivity.CamData", this.cameraList.get(position));
		// The mode is sent as its enum name, e.g. "Adapt", which the receiver must parse.
		intent.putExtra("CameraActivity.ColorMode", this.colorMode.name());
		intent.putExtra("CameraActivity.enableUsbRelay", this.enableUsbRelay);
		this.startActivityForResult(intent, this.requestCodeCamera);
	}

	// loadCameraList
	private void loadCameraList() {
		// SharedPreferencesを取得
		SharedPreferences pref = null;
		ArrayList<CameraData> camList = null;

		pref = this.getSharedPreferences(this.cameraPrefsName, 0);

		// On first run nothing is saved, so getString returns null and Gson.fromJson returns null;
		// onCreate then swaps in an empty list.
		String listJson = pref.getString(this.cameraListKey, null);
		camList = new Gson().fromJson(listJson, new TypeToken<List<CameraData>>() {
		}.getType());
		this.cameraList = camList;
	}

	private void loadColorMode() {
		// color mode
		SharedPreferences pref = this.getSharedPreferences(this.settingPrefsName, 0);
		// A missing key yields "Adapt"; a stored string that names no constant makes valueOf
		// throw, and the catch falls back to Adapt.
		String colormodeString = pref.getString(this.colorModeKey, ColorMode.Adapt.name());
		try {
			this.colorMode = ColorMode.valueOf(colormodeString);
		} catch (IllegalArgumentException e) {
			this.colorMode = ColorMode.Adapt;
		}
		// USB Relay Enable
		this.enableUsbRelay = pref.getBoolean(this.enableUsbRelayKey, false);
		this.enableUsbRelay = false; // always disabled
	}

	private void confirmRemoveCamera(int position) {
		// 確認ダイアログ
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setTitle(this.getResources().getString(R.string.cam_remove_title));
		ab.setMessage(this.getResources().getString(R.string.cam_remove_confirmation));
		ab.setNegativeButton(this.getResources().getString(R.string.str_cancel), null);
		ab.setCancelable(true);

		// The item is removed only when OK is pressed, at the position captured when the dialog
		// opened; Cancel and back only dismiss the dialog.
		ab.setPositiveButton(this.getResources().getString(R.string.str_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				cameraList.remove(position);
				refreshCameraList();
			}
		});

		AlertDialog ad = ab.create();
		ad.show();
	}

	/**
	 * Writes the relay flag along with the color mode because both live in the settings file; both
	 * the color toggle and the relay result call it.
	 */
	private void saveColorMode() {
		SharedPreferences pref = this.getSharedPreferences(this.settingPrefsName, 0);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(this.colorModeKey, this.colorMode.name());
		editor.putBoolean(this.enableUsbRelayKey, this.enableUsbRelay);
		// apply updates the in-memory preferences at once and writes to disk in the background.
		editor.apply();
	}

	/** カメラリスト保存 **/
	private void saveCameraList() {
		SharedPreferences pref = null;
		pref = this.getSharedPreferences(this.cameraPrefsName, 0);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(this.cameraListKey, new Gson().toJson(this.cameraList));
		editor.apply();
	}

	/**
	 * Redraws first, then saves, so the screen and the stored JSON match after every add, edit or
	 * removal.
	 */
	private void refreshCameraList() {
		this.cameraAdapter.notifyDataSetChanged();
		this.saveCameraList();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// カメラ画面からの応答。
		Bundle extras = null;
		// With no result data, for example after the back key, extras stays null.
		if (data != null) {
			extras = data.getExtras();
		}
		switch (requestCode) {
		// Only RESULT_OK appends; the new entry goes at the end without a Serial check.
		case requestCodeAddCamera:
			if (resultCode != RESULT_OK) {
				return;
			}
			CameraData addedCameraData = (CameraData) extras.getSerializable("AddCameraActivity.retDeviceData");
			this.cameraList.add(addedCameraData);
			this.refreshCameraList();
			break;
		case requestCodeCamera:
			// 0 equals RESULT_CANCELED, which is logged as a failed connection and leaves the list
			// unchanged.
			if (resultCode == 0) {
				Log.d("CameraActivity", "Failed to Connect.");
				return;
			}
			CameraData camData = (CameraData) extras.getSerializable("CameraActivity.CamData");
			if (camData != null) {
				// Replaces the first entry with the same Serial: for serials A, B, C and a
				// returned B, index 1 is replaced. If nothing matches, the list is only redrawn
				// and saved.
				for (int i = 0; i < this.cameraList.size(); i++) {
					if (this.cameraList.get(i).Serial.equals(camData.Serial)) {
						this.cameraList.set(i, camData);
						this.refreshCameraList();
						return;
					}
				}
				this.refreshCameraList();
			}
			break;
		case requestCodeCameraSetting:
			// Unlike the other branches, the result is used whatever the resultCode, as long as
			// extras exist.
			if (extras == null) {
				return;
			}
			CameraData camSetting = (CameraData) extras.getSerializable("CameraSettingActivity.CamData");
			if (camSetting != null) {
				for (int i = 0; i < this.cameraList.size(); i++) {
					if (this.cameraList.get(i).Serial.equals(camSetting.Serial)) {
						this.cameraList.set(i, camSetting);
						this.refreshCameraList();
						return;
					}
				}
				this.refreshCameraList();
			}
			break;
		case requestCodeRelayConfig:
			if (resultCode != RESULT_OK) {
				return;
			}
			// The relay flag is saved through saveColorMode because it shares the settings file.
			this.enableUsbRelay = extras.getBoolean("RelayConfigDialog.isEnable");
			this.saveColorMode();
			break;
		default:
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = this;

		this.setContentView(R.layout.activity_select_camera);
		// Hides the soft keyboard if a view already has focus once the layout is set.
		View view = this.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}

		// カメラ情報列make
		this.loadCameraList();
		this.loadColorMode();

		if (this.cameraList == null) {
			this.cameraList = new ArrayList<CameraData>();
		}

		// カメラ情報adapter接続
		this.cameraAdapter = new CameraListAdapter(this, R.layout.view_camera_item, this.cameraList);
		ListView lv = (ListView) findViewById(R.id.selcam_cameralist);
		lv.setAdapter(this.cameraAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				// The row id is compared with the button ids, so each branch runs only when the
				// adapter reports that button's id for the click.
				if (id == R.id.bt_cam_config) {
					openCameraSetting(position);
				} else if (id == R.id.ibt_cam_remove) {
					confirmRemoveCamera(position);
				} else if (id == R.id.itm_cam_item) {
					openCamera(position);
				}
			}
		});

		View btn = this.findViewById(R.id.selcam_bt_connect_for_ip);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				String ip = "" + ((EditText) findViewById(R.id.selcam_et_ip_1)).getText();
				ip += ("." + ((EditText) findViewById(R.id.selcam_et_ip_2)).getText());
				ip += ("." + ((EditText) findViewById(R.id.selcam_et_ip_3)).getText());
				ip += ("." + ((EditText) findViewById(R.id.selcam_et_ip_4)).getText());

				Intent intent = null;
				intent = new Intent(context, CameraActivity.class);

				// A blank CameraData is sent, with the address in a separate extra; the result
				// comes back through the requestCodeCamera branch.
				intent.putExtra("CameraActivity.CamData", new CameraData());
				intent.putExtra("CameraActivity.CamIpAddress", ip);
				intent.putExtra("CameraActivity.ColorMode", colorMode.name());
				intent.putExtra("CameraActivity.enableUsbRelay", enableUsbRelay);
				startActivityForResult(intent, requestCodeCamera);
			}
		});

		Button addcam = (Button) this.findViewById(R.id.selcam_add_camera);
		addcam.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				startAddCameraActivity();
			}
		});

		Button colorButton = (Button) this.findViewById(R.id.btn_colorMode);
		colorButton.setText("View: " + this.colorMode.name());
		// ButtonOnClick
		colorButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The next mode is chosen from the button text: "View: Normal" switches to Adapt,
				// and any other text to Normal. Text and field are updated together so they stay
				// in step.
				if (colorButton.getText().equals("View: Normal")) {
					colorMode = ColorMode.Adapt;
				} else {
					colorMode = ColorMode.Normal;
				}
				colorButton.setText("View: " + colorMode.name());
				saveColorMode();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.select_cam_menu, menu);

		MenuItem item = null;
		item = menu.findItem(R.id.menu_usb);
		// The USB item is inflated but always hidden.
		item.setVisible(false);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_help:
			Intent intent = new Intent(this, HelpDialog.class);
			this.startActivity(intent);
			break;
		}
		// Every item counts as handled, including ids with no case.
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 0) {
			int grantedResultNum = 0;
			for (int i : grantResults) {
				if (i == PackageManager.PERMISSION_GRANTED) {
					grantedResultNum++;
				} else {
					break;
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The check runs on every resume, so permissions the user denies are asked for again the
		// next time the screen comes back.
		int sdk = Build.VERSION.SDK_INT;

		List<String> listPermissionsNeeded = new ArrayList<String>();

		if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
		}

		if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			listPermissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
		}

		// WRITE_EXTERNAL_STORAGE is requested only below Android 11 (API 30, R).
		if (sdk < Build.VERSION_CODES.R) {
			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
		}
		if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		}

		if (listPermissionsNeeded.size() > 0) {
			// All missing permissions go in one request under requestCodeNone (0).
			requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), requestCodeNone);
		}
	}
}
