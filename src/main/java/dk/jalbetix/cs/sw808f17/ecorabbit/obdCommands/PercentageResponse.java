package dk.jalbetix.cs.sw808f17.ecorabbit.obdCommands;

import java.util.Locale;

public abstract class PercentageResponse extends ObdResponse {

    private final float percentage;

    public float getPercentage() {
        return percentage;
    }

    /**
     * Construct a new PercentageResponse with the specified data and type.
     * @param data The raw hexadecimal data from the OBD device.
     * @param type The type of the response.
     */
    PercentageResponse(String data, String type) {
        super(type);
        // One hex byte is scaled to 0–100, so "80" is 128/255*100, about 50.20.
        percentage = (Short.parseShort(data, 16) / 255.0f) * 100.0f;
    }

    /**
     * Format the percentage in a number with 2 decimals.
     * @return The formatted percentage as a string.
     */
    @Override
    public String toString() {
        // The default locale may print a comma as the decimal separator.
        return String.format(Locale.getDefault(), "%.2f", percentage) + "%";
    }
}
