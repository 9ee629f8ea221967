/*
 * Manages one Bluetooth serial connection at a time and reports all events to the caller's Handler
 * as messages. connect() starts a ConnectThread that opens an RFCOMM socket, with a fallback, and
 * then calls connected(), which swaps in a ConnectedThread that reads '>'-terminated replies and
 * posts them as MESSAGE_READ; write() sends text through it. The thread field holds the current
 * worker or null, and the synchronized methods compare it with Thread.currentThread() so a worker
 * that stop() or a newer connect() replaced changes nothing. Every state change goes through
 * setState, which posts MESSAGE_STATE_CHANGE with the new state in arg1.
 */
package dk.jalbetix.cs.sw808f17.ecorabbit;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.regex.Pattern;

class BluetoothIOGateway {

    private static final String TAG = "BluetoothIOGateway";
    private static final UUID UUID_BLUETOOTH = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * These values travel in arg1 of MESSAGE_STATE_CHANGE; only STATE_CONNECTED is visible outside
     * the class.
     */
    private static final int STATE_NOT_CONNECTED = 0;
    private static final int STATE_CONNECTING = 2;
    static final int STATE_CONNECTED = 3;

    /**
     * Values for Message.what; MESSAGE_READ and MESSAGE_WRITE carry the text in obj.
     */
    static final int MESSAGE_STATE_CHANGE = 1;
    static final int MESSAGE_READ = 2;
    static final int MESSAGE_WRITE = 3;
    static final int MESSAGE_CONNECTION_LOST = 4;
    static final int MESSAGE_CONNECTION_FAILED = 5;

    private final BluetoothAdapter bluetoothAdapter;
    private final Handler handler;
    private int state;
    /**
     * A ConnectThread while connecting, a ConnectedThread while connected, null after stop(); it
     * is only replaced while holding this object's lock.
     */
    private Thread thread;
    private static final Pattern WHITESPACE_PATTERN = Pattern.compile("\\s");
    private static final Pattern SEARCHING_PATTERN = Pattern.compile("SEARCHING");

    BluetoothIOGateway(Handler handler) {
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.state = STATE_NOT_CONNECTED;
        this.handler = handler;
    }

    private synchronized void setState(int state) {
        Log.d(TAG, "setState() " + this.state + " -> " + state);
        this.state = state;
        handler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }


    synchronized void connect(android.bluetooth.BluetoothDevice device) throws IOException {
        Log.d(TAG, "connect to: " + device.getAddress());
        // Interrupting a ConnectThread does not abort its blocking connect; it only makes its
        // failure path skip connectionFailed(), and connected() turns it away because thread no
        // longer points at it.
        if (state == STATE_CONNECTING) {
            if (thread != null) {
                thread.interrupt();
                thread = null;
            }
        }
        // The ConnectThread constructor creates the socket and may throw, which reaches the caller
        // before any state change. Every state change the new thread makes goes through
        // synchronized stop() or connected(), so STATE_CONNECTING is always posted before them.
        thread = new ConnectThread(device);
        thread.start();
        setState(STATE_CONNECTING);
    }


