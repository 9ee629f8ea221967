/*
 * Keeps the running mean of mass air flow readings; all other input is ignored here.
 */
package dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.dataReceivers;

import dk.jalbetix.cs.sw808f17.ecorabbit.obdCommands.MassAirFlowResponse;

public class AverageMAFReceiver extends IgnoringDataReceiver<Double> {
    private double sum;
    private int samples;

    @Override
    public Double getResult() {
        // With no samples since construction or clear, this is 0.0 / 0, which yields NaN rather
        // than an exception.
        return sum / samples;
    }

    @Override
    public void clear() {
        sum = 0;
        samples = 0;
    }

    @Override
    public void receive(MassAirFlowResponse massAirFlowResponse) {
        sum += massAirFlowResponse.getAirFlow();
        samples++;
    }
}
