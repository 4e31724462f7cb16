/*
 * Binds each device entry, a string array, to a row of four text fields and picks the row
 * background from the entry's fifth element. Every non-null entry needs at least five elements,
 * since indices 0 to 4 are all read and logged. The list is kept by reference and read by position
 * on each bind.
 */
package app.camera;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telvirix.thermalcameramanager.R;

import java.util.List;

public class DeviceListAdapter extends ArrayAdapter<String[]> {

    private List<String[]> devices;
    private LayoutInflater inflater;
    private int layoutResId;

    private boolean highlighted;

    public DeviceListAdapter(Context context, int textViewResourceId, List<String[]> objects) {
        super(context, textViewResourceId, objects);
        // textViewResourceId is the whole row layout, inflated once for each new row.
        layoutResId = textViewResourceId;
        devices = objects;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        highlighted = false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;

        // A recycled row arrives with the previous entry's texts and background, and these are
        // replaced only where the code below sets them.
        if (convertView != null) {
            view = convertView;
        } else {
            view = inflater.inflate(layoutResId, null);
        }

        String[] item = devices.get(position);
        // A null entry leaves the recycled row exactly as it was.
        if (item != null) {
            TextView tx = (TextView) view.findViewById(R.id.device_list_item_tx_ipaddr);
            tx.setText(item[0]);
            tx = (TextView) view.findViewById(R.id.device_list_item_tx_name);
            tx.setText(item[1]);
            tx = (TextView) view.findViewById(R.id.device_list_item_tx_serial);
            tx.setText(item[2]);
            tx = (TextView) view.findViewById(R.id.device_list_item_tx_contype);
            tx.setText(item[3]);
            Resources resources;
            // When neither comparison matches, the background is left alone, so a recycled row can
            // keep another device's colour.
            if(item[4] == "true"){
                resources = parent.getResources();
                view.setBackgroundColor(resources.getColor(R.color.itmBGC_Gray));
            }else if(item[4] == "false"){
                resources = parent.getResources();
                view.setBackgroundColor(resources.getColor(R.color.itmBGC_White));
            }
            Log.d("Fukusuu", item[0]+","+item[1]+","+item[2]+","+item[3]+","+item[4]);
        }

        return view;
    }
}
