/*
 * Merges several acceleration receivers into one whose result lists all of their episodes, in
 * constructor order.
 */
package dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.dataReceivers;

import dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.Acceleration;
import dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.DataReceiver;
import dk.jalbetix.cs.sw808f17.ecorabbit.obdCommands.VehicleSpeedResponse;

import java.util.ArrayList;
import java.util.Collection;

public class AllAccelerationsReceiver extends CompoundReceiver<Collection<Acceleration>>{

    public AllAccelerationsReceiver(AccelerationsReceiver... accelerationsReceivers) {
        super(accelerationsReceivers);
    }

    @Override
    public void receive(VehicleSpeedResponse speedResponse) {
        // Every child sees each speed sample, in array order. Other input kinds reach the children
        // through the forwarding inherited from CompoundReceiver.
        for (DataReceiver receiver :
                receivers) {
            receiver.receive(speedResponse);
        }
    }

    @Override
    public Collection<Acceleration> getResult() {
        // Concatenates the child results in order. Each child's list already includes its open
        // episode.
        ArrayList<Acceleration> result = new ArrayList<>();
        for (DataReceiver<Collection<Acceleration>> ar : receivers) {
            for (Acceleration a: ar.getResult()) {
                result.add(a);
            }
        }
        return result;
    }

    @Override
    public void clear() {
        for (DataReceiver receiver : receivers) {
            receiver.clear();
        }
    }
}
