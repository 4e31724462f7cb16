/*
 * Displays one saved capture. The file path comes from the intent extra
 * "ImagePreviewActivity.FileName". A .mp4 path plays in the VideoView with playback controls, and
 * a .jpg path is decoded into the ImageView; each case hides the other view.
 */
package com.telvirix.thermalcameramanager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.File;

public class ImagePreviewActivity extends Activity {
	private String filePath = "";

	/** 動画の再生時に表示するMediaController */
	private MediaController mediaController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_preview);
		Intent intent = getIntent();
		filePath = intent.getStringExtra("ImagePreviewActivity.FileName");
		File file = new File(filePath);
		// A path with no file behind it, or one with any other extension, closes the activity at
		// once; the suffix check is case-sensitive, so ".JPG" also closes it.
		if (!file.exists()) {
			finish();
			return;
		}
		if (filePath.endsWith(".mp4")) {
			findViewById(R.id.preview_image).setVisibility(View.INVISIBLE);
			VideoView videoView = findViewById(R.id.preview_video);
			videoView.setVideoPath(filePath);
			mediaController = new MediaController(this);
			videoView.setMediaController(mediaController);
			videoView.start();
		} else if (filePath.endsWith(".jpg")) {
			findViewById(R.id.preview_video).setVisibility(View.INVISIBLE);
			ImageView imageView = (ImageView) findViewById(R.id.preview_image);
			imageView.setImageBitmap(BitmapFactory.decodeFile(filePath));
		} else {
			finish();
		}
	}
}
