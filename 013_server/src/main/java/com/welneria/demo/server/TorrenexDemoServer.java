/*
 * Runs a demo server whose simulated load follows a daily curve, and whose handlers are replaced
 * by subclasses that carry transaction-naming annotations. Each simulator control created here
 * reads its rate from getRate. getRate multiplies a base rate by a modulation built from the
 * current time of day and a random amplitude that is cached per day of year. A request handler for
 * view 1 is flagged overdue at most once an hour, which adds extra work to that request. After the
 * inherited simulators start, three more request simulators each send a randomly chosen servlet
 * path, with its weight from REQUEST_SPECS, through a mock servlet.
 */
package com.welneria.demo.server;

import com.welneria.demo.server.controls.SimulatorControl;
import com.welneria.demo.server.handlers.JdbcJobHandler;
import com.welneria.demo.server.handlers.JmsHandler;
import com.welneria.demo.server.handlers.TorrenexJdbcJobHandler;
import com.welneria.demo.server.handlers.TorrenexJmsHandler;
import com.welneria.demo.server.handlers.TorrenexRequestHandler;
import com.welneria.demo.server.handlers.TorrenexRmiHandlerImpl;
import com.welneria.demo.server.handlers.TorrenexWsHandlerImpl;
import com.welneria.demo.server.handlers.RequestHandler;
import com.welneria.demo.server.handlers.RmiHandlerImpl;
import com.welneria.demo.server.handlers.SimpleRequestHandler;
import com.welneria.demo.server.handlers.WsHandlerImpl;
import com.welneria.mock.MockCallable;
import com.welneria.mock.servlet.MockHttpServletRequest;
import com.welneria.mock.servlet.MockServlet;

import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;

import javax.naming.Context;

/**
 * Demo server that has daily modulating activity and few "overdue" spikes of response time.
 * 
 */
public class TorrenexDemoServer extends DemoServer<SimulatorControl>
{
    /**
     * Shared transaction names, reused by the JMS, request and RMI handlers so that calls made
     * from different callers are grouped under one name.
     */
    public static final String RMI_CALL = "Inventory checks via RMI";
    public static final String WS_CALL = "Exchange rate checks via web service";

    private static final int HOURS_IN_DAY = 24;
    private static final int MINUTES_IN_HOUR = 60;
    private static final int MINUTES_IN_DAY = HOURS_IN_DAY * MINUTES_IN_HOUR;
    /**
     * Floor for the random daily amplitude, applied before the day-of-week factor, so a low
     * Gaussian draw never pulls a weekday below half.
     */
    public static final double LOWER_AMPLITUDE_BOUND = 0.5;
    /**
     * Standard deviation of the Gaussian draw around 1.0 that sets each day's amplitude.
     */
    public static final double AMPLITUDE_STD_DEVIATION = 0.15;
    /**
     * Modulation value at midnight, where the sine term is zero; the remaining 0.8 is scaled by
     * the day amplitude.
     */
    public static final double MIDNIGHT_BASE = 0.2;
    /**
     * Number of extra simple-request simulators started in startSimulators; they are numbered 1 to
     * 3.
     */
    private static final int MAX_SIMPLE_REQUEST_SIMULATORS = 3;
    /**
     * Each call to simulateSimpleRequest picks one of these twelve specs uniformly at random, so
     * the weight goes only to SimpleRequestHandler and does not change how often a path is picked.
     */
    private static final List<RequestSpec> REQUEST_SPECS = Arrays.asList(new RequestSpec(
    // quick reply
                    "/availabilityCheck", 1),
    // not so quick
                    new RequestSpec("/processOrder", 7),
    // mid ground
                    new RequestSpec("/esb/sendMessage", 4),
    // quickish data stuff
                    new RequestSpec("/data/store", 2),
                    new RequestSpec("/data/load", 3),
                    new RequestSpec("/data/remove", 1),
    // rest stuff
                    new RequestSpec("/rest/get", 1),
                    new RequestSpec("/rest/post", 1),
                    new RequestSpec("/rest/put", 2),
                    new RequestSpec("/rest/delete", 3),
    // slower stuff
                    new RequestSpec("/docs/invoiceService", 8),
                    new RequestSpec("/docs/quoteService", 6));
    /**
     * Day of year whose amplitude is cached in lastDayAmplitude; it starts at 0, which DAY_OF_YEAR
     * never returns, so the first call always draws a fresh amplitude.
     */
    private int lastDayOfYear;
    private double lastDayAmplitude;
    /**
     * Seeded from System.nanoTime and shared by the amplitude draw and the request-spec choice.
     */
    private Random random = new Random(System.nanoTime());
    /**
     * Time in milliseconds of the last request handler flagged overdue; 0 means none has been
     * flagged yet.
     */
    private long lastOverdueTime;

