package dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection;

import android.location.Location;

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
 * An interface used to receive collected data
 *
 * @param <T> The type of the object to be returned when the getResult method is called
 */
public interface DataReceiver<T> {
// Data methods

    /**
     * Gets the result of the data receiving
     *
     * @return The collected result
     */
    public abstract T getResult();

    /**
     * Clears the data store
     */
    public abstract void clear();

// OBD callbacks

    /**
     * Receive MassAirFlowResponse
     */
    public abstract void receive(MassAirFlowResponse response);

    /**
     * Receive TemperatureResponse
     */
    public abstract void receive(TemperatureResponse response);

    /**
     * Java picks overloads at compile time from the argument's declared type, so each new response
     * type needs its own method here and in every implementation.
     */
    public abstract void receive(VehicleSpeedResponse response);

    public abstract void receive(ThrottlePositionResponse response);

    public abstract void receive(OkResponse response);

    public abstract void receive(UnknownResponse response);

    public abstract void receive(InitResponse response);

    public abstract void receive(ErrorResponse response);

    /**
     * Every implementation must accept this as well, even if it does nothing with the response.
     */
    public abstract void receive(PIDResponse response);

    /**
     * As with the other overloads, receivers may be called once per reading, so implementations
     * decide how repeated calls are merged.
     */
    public abstract void receive(RPMResponse response);

// GPS

    public abstract void receive(Location location);

    // Vehicle data

    public abstract void receive(ObdStandardsResponse response);
}
