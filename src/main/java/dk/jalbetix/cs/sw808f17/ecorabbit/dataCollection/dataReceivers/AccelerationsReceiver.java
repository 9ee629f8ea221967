/*
 * Detects episodes of acceleration in a stream of speed samples and records each one as an
 * Acceleration. An Acceleration holds start and end times, start and end speeds, and a location
 * fix if one arrived in time. Each speed response drives a three-state machine in receive. An
 * episode opens when the rate of change rises above minAcceleration, pauses when the rate falls
 * back, and is stored once it has stayed low for more than waitTime milliseconds. A location
 * request starts with each episode and fills a shared field asynchronously. getResult returns the
 * stored episodes plus any open one.
 */
package dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.dataReceivers;

import android.location.Location;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.location.LocationRequest;

import dk.jalbetix.cs.sw808f17.ecorabbit.SimpleLocation;
import dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.Acceleration;
import dk.jalbetix.cs.sw808f17.ecorabbit.obdCommands.VehicleSpeedResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;

import pl.charmas.android.reactivelocation.ReactiveLocationProvider;

import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func1;

public class AccelerationsReceiver extends IgnoringDataReceiver<Collection<Acceleration>> {
    /**
     * Converts the millisecond gap between two clock readings into seconds for the acceleration
     * quotient.
     */
    private static final double MILLISECONDS_PER_SECOND = 1000;
    private final double minAcceleration;
    private final long waitTime;
    private final ArrayList<Acceleration> accelerations = new ArrayList<>();
    private ReactiveLocationProvider locationProvider;

    /**
     * Previous sample's velocity and clock time. Both are null until the first sample after
     * construction or clear, and that first sample only seeds them.
     */
    @Nullable private Double lastVelocity;
    @Nullable private Long lastTime;
    /**
     * Asks for high-accuracy fixes with no delay between updates. updateLocation keeps only the
     * first fix whose accuracy is under 10 metres.
     */
    private final LocationRequest request = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).setInterval(0);
    private Location location;
    private Subscription locationSubscription;

    /**
     * None means no episode. Accelerating means the rate is above the threshold. Waiting means the
     * rate has dropped, and the episode ends unless the rate rises again within waitTime.
     */
    private State state = State.None;
    private long startTime;
    private double startSpeed;
    private double endSpeed = 0;
    private long endTime;

    public AccelerationsReceiver(long waitTime, double minAcceleration,
                                 @Nullable ReactiveLocationProvider locationProvider) {
        this.waitTime = waitTime;
        this.minAcceleration = minAcceleration;
        this.locationProvider = locationProvider;
    }

    @Override
    public Collection<Acceleration> getResult() {
        // Copies the stored list, so changing the returned collection leaves the receiver intact.
        // It then appends the open episode, so repeated calls during an episode show it with its
        // current end values.
        ArrayList<Acceleration> result = new ArrayList<>(accelerations);
        if (state != State.None) {
            result.add(newestAcceleration());
        }
        return result;
    }

    @Override
    public void clear() {
        accelerations.clear();
        lastVelocity = null;
        lastTime = null;
        endSpeed = 0;
        location = null;
        state = State.None;
    }

    Acceleration newestAcceleration() {
        SimpleLocation loc = null;
        // Location stays null when no qualifying fix has arrived since the episode began.
        if (location != null) loc = new SimpleLocation(location);
        return new Acceleration(new Date(startTime), new Date(endTime), startSpeed, endSpeed, loc);
    }

    /**
     * The location arrives asynchronously, so an episode may be reported before it is set and then
     * carries a null location. A new episode drops the previous one's location and its request.
     * After a SecurityException the provider is dropped and no later episode requests a location.
     */
    private void updateLocation() {
        if (locationSubscription != null) locationSubscription.unsubscribe();
        location = null;
        if (locationProvider != null)
            try {
                locationSubscription = locationProvider.getUpdatedLocation(request)
                        .filter(new Func1<Location, Boolean>() {
                            @Override
                            public Boolean call(Location location) {
                                return location.getAccuracy() < 10;
                            }
                        })
                        .first()
                        .subscribe(new Action1<Location>() {
                            @Override
                            public void call(Location loc) {
                                location = loc;
                            }
                        });
            } catch (SecurityException e) {
                Log.w("AccelerationsReceiver", "locationProvider has an instance but not the permissions", e);
                locationProvider = null;
                location = null;
            }
    }

    @Override
    public void receive(VehicleSpeedResponse speedResponse) {
        // Uses the device clock at receipt rather than any time carried by the response, so
        // delivery delays shift episode times.
        long time = GregorianCalendar.getInstance().getTimeInMillis();
        double speed = speedResponse.getSpeed();
        // velocity feeds the acceleration quotient, while speed is the value an episode stores as
        // its start and end speed.
        double velocity = speedResponse.getSpeedInMeterPerSecond();
        if ((lastVelocity != null) && (lastTime != null)) {
            double deltavelocity = velocity - lastVelocity;
            double deltaTime = (time - lastTime) / MILLISECONDS_PER_SECOND;
            // Example: 10 then 12 m/s, 500 ms apart, gives 2 / 0.5 = 4; with minAcceleration 1.5,
            // None becomes Accelerating. Two samples in the same millisecond give a zero divisor.
            // The quotient is then infinite, or NaN when velocity is unchanged, and NaN fails
            // every comparison below, so the state stays as it is.
            double acceleration = deltavelocity / deltaTime;

            switch (state) {
                case None:
                    // The test is strictly greater, so a rate exactly equal to minAcceleration
                    // neither opens an episode nor, in Accelerating, closes one.
                    if (acceleration > minAcceleration) {
                        // Starts a fresh fix request for this episode, which discards the previous
                        // episode's fix.
                        updateLocation();
                        startTime = time;
                        startSpeed = speed;
                        state = State.Accelerating;
                    }
                    break;
                case Accelerating:
                    if (acceleration < minAcceleration) {
                        state = State.Waiting;
                        // End speed and time are taken at the first sample below the threshold,
                        // not when the wait later expires.
                        endSpeed = speed;
                        endTime = time;
                    }
                    break;
                case Waiting:
                    if (acceleration > minAcceleration) {
                        // A renewed rise resumes the same episode: startTime and startSpeed are
                        // kept, and the next drop overwrites the end values.
                        state = State.Accelerating;
                    } else {
                        // Example: with the episode ending at 10000 and waitTime 2000, a low
                        // sample at 12500 stores the episode, while one at 11900 keeps waiting.
                        // Expiry is checked only when a sample arrives.
                        if (time - endTime > waitTime) {
                            // Must run before the state and endSpeed are reset, so the stored
                            // episode carries this episode's end values.
                            accelerations.add(newestAcceleration());
                            // A fix that has not come by now would belong to no episode.
                            if (locationSubscription != null) locationSubscription.unsubscribe();
                            state = State.None;
                            endSpeed = 0;
                        }
                    }
                    break;
            }

        }


        // Updated on every sample, including the seeding one, so each quotient uses only the gap
        // to the immediately preceding sample.
        lastVelocity = velocity;
        lastTime = time;
    }

    private enum State {None, Accelerating, Waiting}
}
