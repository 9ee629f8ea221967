package dk.jalbetix.cs.sw808f17.ecorabbit.obdCommands;

import dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.DataReceiver;

import java.util.Locale;

/**
 * Keeps a parsed reply whose response code or command fromString has no class for. The data is the
 * unparsed remainder.
 */
public class UnknownResponse extends ObdResponse {
    private final byte response;
    private final byte command;
    private final String data;

    public byte getResponse() {
        return response;
    }

    public byte getCommand() {
        return command;
    }

    public String getData() {
        return data;
    }

    /**
     * Construct a new UnknownResponse with the specified response attributes.
     *
     * @param response The response code
     * @param command The command used to get the response
     * @param data The data that tags along with the response
     */
    public UnknownResponse(byte response, byte command, String data) {
        super("Unknown");
        this.response = response;
        this.command = command;
        this.data = data;
    }

    @Override
    public String toString() {
        // Response and command print as signed decimal bytes, so a 0x41 code shows as 65.
        return String.format(Locale.getDefault(), "UNKNOWN: %s %s %s", response, command, data);
    }

    @Override
    public void accept(DataReceiver t) {
        t.receive(this);
    }
}
