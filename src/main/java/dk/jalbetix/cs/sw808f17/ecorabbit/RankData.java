package dk.jalbetix.cs.sw808f17.ecorabbit;

/**
 * One row of a ranking: the driver's Facebook id and name, the rank and the trip's score.
 */
public class RankData {
    public final String id;
    public final int rank;
    public final String name;
    public final int score;

    public RankData(String id, int rank, String name, int score) {
        this.id = id;
        this.rank = rank;
        this.name = name;
        this.score = score;
    }
}
