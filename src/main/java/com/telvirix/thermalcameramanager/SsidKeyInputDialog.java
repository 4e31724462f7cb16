/*
 * Collects a Wi-Fi SSID and passphrase and returns them to the caller as result extras. The SSID
 * field is filled in from the current connection, Send checks both fields before finishing with
 * RESULT_OK, and Cancel finishes with RESULT_CANCELED.
 */
package com.telvirix.thermalcameramanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

public class SsidKeyInputDialog extends Activity {
	EditText ssidEditText;
	EditText keyEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dialog_ssid_pass);
		this.ssidEditText = (EditText) findViewById(R.id.tx_ssid_ssid);
		this.keyEditText = (EditText) findViewById(R.id.tx_ssid_key);
		WifiManager wifi = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		String ssid = info.getSSID();
		// getSSID returns a UTF-8 name in double quotes, which are removed: "\"MyNet\"" becomes
		// MyNet; a name without them stays as it is. No name, or the unknown SSID of a phone off
		// Wi-Fi, leaves the field empty.
		if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			ssid = ssid.substring(1, ssid.length() - 1);
		} else if (ssid == null || ssid.isEmpty() || ssid.equals(WifiManager.UNKNOWN_SSID)) {
			ssid = null;
		}
		this.ssidEditText.setText(ssid);
		// Focus moves to the key field only when an SSID was filled in.
		if (ssid != null) {
			this.keyEditText.requestFocus();
		}
		this.findViewById(R.id.bt_ssid_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The checks run in order (empty SSID, then whitespace in either field, then key
				// length outside 8–63), and only the first failure shows a toast. A 7-character
				// key fails, and an 8-character key passes.
				if (ssidEditText.getText().length() == 0) {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.cam_caution_ssid),
							Toast.LENGTH_LONG).show();
				} else if (ssidEditText.getText().toString().matches(".*\\s.*")
						|| keyEditText.getText().toString().matches(".*\\s.*")) {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.cam_caution_spaces),
							Toast.LENGTH_LONG).show();
				} else if (keyEditText.getText().length() < 8 || keyEditText.getText().length() > 63) {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.cam_caution_pass),
							Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent();
					// The caller reads these two keys from the result intent.
					intent.putExtra("SsidKeyInputDialog.send_ssid", ssidEditText.getText().toString());
					intent.putExtra("SsidKeyInputDialog.send_key", keyEditText.getText().toString());
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
		this.findViewById(R.id.bt_ssid_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
}
