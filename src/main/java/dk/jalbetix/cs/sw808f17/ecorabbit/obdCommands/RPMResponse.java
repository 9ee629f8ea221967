package dk.jalbetix.cs.sw808f17.ecorabbit.obdCommands;

import dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.DataReceiver;

public class RPMResponse extends ObdResponse {
    private final int data;

    public int getData() {
        return data;
    }

    /**
     * Construct a new RPMResponse from the specified value.
     * @param data The RPM value to use.
     */
    public RPMResponse(int data) {
        super("RPM");
        this.data = data;
    }

    /**
     * Construct an RPM response object from the raw data.
     * @param data RAW data from the OBD device response
     */
    public RPMResponse(String data) {
        super("RPM");
        // This is (A*256+B)>>2, quarter units. "1AF8" gives (26*256+248)>>2 = 6904>>2 = 1726 rpm.
        this.data = (Short.parseShort(data.substring(0,2), 16) * 256 + Short.parseShort(data.substring(2), 16)) >> 2;
    }

    @Override
    public String toString() {
        return "RPM: " + data + " rpm";
    }

    @Override
    public void accept(DataReceiver t) {
        t.receive(this);
    }
}
