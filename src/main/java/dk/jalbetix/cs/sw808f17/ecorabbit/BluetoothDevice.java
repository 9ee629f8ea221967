/*
 * Serializable holder for a chosen OBD adapter's address and a three-step state; it starts with no
 * address and NotStarted, and the setters change either freely without checking order.
 */
package dk.jalbetix.cs.sw808f17.ecorabbit;

import java.io.Serializable;

public class BluetoothDevice implements Serializable {

    public enum State {
        NotStarted,
        OBDSelected,
        Running
    }


    private String obdAddress = null;

    private State state = State.NotStarted;

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public String getObdAddress() {
        return obdAddress;
    }

    public void setObdAddress(String obdAddress) {
        this.obdAddress = obdAddress;
    }
}
