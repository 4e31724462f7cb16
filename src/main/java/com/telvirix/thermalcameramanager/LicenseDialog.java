/*
 * Builds the acknowledgement text for a text view: a fixed header, then the OpenCV heading, then
 * each line of the bundled asset licenseOpenCV.txt, re-terminated with a newline. The cancel
 * button only closes the screen.
 */
package com.telvirix.thermalcameramanager;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class LicenseDialog extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    setContentView(R.layout.dialog_license);

		String licence = "ACKNOWLEDGEMENT\n\n" +
				"This application makes use of the following third party libraries.\n";


		licence += "\n\nOPENCV\n(3-clause BSD License)\n\n";
		InputStream inputFileStream = null;
		BufferedReader reader = null;
		// Any failure while opening or reading the asset is swallowed, so the screen then shows
		// only the header and heading, plus any lines read before the error.
		try {
			inputFileStream = getAssets().open("licenseOpenCV.txt");
			reader = new BufferedReader(new InputStreamReader(inputFileStream));
			String str;
			while ((str = reader.readLine()) != null) { licence += str + "\n"; }
		}
		catch (Exception e) {
		} finally {
			// Closing the stream and the reader that wraps it are each attempted, and exceptions
			// from closing are ignored too.
			try {
				if (inputFileStream != null) inputFileStream.close();
				if (reader != null) reader.close();
			} catch (Exception e) {
			}
		}

		TextView tvLicenceView = findViewById(R.id.tvLicenceView);
		tvLicenceView.setText(licence);

		findViewById(R.id.btLicenseCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

}
