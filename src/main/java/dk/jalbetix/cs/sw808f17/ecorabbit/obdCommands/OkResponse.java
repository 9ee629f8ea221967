/*
 * Represents the exact "OK" reply that fromString maps here; its package-private constructor keeps
 * creation inside this package.
 */
package dk.jalbetix.cs.sw808f17.ecorabbit.obdCommands;

import dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.DataReceiver;

public class OkResponse extends ObdResponse {
    OkResponse() {
        super("Ok");
    }

    @Override
    public String toString() {
        return "OK";
    }

    @Override
    public void accept(DataReceiver t) {
        t.receive(this);
    }
}
