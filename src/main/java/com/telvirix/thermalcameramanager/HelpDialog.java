/*
 * Shows the help screen: the installed version name in a text view, plus four buttons. License
 * opens LicenseDialog, Manual and Privacy Policy hand a URL from a string resource to whatever app
 * handles ACTION_VIEW, and Cancel just closes. Every button finishes this activity, so it is not
 * left on the back stack behind what it opened.
 */
package com.telvirix.thermalcameramanager;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class HelpDialog extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    setContentView(R.layout.dialog_help);

		// Stays "0.0" only when looking up this app's own package throws NameNotFoundException;
		// the flags argument 0 asks for no extra package details.
		String versionName = "0.0";
		PackageManager packageManager = getPackageManager();
		try {
			PackageInfo info = packageManager.getPackageInfo(this.getPackageName(), 0);
			versionName = info.versionName;
		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		TextView tvVersion = findViewById(R.id.tvVersion);
		tvVersion.setText(versionName);

		findViewById(R.id.btLicense).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        Intent intent = new Intent(HelpDialog.this, LicenseDialog.class);
		        startActivity(intent);
				// Finishing right after starting the license screen means Back from it returns to
				// whatever was under the help screen, not to the help screen.
				finish();
			}
		});
		findViewById(R.id.btManual).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.str_manual_url)));
				startActivity(intent);
				finish();
			}
		});

		findViewById(R.id.btPrivacyPolicy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.str_privacy_policy_url)));
				startActivity(intent);
				finish();
			}
		});

		findViewById(R.id.btHelpCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

}
