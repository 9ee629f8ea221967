/*
 * Lists the paired Bluetooth devices in a full-screen list and finishes with RESULT_OK and the
 * tapped device as the "btDevice" extra. Leaving without a tap sets no result.
 */
package dk.jalbetix.cs.sw808f17.ecorabbit;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * Lists the paired Bluetooth devices and returns the one tapped as the "btDevice" extra.
 */
public class SelectBluetoothDeviceActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Snapshot of the paired devices taken in onCreate, and list positions index into it.
     */
    private android.bluetooth.BluetoothDevice[] devices;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        devices = BluetoothAdapter.getDefaultAdapter().getBondedDevices()
                .toArray(new android.bluetooth.BluetoothDevice[0]);

        ListView listView = new ListView(this);
        listView.setAdapter(new BluetoothDeviceArrayAdapter(this, devices));
        listView.setOnItemClickListener(this);
        setContentView(listView);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position equals the array index because the list adapter wraps this same array.
        setResult(RESULT_OK, new Intent().putExtra("btDevice", devices[position]));
        finish();
    }
}
