package com.welneria.demo.server;

import com.welneria.demo.server.controls.SimulatorControl;
import com.welneria.demo.server.handlers.JdbcJobHandler;
import com.welneria.demo.server.handlers.RequestHandler;
import com.welneria.demo.server.handlers.RmiHandler;
import com.welneria.demo.server.handlers.TorrenexRmiHandlerImpl;
import com.welneria.demo.server.handlers.WsHandler;
import com.welneria.demo.server.handlers.WsHandlerService;
import com.welneria.mock.MockCallable;
import com.welneria.mock.jms.MockMessage;
import com.welneria.mock.servlet.MockHttpServletRequest;
import com.welneria.mock.servlet.MockServlet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.naming.Context;
import javax.sql.DataSource;
import javax.xml.ws.WebServiceException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The demo server's jobs in this VM: an RMI and web-service server on their ports, and the
 * handlers of requests, JDBC jobs and JMS messages that call them.
 */
class DemoServerTest {
    private static ContextServer server;

    static class ContextServer extends TorrenexDemoServer {
        volatile Context context;

        ContextServer(EnumSet<SimulatorType> simulatorTypes) {
            super(simulatorTypes);
        }

        @Override
        protected void startSimulators(Context context) throws RemoteException {
            this.context = context;
            super.startSimulators(context);
        }
    }

    @BeforeAll
    static void startServers() throws Exception {
        server = new ContextServer(EnumSet.of(SimulatorType.RMI, SimulatorType.WS));
        server.start();
    }

    @AfterAll
    static void stopServers() throws Exception {
        server.stop();
    }

    @Test
    void rmiServerRunsRemoteOperationAndReportsCustomTelemetry() throws Exception {
        RmiHandler handler = (RmiHandler) LocateRegistry.getRegistry("localhost", RmiHandler.PORT).lookup(RmiHandler.NAME);
        handler.remoteOperation();
        // the first value after a remote operation is a violation, the next one is not
        int violation = TorrenexRmiHandlerImpl.customTelemetry();
        assertTrue(violation >= 100 && violation < 120, "violation " + violation);
        int normal = TorrenexRmiHandlerImpl.customTelemetry();
        assertTrue(normal >= 0 && normal < 100, "value " + normal);
    }

    @Test
    void webServiceAnswersExchangeRates() {
        WsHandler port = new WsHandlerService().getWsHandlerPort();
        assertEquals(0.92, port.getExchangeRate("USD", "EUR"), 1e-9);
        assertEquals(150.0 / 0.79, port.getExchangeRate("GBP", "JPY"), 1e-9);
        assertThrows(WebServiceException.class, () -> port.getExchangeRate("USD", "XYZ"));
    }

    @Test
    void requestCallsRmiAndWebServiceAndIsOverdueOncePerHour() throws Exception {
        long overdue = timeRequest(server.createRequestHandler(1, server.context, RmiHandler.PORT));
        long second = timeRequest(server.createRequestHandler(1, server.context, RmiHandler.PORT));
        long otherView = timeRequest(server.createRequestHandler(2, server.context, RmiHandler.PORT));
        assertTrue(overdue >= 8000, "overdue request took " + overdue + " ms");
        assertTrue(second < 8000, "second request took " + second + " ms");
        assertTrue(otherView < 8000, "view 2 request took " + otherView + " ms");
    }

    private static long timeRequest(RequestHandler handler) throws Exception {
        long start = System.nanoTime();
        new MockServlet(handler).service(new MockHttpServletRequest("/view", ""), null);
        return (System.nanoTime() - start) / 1000000;
    }

    @Test
    void jdbcJobsBookOrdersInEmbeddedDatabase() throws Exception {
        DataSource dataSource = (DataSource) server.context.lookup(JdbcJobHandler.DATA_SOURCE_NAME);
        int before = countOrders(dataSource);
        server.createJdbcJobHandler(server.context).run();
        server.createJdbcJobHandler(server.context).run();
        assertEquals(before + 2, countOrders(dataSource));
    }

    private static int countOrders(DataSource dataSource) throws Exception {
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement();
                ResultSet resultSet = statement.executeQuery("SELECT COUNT(*) FROM demo_order")) {
            resultSet.next();
            return resultSet.getInt(1);
        }
    }

    @Test
    void jmsMessageCallsRmiAndWebServiceAndFailsWithoutRmiServer() {
        server.createJmsHandler(RmiHandler.PORT).onMessage(new MockMessage());
        assertThrows(IllegalStateException.class, () -> server.createJmsHandler(1).onMessage(new MockMessage()));
    }

    static class PacedServer extends TorrenexDemoServer {
        volatile double rate = 3000;
        final AtomicInteger requests = new AtomicInteger();

        PacedServer() {
            super(EnumSet.of(SimulatorType.REQUEST));
        }

        @Override
        protected SimulatorControl createRequestSimulatorControl() {
            return new SimulatorControl() {
                @Override
                protected double getRate() {
                    return rate;
                }
            };
        }

        @Override
        protected RequestHandler createRequestHandler(int viewNumber, Context context, int rmiRegistryPort) {
            requests.incrementAndGet();
            return new RequestHandler(viewNumber, context, rmiRegistryPort) {
                @Override
                protected void performWork() {
                }
            };
        }
    }

    @Test
    void requestSimulatorsFollowTheirControlsRate() throws Exception {
        PacedServer paced = new PacedServer();
        paced.start();
        try {
            Thread.sleep(1000);
            int fast = paced.requests.getAndSet(0);
            paced.rate = 300;
            Thread.sleep(300);
            paced.requests.set(0);
            Thread.sleep(1000);
            int slow = paced.requests.get();
            // 3000 a minute is one each 20 ms, 300 a minute one each 200 ms
            assertTrue(fast >= 25 && fast <= 55, "fast " + fast);
            assertTrue(slow >= 2 && slow <= 7, "slow " + slow);
            Set<String> names = Thread.getAllStackTraces().keySet().stream().map(Thread::getName).collect(Collectors.toSet());
            for (String name : new String[] { "REQUEST simulator 1/1", "REQUEST simulator 1/3", "REQUEST simulator 2/3", "REQUEST simulator 3/3" }) {
                assertTrue(names.contains(name), name);
            }
        } finally {
            paced.stop();
        }
    }
}
