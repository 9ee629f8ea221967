/*
 * Records idle periods, meaning spans where the vehicle stands still with the engine above 100
 * RPM. Each period carries start and end dates and an optional location fix. Speed and RPM
 * responses set two flags and then run a three-state machine in updateState. getResult also runs
 * the machine, so a period whose wait has expired is closed when it is read. A period ends when
 * either condition fails. It is kept only if idling does not resume within waitTime milliseconds
 * and it lasted longer than minDuration. A location request starts with each period and fills a
 * shared field asynchronously.
 */
package dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.dataReceivers;

import android.location.Location;
import android.util.Log;

import com.google.android.gms.location.LocationRequest;

import dk.jalbetix.cs.sw808f17.ecorabbit.SimpleLocation;
import dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.IdleTime;
import dk.jalbetix.cs.sw808f17.ecorabbit.obdCommands.RPMResponse;
import dk.jalbetix.cs.sw808f17.ecorabbit.obdCommands.VehicleSpeedResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;

import pl.charmas.android.reactivelocation.ReactiveLocationProvider;

import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func1;

public class IdleTimesReceiver extends IgnoringDataReceiver<Collection<IdleTime>> {
    private Collection<IdleTime> idleTimes = new ArrayList<>();
    /**
     * motorIsRunning starts false and isStopped starts true, so no period opens until an RPM above
     * 100 arrives. clear leaves both flags as they are.
     */
    private boolean motorIsRunning = false;
    private State state = State.None;
    private final long waitTime;
    private final long minDuration;
    private long startTime;
    private long endTime;
    private boolean isStopped = true;

    private ReactiveLocationProvider locationProvider;
    private final LocationRequest request = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).setInterval(0);
    private Location location;
    private Subscription locationSubscription;

    public IdleTimesReceiver(long minDuration, long waitTime, ReactiveLocationProvider locationProvider) {
        this.minDuration = minDuration;
        this.waitTime = waitTime;
        this.locationProvider = locationProvider;
    }

    private Collection<IdleTime> getIdleTimes() {
        Collection<IdleTime> rtn = new ArrayList<>(idleTimes);
        // Only a period in Waiting is added here. During active idling getResult omits the current
        // period, and while waiting it shows the period even if it is shorter than minDuration.
        if (state == State.Waiting) {
            SimpleLocation l = null;
            if (location != null) l = new SimpleLocation(location);
            rtn.add(new IdleTime(new Date(startTime), new Date(endTime), l));
        }
        return rtn;
    }

    @Override
    public Collection<IdleTime> getResult() {
        // Reading the result can close a period, because updateState compares the elapsed wait
        // with the current clock.
        updateState();
        return getIdleTimes();
    }

    @Override
    public void clear() {
        idleTimes.clear();
        state = State.None;
    }

    @Override
    public void receive(RPMResponse rpmResponse) {
        // The test is strictly above 100, so exactly 100 counts as not running.
        motorIsRunning = (rpmResponse.getData() > 100);
        updateState();
    }

    private void updateLocation() {
        // A new period drops the previous one's location and its request.
        if (locationSubscription != null) locationSubscription.unsubscribe();
        location = null;
        if (locationProvider != null) {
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
                            public void call(Location l) {
                                location = l;
                            }
                        });
            } catch (SecurityException e) {
                Log.w("IdleTimesReceiver", "locationProvider has an instance but not the permissions", e);
                locationProvider = null;
                location = null;
            }
        }
    }

    private void updateState() {
        // Uses the clock at the moment of the triggering call, not any time carried by a sample.
        long time = GregorianCalendar.getInstance().getTimeInMillis();


        switch (state) {
            case None:
                if (isStopped && motorIsRunning) {
                    startTime = time;
                    state = State.Idle;
                    updateLocation();
                }
                break;
            case Idle:
                // Either moving or the engine dropping to 100 RPM or below ends idling, and
                // endTime marks that moment.
                if (!isStopped || !motorIsRunning) {
                    endTime = time;
                    state = State.Waiting;
                }
                break;
            case Waiting:
                if (isStopped && motorIsRunning) {
                    // Resuming idling within the wait continues the same period, keeping its
                    // original startTime.
                    state = State.Idle;
                } else {
                    // Example: idle from 0 to 60000, with waitTime 3000 and minDuration 30000. A
                    // call at 65000 sees 5000 > 3000 and a duration of 60000 > 30000, so the
                    // period is kept.
                    if ((time - endTime) > waitTime) {
                        long duration = endTime - startTime;
                        if (duration > minDuration) {
                            // The state is still Waiting here, so the copy includes this period,
                            // and the list is replaced by that copy. This must happen before the
                            // state is reset.
                            idleTimes = getIdleTimes();
                        }
                        // A fix that has not come by now would belong to no period.
                        if (locationSubscription != null) locationSubscription.unsubscribe();
                        state = State.None;
                    }
                }
                break;
        }
    }

    @Override
    public void receive(VehicleSpeedResponse response) {
        // Any nonzero speed counts as moving.
        isStopped = response.getSpeed() == 0;
        updateState();
    }

    private enum State {None, Idle, Waiting}
}
