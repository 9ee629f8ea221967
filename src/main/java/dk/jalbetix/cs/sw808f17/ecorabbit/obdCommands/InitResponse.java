/*
 * Holds a device reply starting with "ELM", which fromString routes here, and keeps the whole text
 * unchanged as its toString result before handing itself to a DataReceiver.
 */
package dk.jalbetix.cs.sw808f17.ecorabbit.obdCommands;

import dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.DataReceiver;

public class InitResponse extends ObdResponse {

    //The information message
    private final String message;

    public InitResponse(String string) {
        super("Init");
        message = string;
    }

    @Override
    public String toString() {
        return message;
    }

    @Override
    public void accept(DataReceiver t) {
        t.receive(this);
    }
}
