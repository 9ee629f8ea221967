/*
 * Combines four inner receivers, for fuel efficiency, distance, accelerations and idle times,
 * under one compound receiver and packs their results into one Data value. The superclass is given
 * all four receivers, while the typed fields let getResult read each result with its own type. The
 * first location seen since construction or the last clear is kept in firstLocation.
 */
package dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.dataReceivers;

import android.location.Location;

import dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.Acceleration;
import dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.DataReceiver;
import dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.IdleTime;

import java.util.ArrayList;
import java.util.Collection;

public class ModelingReceiver extends CompoundReceiver<ModelingReceiver.Data> {
    private final DataReceiver<Double> fuelEfficiencyReceiver;
    private final DataReceiver<Double> distanceReceiver;
    private final DataReceiver<Collection<Acceleration>> accelerationsReceiver;
    private final DataReceiver<Collection<IdleTime>> idleTimesReceiver;
    private Location firstLocation;

    public ModelingReceiver(DataReceiver<Double> fuelEfficiencyReceiver,
                            DataReceiver<Double> distanceReceiver,
                            DataReceiver<Collection<Acceleration>> accelerationsReceiver,
                            DataReceiver<Collection<IdleTime>> idleTimesReceiver) {
        super(fuelEfficiencyReceiver, distanceReceiver, accelerationsReceiver, idleTimesReceiver);

        this.fuelEfficiencyReceiver = fuelEfficiencyReceiver;
        this.distanceReceiver = distanceReceiver;
        this.accelerationsReceiver = accelerationsReceiver;
        this.idleTimesReceiver = idleTimesReceiver;
    }

    @Override
    public Data getResult() {
        // Reads each inner result at call time, so a Data value is a snapshot; argument order
        // follows the Data constructor, with distance before fuel efficiency.
        return new Data(
                distanceReceiver.getResult(),
                fuelEfficiencyReceiver.getResult(),
                accelerationsReceiver.getResult(),
                idleTimesReceiver.getResult()
        );
    }

    @Override
    public void clear() {
        // Clears the inner receivers through the superclass, then forgets the first location so
        // the next one received is recorded.
        super.clear();
        firstLocation = null;
    }

    @Override
    public void receive(Location location) {
        super.receive(location);

        // Only the first location after construction or clear is kept; later ones leave it
        // unchanged.
        if (firstLocation == null) {
            firstLocation = location;
        }
    }

    public class Data {
        public final double distance;
        public final double averageFuelEfficiency;
        public final Collection<Acceleration> accelerations;
        public final Collection<IdleTime> idleTimes;

        private Data(double distance, double averageFuelEfficiency,
                     Collection<Acceleration> accelerations, Collection<IdleTime> idleTimes) {
            this.distance = distance;
            // A NaN efficiency is stored as 0; any other value, including infinities, is kept as
            // is.
            this.averageFuelEfficiency = Double.isNaN(averageFuelEfficiency) ?
                    0 : averageFuelEfficiency;
            // Shallow copies: later additions to or removals from the source collections don't
            // show up here, though the elements themselves are shared.
            this.accelerations = new ArrayList<>(accelerations);
            this.idleTimes = new ArrayList<>(idleTimes);
        }
    }
}
