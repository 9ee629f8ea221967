/*
 * Turns speed, mass air flow, RPM and location inputs into CSV rows stored in data_file.csv
 * through StoringReceiver. Each row puts its value in the column the header assigns and leaves the
 * earlier columns empty. A row stops after its own value rather than padding the columns that
 * follow.
 */
package dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.dataReceivers;

import android.content.Context;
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

import java.util.GregorianCalendar;

public class CSVStoringReceiver extends StoringReceiver {
    public CSVStoringReceiver(Context context) {
        super(context, "data_file.csv");
    }

    @Override
    public void receive(ErrorResponse errorResponse) {
        // Error and init responses raise an exception instead of being ignored, so whatever feeds
        // this receiver must not deliver them to it.
        throw new java.lang.UnsupportedOperationException("Not Implemented");
    }

    @Override
    public void receive(InitResponse initResponse) {
        throw new java.lang.UnsupportedOperationException("Not Implemented");
    }

    /**
     * These response kinds write nothing. As a result, the ThrottlePos column of the header is
     * never filled by this class.
     */
    @Override
    public void receive(ObdStandardsResponse obdStandardsResponse) {

    }

    @Override
    public void receive(OkResponse okResponse) {

    }

    @Override
    public void receive(PIDResponse pidResponse) {

    }

    @Override
    public void receive(ThrottlePositionResponse throttlePositionResponse) {

    }

    @Override
    public void receive(UnknownResponse unknownResponse) {

    }

    @Override
    public void receive(TemperatureResponse temperatureResponse) {}

    @Override
    public void receive(VehicleSpeedResponse speedResponse) {
        // Time comes from the device clock when the sample arrives. Speed lands in the third
        // column, after time and an empty RPM field.
        long time = new GregorianCalendar().getTimeInMillis();
        store(time + ",," + speedResponse.getSpeed() + "\n");
    }

    @Override
    public void receive(MassAirFlowResponse massAirFlowResponse) {
        long time = new GregorianCalendar().getTimeInMillis();
        // Air flow is placed in the fourth column, after time and two empty fields.
        store(time + ",,," + massAirFlowResponse.getAirFlow() + "\n");
    }

    @Override
    public void receive(RPMResponse rpmResponse) {
        long time = new GregorianCalendar().getTimeInMillis();
        // RPM takes the second column, directly after time.
        store(time + "," + rpmResponse.getData() + "\n");
    }

    @Override
    public void receive(Location location) {
        // Uses the fix's own time rather than the device clock. Longitude precedes latitude,
        // matching the header order.
        store(location.getTime() + ",,,,," + location.getLongitude() + "," + location.getLatitude() + "\n");
    }

    @Override
    public void clear() {
        super.clear();
        // The header is written here, after the parent's clear has run, so it is stored again each
        // time the receiver is cleared.
        store("Time, RPM, Speed, MAF, ThrottlePos, Longitude, Latitude\n");
    }
}
