/*
 * Lets the user add a camera in one of three ways: searching for a device, pushing Wi-Fi settings
 * by WPS, or pushing an SSID and key typed into a dialog. The search path launches
 * SearchListActivity for a result and hands the chosen device back to the caller as a CameraData
 * extra. Both Wi-Fi paths first need coarse and fine location permission. When that permission is
 * missing, the answer arriving in onRequestPermissionsResult resumes the path. Each Wi-Fi path
 * runs a RaspiWifiSettingTask whose listener drives the single progressDialog field.
 */
package com.telvirix.thermalcameramanager;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

public class AddCameraActivity extends Activity {

	/**
	 * Request codes for startActivityForResult only; the permission requests use the separate
	 * literals 100 and 200, which onRequestPermissionsResult matches.
	 */
	private final int searchRequestCode = 100;
	private final int ssidRequestCode = 101;
	private String cameraListExtra;
	private Context activityContext;
	ProgressDialog progressDialog;

    /**
     * Returns true only when both location permissions are already granted, so the caller can go
     * on at once; otherwise it asks for both and returns false, leaving the follow-up to
     * onRequestPermissionsResult under the same requestCode.
     */
    private boolean requestLocationPermission(int requestCode){
        boolean result = false;
        //check permission
        int permissionCoarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        int permissionFine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);

       if(permissionCoarse != PackageManager.PERMISSION_GRANTED || permissionFine != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{
                    android.Manifest.permission.ACCESS_COARSE_LOCATION,
                    android.Manifest.permission.ACCESS_FINE_LOCATION},
                    requestCode);
        }else{
           result = true;
       }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An interrupted request delivers an empty array, and then nothing runs; indices 0 and 1
        // follow the coarse-then-fine order used in requestLocationPermission.
        if(grantResults.length <= 0) return;
        switch(requestCode){
            case 100:
                if(grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                    grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    startWpsSetting();
                }else{
                    Toast.makeText(this,
                            getResources().getString(R.string.location_permission_declined),
                            Toast.LENGTH_LONG).show();
                }
                break;
            // Code 200 comes from the SSID button and opens the key input dialog once both grants
            // arrive.
            case 200:
                if(grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                        grantResults[1] == PackageManager.PERMISSION_GRANTED){
                    startSsidKeyInput();
                }else{
                    Toast.makeText(this,
                            getResources().getString(R.string.location_permission_declined),
                            Toast.LENGTH_LONG).show();
                }
        }

    }

    private void showProgressDialog(final RaspiWifiSettingTask task){
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getResources().getString(R.string.cam_add_network));
        progressDialog.setMessage(getResources().getString(R.string.cam_adding_wifi_setting));
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Back cannot dismiss the dialog while the task runs; the cancel button only sets the
        // task's canceled flag, and the task is left to act on it.
        progressDialog.setCancelable(false);
        progressDialog.setButton(AlertDialog.BUTTON_NEGATIVE,getResources().getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                task.canceled = true;
            }
        });
        progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                // The cancel button stays hidden for the first 10000 ms after showing, then is
                // made visible again from the main looper, which owns the views.
                progressDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.GONE);
                new Handler(Looper.getMainLooper())
                        .postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                progressDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.VISIBLE);
                            }
                        }, 10000);
            }
        });
        progressDialog.show();
    }

    private void startSsidKeyInput(){
        Intent intent = new Intent(getApplicationContext(), SsidKeyInputDialog.class);
        startActivityForResult(intent, ssidRequestCode);

    }

    private void startDeviceSearch(){
        Log.d("ContentValues", "[MainActivity]:deviceScanStart(): start.\n");
        Intent intent = new Intent(getApplicationContext(), SearchListActivity.class);
        intent.putExtra("DeviceList.putCameraList", cameraListExtra);
        startActivityForResult(intent, searchRequestCode);
    }

    private void startWpsSetting(){
        // WPS mode passes true with an empty SSID and key, unlike the SSID path in
        // onActivityResult, which passes false with the entered values.
        RaspiWifiSettingTask task = new RaspiWifiSettingTask(activityContext, true,"","");
        task.setListener(settingCallback);
        // The dialog is created before execute so that progress callbacks already find
        // progressDialog set.
        showProgressDialog(task);
        task.execute();
    }

    /**
     * Shared by both Wi-Fi paths; every callback writes to whichever dialog showProgressDialog
     * created last.
     */
    private RaspiWifiSettingTask.WifiSetupListener settingCallback = new RaspiWifiSettingTask.WifiSetupListener() {
        @Override
        public void onProgress(int percent, String msg) {
            if(progressDialog != null)
                progressDialog.setProgress(percent);
        }

        @Override
        public void onError(RaspiWifiSettingTask.ErrorCode errCode, String msg) {
            if(progressDialog != null) {
                // An error fills the bar and shows its message but leaves the dialog open until
                // onFinished decides.
                progressDialog.setProgress(100);
                progressDialog.setMessage(msg);
            }
        }

        @Override
        public void onFinished(boolean success) {
            if(success){
                progressDialog.dismiss();
            }else{
                progressDialog.setTitle(getResources().getString(R.string.cam_add_error));
                // On failure the dialog stays up with an error title and becomes cancelable, so
                // Back can now close it.
                progressDialog.setCancelable(true);
            }
        }
    };

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        // A result can arrive with no Intent, for example when the launched screen is backed out
        // of, so bundle may be null.
        Bundle bundle = data != null ? data.getExtras() : null;

		if(requestCode == searchRequestCode){
			if(resultCode == RESULT_OK && bundle != null){
				// The search list returns a name and a serial; CameraData takes the serial first.
				String _modelName = bundle.getString("DeviceList.retDeviceName");
				String _serialNo = bundle.getString("DeviceList.retDeviceSerial");
				CameraData data_ = new CameraData(_serialNo, _modelName);

				//通知先へ結果を返す
				Intent retIntent = new Intent();
				retIntent.putExtra("AddCameraActivity.retDeviceData", data_);
				setResult(RESULT_OK, retIntent);
				// Finishing here sends the new camera straight back to the caller without further
				// input.
				finish();
			}
		}else if(requestCode == ssidRequestCode){
            if(resultCode == RESULT_OK){
                // Runs the SSID/key setup with the values the dialog returned, using the same
                // progress dialog and callback as WPS.
                String ssid = bundle.getString("SsidKeyInputDialog.send_ssid");
                String key = bundle.getString("SsidKeyInputDialog.send_key");
                RaspiWifiSettingTask task = new RaspiWifiSettingTask(activityContext, false, ssid, key);
                task.setListener(settingCallback);
                showProgressDialog(task);
                task.execute();
            }
        }
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.cam_add);
		setContentView(R.layout.activity_add_camera);
		// Stored so the anonymous listeners and callbacks can hand this activity to the task.
		activityContext = this;

		// Passed on unchanged to the search screen, under that screen's own extra key.
		cameraListExtra = getIntent().getStringExtra("AddCameraActivity.putCameraList");

		//手動検索
		findViewById(R.id.bt_addcam_serch).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                startDeviceSearch();
			}
		});

		//WPS接続
		findViewById(R.id.bt_addcam_usewps).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Starts WPS at once only if permission was already held; otherwise the grant
                // callback for code 100 starts it.
                if(requestLocationPermission(100))
                    startWpsSetting();
			}
		});

		//SSID/パス設定
		findViewById(R.id.bt_addcam_sndpass).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Opens the input dialog at once only if permission was already held; otherwise
                // the grant callback for code 200 opens it.
                if(requestLocationPermission(200))
                    startSsidKeyInput();
			}
		});
	}

}
