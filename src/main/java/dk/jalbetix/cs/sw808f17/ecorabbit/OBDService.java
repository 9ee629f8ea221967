/*
 * Runs a query loop with an OBD adapter over Bluetooth. start() stores a DataReceiver in a static
 * field and starts the service with a device, and onStartCommand connects through
 * BluetoothIOGateway. The gateway reports back through MessageHandler: each connect or reply sends
 * the next command from commandQueue, where setup commands go out once per initialize and the
 * sensor queries rotate to the back. Replies are parsed into ObdResponse objects and passed to the
 * receiver. A NODATA error resets the queue and reconnects, a lost connection reconnects, and a
 * failed connection or onDestroy stops the session and removes the ongoing notification.
 */
package dk.jalbetix.cs.sw808f17.ecorabbit;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.DataReceiver;
import dk.jalbetix.cs.sw808f17.ecorabbit.obdCommands.ErrorResponse;
import dk.jalbetix.cs.sw808f17.ecorabbit.obdCommands.ObdResponse;

import java.util.LinkedList;
import java.util.Queue;

public class OBDService extends Service {
    private static final String TAG = "OBDService";

    /**
     * Extra key under which start() parcels the device and onStartCommand reads it back.
     */
    private static final String PARAM_DEVICE = "dk.jalbetix.cs.sw808f17.ecorabbit.extra.BluetoothDevice";

    /**
     * Built with no Looper argument, so it handles the gateway's messages on the thread that
     * creates the service, one at a time.
     */
    private final MessageHandler handler = new MessageHandler();
    private BluetoothIOGateway btGateway = null;
    private NotificationManager nm = null;
    /**
     * The last device given to onStartCommand; restart and the NODATA path reconnect to it.
     */
    private android.bluetooth.BluetoothDevice device = null;

    private void setState(State newState) {
        Log.d(TAG, "setState() called with: newState = [" + newState + "]");
        state = newState;
    }

    /**
     * The receiver is set before the intent is sent, because onStartCommand runs later and hands
     * it data; calling start again replaces the receiver for the running service.
     */
    public static void start(Context context, android.bluetooth.BluetoothDevice device, DataReceiver receiver) {
        OBDService.receiver = receiver;

        Intent intent = new Intent(context, OBDService.class);
        intent.putExtra(PARAM_DEVICE, device);
        context.startService(intent);
    }


    /**
     * Queues the setup (AT) commands followed by the three sensor queries; every command ends in a
     * carriage return, which ends a command for the adapter.
     */
    private void initialize() {
        commandQueue.add("AT Z\r");
        commandQueue.add("AT L0\r");
        commandQueue.add("AT E0\r");
        commandQueue.add("AT H0\r");
        commandQueue.add("AT S0\r");
        commandQueue.add("AT SP 0\r");
        commandQueue.add("01 0C\r"); // RPM
        commandQueue.add("01 0D\r"); // SPEED
        commandQueue.add("01 10\r"); // MAP
    }

    /**
     * Static so start() can set it before any service instance exists.
     */
    private static DataReceiver receiver;

    /**
     * For example, after the six AT commands have each been sent once, the queue holds 01 0C, 01
     * 0D, 01 10, and each call moves the head to the tail, so the queries cycle RPM, SPEED, MAP,
     * RPM and so on.
     */
    private void next() {
        String command = commandQueue.poll();
        // Only non-AT commands are put back, which is why setup runs once while the queries
        // repeat.
        if (!command.startsWith("AT")) commandQueue.add(command);
        btGateway.write(command);
    }

    /**
     * Initialized at construction, before onCreate calls initialize.
     */
    private final Queue<String> commandQueue = new LinkedList<>();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, and a redelivery in a new process finds no
        // receiver. In either case nothing reconnects.
        if (intent != null && receiver != null) {
            // The old data is cleared and the state set to Running before connecting, because
            // MessageHandler drops every message while the state is Stopped.
            receiver.clear();
            state = State.Running;
            device = intent.getParcelableExtra(PARAM_DEVICE);
            Log.d(TAG, "onHandleIntent: Connect: " + device.getAddress());

            try {
                btGateway.connect(device);
            } catch (Exception e) {
                Log.e(TAG, "onStartCommand: Failed to connect to \"" + device.getAddress() + "\"", e);
                // START_REDELIVER_INTENT only matters if the process is killed: the system then
                // restarts the service and passes this intent again.
                return START_REDELIVER_INTENT;
            }
        }

        // START_STICKY lets the system restart the service after it is killed, with a null intent.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG, "onCreate: ");
        // nm must be set before showNotification posts through it and before stop or the crash
        // handler cancel through it.
        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        btGateway = new BluetoothIOGateway(handler);
        showNotification();
        initialize();

