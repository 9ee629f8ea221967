/*
 * Shows the phone's paired Bluetooth devices in an alert dialog and passes the tapped one to the
 * callback before closing itself. The device array is read once, when the dialog is created, so
 * the list rows and the click handler index the same snapshot.
 */
package dk.jalbetix.cs.sw808f17.ecorabbit;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Bundle;

import rx.functions.Action1;

/**
 * Lists the paired Bluetooth devices. The device tapped goes to the callback and the dialog
 * closes.
 */
public class BluetoothDialogFragment extends DialogFragment {
    /**
     * Set by the host before a row can be tapped, because the click handler calls it directly.
     */
    public Action1<android.bluetooth.BluetoothDevice> callback;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final android.bluetooth.BluetoothDevice[] devices = BluetoothAdapter.getDefaultAdapter()
                .getBondedDevices().toArray(new android.bluetooth.BluetoothDevice[0]);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.activity_select_bluetooth_device)
                .setAdapter(new BluetoothDeviceArrayAdapter(getActivity(), devices), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row's position, and it matches the array index
                        // because the adapter wraps this same array.
                        callback.call(devices[which]);
                        dismiss();
                    }
                })
                .create();
    }
}
