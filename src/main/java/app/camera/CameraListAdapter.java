/*
 * Binds each camera record to a row showing its serial and name, and turns taps on the row and its
 * two buttons into item clicks on the parent ListView. Each tap passes the row position and a
 * resource id as the item id, so one OnItemClickListener can tell the three targets apart by that
 * id argument.
 */
package app.camera;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telvirix.thermalcameramanager.CameraData;
import com.telvirix.thermalcameramanager.R;

import java.util.List;

public class CameraListAdapter extends ArrayAdapter<CameraData> {

    private List<CameraData> cameras;
    private LayoutInflater inflater;
    private int layoutResId;

    /**
     * textViewResourceId is used as the whole row layout, not as a TextView id.
     */
    public CameraListAdapter(Context context, int textViewResourceId, List<CameraData> objects) {
        super(context, textViewResourceId, objects);
        layoutResId = textViewResourceId;
        cameras = objects;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        View view;

        // A recycled row keeps its old text and listeners, so everything below is set again on
        // every bind.
        if (convertView != null) {
            view = convertView;
        } else {
            view = inflater.inflate(layoutResId, null);
        }

        CameraData item = cameras.get(position);
        // A null entry skips the text, so a recycled row keeps showing the previous camera while
        // its buttons are still wired.
        if (item != null) {

            TextView tx = (TextView) view.findViewById(R.id.tv_cam_id);
            tx.setText(item.Serial);

            tx = (TextView) view.findViewById(R.id.tv_cam_Name);
            tx.setText(item.CameraName);
        }

        View ibtn = view.findViewById(R.id.bt_cam_config);
        // Each listener captures this call's final position and replaces the one set on an earlier
        // bind, so a recycled row never reports a stale position; the cast needs the adapter to be
        // attached to a ListView.
        ibtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ListView) parent).performItemClick(view, position, R.id.bt_cam_config);
            }
        });

        View ibtn2 = view.findViewById(R.id.ibt_cam_remove);
        ibtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ListView) parent).performItemClick(view, position, R.id.ibt_cam_remove);
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)  {
                ((ListView) parent).performItemClick(view, position, R.id.itm_cam_item);
            }
        });

        return view;
    }
}
