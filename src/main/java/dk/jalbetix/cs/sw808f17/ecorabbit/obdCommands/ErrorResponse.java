package dk.jalbetix.cs.sw808f17.ecorabbit.obdCommands;

import dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.DataReceiver;

/**
 * Holds a reply that fromString could not parse. The message is the whole raw string, and toString
 * returns it unchanged.
 */
public class ErrorResponse extends ObdResponse {

    private final String message;

    public String getMessage() {
        return message;
    }

    /**
     * Construct a new ErrorResponse with a specific error message.
     * @param message Error message from the OBD device relating to
     *                the error.
     */
    public ErrorResponse(String message) {
        super("Error");
        this.message = message;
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
