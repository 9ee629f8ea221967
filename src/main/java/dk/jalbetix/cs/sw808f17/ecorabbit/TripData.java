/*
 * Holds the summary of one recorded trip: who drove it, when and where it started and ended, its
 * score, distance and fuel efficiency, and the idle periods and accelerations detected during it.
 * The public constructor takes the trip's measured values from a ModelingReceiver.Data and passes
 * them with the caller's values to the private constructor. The list fields are copied on the way
 * in and copied again on the way out, so the lists held here never change once the object is
 * built.
 */
package dk.jalbetix.cs.sw808f17.ecorabbit;

import com.google.common.collect.ImmutableList;

import dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.Acceleration;
import dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.IdleTime;
import dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.dataReceivers.ModelingReceiver;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class TripData implements Serializable{
    /**
     * Always null: no constructor assigns it, so getId() returns null for every instance built
     * here.
     */
    private final Long id = null;
    private final String userid;
    private final Date startTime;
    private final Date endTime;
    private final SimpleLocation startLocation;
    private final SimpleLocation endLocation;
    private final int score;
    private final double distance;
    private final double fuelEfficiency;
    private final ArrayList<IdleTime> idleTimes;
    private final ArrayList<Acceleration> accelerations;

    private TripData(String userid, Date startTime, Date endTime,
                     SimpleLocation startLocation, SimpleLocation endLocation, int score,
                     double distance, double fuelEfficiency, Collection<IdleTime> idleTimes,
                     Collection<Acceleration> accelerations) {
        this.userid = userid;
        this.startTime = startTime;
        this.endTime = endTime;
        this.startLocation = startLocation;
        this.endLocation = endLocation;
        this.score = score;
        this.distance = distance;
        this.fuelEfficiency = fuelEfficiency;
        // Copying into new ArrayLists detaches this object from the caller's collections, so later
        // changes to them do not alter the stored trip.
        this.idleTimes = new ArrayList<>(idleTimes);
        this.accelerations = new ArrayList<>(accelerations);
    }

    /**
     * The argument order differs from the private constructor: here score comes before the two
     * locations. Distance, fuel efficiency, idle times and accelerations come from the fields of
     * data.
     */
    public TripData(String userid, ModelingReceiver.Data data, Date startTime, Date endTime, int score,
                    SimpleLocation startLocation, SimpleLocation endLocation) {
        this(userid, startTime, endTime, startLocation, endLocation,score,
                data.distance, data.averageFuelEfficiency, data.idleTimes, data.accelerations);
    }

    public String getUserId(){ return this.userid;}

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public SimpleLocation getStartLocation() {
        return startLocation;
    }

    public SimpleLocation getEndLocation() {
        return endLocation;
    }

    public int getScore(){return this.score;}

    public double getDistance(){return this.distance;}

    public double getFuelEfficiency(){
        return this.fuelEfficiency;
    }


    /**
     * Each call builds a new immutable copy, so callers cannot add or remove items in the internal
     * list.
     */
    public ImmutableList<IdleTime> getIdleTimes() { return ImmutableList.copyOf(idleTimes);}

    public ImmutableList<Acceleration> getAccelerations() { return ImmutableList.copyOf(accelerations);}

    public Long getId() {return id;}


}
