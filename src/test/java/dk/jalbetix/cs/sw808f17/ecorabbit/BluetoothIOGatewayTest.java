/*
 * Tests BluetoothIOGateway over a Robolectric shadow RFCOMM socket. A main-looper Handler collects
 * the messages the gateway posts: READ payloads go into reads, and the latest connection state
 * goes into connected. One test feeds raw adapter bytes and checks the replies handed on and the
 * bytes written out. The other stops the gateway while it is still connecting.
 */
package dk.jalbetix.cs.sw808f17.ecorabbit;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import dk.jalbetix.cs.sw808f17.ecorabbit.stubs.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BluetoothIOGatewayTest {
    private final List<String> reads = new ArrayList<>();
    /**
     * True only while the latest state message reported STATE_CONNECTED.
     */
    private boolean connected;

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            if (message.what == BluetoothIOGateway.MESSAGE_READ) {
                reads.add((String) message.obj);
            } else if (message.what == BluetoothIOGateway.MESSAGE_STATE_CHANGE) {
                connected = message.arg1 == BluetoothIOGateway.STATE_CONNECTED;
            }
        }
    };

    @Test
    public void readsUpToThePromptWithoutSearchingOrWhiteSpaceAndHandsOnNoEmptyReply() throws Exception {
        android.bluetooth.BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:1D:A5:68:98:8B");
        // The test writes into and reads from this socket, so it must be the one the gateway
        // obtains for the same device and UUID.
        ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
        BluetoothIOGateway gateway = new BluetoothIOGateway(handler);
        gateway.connect(device);
        assertTrue(AndroidHost.runUntil(() -> connected, 5000));

        OutputStream adapter = socket.getInputStreamFeeder();
        // Split at each '>', this gives three segments. In the first, SEARCHING and the spaces and
        // carriage returns are dropped, leaving 410C1AF8. The second holds only white space and is
        // not handed on. The third gives OK.
        adapter.write("SEARCHING\r41 0C 1A F8\r\r> \r\n>OK\r>".getBytes(StandardCharsets.US_ASCII));
        adapter.flush();
        assertTrue(AndroidHost.runUntil(() -> reads.size() == 2, 5000));
        assertEquals(Arrays.asList("410C1AF8", "OK"), reads);

        gateway.write("01 0D\r");
        InputStream sent = socket.getOutputStreamSink();
        // The command is exactly 6 bytes including its carriage return, so a single 6-byte read
        // must return all of it.
        byte[] command = new byte[6];
        assertEquals(6, sent.read(command));
        assertEquals("01 0D\r", new String(command, StandardCharsets.US_ASCII));
        gateway.stop();
    }

    @Test
    public void stopWhileConnectingLeavesTheGatewayUnconnected() throws Exception {
        android.bluetooth.BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:1D:A5:68:98:8B");
        BluetoothIOGateway gateway = new BluetoothIOGateway(handler);
        // Holding the gateway keeps the connecting thread from finishing until after stop().
        synchronized (gateway) {
            gateway.connect(device);
            // The sleep gives the connecting thread time to start and block on the lock before
            // stop() runs.
            Thread.sleep(200);
            gateway.stop();
        }

        // runUntil returning false after 1 s means no STATE_CONNECTED message arrived.
        assertFalse(AndroidHost.runUntil(() -> connected, 1000));
    }
}
