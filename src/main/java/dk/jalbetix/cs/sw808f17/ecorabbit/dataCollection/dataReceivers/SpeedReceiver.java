/*
 * Keeps only the most recent vehicle speed, not an average; the parent ignores every other
 * response, and the speed reads 0 before any arrives or after clear.
 */
package dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.dataReceivers;

import dk.jalbetix.cs.sw808f17.ecorabbit.obdCommands.VehicleSpeedResponse;

public class SpeedReceiver extends IgnoringDataReceiver<Double> {
    private double speed;

    @Override
    public Double getResult() {
        return speed;
    }

    @Override
    public void clear() {
        speed = 0.0;
    }

    @Override
    public void receive(VehicleSpeedResponse vehicleSpeedResponse) {
        this.speed = vehicleSpeedResponse.getSpeed();
    }
}
