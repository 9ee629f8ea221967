package dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection;

import dk.jalbetix.cs.sw808f17.ecorabbit.SimpleLocation;

import java.io.Serializable;
import java.util.Date;

public class Acceleration implements Serializable {

    /**
     * Time of beginning of the accelerations
     */
    public final Date startTime;
    /**
     * Time of end of accelerations
     */
    public final Date endTime;
    /**
     * The acceleration in m/s^2
     */
    public final double acceleration;

    /**
     * The start speed in kmh
     */
    public final double startSpeed;
    /**
     * The end speed in kmh
     */
    public final double endSpeed;

    /**
     * The location of the acceleration
     */
    public final SimpleLocation location;

    /**
     * Creates a new Acceleration event
     * @param startTime The time of the start of the acceleration
     * @param endTime The time of the end of the acceleration
     * @param startSpeed The speed in km/h at the start of the acceleration
     * @param endSpeed The speed in km/h at the end of the acceleration
     * @param location The location where the acceleration happened
     */
    public Acceleration(Date startTime, Date endTime, double startSpeed, double endSpeed, SimpleLocation location) {
        this.startTime = startTime;
        this.endTime = endTime;
        // Convert the km/h to m/s
        final double deltaSpeed = (endSpeed - startSpeed)/3.6;
        // Calc the delta time in seconds
        final double deltaTime = (endTime.getTime() - startTime.getTime())/1000.0;

        // For example, 0 to 36 km/h over 5000 ms gives 10 / 5 = 2 m/s^2, and slowing down gives a
        // negative value. Equal start and end times give Infinity or NaN rather than an exception.
        acceleration = deltaSpeed/deltaTime;

        this.startSpeed = startSpeed;
        this.endSpeed = endSpeed;
        this.location = location;
    }
}
