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

/**
 * A {@link DataReceiver} that ignores everything it gets.
 * @param <T> The result type of this receiver.
 */
public abstract class IgnoringDataReceiver<T> implements DataReceiver<T> {
    /**
     * Every handler here does nothing, so a subclass overrides only the responses it needs and
     * anything else is silently dropped. getResult and clear stay abstract, so each subclass must
     * supply them.
     */
    @Override
    public void receive(ErrorResponse errorResponse) {
        // Ignore this response
    }

    @Override
    public void receive(InitResponse initResponse) {
        // Ignore this response
    }

    @Override
    public void receive(MassAirFlowResponse massAirFlowResponse) {
        // Ignore this response
    }

    @Override
    public void receive(ObdStandardsResponse obdStandardsResponse) {
        // Ignore this response
    }

    @Override
    public void receive(OkResponse okResponse) {
        // Ignore this response
    }

    @Override
    public void receive(PIDResponse pidResponse) {
        // Ignore this response
    }

    @Override
    public void receive(RPMResponse rpmResponse) {
        // Ignore this response
    }

    @Override
    public void receive(ThrottlePositionResponse throttlePositionResponse) {
        // Ignore this response
    }

    @Override
    public void receive(UnknownResponse unknownResponse) {
        // Ignore this response
    }

    @Override
    public void receive(VehicleSpeedResponse vehicleSpeedResponse) {
        // Ignore this response
    }
    /**
     * Locations are dropped the same way as OBD responses, so a subclass that tracks position must
     * override this handler too.
     */
    @Override
    public void receive(Location location) {
        // Ignore this location
    }
    @Override
    public void receive(TemperatureResponse temperatureResponse) {
        // Ignore this response
    }
}
