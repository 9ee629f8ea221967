/*
 * Serializes each received OBD response and location to pretty-printed JSON with Gson and appends
 * it to a file through the inherited store, with a comma and newline after each object. getResult
 * reads the file back and reshapes it into one indented JSON array. The constructor deletes any
 * earlier file, so each instance starts from an empty array.
 */
package dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.dataReceivers;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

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

public class JsonStoringReceiver extends StoringReceiver {
    private static final String TAG = "JsonStoringReceiver";
    // Fields that should be skipped in serialization, mostly
    // those of the Location class.
    private static final String[] skippedFields = {
            "mAltitude", "mBearing", "mDistance", "mHasAccuracy", "mHasAltitude",
            "mHasBearing", "mHasSpeed", "mInitialBearing", "mIsFromMockProvider",
            "mLat1", "mLat2", "mLon1", "mLon2", "mProvider", "mResults", "mSpeed"
    };
    /**
     * Fields are skipped by name in every serialized class, not just Location, and no class is
     * skipped as a whole.
     */
    private final Gson gson = new GsonBuilder()
            .setPrettyPrinting()
            .addSerializationExclusionStrategy(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes f) {
                    boolean skip = false;
                    for (String field : skippedFields) {
                        if (field.equals(f.getName())) {
                            skip = true;
                            break;
                        }
                    }
                    return skip;
                }

                @Override
                public boolean shouldSkipClass(Class<?> clazz) {
                    return false;
                }
            })
            .create();

    public JsonStoringReceiver(Context context) {
        super(context, "data_file.json");
        // Starting from an empty file keeps the results limited to data this instance received.
        clear();
    }

    @Override
    public void clear() {
        Log.d(TAG, "Clearing storage.");
        super.clear();
    }

    @Override
    void store(String content) {
        Log.d(TAG, "store: " + content.replace("\n", ""));
        // getResult trims these two appended characters, comma and newline, from the last entry;
        // the log above strips newlines only from its own message.
        super.store(content + ",\n");
    }

    @Override
    public String getResult() {
        Log.d(TAG, "getStorage called");

        String storage = super.getResult();

        // Drops the final comma and newline; the length check lets an empty or missing file become
        // an empty array instead of a negative substring index.
        if (storage.length() > 0) {
            storage = storage.substring(0, storage.length() - 2);
        }

        // Indents every line of the multi-line pretty-printed objects by two spaces so they nest
        // inside the brackets.
        storage = storage.replace("\n", "\n  ");

        // Example: stored "{x},\n{y},\n" trims to "{x},\n{y}", indents to "{x},\n  {y}", and
        // returns "[\n  {x},\n  {y}\n]".
        return "[\n  " + storage + "\n]";
    }

    @Override
    public void receive(ErrorResponse errorResponse) {
        // Each receive method serializes the whole response object with the shared gson and
        // appends it as one array element.
        store(gson.toJson(errorResponse));
    }

    @Override
    public void receive(InitResponse initResponse) {
        store(gson.toJson(initResponse));
    }

    @Override
    public void receive(MassAirFlowResponse massAirFlowResponse) {
        store(gson.toJson(massAirFlowResponse));
    }

    @Override
    public void receive(ObdStandardsResponse obdStandardsResponse) {
        store(gson.toJson(obdStandardsResponse));
    }

    @Override
    public void receive(OkResponse okResponse) {
        store(gson.toJson(okResponse));
    }

    @Override
    public void receive(PIDResponse pidResponse) {
        store(gson.toJson(pidResponse));
    }

    @Override
    public void receive(RPMResponse rpmResponse) {
        store(gson.toJson(rpmResponse));
    }

    @Override
    public void receive(ThrottlePositionResponse throttlePositionResponse) {
        store(gson.toJson(throttlePositionResponse));
    }

    @Override
    public void receive(UnknownResponse unknownResponse) {
        store(gson.toJson(unknownResponse));
    }

    @Override
    public void receive(VehicleSpeedResponse vehicleSpeedResponse) {
        store(gson.toJson(vehicleSpeedResponse));
    }

    @Override
    public void receive(Location location) {
        store(gson.toJson(location));
    }

    @Override
    public void receive(TemperatureResponse temperatureResponse) {

    }
}
