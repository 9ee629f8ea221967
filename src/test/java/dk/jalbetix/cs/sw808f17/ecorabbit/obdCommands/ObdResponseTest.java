/*
 * Checks ObdResponse.fromString, which turns an ELM327 reply string into a typed response. Known
 * replies become their response types with decoded values, unknown PIDs and response codes become
 * UnknownResponse, and malformed replies become ErrorResponse.
 */
package dk.jalbetix.cs.sw808f17.ecorabbit.obdCommands;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static dk.jalbetix.cs.sw808f17.ecorabbit.obdCommands.ObdResponse.fromString;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ObdResponseTest {
    @Test
    public void knownRepliesBecomeTheirResponses() {
        assertTrue(fromString("OK") instanceof OkResponse);
        ObdResponse init = fromString("ELM327v1.5");
        assertTrue(init instanceof InitResponse);
        assertEquals("ELM327v1.5", init.toString());
        // 0x1AF8 = 6904, and 6904 / 4 = 1726 rpm.
        assertEquals(1726, ((RPMResponse) fromString("410C1AF8")).getData());
        // 0x3C = 60 km/h.
        assertEquals(60.0, ((VehicleSpeedResponse) fromString("410D3C")).getSpeed(), 0);
        // 0x0190 = 400, and 400 / 100 = 4.0.
        assertEquals(4.0, ((MassAirFlowResponse) fromString("41100190")).getAirFlow(), 0);
        // 0x7B = 123, and 123 - 40 = 83.
        assertEquals(83, ((TemperatureResponse) fromString("41057B")).getTemperature());
        // 0x80 = 128, and 128 × 100 / 255 ≈ 50.2.
        assertEquals(50.2, ((ThrottlePositionResponse) fromString("411180")).getPercentage(), 0.01);
        assertTrue(fromString("411C01") instanceof ObdStandardsResponse);
        assertEquals("1", fromString("411C01").toString());
        boolean[] supported = ((PIDResponse) fromString("4100BE1FA813")).getSupportedPIDs();
        // 0xBE is 10111110, so the first eight PIDs read true, false, true, true, true, true,
        // true, false; the last byte, 0x13, ends in a 1 bit, so supported[31] is true.
        assertArrayEquals(new boolean[]{true, false, true, true, true, true, true, false}, java.util.Arrays.copyOf(supported, 8));
        assertTrue(supported[31]);
    }

    @Test
    public void unknownCommandsAndResponseCodesBecomeUnknownResponses() {
        UnknownResponse command = (UnknownResponse) fromString("41461F");
        // PID 0x46 has no response type of its own, so its command and raw data are kept.
        assertEquals(0x46, command.getCommand());
        assertEquals("1F", command.getData());
        UnknownResponse code = (UnknownResponse) fromString("7F0112");
        // 7F is kept as the response byte and 01 as the command.
        assertEquals(0x7F, code.getResponse());
        assertEquals(1, code.getCommand());
    }

    @Test
    public void malformedAndShortRepliesBecomeErrorResponses() {
        // Among these, 41 is cut short, 410CZZ is not hex, 410C1A has one data byte where RPM
        // takes two, and 41100 has an odd length.
        for (String reply : new String[]{"NODATA", "?", "41", "410CZZ", "410C1A", "8101", "41100"}) {
            ObdResponse response = fromString(reply);
            assertTrue(reply, response instanceof ErrorResponse);
            assertEquals(reply, ((ErrorResponse) response).getMessage());
        }
    }
}
