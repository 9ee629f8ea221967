/*
 * Finds episodes of falling speed by running the acceleration logic on negated speeds and negating
 * the stored speeds back.
 */
package dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.dataReceivers;

import dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.Acceleration;
import dk.jalbetix.cs.sw808f17.ecorabbit.obdCommands.VehicleSpeedResponse;

import pl.charmas.android.reactivelocation.ReactiveLocationProvider;

public class DecelerationReceiver extends AccelerationsReceiver {
    public DecelerationReceiver(long waitTime, double minAcceleration,
                                 ReactiveLocationProvider locationProvider) {
        super(waitTime, minAcceleration, locationProvider);

    }

    @Override
    public void receive(VehicleSpeedResponse speedResponse) {
        // The parent sees a speed of -v, so a fall from 20 to 15 looks like a rise from -20 to -15
        // and faces the same minAcceleration test.
        super.receive(new VehicleSpeedResponse(-speedResponse.getSpeed()));
    }

    @Override
    protected Acceleration newestAcceleration() {
        Acceleration a = super.newestAcceleration();
        // Negating again restores positive speeds; for example, start -20 and end -15 become 20
        // and 15.
        return new Acceleration(a.startTime, a.endTime, -a.startSpeed, -a.endSpeed, a.location);
    }
}
