package com.welneria.demo.server.controls;

import com.welneria.demo.server.SimulatorType;
import com.welneria.demo.server.TorrenexDemoServer;

import org.junit.jupiter.api.Test;

import java.util.EnumSet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rates that TorrenexDemoServer's controls give its simulators.
 */
class DailyCurveTest {
    static class CurveServer extends TorrenexDemoServer {
        CurveServer() {
            super(EnumSet.noneOf(SimulatorType.class));
        }

        double[] getRates() {
            return new double[] { createRequestSimulatorControl().getRate(), createJdbcJobSimulatorControl().getRate(), createJmsSimulatorControl().getRate() };
        }
    }

    @Test
    void requestsRunTenTimesAsOftenAsJobsAndMessagesOnTheSameDailyCurve() {
        double[] rates = new CurveServer().getRates();
        double requests = rates[0];
        double jobs = rates[1];
        double messages = rates[2];
        // one amplitude a day; the time of day may move on by a minute between the calls
        assertEquals(requests / 10, jobs, requests / 100);
        assertEquals(requests / 10, messages, requests / 100);
        // never below the midnight base
        assertTrue(requests >= 100 * TorrenexDemoServer.MIDNIGHT_BASE, "rate " + requests);
    }
}