        // Make sure that the notification is removed if the service crashes.
        Thread.currentThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                new Thread() {

                    @Override
                    public void run() {

                        // Cancels the same notification id that showNotification posted, then runs
                        // onDestroy's cleanup before exiting with status 1.
                        nm.cancel(1467560962);
                        OBDService.this.onDestroy();
                        System.exit(1);
                    }
                }.start();
            }
        });
    }

    @Override
    public void onDestroy() {
        // stop also runs when the crash handler calls onDestroy directly.
        super.onDestroy();
        Log.d(TAG, "onDestroy() called");
        stop();
    }

    /**
     * Stopped makes MessageHandler ignore every message; onStartCommand sets Running.
     */
    private enum State { Running, Stopped }
    private State state;

    /**
     * The state is set to Stopped first, so messages the gateway posts while stopping are ignored;
     * then the notification is removed and the gateway stopped. The new Exception is only printed,
     * which logs the caller's stack without throwing.
     */
    private void stop() {
        Log.d(TAG, "stop() called");
        new Exception().printStackTrace();
        state = State.Stopped;
        nm.cancel(1467560962);
        btGateway.stop();
    }

    /**
     * Reconnects to the same device after a lost connection; if that connect throws, the session
     * is stopped.
     */
    private void restart() {
        try {
            btGateway.connect(device);
        } catch (Exception e) {
            Log.e(TAG, "onStartCommand: Failed to connect to \"" + device.getAddress() + "\"", e);
            stop();
        }
    }

    /**
     * Show a notification while this service is running.
     */
    private void showNotification() {
        // The same text is used for the ticker and the expanded notification
        CharSequence text = getBaseContext().getString(R.string.generic_running);

        // The PendingIntent to launch our activity if the user selects this notification
        PendingIntent contentIntent =
                PendingIntent.getActivity(this, 0,
                        new Intent(this, NavigationDrawerActivity.class), 0);

        // Set the info for the views that show in the notification panel.
        Notification notification = new Notification.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)  // the status icon
                .setTicker(text)  // the status text
                .setWhen(System.currentTimeMillis())  // the time stamp
                .setContentTitle(getBaseContext().getString(R.string.app_name) )  // the label of the entry
                .setContentText(text)  // the contents of the entry
                .setContentIntent(contentIntent)  // The intent to send when the entry is clicked
                // Do not allow the user to delete the notification
                .setLocalOnly(true) // Keep the notification to the device
                .setOngoing(true /* Do not clear away */)
                .build();

        // Send the notification.
        nm.notify(1467560962, notification);
    }

    /**
     * Returning null means clients cannot bind; the service runs only through startService.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Keeps the loop moving: one command is sent per connect and per handled reply.
     */
    private class MessageHandler extends Handler {
        /**
         * True while the NODATA branch stops and reconnects the gateway; handleMessage returns at
         * once while it is set.
         */
        private boolean ignoreMessages;

        @Override
        public synchronized void handleMessage(Message msg) {

            if ( ignoreMessages || state == State.Stopped) return;

            switch (msg.what) {
                case BluetoothIOGateway.MESSAGE_STATE_CHANGE:
                    // Only STATE_CONNECTED is acted on, sending the first command once the link is
                    // up; other state changes are ignored.
                    switch (msg.arg1) {
                        case BluetoothIOGateway.STATE_CONNECTED:
                            next();
                            break;
                    }
                    break;
                case BluetoothIOGateway.MESSAGE_WRITE:
                    Log.i(TAG, "handleMessage: message to OBD: " + msg.obj);
                    break;
                case BluetoothIOGateway.MESSAGE_READ:
                    // The reply is trimmed of surrounding whitespace and upper-cased before
                    // parsing.
                    ObdResponse response = ObdResponse.fromString(((String) msg.obj).trim().toUpperCase());
                    Log.i(TAG, "handleMessage: message from OBD: " + msg.obj);

                    if ( response instanceof ErrorResponse) {
                        if ("NODATA".equals(((ErrorResponse) response).getMessage())) {
                            // Reset the command queue and reconnect
                            try {
                                // Clearing and refilling the queue makes the setup commands run
                                // again on the new connection; the 100 ms sleep blocks the
                                // handler's thread between stop and connect.
                                ignoreMessages = true;
                                btGateway.stop();
                                commandQueue.clear();
                                initialize();
                                Thread.sleep(100);
                                btGateway.connect(device);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                ignoreMessages = false;
                            }
                            // The new connection sends the first command once it is up.
                            //noinspection unchecked
                            response.accept(receiver);
                            break;
                        }
                    }

                    //noinspection unchecked
                    response.accept(receiver);
                    // The next command goes out only after a reply, so one request is outstanding
                    // at a time.
                    next();
                    break;
                case BluetoothIOGateway.MESSAGE_CONNECTION_LOST:
                    Toast.makeText(OBDService.this, getBaseContext().getString(R.string.generic_connection_lost), Toast.LENGTH_SHORT).show();
                    restart();
                    break;
                case BluetoothIOGateway.MESSAGE_CONNECTION_FAILED:
                    // A failed connect ends the session; unlike a lost connection, it is not
                    // retried.
                    stop();
                    break;
                default:
                    Log.d(TAG, "handleMessage() called with: msg = [" + msg.what + "]");
            }
        }
    }
}
