/*
 * Pairs two shadow Bluetooth devices and starts the device picker. It then taps the second row and
 * checks the result code and the device the activity returns.
 */
package dk.jalbetix.cs.sw808f17.ecorabbit;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.LinkedHashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 14: the paired device tapped comes back as "btDevice". */
@RunWith(RobolectricTestRunner.class)
public class SelectBluetoothDeviceActivityTest {
    @Test
    public void returnsTheTappedPairedDevice() {
        // A LinkedHashSet keeps insertion order, so the second device added is expected at list
        // position 1.
        Set<BluetoothDevice> devices = new LinkedHashSet<>();
        for (String address : new String[]{"00:1D:A5:68:98:8B", "00:11:22:33:44:55"}) {
            BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
            // Each name ends with the fifth character of its address, which tells the rows apart.
            // The second device becomes "Device 1".
            shadowOf(device).setName("Device " + address.charAt(4));
            devices.add(device);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(devices);
        Activity activity = Robolectric.buildActivity(SelectBluetoothDeviceActivity.class).setup().get();

        // The list is found as the first child of the content view, not by an id.
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, list.getCount());
        TextView name = list.getAdapter().getView(1, null, list).findViewById(R.id.bluetooth_device_name);
        assertEquals("Device 1", name.getText().toString());
        list.performItemClick(null, 1, 1);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        BluetoothDevice chosen = shadowOf(activity).getResultIntent().getParcelableExtra("btDevice");
        assertEquals("00:11:22:33:44:55", chosen.getAddress());
    }
}
