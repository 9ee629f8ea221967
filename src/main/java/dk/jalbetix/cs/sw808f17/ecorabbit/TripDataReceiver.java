/*
 * Collects OBD and GPS readings into one Data record per wall-clock second, kept on a stack with
 * the newest second on top. Each receive callback calls getCurrentData(), which truncates the
 * current time to whole seconds. It reuses the top record when the second matches and pushes a new
 * one otherwise, then stores its value in that record. A Data record can format itself as one CSV
 * line.
 */
package dk.jalbetix.cs.sw808f17.ecorabbit;

import android.location.Location;

import dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.dataReceivers.IgnoringDataReceiver;
import dk.jalbetix.cs.sw808f17.ecorabbit.obdCommands.ErrorResponse;
import dk.jalbetix.cs.sw808f17.ecorabbit.obdCommands.InitResponse;
import dk.jalbetix.cs.sw808f17.ecorabbit.obdCommands.MassAirFlowResponse;
import dk.jalbetix.cs.sw808f17.ecorabbit.obdCommands.OkResponse;
import dk.jalbetix.cs.sw808f17.ecorabbit.obdCommands.RPMResponse;
import dk.jalbetix.cs.sw808f17.ecorabbit.obdCommands.TemperatureResponse;
import dk.jalbetix.cs.sw808f17.ecorabbit.obdCommands.ThrottlePositionResponse;
import dk.jalbetix.cs.sw808f17.ecorabbit.obdCommands.UnknownResponse;
import dk.jalbetix.cs.sw808f17.ecorabbit.obdCommands.VehicleSpeedResponse;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Stack;

public class TripDataReceiver extends IgnoringDataReceiver<Stack<TripDataReceiver.Data>> {
    /**
     * Milliseconds per bucket; dividing by it and multiplying back drops the sub-second part of a
     * timestamp.
     */
    private final static int TIME_RESOLUTION = 1000;

    /**
     * Each element covers one second, pushed in arrival order. Only the top element is ever
     * compared against the current time.
     */
    private final Stack<Data> dataCollection;

    public TripDataReceiver() {
        dataCollection = new Stack<>();
    }

    /**
     * Gets the current date in form usable by the data object.
     *
     * @return A new date representing the current time down to a second.
     */
    private Date getCurrentDate() {
        Calendar cal = GregorianCalendar.getInstance();
        long time = cal.getTimeInMillis();
        // Integer division truncates: for example 1234567 ms becomes 1234 and then 1234000 ms.
        return new Date((time / TIME_RESOLUTION) * TIME_RESOLUTION);
    }

    /**
     * Gets the data associated with the current second.
     *
     * @return The data object for the current second.
     */
    private Data getCurrentData() {
        // Get the current time in seconds
        Date date = getCurrentDate();

        Data data = null;
        if (!dataCollection.isEmpty()) {
            data = dataCollection.peek();
        }

        // if current time != data time, make new data
        if (data == null || data.time.getTime() != date.getTime()) {
            data = new Data(date);
            dataCollection.push(data);
        }

        return data;
    }

    @Override
    public Stack<Data> getResult() {
        // Returns the live stack, not a copy, so a later clear() also empties a result the caller
        // still holds.
        return dataCollection;
    }

    @Override
    public void clear() {
        dataCollection.clear();
    }

    @Override
    public void receive(MassAirFlowResponse response) {
        Data data = getCurrentData();
        // Fields are overwritten, so when several readings of one kind arrive within a second,
        // only the last is kept.
        data.maf = response.getAirFlow();
    }

    @Override
    public void receive(VehicleSpeedResponse response) {
        Data data = getCurrentData();
        data.velocity = response.getSpeed();
    }

    @Override
    public void receive(Location location) {
        Data data = getCurrentData();
        data.latitude = location.getLatitude();
        data.longitude = location.getLongitude();
    }

    @Override
    public void receive(TemperatureResponse response) {
        Data data = getCurrentData();
        data.temperature = response.getTemperature();
    }

    @Override
    public void receive(RPMResponse response) {
        Data data = getCurrentData();
        data.rpm = response.getData();
    }

    @Override
    public void receive(UnknownResponse response) {
        Data data = getCurrentData();
        // Status responses of any kind are not stored as values; their text is appended to the
        // second's message.
        data.addMessage(response.toString());
    }

    @Override
    public void receive(OkResponse response) {
        Data data = getCurrentData();
        data.addMessage(response.toString());
    }

    @Override
    public void receive(ErrorResponse response) {
        Data data = getCurrentData();
        data.addMessage(response.toString());
    }

    @Override
    public void receive(InitResponse response) {
        Data data = getCurrentData();
        data.addMessage(response.toString());
    }

    @Override
    public void receive(ThrottlePositionResponse response) {
        Data data = getCurrentData();
        data.throttlePos = response.getPercentage();
    }

    /**
     * Non-static inner class with a private constructor, so only the enclosing receiver creates
     * records. Each reading stays null until a response of that kind arrives during the record's
     * second.
     */
    public class Data {
        private final Date time;

        private Integer rpm = null;
        private Double velocity = null;
        private Double maf = null;
        private Integer temperature = null;
        private Double longitude = null;
        private Double latitude = null;
        private String message = null;
        private Float throttlePos = null;

        private Data(Date time) {
            this.time = time;
        }

        public void addMessage(String message) {
            if (this.message == null) {
                this.message = message;
            } else {
                // Messages are joined with no separator between them.
                this.message = this.message + message;
            }
        }

        public String getCsvFormat() {
            // Columns are: the time in whole seconds, rpm, velocity, maf, throttle position,
            // temperature, latitude, longitude and message. This order differs from the field
            // order, and any null field becomes an empty column.
            return "" +
                    (time.getTime() / 1000) + "," +
                    (rpm == null ? "" : rpm) + "," +
                    (velocity == null ? "" : velocity) + "," +
                    (maf == null ? "" : maf) + "," +
                    (throttlePos == null ? "" : throttlePos) + "," +
                    (temperature == null ? "" : temperature) + "," +
                    (latitude == null ? "" : latitude) + "," +
                    (longitude == null ? "" : longitude) + "," +
                    (message == null ? "" : message) +
                    "\n";
        }
    }
}