    private synchronized void connected(BluetoothSocket socket) {
        Log.d(TAG, "connected");
        // An attempt that stop() or a new connect() dropped while it was connecting stays out.
        if (thread != Thread.currentThread()) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e(TAG, "close() of dropped connect socket failed", e);
            }
            return;
        }
        // Here thread is the calling ConnectThread itself, so this only sets its own interrupt
        // flag; its socket passes on to the ConnectedThread.
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }

        try {
            // The ConnectedThread constructor throws if the socket's streams cannot be had;
            // connectionFailed() then posts the failure and stop() resets the state, re-entering
            // this lock.
            thread = new ConnectedThread(socket);
            thread.start();
            setState(STATE_CONNECTED);
        } catch (IOException e) {
            Log.e(TAG, "connected: Failed to maintain connection.", e);
            connectionFailed();
        }
    }

    synchronized void stop() {
        Log.d(TAG, "stop");
        // For a ConnectedThread, interrupt() closes its streams and socket, which ends its
        // blocking read; its connectionLost() then sees a different thread and posts nothing.
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
        setState(STATE_NOT_CONNECTED);
    }

    /**
     * Under the lock, STATE_CONNECTED means thread is a ConnectedThread, because connect(),
     * connected() and stop() set both inside one synchronized call. The write itself runs outside
     * the lock, so a slow write does not hold up the other synchronized methods.
     */
    void write(String message) {
        ConnectedThread connectedThread;
        synchronized (this) {
            if (this.state != STATE_CONNECTED)
                return;
            connectedThread = (ConnectedThread) thread;
        }
        connectedThread.write(message);
    }


    /**
     * Not synchronized itself: it is called from ConnectThread without the lock and from
     * connected() with it, and stop() takes the lock in either case.
     */
    private void connectionFailed() {
        Log.d(TAG, "connectionFailed() called");
        Message msg = handler.obtainMessage(MESSAGE_CONNECTION_FAILED);
        handler.sendMessage(msg);
        stop();
    }


    private synchronized void connectionLost() {
        Log.d(TAG, "connectionLost() called");
        // A connection that stop() or a new connect() dropped was closed on purpose: nothing lost.
        if (thread != Thread.currentThread()) return;
        Message msg = handler.obtainMessage(MESSAGE_CONNECTION_LOST);
        handler.sendMessage(msg);
        // Only a live connection is torn down; stop() posts STATE_NOT_CONNECTED and clears thread.
        if (this.state == STATE_CONNECTED) {
            stop();
        }
    }


    private class ConnectThread extends Thread {
        private final android.bluetooth.BluetoothDevice bluetoothDevice;
        private BluetoothSocket bluetoothSocket;


        ConnectThread(android.bluetooth.BluetoothDevice device) throws IOException {
            bluetoothDevice = device;
            // Built on the caller's thread inside connect(), so a failure here surfaces there as
            // an IOException.
            bluetoothSocket = bluetoothDevice.createRfcommSocketToServiceRecord(UUID_BLUETOOTH);
        }


        @Override
        public void run() {
            Log.d(TAG, "BEGIN ConnectThread");
            setName("ConnectThread");
            // Discovery is stopped first because an ongoing discovery slows down a connection
            // attempt.
            bluetoothAdapter.cancelDiscovery();

            try {
                bluetoothSocket.connect();
            } catch (IOException e) {
                Log.w(TAG, "Failed to connect. Trying fallback method.", e);

                try {
                    // Second attempt through the hidden createRfcommSocket on channel 1, once the
                    // failed socket is closed. Any failure here closes the socket and reports
                    // connectionFailed().
                    bluetoothSocket.close();
                    Method m = bluetoothDevice.getClass().getMethod("createRfcommSocket", int.class);
                    bluetoothSocket = (BluetoothSocket) m.invoke(bluetoothDevice, 1);
                    bluetoothSocket.connect();
                } catch (Exception e2) {
                    Log.e(TAG, "Exception: " + e.getMessage());
                    try {
                        bluetoothSocket.close();
                    } catch (IOException e1) {
                        Log.e(TAG, "unable to connect() during connection failure", e1);
                    }
                    // A dropped attempt has nothing left to stop.
                    if (!isInterrupted()) connectionFailed();
                    return;
                }
            }

            // connected() closes this socket again if the attempt was dropped in the meantime.
            connected(bluetoothSocket);
        }
    }


    private class ConnectedThread extends Thread {
        private final BluetoothSocket bluetoothSocket;
        private final InputStream inputStream;
        private final OutputStream outputStream;


        ConnectedThread(BluetoothSocket socket) throws IOException {

            bluetoothSocket = socket;

            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
        }


        @Override
        public void run() {
            Log.i(TAG, "BEGIN ConnectedThread");

            //noinspection InfiniteLoopStatement
            while (true) {
                try {
                    final String message = readMessage();
                    // Empty results, such as a reply that was only whitespace, are not posted.
                    if (message != null && !message.isEmpty()) {
                        handler.obtainMessage(MESSAGE_READ, -1, -1, message).sendToTarget();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "disconnected", e);
                    connectionLost();
                    break;
                }
            }
        }


        /**
         * Reads one byte at a time up to a '>' prompt or the end of the stream, drops the '>',
         * then strips every "SEARCHING" and all whitespace. For example "SEARCHING...\r41 0C 1A
         * F8\r\r>" becomes "...410C1AF8".
         */
        private String readMessage() throws IOException {
            final StringBuilder sb = new StringBuilder();

            char ch;
            do {
                // Each byte becomes one char, so only single-byte text comes through as sent.
                byte b = (byte) inputStream.read();

                if (b <= -1) {
                    // EOF
                    break;
                } else {
                    ch = (char) b;
                    if (ch == '>')
                        break;
                    sb.append(ch);
                }
            } while (true);

            String message = sb.toString();
            message = removeAll(SEARCHING_PATTERN, message);
            message = removeAll(WHITESPACE_PATTERN, message);
            return message;
        }


        private String removeAll(Pattern pattern, String s) {
            return pattern.matcher(s).replaceAll("");
        }


        void write(String buffer) {
            try {
                // Encodes with the platform default charset. MESSAGE_WRITE is posted only after a
                // successful write; a failed write is only logged and leaves the state unchanged.
                outputStream.write(buffer.getBytes());
                handler.obtainMessage(MESSAGE_WRITE, -1, -1, buffer).sendToTarget();
            } catch (IOException e) {
                Log.e(TAG, "Exception during write", e);
            }
        }


        @Override
        public void interrupt() {
            // Closing the streams and socket unblocks the read in run(), which a plain interrupt
            // would not do.
            super.interrupt();

            try {
                inputStream.close();
                outputStream.close();
                bluetoothSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close() of connect socket failed", e);
            }
        }
    }
}
