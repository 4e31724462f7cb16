/*
 * Shows one camera's saved images in a grid built from a list of file paths passed in the starting
 * Intent. Tapping a thumbnail opens ImagePreviewActivity on that path, and a long press asks for
 * confirmation before deleting the file.
 */
package com.telvirix.thermalcameramanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.GridView;
import android.widget.TextView;

import app.camera.GalleryThumbnailAdapter;

import java.io.File;
import java.util.List;

public class AlbumActivity extends Activity{

	private String cameraName;
	private String cameraId;
	private List<String> fileList;
	private GalleryThumbnailAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album);

		cameraName = getIntent().getStringExtra("AlbumActivity.CamName");
		cameraId = getIntent().getStringExtra("AlbumActivity.CamId");
		// Both listeners use grid positions directly as indexes into this list, so its order must
		// match what the adapter shows.
		fileList = getIntent().getStringArrayListExtra("AlbumActivity.FileList");

		// Builds the album label text followed by ": name (id)"; a missing extra appears as the
		// text null.
		String labelText = getResources().getString(R.string.album_label) +": " + cameraName + " (" + cameraId + ")";
		TextView labelView = (TextView)findViewById(R.id.album_label);
		labelView.setText(labelText);

		adapter = new GalleryThumbnailAdapter(this, R.layout.album_grid_item, fileList);
		GridView gridView = (GridView)findViewById(R.id.album_gridview);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(itemClickListener);
		gridView.setOnItemLongClickListener(itemLongClickListener);
	}

	private OnItemClickListener itemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> l, View v, int position, long id) {
			Intent intent = new Intent(AlbumActivity.this, ImagePreviewActivity.class);
			// Passes the full stored path of the tapped item, not just its name.
			intent.putExtra("ImagePreviewActivity.FileName", fileList.get(position));
			startActivity(intent);
		}
	};

	private OnItemLongClickListener itemLongClickListener = new OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {

			AlertDialog.Builder confirmDelete = new AlertDialog.Builder(AlbumActivity.this);
			confirmDelete.setTitle(getResources().getString(R.string.album_remove_label));
			confirmDelete.setMessage(getResources().getString(R.string.album_remove_message));
			// With a null listener, Cancel just closes the dialog and nothing is deleted.
			confirmDelete.setNegativeButton(getResources().getString(R.string.str_cancel), null);
			confirmDelete.setCancelable(true);
			confirmDelete.setPositiveButton(getResources().getString(R.string.str_ok),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Deletes the file from storage, then drops its path so later positions still
					// line up with the grid, then redraws. A file that stays keeps its entry.
					File file = new File(fileList.get(position));
					if (!file.delete()) {
						return;
					}
					fileList.remove(position);
					adapter.notifyDataSetChanged();
				}
			});
			confirmDelete.create().show();
			// Returning true consumes the long press, so the item click listener does not also
			// open a preview.
			return true;
		}
	};

}
