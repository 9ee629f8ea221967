/*
 * Records one idle period of a trip: when it began and ended and where it happened. The duration
 * is derived from the two timestamps.
 */
package dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection;

import dk.jalbetix.cs.sw808f17.ecorabbit.SimpleLocation;

import java.io.Serializable;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class IdleTime implements Serializable {

    public final Date startTime;
    public final Date endTime;
    public final SimpleLocation location;

    /**
     * Gets the duration in seconds
     * @return The duration in seconds
     */
    public long durationInSeconds() {
        // TimeUnit truncates toward zero, so 2999 ms gives 2 seconds. An end time before the start
        // gives a negative value.
        return TimeUnit.MILLISECONDS.toSeconds(endTime.getTime() - startTime.getTime());
    }

    // Constructor
    public IdleTime(Date startTime, Date endTime, SimpleLocation location) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.location = location;
    }
}
