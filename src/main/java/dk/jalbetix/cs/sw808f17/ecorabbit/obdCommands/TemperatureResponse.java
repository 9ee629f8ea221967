package dk.jalbetix.cs.sw808f17.ecorabbit.obdCommands;

import android.util.Log;

import dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.DataReceiver;

public class TemperatureResponse extends ObdResponse {

    //The registered temperature
    private int temperature = 0;

    public int getTemperature() {
        return temperature;
    }

    /**
     * Constructs a new TemperatureResponse object with the given data.
     * @param data The data from the OBD device.
     */
    TemperatureResponse(String data)
    {
        super("Temperature");
        // A parse failure goes on to fromString, which makes the reply an ErrorResponse. "7B"
        // gives 123 - 40 = 83.
        try{
            //Parse the hexadecimal value and remove the offset of 40 degrees
            temperature = Short.parseShort(data, 16) - 40;
        } catch (NumberFormatException e) {
            Log.e("TemperatureResponse", "ctor: error in parsing the data", e);
            throw e;
        }
    }

    @Override
    public String toString() {
        return temperature + " deg C";
    }

    @Override
    public void accept(DataReceiver t) {
        t.receive(this);
    }
}
