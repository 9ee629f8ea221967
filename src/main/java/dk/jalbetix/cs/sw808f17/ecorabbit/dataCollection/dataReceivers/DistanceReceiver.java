/*
 * Accumulates distance travelled by multiplying each speed sample by the time since the previous
 * one.
 */
package dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.dataReceivers;

import dk.jalbetix.cs.sw808f17.ecorabbit.obdCommands.VehicleSpeedResponse;

import java.util.GregorianCalendar;

public class DistanceReceiver extends IgnoringDataReceiver<Double> {
    private Long lastSampleTime = null;
    private double distance = 0.0;

    @Override
    public Double getResult() {
        return distance;
    }

    @Override
    public void clear() {
        distance = 0.0;
        lastSampleTime = null;
    }

    @Override
    public void receive(VehicleSpeedResponse vehicleSpeedResponse) {
        if (lastSampleTime != null) {
            // Example: speed 60 arriving 30000 ms after the prior sample adds 60 × 30000 / 3600000
            // = 0.5, in speed units times hours. The current sample's speed is applied to the
            // whole interval.
            long delta = GregorianCalendar.getInstance().getTimeInMillis() - lastSampleTime;
            double hours = delta / 3600000.0;
            distance += vehicleSpeedResponse.getSpeed() * hours;
        }

        // The first sample after construction or clear only sets this reading and adds no
        // distance.
        lastSampleTime = GregorianCalendar.getInstance().getTimeInMillis();
    }


}