    public TorrenexDemoServer(EnumSet<SimulatorType> simulatorTypes)
    {
        super(simulatorTypes);
    }

    @Override
    protected SimulatorControl createJmsSimulatorControl()
    {
        // The three anonymous controls differ only in which rate method they read, and every rate
        // is recomputed from the clock when it is asked for.
        return new SimulatorControl()
        {
            @Override
            protected double getRate()
            {
                return getJmsRate();
            }
        };
    }

    @Override
    protected SimulatorControl createJdbcJobSimulatorControl()
    {
        return new SimulatorControl()
        {
            @Override
            protected double getRate()
            {
                return getJdbcJobRate();
            }
        };
    }

    @Override
    protected SimulatorControl createRequestSimulatorControl()
    {
        return new SimulatorControl()
        {
            @Override
            protected double getRate()
            {
                return getRequestRate();
            }
        };
    }

    @Override
    public void stopServer()
    {
        // no behaviour
    }

    /**
     * JMS and JDBC job simulators share a base rate of 10 and request simulators use 100; all
     * three are scaled by the same daily modulation.
     */
    private double getJmsRate()
    {
        return getRate(10);
    }

    private double getJdbcJobRate()
    {
        return getRate(10);
    }

    private double getRequestRate()
    {
        return getRate(100);
    }

    /**
     * Reads local time on each call; for example, at noon on a weekday with amplitude 1.0, a base
     * of 100 gives 100, and at midnight it gives 20.
     */
    private double getRate(double baseRate)
    {
        Calendar calendar = Calendar.getInstance();
        return (baseRate * getRateModulation(calendar));
    }

    private double getRateModulation(Calendar calendar)
    {
        // mid day amplitude is a normal distribution
        double dayAmplitude = getDayAmplitude(calendar);
        // Minutes since midnight divided by 1440, giving 0.0 at 00:00 and 0.5 at 12:00; for
        // example, 18:30 gives 1110/1440 ≈ 0.771.
        double dayFraction = (1.0 * (MINUTES_IN_HOUR * calendar.get(Calendar.HOUR_OF_DAY) + calendar.get(Calendar.MINUTE))) / MINUTES_IN_DAY;
        // sin(fraction·π) rises from 0 at midnight to 1 at noon and falls back, so the result runs
        // from 0.2 up to 0.2 + 0.8·amplitude.
        return (MIDNIGHT_BASE + (1.0 - MIDNIGHT_BASE) * dayAmplitude * Math.sin(dayFraction * Math.PI));
    }

    private double getDayAmplitude(Calendar calendar)
    {
        int currentDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
        // The draw is clamped before scaling: a Gaussian value of -4 gives 1 - 0.6 = 0.4, which is
        // raised to 0.5, and on a Sunday that becomes 0.5·0.15 = 0.075.
        if (this.lastDayOfYear != currentDayOfYear)
        {
            // amplitude reduced by day of week factor
            this.lastDayAmplitude = Math.max(LOWER_AMPLITUDE_BOUND, 1.0 + (random.nextGaussian() * AMPLITUDE_STD_DEVIATION)) * getDayOfWeekFactor(calendar);
            // now remember
            this.lastDayOfYear = currentDayOfYear;
        }
        return lastDayAmplitude;
    }

