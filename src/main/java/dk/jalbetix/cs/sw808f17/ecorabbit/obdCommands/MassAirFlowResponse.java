package dk.jalbetix.cs.sw808f17.ecorabbit.obdCommands;

import dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.DataReceiver;

public class MassAirFlowResponse extends ObdResponse {

    //The registered air flow
    private final double airflow;

    public double getAirFlow() {
        return airflow;
    }

    /**
     * Constructs a new MassAirFlowResponse from a response code.
     * @param data The response code from the OBD device
     */
    public MassAirFlowResponse(String data) {
        super("MAF");
        // Two hex bytes A and B give (A*256+B)/100 in g/s, so "0190" gives 400/100 = 4.0. Parse
        // errors propagate to fromString.
        airflow = (Short.parseShort(data.substring(0, 2), 16) * 256 + Short.parseShort(data.substring(2), 16)) / 100.0;
    }

    /**
     * Constructs a new MassAirFlowResponse from a given value.
     * @param value The value to use as MassAirFlowResponse response value.
     */
    public MassAirFlowResponse(double value) {
        super("MAF");
        airflow = value;
    }

    @Override
    public String toString() {
        return airflow + " g/s";
    }

    @Override
    public void accept(DataReceiver t) {
        t.receive(this);
    }
}
