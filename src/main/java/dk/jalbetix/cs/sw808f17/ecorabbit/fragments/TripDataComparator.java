/*
 * Orders trips by start time, newest first, by comparing the second trip's start to the first's.
 */
package dk.jalbetix.cs.sw808f17.ecorabbit.fragments;

import dk.jalbetix.cs.sw808f17.ecorabbit.TripData;

import java.util.Comparator;

class TripDataComparator implements Comparator<TripData> {
    @Override
    public int compare(TripData trip1, TripData trip2) {
        return trip2.getStartTime().compareTo(trip1.getStartTime());
    }
}
