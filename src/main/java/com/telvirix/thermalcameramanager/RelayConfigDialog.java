/*
 * Lets the user toggle a relay-enable setting. The starting state comes from the boolean extra
 * "RelayConfigDialog.isEnable", which is false if absent. OK returns RESULT_OK with the toggle's
 * state under the same key, and Cancel returns RESULT_CANCELED with an intent that has no extras.
 */
package com.telvirix.thermalcameramanager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ToggleButton;

public class RelayConfigDialog extends Activity {
	private ToggleButton enableToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_usb_relay);

    	enableToggle = findViewById(R.id.btEnable);

    	Intent intent = getIntent();
    	boolean isEnable = intent.getBooleanExtra("RelayConfigDialog.isEnable", false);
    	enableToggle.setChecked(isEnable);

    	// The toggle's state is read only when OK is pressed, so toggling alone changes nothing
    	// outside this screen.
    	enableToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
    	});

    	findViewById(R.id.btOK).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	Intent intent = new Intent();
		    	intent.putExtra("RelayConfigDialog.isEnable", enableToggle.isChecked());
		        setResult(RESULT_OK, intent);
				finish();
			}
    	});

    	findViewById(R.id.btCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	// The caller gets no isEnable extra on cancel, so it must keep its previous
		    	// setting rather than read one from this intent.
		    	Intent intent = new Intent();
		        setResult(RESULT_CANCELED, intent);
				finish();
			}
    	});
    }

}
