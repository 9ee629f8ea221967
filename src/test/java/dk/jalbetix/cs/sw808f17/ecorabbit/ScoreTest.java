/*
 * Checks each part of Score and the combined result with its change direction, using a Score built
 * with 20. The helper data gives calculateScore only an efficiency and a distance, with no
 * accelerations or idle periods.
 */
package dk.jalbetix.cs.sw808f17.ecorabbit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

import dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.Acceleration;
import dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.IdleTime;
import dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.dataReceivers.ModelingReceiver;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ScoreTest {
    private final Score score = new Score(20);


    /**
     * ModelingReceiver takes the efficiency receiver before the distance one, so the two arguments
     * swap order here.
     */
    private static ModelingReceiver.Data data(double distance, double efficiency) {
        return new ModelingReceiver(new FixedReceiver<>(efficiency), new FixedReceiver<>(distance),
                new FixedReceiver<Collection<Acceleration>>(Collections.<Acceleration>emptyList()),
                new FixedReceiver<Collection<IdleTime>>(Collections.<IdleTime>emptyList())).getResult();
    }

    /** An acceleration of the given m/s² over one second. */
    private static Acceleration acceleration(double value) {
        // 3.6 is the factor from m/s to km/h, applied to the value over the one-second span.
        return new Acceleration(new Date(0), new Date(1000), 0, value * 3.6, null);
    }

    private static IdleTime idle(long seconds) {
        return new IdleTime(new Date(0), new Date(seconds * 1000), null);
    }

    @Test
    public void changeFollowsTheDirectionOfTheScore() {
        score.calculateScore(data(12.5, 20));
        assertEquals(Score.Change.Rising, score.getChange());
        // 550 is the fuel bonus of 500 at efficiency 20 plus a distance bonus of 50 at 12.5 km.
        assertEquals(550, score.getScore());
        score.calculateScore(data(12.5, 20));
        assertEquals(Score.Change.Constant, score.getChange());
        score.calculateScore(data(5, 20));
        assertEquals(Score.Change.Falling, score.getChange());
        // At 5 km the distance bonus is 0, so the score falls back to the fuel bonus alone, 500.
        assertEquals(500, score.getScore());
    }

    @Test
    public void distanceBonusRunsFromNothingAtFiveToAHundredAtTwenty() {
        assertEquals(0, score.getDistanceBonus(2), 1e-9);
        assertEquals(0, score.getDistanceBonus(5), 1e-9);
        // The bonus is linear between the two ends: (12.5 - 5) / 15 of 100 gives 50.
        assertEquals(50, score.getDistanceBonus(12.5), 1e-9);
        assertEquals(100, score.getDistanceBonus(20), 1e-9);
        assertEquals(100, score.getDistanceBonus(30), 1e-9);
    }

    @Test
    public void idlingCostsAHundredForEachWholeHalfMinute() {
        assertEquals(0, score.getIdleTime(Collections.singletonList(idle(29))), 0);
        // 75 s holds two whole half-minutes and 30 s holds one, so 200 + 100 = 300. 29 s counts
        // none.
        assertEquals(300, score.getIdleTime(Arrays.asList(idle(75), idle(30))), 0);
    }

    @Test
    public void accelerationPenaltyIsClampedAndSpreadOverAtLeastOneKilometre() {
        // A 0.5 km trip is divided as 1 km, so the penalty of 160 for 2 m/s² stands. Over 2 km,
        // with a second acceleration of zero, the same 160 halves to 80.
        assertEquals(160, score.getAcceleration(Collections.singletonList(acceleration(2)), 0.5), 1e-9);
        assertEquals(320, score.getAcceleration(Collections.singletonList(acceleration(-5)), 2), 1e-9);
        assertEquals(80, score.getAcceleration(Arrays.asList(acceleration(2), acceleration(0)), 2), 1e-9);
    }

    @Test
    public void fuelBonusFollowsALogisticCurveAroundTheCarsMileage() {
        assertEquals(500, score.getAverageFuelConsumption(20), 1e-9);
        assertEquals(881, score.getAverageFuelConsumption(24), 0.5);
        // 881 and 119 sum to 1000, so the curve is symmetric about 500 at the 20 given to the
        // constructor.
        assertEquals(119, score.getAverageFuelConsumption(16), 0.5);
    }
}
