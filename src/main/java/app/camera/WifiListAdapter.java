/*
 * Fills each row from a string array holding a network's SSID at index 0 and its quality text at
 * index 1, reusing recycled rows.
 */
package app.camera;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telvirix.thermalcameramanager.R;

import java.util.List;

public class WifiListAdapter extends ArrayAdapter<String[]> {

    private List<String[]> networks;
    private LayoutInflater inflater;
    private int layoutResId;

    /**
     * textViewResourceId is inflated as the whole row layout, and the caller's list is kept by
     * reference and read by position.
     */
    public WifiListAdapter(Context context, int textViewResourceId, List<String[]> objects) {
        super(context, textViewResourceId, objects);
        layoutResId = textViewResourceId;
        networks = objects;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View view;

        if (convertView != null) {
            view = convertView;
        } else {
            view = inflater.inflate(layoutResId, null);
        }


        String[] netdata = networks.get(position);
        // A null entry leaves a recycled row showing the previous network's texts; a non-null
        // entry needs at least two elements.
        if (netdata != null) {
            TextView tx = (TextView) view.findViewById(R.id.wifi_list_item_tx_ssid);
            tx.setText( netdata[0]);
            tx = (TextView) view.findViewById(R.id.wifi_list_item_tx_quality);
            tx.setText( netdata[1]);



        }

        return view;
    }
}
