package dk.jalbetix.cs.sw808f17.ecorabbit.obdCommands;

import dk.jalbetix.cs.sw808f17.ecorabbit.dataCollection.DataReceiver;

public abstract class ObdResponse {
    /**
     * The type of data.
     */
    private final String type;

    public String getType() {
        return type;
    }

    /**
     * Construct an ObdResponse with the specified type.
     * @param type The type of the response.
     */
    ObdResponse(String type) {
        this.type = type;
    }

    /**
     * Returns an ObdResponse with the appropriate class for the
     * response from the OBD device.
     * @param string The unformatted response string from the OBD device.
     * @return An ObdResponse with the appropriate class.
     */
    public static ObdResponse fromString(String string) {
        // A null string throws NullPointerException at the first check, and it is not caught.
        ObdResponse response;
        // The OK and ELM checks must come before hex parsing. Both strings fail that parsing and
        // would otherwise become ErrorResponse.
        if (string.equals("OK")) {
            response = new OkResponse();
        } else if (string.startsWith("ELM")) {
            response = new InitResponse(string);
        } else {
            try {
                // Two hex chars through Byte.parseByte must fit a signed byte, so values above 7F
                // throw and the string becomes an ErrorResponse. Fewer than four characters ends
                // there too.
                byte responseCode = Byte.parseByte(string.substring(0, 2), 16);
                byte command = Byte.parseByte(string.substring(2, 4), 16);
                String data = string.substring(4);
                if (responseCode == 0x41) {
                    switch (command) {
                        case 0x00:
                            response = new PIDResponse(data);
                            break;

                        case 0x05:
                            response = new TemperatureResponse(data);
                            break;

                        case 0x0C:
                            response = new RPMResponse(data);
                            break;

                        case 0x0D:
                            response = new VehicleSpeedResponse(data);
                            break;

                        case 0x10:
                            response = new MassAirFlowResponse(data);
                            break;

                        case 0x11:
                            response = new ThrottlePositionResponse(data);
                            break;

                        case 0x1C:
                            response = new ObdStandardsResponse(data);
                            break;

                        default:
                            response = new UnknownResponse(responseCode, command, data);
                            break;
                    }
                } else {
                    response = new UnknownResponse(responseCode, command, data);
                }
            } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
                // Parse failures thrown by the subclass constructors also land here.
                response = new ErrorResponse(string);
            }
        }

        return response;
    }

    /**
     * Each subclass overrides this with t.receive(this), so the call is resolved against its
     * concrete type.
     */
    public abstract void accept(DataReceiver t);

    /**
     * Get the data as a string.
     * @return the string representation of the data.
     */
    @Override
    public abstract String toString();
}
