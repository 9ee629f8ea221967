package dk.jalbetix.cs.sw808f17.ecorabbit.obdCommands;

import dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.DataReceiver;

/**
 * The throttle percentage. toString puts "Trt Pos: " before the shared two-decimal percentage.
 */
public class ThrottlePositionResponse extends PercentageResponse {

    /**
     * Construct a new ThrottlePositionResponse with the specified data.
     * @param data The raw hexadecimal data from the OBD device.
     */
    public ThrottlePositionResponse(String data) {
        super(data, "Throttle");
    }

    @Override
    public String toString() {
        return "Trt Pos: " + super.toString();
    }

    @Override
    public void accept(DataReceiver t) {
        t.receive(this);
    }
}
