/*
 * Shows an array of Android Bluetooth devices in a list, one row per device with its name and
 * hardware address. A row view handed back by the list is reused instead of inflating a new one.
 */
package dk.jalbetix.cs.sw808f17.ecorabbit;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

class BluetoothDeviceArrayAdapter extends ArrayAdapter<android.bluetooth.BluetoothDevice> {

    public BluetoothDeviceArrayAdapter(Context context, android.bluetooth.BluetoothDevice[] devices) {
        super(context, R.layout.bluetooth_list_view_item, devices);
    }


    @NonNull
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            v = inflater.inflate(R.layout.bluetooth_list_view_item, null);
        }

        android.bluetooth.BluetoothDevice device = getItem(position);
        // A null item leaves the reused row showing its previous texts.
        if (device != null) {
            TextView bluetoothName = v.findViewById(R.id.bluetooth_device_name);
            TextView bluetoothAddress = v.findViewById(R.id.bluetooth_device_address);

            // A device whose name is unknown gives null here, which shows as an empty text.
            bluetoothName.setText(device.getName());
            bluetoothAddress.setText(device.getAddress());
        }

        return v;
    }
}
