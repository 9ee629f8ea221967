/*
 * Decodes the 0x00 supported-PID reply by unpacking four hex bytes bit by bit into a 32-entry flag
 * array, which toString lists as index/flag pairs and the getter returns directly.
 */
package dk.jalbetix.cs.sw808f17.ecorabbit.obdCommands;

import android.util.Log;

import dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.DataReceiver;

import java.util.Locale;

public class PIDResponse extends ObdResponse {

    //The supported PIDs for the OBD device
    private final boolean[] supportedPIDs = new boolean[32];

    public boolean[] getSupportedPIDs() {
        return supportedPIDs;
    }

    public PIDResponse(String data) {
        super("PID");
        Log.d("PIDResponse", "ctor: " + data);
        int pidsHere = 0;
        // Each pass parses and then drops the first two hex digits, so fewer than eight digits
        // throws; for example, "BE" sets the flags 1,0,1,1,1,1,1,0.
        for (int i = 0; i < 4; i++) {
            int dataByte = Integer.parseInt(data.substring(0,2), 16);
            data = data.substring(2);

            //Most significant bit first
            for (int j = 7; j >= 0; j--) {
                supportedPIDs[pidsHere++] = (dataByte & (1 << j)) != 0;
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();

        int i = 0;
        for (boolean isSupported : supportedPIDs) {
            str.append(String.format(Locale.getDefault(), "%2x: %b, ", i++, isSupported));
        }
        // Removes the trailing ", " that the loop leaves after the last entry.
        return str.toString().substring(0,str.length() - 2);
    }

    @Override
    public void accept(DataReceiver t) {
        t.receive(this);
    }
}
