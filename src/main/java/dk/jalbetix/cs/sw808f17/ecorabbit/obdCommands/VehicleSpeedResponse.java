package dk.jalbetix.cs.sw808f17.ecorabbit.obdCommands;

import android.util.Log;

import dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.DataReceiver;

public class VehicleSpeedResponse extends ObdResponse {

    //The registered speed
    private double speed = 0;

    public double getSpeed() {
        return speed;
    }

    /**
     * Constructs a new VehicleSpeedResponse object from the given value.
     * @param value The value to use as VehicleSpeedResponse value.
     */
    public VehicleSpeedResponse(double value) {
        super("Speed");
        speed = value;
    }

    /**
     * Constructs a new VehicleSpeedResponse object from the given data from the
     * OBD device.
     * @param data The response code from the OBD device.
     */
    public VehicleSpeedResponse(String data) {
        super("Speed");
        try {
            // One hex byte in km/h, so "3C" gives 60. A parse failure goes on to fromString, which
            // makes the reply an ErrorResponse.
            speed = Short.parseShort(data, 16);
        } catch (NumberFormatException e) {
            Log.e("VehicleSpeedResponse", "ctor: error in parsing the data", e);
            throw e;
        }
    }

    @Override
    public String toString() {
        return speed + " km/h";
    }

    @Override
    public void accept(DataReceiver t) { t.receive(this); }

    /**
     * Returns the speed as meters per second instead of kilometers per hour.
     * @return The speed in meters per second.
     */
    public double getSpeedInMeterPerSecond(){
        // Converts km/h to m/s, so 60 / 3.6 is about 16.67.
        return speed / 3.6;
    }
}