    /**
     * Weekends damp the amplitude, Sunday to 15 % and Saturday to 25 %, while weekdays keep it
     * unchanged.
     */
    private double getDayOfWeekFactor(Calendar calendar)
    {
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        switch (dayOfWeek)
        {
        case Calendar.SUNDAY:
        {
            return 0.15;
        }
        case Calendar.SATURDAY:
        {
            return 0.25;
        }
        default:
            return 1.0;

        }
    }

    /**
     * Sets the demo.torrenex system property before the server is built, then reads the simulator
     * set from the enum names given as arguments.
     */
    public static void main(String[] args) throws Exception
    {
        System.setProperty("demo.torrenex", "true");
        // create the right demo server
        EnumSet<SimulatorType> simulatorTypes = SimulatorType.getFromArguments(args);
        new TorrenexDemoServer(simulatorTypes).start();
    }

    @Override
    protected JdbcJobHandler createJdbcJobHandler(Context context)
    {
        return new TorrenexJdbcJobHandler(context);
    }

    @Override
    protected RequestHandler createRequestHandler(int viewNumber, Context context, int rmiRegistryPort)
    {
        long now = System.currentTimeMillis();
        // only consider overdue for the first view
        boolean overdue = false;
        // Only view 1 can be overdue, and only if no handler was flagged before or more than
        // 3,600,000 ms have passed; flagging resets the timer, so at most one such handler is
        // overdue per hour.
        if (viewNumber == 1)
        {
            // at most once every hour
            if (this.lastOverdueTime == 0 || now - this.lastOverdueTime > 3600 * 1000)
            {
                overdue = true;
                lastOverdueTime = now;
            }
        }
        return new TorrenexRequestHandler(viewNumber, context, rmiRegistryPort, overdue);
    }

    @Override
    protected JmsHandler createJmsHandler(int rmiRegistryPort)
    {
        return new TorrenexJmsHandler(rmiRegistryPort);
    }

    @Override
    protected RmiHandlerImpl createRmiHandlerImpl(Context context)
    {
        return new TorrenexRmiHandlerImpl(context);
    }

    @Override
    protected WsHandlerImpl createWsHandlerImpl()
    {
        return new TorrenexWsHandlerImpl();
    }

    @Override
    protected void startSimulators(final Context context) throws RemoteException
    {
        super.startSimulators(context);
        // now also the simple requests
        for (int i = 0; i < MAX_SIMPLE_REQUEST_SIMULATORS; i++)
        {
            // These simulators share the request control and therefore follow the same daily curve
            // as the inherited request simulators; each gets its index 1..3 and the total of 3.
            startSimulator(SimulatorType.REQUEST, i + 1, MAX_SIMPLE_REQUEST_SIMULATORS, getRequestSimulatorControl(), new MockCallable()
            {
                @Override
                public void run() throws Exception
                {
                    simulateSimpleRequest();
                }
            });
        }
    }

    private void simulateSimpleRequest() throws Exception
    {
        // A new mock request and servlet are built on every call; the path comes from the chosen
        // spec and its weight is passed to SimpleRequestHandler.
        RequestSpec requestSpec = REQUEST_SPECS.get(random.nextInt(REQUEST_SPECS.size()));
        MockHttpServletRequest servletRequest = new MockHttpServletRequest(requestSpec.getServletPath(), "");
        MockServlet servlet = new MockServlet(new SimpleRequestHandler(requestSpec.getWeight()));
        servlet.service(servletRequest, null);
    }

    /**
     * Holds the servlet path and weight for one simulated endpoint; it is set only through the
     * constructor.
     */
    private static class RequestSpec
    {
        private String servletPath;
        private int weight;

        private RequestSpec(String servletPath, int weight)
        {
            this.servletPath = servletPath;
            this.weight = weight;
        }

        public String getServletPath()
        {
            return servletPath;
        }

        public int getWeight()
        {
            return weight;
        }
    }
}
