// Stand-in for an ELM327 OBD-II adapter, a device that can't be had here. It answers on the
// paired device's RFCOMM socket under Robolectric (ShadowBluetoothSocket's input feeder, and an
// output stream of its own) as an ELM327 does, with a car's readings worked out from the drive
// that its caller gives it.
package dk.jalbetix.cs.sw808f17.ecorabbit.stubs;

import android.bluetooth.BluetoothDevice;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class Elm327Adapter {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /** Speed (km/h) and engine speed (rpm) over the seconds since the first connection. */
    public interface Drive {
        double speed(double seconds);

        double rpm(double seconds);
    }

    private final BluetoothDevice device;
    private final Drive drive;
    private long startMillis = -1;
    private volatile boolean silent;
    private volatile boolean noData;
    private volatile boolean drop;
    private volatile boolean closed;
    private final List<String> received = new CopyOnWriteArrayList<>();

    /**
     * Answers every connection the app makes to the device: Robolectric hands out one socket per
     * device until it is reset, so each connection takes the socket first and resets it after.
     */
    public Elm327Adapter(BluetoothDevice device, Drive drive) {
        this.device = device;
        this.drive = drive;
        serveNextConnection();
    }

    /** Stays silent (true) or answers again (false). */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /** Answers the next PID query with NO DATA. */
    public void answerNoData() {
        noData = true;
    }

    /** Drops the connection: the app's reads fail, as on a lost link. */
    public void dropConnection() {
        drop = true;
    }

    /** Every command received so far, without spaces. */
    public List<String> commands() {
        return received;
    }

    /** Takes no further connection. */
    public void close() {
        closed = true;
    }

    private void serveNextConnection() {
        final ShadowBluetoothSocket socket;
        final PipedInputStream commands = new PipedInputStream();
        try {
            socket = Shadow.extract(device.createRfcommSocketToServiceRecord(SERIAL_PORT));
            // The app's writes reach the adapter at once, as on a serial link.
            socket.setOutputStream(new PipedOutputStream(commands) {
                @Override
                public void write(byte[] bytes, int offset, int length) throws IOException {
                    super.write(bytes, offset, length);
                    flush();
                }
            });
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Thread thread = new Thread("ELM327") {
            @Override
            public void run() {
                try {
                    serve(commands, socket.getInputStreamFeeder());
                } catch (IOException e) {
                    // the app closed its end
                }
                // A dropped connection ends with this thread, which the app's reads then fail on.
                if (!closed) {
                    ShadowBluetoothDevice.reset();
                    serveNextConnection();
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    /** Reads commands up to each carriage return and answers each, until the app closes. */
    private void serve(InputStream commands, OutputStream replies) throws IOException {
        StringBuilder command = new StringBuilder();
        int c;
        while (!drop && (c = commands.read()) != -1) {
            if (c != '\r') {
                command.append((char) c);
                continue;
            }
            String sent = command.toString().replace(" ", "").toUpperCase(Locale.ROOT);
            command.setLength(0);
            received.add(sent);
            String reply = answer(sent);
            if (drop) {
                break;
            }
            if (!silent) {
                replies.write((reply + "\r\r>").getBytes(StandardCharsets.US_ASCII));
                replies.flush();
            }
        }
        drop = false;
    }

    private String answer(String command) {
        if (command.equals("ATZ")) {
            // A full reset: the device answers about a second later.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return "ELM327 v1.5";
        }
        if (command.startsWith("AT")) {
            return "OK";
        }
        if (noData && command.startsWith("01")) {
            noData = false;
            return "NO DATA";
        }
        if (startMillis < 0) {
            startMillis = System.currentTimeMillis();
        }
        double seconds = (System.currentTimeMillis() - startMillis) / 1000.0;
        double speed = drive.speed(seconds);
        double rpm = drive.rpm(seconds);
        switch (command) {
            case "010C":
                return "41 0C " + word(rpm * 4);
            case "010D":
                return String.format(Locale.ROOT, "41 0D %02X", Math.round(Math.min(255, speed)));
            case "0110":
                // Air drawn by a 1.6 l engine: its swept volume every second turn, at 1.2 g/l,
                // filled more as the car goes faster.
                double load = Math.min(1, 0.25 + speed / 250);
                return "41 10 " + word(rpm / 120 * 1.6 * 1.2 * load * 100);
            default:
                return "?";
        }
    }

    /** A 16-bit value as the two data bytes A B of a reply. */
    private static String word(double value) {
        long bits = Math.min(0xFFFF, Math.round(value));
        return String.format(Locale.ROOT, "%02X %02X", bits >> 8, bits & 0xFF);
    }
}
