/*
 * Reports whether an OBD connection answered as expected. The result tracks only the most recent
 * connection-related response: true after an init, OK or standards response, and false after an
 * error or unknown response.
 */
package dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.dataReceivers;

import dk.jalbetix.cs.sw808f17.ecorabbit.obdCommands.ErrorResponse;
import dk.jalbetix.cs.sw808f17.ecorabbit.obdCommands.InitResponse;
import dk.jalbetix.cs.sw808f17.ecorabbit.obdCommands.ObdStandardsResponse;
import dk.jalbetix.cs.sw808f17.ecorabbit.obdCommands.OkResponse;
import dk.jalbetix.cs.sw808f17.ecorabbit.obdCommands.UnknownResponse;

public class TestObdConnectionReceiver extends IgnoringDataReceiver<Boolean> {
    /**
     * Starts false, so getting no response at all reads as a failed test; other response types
     * leave it unchanged.
     */
    private Boolean result = false;

    @Override
    public void receive(InitResponse initResponse) {
        result = true;
    }

    @Override
    public void receive(ErrorResponse errorResponse) {
        result = false;
    }

    @Override
    public void receive(UnknownResponse unknownResponse) {
        result = false;
    }

    @Override
    public void receive(OkResponse okResponse) {
        result = true;
    }

    @Override
    public void receive(ObdStandardsResponse obdStandardsResponse) {
        result = true;
    }

    @Override
    public Boolean getResult() {
        return result;
    }

    @Override
    public void clear() {
        result = false;
    }
}
