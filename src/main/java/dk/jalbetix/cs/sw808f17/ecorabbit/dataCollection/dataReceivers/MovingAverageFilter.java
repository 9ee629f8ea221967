package dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.dataReceivers;

import com.google.common.collect.EvictingQueue;

import dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.DataReceiver;
import dk.jalbetix.cs.sw808f17.ecorabbit.obdCommands.MassAirFlowResponse;
import dk.jalbetix.cs.sw808f17.ecorabbit.obdCommands.RPMResponse;
import dk.jalbetix.cs.sw808f17.ecorabbit.obdCommands.VehicleSpeedResponse;

/**
 * A {@link DataFilter} that uses simple moving average to filter the data on MAF, RPM and vehicle
 * speed.
 * @param <T> The result type of the inner receiver.
 */
public class MovingAverageFilter<T> extends DataFilter<T> {
    /**
     * Each queue holds at most the last points values, and the oldest value is evicted on add.
     */
    private final EvictingQueue<Double> mafQueue;
    private final EvictingQueue<Integer> rpmQueue;
    private final EvictingQueue<Double> speedQueue;

    /**
     * @param points The number of points to take an average of.
     * @param innerReceiver The inner {@link DataReceiver}.
     */
    public MovingAverageFilter(int points, DataReceiver<T> innerReceiver) {
        // points should be at least 1. Guava rejects a negative size, and a zero-capacity queue
        // stays empty, giving a NaN MAF and speed and an ArithmeticException for RPM.
        super(innerReceiver);

        this.mafQueue = EvictingQueue.create(points);
        this.rpmQueue = EvictingQueue.create(points);
        this.speedQueue = EvictingQueue.create(points);
    }

    @Override
    public void receive(MassAirFlowResponse massAirFlowResponse) {
        mafQueue.add(massAirFlowResponse.getAirFlow());

        double averageMaf = 0;
        for (double maf : mafQueue) {
            averageMaf += maf;
        }
        // The new value is added before averaging, so the queue is never empty here and the first
        // output equals the first input.
        averageMaf /= mafQueue.size();

        super.receive(new MassAirFlowResponse(averageMaf));
    }

    @Override
    public void receive(RPMResponse rpmResponse) {
        rpmQueue.add(rpmResponse.getData());

        double rpmSum = 0;
        for (int rpm : rpmQueue) {
            rpmSum += rpm;
        }

        // The cast applies to the sum before the integer division, so the average is truncated:
        // RPM values 800 and 805 give 802, not 802.5.
        super.receive(new RPMResponse((int) rpmSum / rpmQueue.size()));
    }

    @Override
    public void receive(VehicleSpeedResponse vehicleSpeedResponse) {
        speedQueue.add(vehicleSpeedResponse.getSpeed());

        double averageSpeed = 0;
        for (double speed : speedQueue) {
            averageSpeed += speed;
        }
        averageSpeed /= speedQueue.size();

        super.receive(new VehicleSpeedResponse(averageSpeed));
    }
}
