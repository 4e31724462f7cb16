/*
 * Shows media files as rows with a thumbnail and file name, looking each path up in MediaStore. On
 * every bind getView calls loadThumbnail synchronously: the path's extension picks the video or
 * image collection, the row whose stored path equals it gives an id, and that id loads a thumbnail
 * through the legacy thumbnail API before Android Q or ContentResolver.loadThumbnail from Q on.
 * Each thumbnail found is rescaled to 480 by 360. Other extensions, paths not in MediaStore and
 * lookup errors give a null bitmap, which clears the image view.
 */
package app.camera;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvirix.thermalcameramanager.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GalleryThumbnailAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<String> files = new ArrayList();
    private int layoutResId;
    /**
     * Target size in pixels, used both as the size requested from Q onward and as the final scale,
     * a 4:3 box.
     */
    private int thumbWidth = 480;
    private int thumbHeight = 360;

    public GalleryThumbnailAdapter(Context context, int textViewResourceId, List<String> fileNameList) {
        super();
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutResId = textViewResourceId;
        // The caller's list is kept by reference; getCount, getItem and getView all index it, so
        // items are addressed by their position in that list.
        this.files = fileNameList;
    }

    private Bitmap loadThumbnail(String path) {

        ContentResolver contentResolver = context.getContentResolver();

        Uri targetUri = null;
        Bitmap thumbnail = null;
        Cursor cursor = null;
        String targetSelection = null;
        boolean isVideo = false;
        boolean isImage = false;

        // Matching is by suffix and case-sensitive: clip.mp4 goes to the video collection, while
        // clip.MP4 or photo.png matches neither branch, leaving targetUri null so null is
        // returned.
        if (path.endsWith(".mp4")) {
            isVideo = true;
            // From Q the collection URI of the primary external volume is used; earlier releases
            // use the fixed EXTERNAL_CONTENT_URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                targetUri = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            } else {
                targetUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            }
            // The stored data column must equal the path passed as the only selection argument, so
            // the path has to be written exactly as MediaStore holds it.
            targetSelection = MediaStore.Video.Media.DATA + " = ?";
        } else if (path.endsWith(".jpg")) {
            isImage = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                targetUri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            } else {
                targetUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            }
            targetSelection = MediaStore.Images.Media.DATA + " = ?";
        }

        if (targetUri != null) {
            cursor = contentResolver.query(targetUri, null, targetSelection, new String[]{path}, null);

            if (cursor != null) {
                // Only the first matching row is used; an empty result leaves thumbnail null.
                if (cursor.moveToFirst()) {
                    int columnIndex = -1;
                    try {
                        if (isVideo || isImage) {
                            columnIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
                        }

                        if (columnIndex >= 0) {
                            // The row's _ID is the id that both legacy thumbnail calls take, and
                            // that ContentUris.withAppendedId turns into an item URI for
                            // loadThumbnail.
                            long cursorId = cursor.getLong(columnIndex);
                            // Older releases use the legacy thumbnail API
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                if (isVideo) {
                                    thumbnail = MediaStore.Video.Thumbnails.getThumbnail(contentResolver, cursorId, MediaStore.Video.Thumbnails.MINI_KIND, null);
                                } else if (isImage) {
                                    thumbnail = MediaStore.Images.Thumbnails.getThumbnail(contentResolver, cursorId, MediaStore.Images.Thumbnails.MINI_KIND, null);
                                }
                            } else {
                                thumbnail = contentResolver.loadThumbnail(
                                        ContentUris.withAppendedId(targetUri, cursorId),
                                        new Size(thumbWidth, thumbHeight),
                                        null);
                            }
                            if (thumbnail != null) {
                                Log.d("GalleryDebug", "org_w:" + thumbnail.getWidth() + " org_h:" + thumbnail.getHeight() + ", trg_w:" + thumbWidth + " tag_h" + thumbHeight);
                                // The bitmap is stretched to exactly 480 by 360 with filtering,
                                // ignoring aspect ratio: a 512 by 288 frame is narrowed to 0.9375
                                // of its width and stretched 1.25 times in height.
                                thumbnail = Bitmap.createScaledBitmap(thumbnail, thumbWidth, thumbHeight, true);
                            }
                        }
                    } catch (IllegalArgumentException | IOException e) {
                        // Both failures are only logged; thumbnail is still null at that point, so
                        // the cursor is closed and null is returned.
                        if (e instanceof IllegalArgumentException) {
                            Log.d("GalleryDebug", "cursor.getColumnIndexOrThrow(): IllegalArgumentException." + e.getMessage());
                        } else if (e instanceof IOException) {
                            Log.d("GalleryDebug", "contentResolver.loadThumbnail(): IOException." + e.getMessage());
                        }
                    }
                }
                // The cursor is closed whether or not a row or a thumbnail was found.
                cursor.close();
            }
        }

        return thumbnail;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they stay meaningful only while the list is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;

        if (convertView != null) {
            view = convertView;
        } else {
            view = inflater.inflate(layoutResId, null);
        }

        // The query and decode run on the calling thread each time the row is bound, including
        // every scroll back to it, since nothing is cached.
        Bitmap bmp = loadThumbnail(files.get(position));
        ImageView imgView = (ImageView) view.findViewById(R.id.album_item_img);
        // A null bitmap clears any image left in a recycled row.
        imgView.setImageBitmap(bmp);
        TextView tx = (TextView) view.findViewById(R.id.album_item_filename);
        // Only the last path segment is shown, so /a/b/clip.mp4 shows clip.mp4.
        File file = new File(files.get(position));
        tx.setText(file.getName());
        return view;
    }

}
