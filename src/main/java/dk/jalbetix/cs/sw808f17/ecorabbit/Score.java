/*
 * Computes a trip's eco score from ModelingReceiver data. calculateScore subtracts an acceleration
 * penalty and an idle-time penalty, adds a fuel-efficiency bonus scaled to the car's mileage and a
 * distance bonus, truncates the total to an int, and records whether it rose, fell or stayed the
 * same. The component methods are public and change no state, so they can be called on their own.
 */
package dk.jalbetix.cs.sw808f17.ecorabbit;

import dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.Acceleration;
import dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.IdleTime;
import dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.dataReceivers.ModelingReceiver;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

public class Score {
    public enum Change {Rising, Falling, Constant}

    private static final int START_SCORE = 0;
    private int score = START_SCORE;
    private Change change = Change.Constant;
    public static final int SCORE_SCALE = 10;

    private final double maxMileage;

    public static final int DISTANCE_MAX_DISTANCE = 20;
    public static final int DISTANCE_MIN_DISTANCE = 5;
    public static final int DISTANCE_BONUS_AMOUNT = 100;
    public static final int DISTANCE_PENALTY_AMOUNT = 64;
    public static final int DISTANCE_PENALTY_MAX = 15;
    public static final int AVERAGE_FUEL_EFFICIENCY_BONUS = 1000;

    public Score(double carMileage) {
        maxMileage = carMileage;
    }

    public Change getChange() {
        return change;
    }

    /**
     * Return a score bonus based solely on the distance of a trip with a max of 100 points.
     */
    public double getDistanceBonus(double distance) {
        // gradient*5 - offset = 0 and gradient*20 - offset = 100, so the bonus rises linearly from
        // 0 at distance 5 to 100 at 20 and is clamped outside that range; for example, distance 11
        // gives 73.33 - 33.33 = 40.
        double gradient = (DISTANCE_BONUS_AMOUNT / 15.0);
        double offset = gradient * ((double)DISTANCE_MAX_DISTANCE / 4);
        return Math.max(0, Math.min(100, gradient * distance - offset));
    }

    public int getScore() {
        return score;
    }

    public void calculateScore(ModelingReceiver.Data data) {
        double newscore = 0;
        newscore -= this.getAcceleration(data.accelerations, data.distance);
        newscore -= this.getIdleTime(data.idleTimes);
        newscore += this.getAverageFuelConsumption(data.averageFuelEfficiency);
        newscore += this.getDistanceBonus(data.distance);
        // The comparison uses the truncated value, so going from 12 to 12.9 reports Constant.
        if ((int)newscore > score)
            change = Change.Rising;
        else if ((int)newscore < score)
            change = Change.Falling;
        else
            change = Change.Constant;
        score = (int)newscore;
    }

    public double getAcceleration(Collection<Acceleration> accelerations, double distance) {
        double tempScore = 0;
        for (Acceleration a : accelerations) {
            /* Clamp the acceleration value between 0 and 16 and normalize (value/16 = result between 0-1). */
            tempScore += Math.min(16, a.acceleration * a.acceleration) / 16;
        }

        // At least 1 keeps trips shorter than 1 from inflating the per-distance rate.
        tempScore = tempScore / Math.max(1, distance);

        // For example, one acceleration of 2 with distance 0.5 gives 4/16 = 0.25, divided by 1, so
        // the penalty is 64 * 0.25 * 10 = 160.
        return DISTANCE_PENALTY_AMOUNT * tempScore * SCORE_SCALE;
    }

    public double getIdleTime(Collection<IdleTime> idleTimes) {
        int tempScore = 0;
        for (IdleTime idle : idleTimes) {
            long idleDiff = idle.endTime.getTime() - idle.startTime.getTime();
            idleDiff = TimeUnit.MILLISECONDS.toSeconds(idleDiff);
            // Integer division: each full 30 seconds of an idle period adds 10 and shorter
            // remainders add nothing. A 95 s idle gives 95/30 = 3, so 30, which the return
            // multiplies to 300.
            tempScore += idleDiff / 30 * 10;
        }
        return tempScore * 10;
    }

    public double getAverageFuelConsumption(double averageFuelEfficiency){
        // A logistic curve on efficiency relative to maxMileage: efficiency equal to maxMileage
        // gives x = 20 and a score of 0.5, so 500 points, while half of it gives x = 10 and about
        // 0.0067, so about 7 points.
        double gasolineConsumptionScore = 1 / (1 + Math.exp(-0.5 * ((averageFuelEfficiency / maxMileage * 20) - 20)));
        return gasolineConsumptionScore * AVERAGE_FUEL_EFFICIENCY_BONUS;
    }
}
