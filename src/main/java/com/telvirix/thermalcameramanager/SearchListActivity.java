/*
 * Shows devices found on the network and returns the tapped device's name and serial to the
 * calling activity. On creation it restores already-registered cameras from a JSON intent extra
 * and starts a 3-second SearchDevice.searchAll. Each found device is posted to the UI handler and
 * added to deviceRows, unless its serial is already listed or registered. The cancel button
 * toggles: while a search runs it cancels the activity, otherwise it starts another scan.
 */
package com.telvirix.thermalcameramanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import app.camera.DeviceListAdapter;

public class SearchListActivity extends Activity {

    private Handler         uiHandler;
    private DeviceListAdapter adapter;

    ListView        deviceListView;
    TextView messageText;
    private boolean         searching = false;

    /**
     * Each row is {ip, hostname, serial, connection type, "false"}; this list backs the adapter
     * directly.
     */
    private List<String[]> deviceRows = new ArrayList<String[]>();

    /**
     * Gson returns null when the intent extra is absent, which addDevice allows for.
     */
    private ArrayList<CameraData> cameraList;
    private SearchDevice searchDevice;

    private int listLayoutId    =R.layout.dialog_device_list;
    private int messageViewId   =R.id.txtMessage;
    private int listViewId      =R.id.lvDeviceList;
    private int cancelButtonId  =R.id.btnScanCancel;
    private int addButtonId     =R.id.btnAddCamera;

    private SearchDevice.SearchCallback searchListener = new SearchDevice.SearchCallback() {
        @Override
        public void onDeviceFound(final String ipAddress, final String hostname, final String serialNumber, final String connectionType) {

            Log.i("FoundDevice", "---------------------DeviceListCount:"+deviceRows.size()+"---onDiscovery@"+deviceRows.hashCode() );
            // SearchDevice already delivers on the main looper, so this post only defers the list
            // update to a later message.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    addDevice(ipAddress, hostname, serialNumber, connectionType);
                }
            });
        }

        @Override
        public void onTimeout() {
            Log.i("FoundDevice", "---------------------DeviceListCount:"+deviceRows.size()+"---onTimeOut@"+deviceRows.hashCode() );
            // Resetting the flag makes the next button press start a new scan instead of closing
            // the activity.
            searching = false;
            ((Button) findViewById(cancelButtonId)).setText(R.string.cam_search_device);
        }
    };

    private void startScan() {
        searching = true;
        // With 3000 ms the receiver stops after about 3 s without a reply, and the sender stops
        // after at most 6 s.
        searchDevice.searchAll( 3000 );
        ((Button) findViewById(cancelButtonId)).setText(R.string.str_cancel);

        Log.i("FoundDevice", "---------------------DeviceListCount:"+deviceRows.size()+"---ScanDevice@"+deviceRows.hashCode() );

    }

    List<String> knownSerials = new ArrayList<>();

    //새로 검색된 카메라를 등록한다.
    private void addDevice(final String ipAddress, final String hostname, final String serialNumber, final String connectionType) {
        // The fifth element is a fixed "false" string for the adapter.
        String[] new_device = { ipAddress, hostname, serialNumber, connectionType, "false" };

        boolean toAdd = true;

        Log.i("FoundDevice", "---------------------DeviceListCount:"+deviceRows.size()+"---setDeviceList@"+deviceRows.hashCode() );
        //DeviceListView에 이미 등록되어 있는 카메라를 체크한다.
        for(int i = 0; i < deviceRows.size(); i++) {
            // Devices are deduplicated by serial only, so repeated replies to periodic probes add
            // one row per device.
            if(deviceRows.get(i)[2].equals(serialNumber)) {
                toAdd = false;
                break;
            }
        }

        //켐림스트에 이미 등록되어 있는 카메라를 체크한다.
         if(cameraList != null){
            for (int i = 0; i<cameraList.size(); i++) {
                // Cameras already registered with the caller are hidden from the list.
                if(cameraList.get(i).Serial.equals(serialNumber)) {
                    toAdd = false;
                    break;
                }
            }
        }
        if (toAdd){
            // 카메라 DeviceListView에  등록한다.
            deviceRows.add(new_device);

            // The message text is cleared once at least one device has been added.
            messageText.setText("");

            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("FoundDevice", "---------------------Activity Create!" );
        //idle부분의 메시지 쓰레드 needs to be created in teh thread with Looper.prepare()
        uiHandler = new Handler();
        //카메라 스캔 감시창의 화면을 display
        setContentView(listLayoutId);

        messageText = findViewById(messageViewId);
        deviceListView = (ListView) findViewById(listViewId);
        deviceListView.setScrollingCacheEnabled(false);


       //기존에 Manager에 등록된 카메라리스트가 있는가를 확인한다.
        // Json형식으로 저장된 List<CameraData> cameraList를 List<CameraData>형식으로 복원한다.
        cameraList = new Gson().fromJson(getIntent().getStringExtra("DeviceList.putCameraList"), new TypeToken<List<CameraData>>() {}.getType());

        //검색 객체 생성
        searchDevice = new SearchDevice(this);

        adapter = new DeviceListAdapter(SearchListActivity.this, R.layout.devise_list_item, deviceRows);
        Log.i("FoundDevice", "---------------------DeviceListCount:"+deviceRows.size()+"---Create@"+deviceRows.hashCode() );
        deviceListView.setAdapter(adapter);


        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressLint("ResourceAsColor")
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                //검색된 카메라의 정보를 추출한다.
                ListView listView = (ListView) adapterView;                                     // 親要素
                // The adapter's items are the String[] rows from deviceRows, so indices 1 and 2
                // are the hostname and serial.
                String[] item = (String[]) listView.getItemAtPosition(position);    // タップされた位置から文字列を取得
                String device_name = item[1];
                String device_serial = item[2];
                //---------------------------------------------------------------------------------

                //검색된 카메라의 정보를 호출한 액티비티에
                //Result를 통해 전달한다.
                Intent intent = new Intent();

                intent.putExtra("DeviceList.retDeviceName", device_name);
                intent.putExtra("DeviceList.retDeviceSerial", device_serial);

                // The caller reads the result from the extras DeviceList.retDeviceName and
                // DeviceList.retDeviceSerial.
                setResult(RESULT_OK, intent);

                //전달이 끝났으므로, 이 Activity를 종료한다.
                finish();

            }
        }); // setItemClickのリスナー


        //cancelButton을 클릭할때의 처리를 설정한다.
        findViewById(cancelButtonId).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 스캔 중이면 취소하고 종료한다.
                if (searching) {
                    Intent intent = new Intent();
                    setResult(RESULT_CANCELED, intent);
                    finish();
                }
                //검색버튼을 클릭될 경우 카메라 검색을 시작한다.
                else {
                    startScan();
                }
            }
        });

        // 추가버튼을 GONE모드로 한다.
        findViewById(addButtonId).setVisibility(View.GONE);

        Log.i("FoundDevice", "---------------------DeviceListCount:"+deviceRows.size()+"---Create2@"+deviceRows.hashCode() );

        searchDevice.setListener(searchListener);
        // A scan starts as soon as the screen is built, so the button first shows the cancel
        // label.
        startScan();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // stopSearch joins both search threads, so destruction can wait for the receiver's socket
        // timeout to expire.
        searchDevice.stopSearch();
        searchDevice = null;

        deviceRows.clear();
        knownSerials.clear();

        Log.i("FoundDevice", "---------------------Activity Destroy!" );
    }
}
