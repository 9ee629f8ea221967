package dk.jalbetix.cs.sw808f17.ecorabbit.obdCommands;

import dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.DataReceiver;

public class ObdStandardsResponse extends ObdResponse {

    private final int data;

    /**
     * Creates a new ObdStandardsResponse from the response code.
     * @param data The response code from the OBD device
     */
    public ObdStandardsResponse(String data) {
        super("Standards");
        // The whole data string is parsed as one hex number, so "01" gives 1. A parse failure
        // propagates to fromString.
        this.data = Short.parseShort(data, 16);
    }

    @Override
    public String toString() {
        return data + "";
    }

    @Override
    public void accept(DataReceiver t) {
        t.receive(this);
    }
}
