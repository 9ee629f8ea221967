/*
 * Computes a fuel efficiency figure from the averages of two child receivers, which the
 * CompoundReceiver base feeds with every input.
 */
package dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.dataReceivers;

import dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.DataReceiver;

public class FuelEfficiencyReceiver extends CompoundReceiver<Double> {
    private final DataReceiver<Double> averageSpeedReceiver;
    private final DataReceiver<Double> averageMAFReceiver;
    /**
     * These defaults are always replaced by the constructor's arguments.
     */
    private double idealRatio = 14.7;
    private double density = 726.0; //kg/m^3

    public FuelEfficiencyReceiver(DataReceiver<Double> averageSpeedReceiver,
                                  DataReceiver<Double> averageMAFReceiver,
                                  double idealRatio,
                                  double density) {
        super(averageSpeedReceiver, averageMAFReceiver);
        this.averageSpeedReceiver = averageSpeedReceiver;
        this.averageMAFReceiver = averageMAFReceiver;
        this.idealRatio = idealRatio;
        this.density = density;
    }

    @Override
    public Double getResult() {
        // Example: ratio 14.7, density 726, average speed 50 and average MAF 10 give 14.7 × 726 ×
        // 50 / (10 × 3600) ≈ 14.82. An average MAF of 0 makes the result infinite, and a child
        // returning NaN makes it NaN.
        return (idealRatio * density * averageSpeedReceiver.getResult()) / (averageMAFReceiver.getResult() * 3600);
    }
}
