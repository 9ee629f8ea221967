/*
 * Drives each receiver directly with OBD responses and, for idle times, location fixes, then
 * checks its result. Timed receivers see real time: drive sleeps 100 ms after each speed and the
 * tests sleep past each wait, so the expected episodes depend on these gaps. The tests check both
 * what a receiver reports while still waiting and what remains once the wait has passed.
 */
package dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.dataReceivers;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.Acceleration;
import dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.DataReceiver;
import dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.IdleTime;
import dk.jalbetix.cs.sw808f17.ecorabbit.obdCommands.ErrorResponse;
import dk.jalbetix.cs.sw808f17.ecorabbit.obdCommands.InitResponse;
import dk.jalbetix.cs.sw808f17.ecorabbit.obdCommands.MassAirFlowResponse;
import dk.jalbetix.cs.sw808f17.ecorabbit.obdCommands.ObdResponse;
import dk.jalbetix.cs.sw808f17.ecorabbit.obdCommands.RPMResponse;
import dk.jalbetix.cs.sw808f17.ecorabbit.obdCommands.VehicleSpeedResponse;
import dk.jalbetix.cs.sw808f17.ecorabbit.start.Launcher;

import pl.charmas.android.reactivelocation.ReactiveLocationProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The receivers that the dashboard's trip model is built from. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    /** Hands the receiver each speed in km/h, 100 ms apart. */
    private static void drive(DataReceiver<?> receiver, double... speeds) throws InterruptedException {
        // Each reading comes 100 ms after the last one, the spacing the timing of the tests below
        // counts on.
        for (double speed : speeds) {
            receiver.receive(new VehicleSpeedResponse(speed));
            Thread.sleep(100);
        }
    }

    @Test
    public void accelerationEpisodeJoinsADipWithinTheWaitAndIsCommittedAfterIt() throws Exception {
        // Speeds 0, 36, 72, 72, 90, 90 arrive 100 ms apart; the flat 72, 72 falls within the wait,
        // so the rise to 90 joins the same episode.
        AccelerationsReceiver receiver = new AccelerationsReceiver(600, 1, null);
        drive(receiver, 0, 36, 72, 72, 90, 90);
        // Still waiting: the episode is reported but not yet committed.
        assertEquals(1, receiver.getResult().size());
        // Sleeping 600 ms lets the wait pass before the steady 90, 90 readings arrive.
        Thread.sleep(600);
        drive(receiver, 90, 90);
        // A second rise, 90 to 108, starts a second episode, which the 700 ms sleep and the
        // reading after it close.
        drive(receiver, 90, 108, 108);
        Thread.sleep(700);
        drive(receiver, 108);

        List<Acceleration> episodes = new ArrayList<>(receiver.getResult());
        assertEquals(2, episodes.size());
        // Expected start speeds are 36 and 108, the first raised readings, not 0 and 90.
        assertEquals(36, episodes.get(0).startSpeed, 0);
        assertEquals(90, episodes.get(0).endSpeed, 0);
        assertTrue(episodes.get(0).acceleration > 0);
        assertEquals(108, episodes.get(1).startSpeed, 0);

        // An episode under way when the receiver is cleared goes with the rest.
        drive(receiver, 108, 144);
        receiver.clear();
        assertTrue(receiver.getResult().isEmpty());
    }

    @Test
    public void decelerationEpisodeHasFallingSpeedAndANegativeValue() throws Exception {
        DecelerationReceiver receiver = new DecelerationReceiver(300, 1, null);
        // 90, 72, 54, 54 is expected to give one episode from 72 to 54 km/h with a negative
        // acceleration.
        drive(receiver, 90, 72, 54, 54);

        Acceleration episode = receiver.getResult().iterator().next();
        assertEquals(72, episode.startSpeed, 0);
        assertEquals(54, episode.endSpeed, 0);
        assertTrue(episode.acceleration < 0);
    }

    @Test
    public void idleTimesLastFromStandingWithTheEngineOnUntilMovingOrOff() throws Exception {
        IdleTimesReceiver receiver = new IdleTimesReceiver(300, 500, null);
        receiver.receive(new RPMResponse(800));
        // The idle time runs from the first 0 to the RPM 0 below: five 100 ms steps, about 500 ms.
        drive(receiver, 0, 0, 0);
        // A short stop within the wait joins the idle time.
        drive(receiver, 10, 0);
        receiver.receive(new RPMResponse(0));
        assertEquals(1, receiver.getResult().size());
        Thread.sleep(600);
        Collection<IdleTime> committed = receiver.getResult();
        assertEquals(1, committed.size());
        IdleTime idle = committed.iterator().next();
        // 450 leaves a margin under the roughly 500 ms of the idle time.
        assertTrue(idle.endTime.getTime() - idle.startTime.getTime() >= 450);

        // Too short to count: dropped once the wait has passed.
        receiver.receive(new RPMResponse(800));
        // Standing lasts one 100 ms step only; after the 600 ms sleep the count is still 1.
        drive(receiver, 0, 10);
        Thread.sleep(600);
        assertEquals(1, receiver.getResult().size());
    }

    @Test
    public void eachIdleTimeHasOnlyItsOwnFixAndNoRequestOutlastsIt() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The fine location permission is granted first so that this receiver's provider can be
        // given fixes.
        IdleTimesReceiver receiver = new IdleTimesReceiver(0, 200, new ReactiveLocationProvider(context));
        receiver.receive(new RPMResponse(800));
        drive(receiver, 0);
        // The fix arrives while the first idle time lasts; idling the main looper delivers it
        // before the car moves.
        Launcher.locate(context, 57.05, 9.92);
        shadowOf(Looper.getMainLooper()).idle();
        drive(receiver, 10);
        // The 300 ms sleep lets the first idle time's wait pass before the next stop begins.
        Thread.sleep(300);
        // The first idle time is kept; the next one gets only a poor fix.
        drive(receiver, 10, 0);
        Launcher.locate(context, 57.06, 9.93, 50);
        shadowOf(Looper.getMainLooper()).idle();
        drive(receiver, 10);
        Thread.sleep(300);

        List<IdleTime> idleTimes = new ArrayList<>(receiver.getResult());
        assertEquals(2, idleTimes.size());
        assertEquals(57.05, idleTimes.get(0).location.latitude, 0);
        // The second idle time is expected with no location, its fix given with 50 not being
        // taken.
        assertNull(idleTimes.get(1).location);
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Both idle times having ended, no location update listener may remain registered with the
        // LocationManager.
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void distanceIsSpeedOverTheTimeBetweenReadings() throws Exception {
        DistanceReceiver receiver = new DistanceReceiver();
        receiver.receive(new VehicleSpeedResponse(36));
        Thread.sleep(500);
        receiver.receive(new VehicleSpeedResponse(72));

        // 72 km/h for 0.5 s gives 72 × 0.5 / 3600 = 0.01 km, using the later reading's speed; the
        // 0.0005 km tolerance is 25 ms at 72 km/h, room for a sleep that runs long.
        assertEquals(72 * 0.5 / 3600, receiver.getResult(), 0.0005);
        receiver.clear();
        receiver.receive(new VehicleSpeedResponse(72));
        // After clear, a single reading has no earlier time to measure from, so the distance is 0.
        assertEquals(0, receiver.getResult(), 0);
    }

    @Test
    public void fuelEfficiencyComesFromTheAverageSpeedAndAirFlow() {
        FuelEfficiencyReceiver receiver = new FuelEfficiencyReceiver(new AverageSpeedReceiver(), new AverageMAFReceiver(), 14.7, 726);
        // Before any reading the result is NaN.
        assertTrue(Double.isNaN(receiver.getResult()));
        for (double speed : new double[]{40, 60}) {
            receiver.receive(new VehicleSpeedResponse(speed));
        }
        for (double maf : new double[]{8, 12}) {
            receiver.receive(new MassAirFlowResponse(maf));
        }

        // Average speed 50 and average air flow 10 give 14.7 × 726 × 50 / 36000 ≈ 14.82.
        assertEquals(14.7 * 726 * 50 / (10 * 3600), receiver.getResult(), 1e-9);
    }

    @Test
    public void movingAverageSmoothsOverTheLastPointsAndTruncatesRpm() {
        final List<Integer> rpms = new ArrayList<>();
        SpeedReceiver speed = new SpeedReceiver() {
            @Override
            public void receive(RPMResponse response) {
                rpms.add(response.getData());
            }
        };
        // A window of 2 wrapping a SpeedReceiver whose RPM handler records what the filter
        // forwards.
        MovingAverageFilter<Double> filter = new MovingAverageFilter<>(2, speed);
        for (double value : new double[]{10, 20, 40}) {
            filter.receive(new VehicleSpeedResponse(value));
        }
        filter.receive(new RPMResponse(800));
        filter.receive(new RPMResponse(805));

        // Speeds 10, 20, 40: the last two average (20 + 40) / 2 = 30.
        assertEquals(30, filter.getResult(), 0);
        // RPMs are forwarded averaged: 800 alone, then (800 + 805) / 2 = 802.5, cut to 802.
        assertEquals(Arrays.asList(800, 802), rpms);
    }

    @Test
    public void modelReportsANaNFuelEfficiencyAsZero() {
        ModelingReceiver model = new ModelingReceiver(new AverageMAFReceiver(), new DistanceReceiver(),
                new AllAccelerationsReceiver(new AccelerationsReceiver(300, 1, null)), new IdleTimesReceiver(200, 200, null));

        // No reading reaches the model, and its fuel efficiency is expected as 0, not NaN.
        assertEquals(0, model.getResult().averageFuelEfficiency, 0);
    }

    @Test
    public void compoundReceiverHandsEachMessageAndClearToEveryReceiver() {
        SpeedReceiver speed = new SpeedReceiver();
        TestObdConnectionReceiver connection = new TestObdConnectionReceiver();
        SimpleCompoundReceiver compound = new SimpleCompoundReceiver(speed, connection);
        // The init reply sets the connection receiver to true; the speed then reaches the speed
        // receiver.
        ObdResponse.fromString("ELM327v1.5").accept(compound);
        compound.receive(new VehicleSpeedResponse(50));

        // Results are listed in the order the receivers were given: speed, then connection.
        assertEquals(Arrays.asList(50.0, true), new ArrayList<>(compound.getResult()));
        compound.clear();
        // clear reaches both receivers: speed goes back to 0.0 and connection to false.
        assertEquals(Arrays.asList(0.0, false), new ArrayList<>(compound.getResult()));
    }

    @Test
    public void connectionTestFollowsTheLastConnectionReply() {
        TestObdConnectionReceiver receiver = new TestObdConnectionReceiver();
        String[] replies = {"ELM327v1.5", "410D3C", "NODATA", "OK", "41461F", "411C01"};
        // Expected after each reply: the init reply, a speed and OK keep or make it true; NODATA
        // and the unknown PID 46 make it false; the standards reply makes it true again.
        boolean[] results = {true, true, false, true, false, true};
        for (int i = 0; i < replies.length; i++) {
            ObdResponse.fromString(replies[i]).accept(receiver);
            // The reply is the assertion message, so a failure names the reply it failed on.
            assertEquals(replies[i], results[i], receiver.getResult());
        }
        receiver.receive(new ErrorResponse("?"));
        assertFalse(receiver.getResult());
        receiver.receive(new InitResponse("ELM327"));
        assertTrue(receiver.getResult());
    }
}
