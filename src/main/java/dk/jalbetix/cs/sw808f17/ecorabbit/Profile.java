/*
 * Immutable record of one user's totals (rank, distance, trip count, time, average fuel
 * consumption and average score), all set once in the constructor; every field except the Facebook
 * id is public.
 */
package dk.jalbetix.cs.sw808f17.ecorabbit;

public class Profile {
    private final String facebookId;
    public final int rank;
    public final double totalDistance;
    public final int totalTrips;
    public final String totalTime;
    public final double averageFuelConsumption;
    public final double averageScore;

    public Profile(String facebookId, int rank, double totalDistance, int totalTrips, String totalTime, double averageFuelConsumption, double averageScore) {
        this.facebookId = facebookId;
        this.rank = rank;
        this.totalDistance = totalDistance;
        this.totalTrips = totalTrips;
        this.totalTime = totalTime;
        this.averageFuelConsumption = averageFuelConsumption;
        this.averageScore = averageScore;
    }
}
