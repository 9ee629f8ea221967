/*
 * Base for receivers that sit in front of one other receiver. Every input, clear and result
 * request shown here goes to the delegate unchanged. A subclass changes what the delegate sees by
 * overriding individual receive methods, while getResult still reports the delegate's result. This
 * class keeps no state of its own, so clearing it clears only the delegate.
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

public abstract class DataFilter<T> extends IgnoringDataReceiver<T> {
    /**
     * The single downstream receiver. Every method dereferences it, so it must not be null.
     */
    private final DataReceiver<T> delegate;

    /**
     * The constructor is package-private, so subclasses must live in this package.
     */
    DataFilter(DataReceiver<T> delegate) {
        this.delegate = delegate;
    }

    @Override
    public T getResult() {
        // The filter has no result of its own; what it passes on or withholds shows only through
        // the delegate.
        return delegate.getResult();
    }

    @Override
    public void clear() {
        delegate.clear();
    }

    @Override
    public void receive(ErrorResponse errorResponse) {
        delegate.receive(errorResponse);
    }

    @Override
    public void receive(InitResponse initResponse) {
        delegate.receive(initResponse);
    }

    @Override
    public void receive(MassAirFlowResponse massAirFlowResponse) {
        delegate.receive(massAirFlowResponse);
    }

    @Override
    public void receive(ObdStandardsResponse obdStandardsResponse) {
        delegate.receive(obdStandardsResponse);
    }

    @Override
    public void receive(OkResponse okResponse) {
        delegate.receive(okResponse);
    }

    @Override
    public void receive(PIDResponse pidResponse) {
        delegate.receive(pidResponse);
    }

    @Override
    public void receive(RPMResponse rpmResponse) {
        delegate.receive(rpmResponse);
    }

    @Override
    public void receive(ThrottlePositionResponse throttlePositionResponse) {
        delegate.receive(throttlePositionResponse);
    }

    @Override
    public void receive(UnknownResponse unknownResponse) {
        delegate.receive(unknownResponse);
    }

    @Override
    public void receive(VehicleSpeedResponse speedResponse) {
        // The delegate is private, so a subclass that overrides a receive method reaches the
        // delegate only by calling super.
        delegate.receive(speedResponse);
    }

    @Override
    public void receive(Location location) {
        delegate.receive(location);
    }

    @Override
    public void receive(TemperatureResponse temperatureResponse) {
        delegate.receive(temperatureResponse);
    }
}
