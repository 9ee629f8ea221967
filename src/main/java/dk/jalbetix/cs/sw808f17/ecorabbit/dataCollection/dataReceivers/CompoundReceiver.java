/*
 * Fans every kind of input out to a fixed array of child receivers, so one receiver can drive
 * several. Each receive method and clear loop over the children in the order they were passed in.
 * getResult is left to subclasses, which decide how the children's results combine. A child gets
 * every input type whether or not it uses it, so each child must handle or ignore all of them
 * itself.
 */
package dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.dataReceivers;

import android.location.Location;

import dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.DataReceiver;
import dk.jalbetix.cs.sw808f17.ecorabbit.obdCommands.ErrorResponse;
import dk.jalbetix.cs.sw808f17.ecorabbit.obdCommands.InitResponse;
import dk.jalbetix.cs.sw808f17.ecorabbit.obdCommands.MassAirFlowResponse;
import dk.jalbetix.cs.sw808f17.ecorabbit.obdCommands.ObdStandardsResponse;
import dk.jalbetix.cs.sw808f17.ecorabbit.obdCommands.OkResponse;
import dk.jalbetix.cs.sw808f17.ecorabbit.obdCommands.PIDResponse;
import dk.jalbetix.cs.sw808f17.ecorabbit.obdCommands.RPMResponse;
import dk.jalbetix.cs.sw808f17.ecorabbit.obdCommands.TemperatureResponse;
import dk.jalbetix.cs.sw808f17.ecorabbit.obdCommands.ThrottlePositionResponse;
import dk.jalbetix.cs.sw808f17.ecorabbit.obdCommands.UnknownResponse;
import dk.jalbetix.cs.sw808f17.ecorabbit.obdCommands.VehicleSpeedResponse;

public abstract class CompoundReceiver<T> implements DataReceiver<T> {

    /**
     * Holds the varargs array as given. The children are raw DataReceiver types, so a subclass
     * that reads typed results depends on what it passed to this constructor.
     */
    final DataReceiver[] receivers;

    /**
     * The constructor is package-private, so only classes in this package can extend and build
     * compound receivers.
     */
    CompoundReceiver(DataReceiver... receivers) {
        this.receivers = receivers;
    }

    @Override
    public void clear() {
        // Clears the children in order. An exception from one child stops the rest from being
        // reached, and the same holds for every receive loop below.
        for (DataReceiver r : receivers)
            r.clear();
    }

    @Override
    public void receive(ErrorResponse errorResponse) {
        for (DataReceiver r : receivers) {
            r.receive(errorResponse);
        }
    }

    @Override
    public void receive(InitResponse initResponse) {
        for (DataReceiver r : receivers) {
            r.receive(initResponse);
        }
    }

    @Override
    public void receive(MassAirFlowResponse massAirFlowResponse) {
        for (DataReceiver r : receivers) {
            r.receive(massAirFlowResponse);
        }
    }

    @Override
    public void receive(ObdStandardsResponse obdStandardsResponse) {
        for (DataReceiver r : receivers) {
            r.receive(obdStandardsResponse);
        }
    }

    @Override
    public void receive(OkResponse okResponse) {
        for (DataReceiver r : receivers) {
            r.receive(okResponse);
        }
    }

    @Override
    public void receive(PIDResponse pidResponse) {
        for (DataReceiver r : receivers) {
            r.receive(pidResponse);
        }
    }

    @Override
    public void receive(RPMResponse rpmResponse) {
        for (DataReceiver r : receivers) {
            r.receive(rpmResponse);
        }
    }

    @Override
    public void receive(ThrottlePositionResponse throttlePositionResponse) {
        for (DataReceiver r : receivers) {
            r.receive(throttlePositionResponse);
        }
    }

    @Override
    public void receive(UnknownResponse unknownResponse) {
        for (DataReceiver r : receivers) {
            r.receive(unknownResponse);
        }
    }

    @Override
    public void receive(VehicleSpeedResponse speedResponse) {
        for (DataReceiver r : receivers) {
            r.receive(speedResponse);
        }
    }

    @Override
    public void receive(Location location) {
        for (DataReceiver r : receivers) {
            r.receive(location);
        }
    }

    @Override
    public void receive(TemperatureResponse temperatureResponse) {
        for (DataReceiver r : receivers) {
            r.receive(temperatureResponse);
        }
    }

}
