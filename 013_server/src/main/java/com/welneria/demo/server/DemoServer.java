package com.welneria.demo.server;

import com.welneria.demo.server.controls.SimulatorControl;
import com.welneria.demo.server.handlers.JdbcJobHandler;
import com.welneria.demo.server.handlers.JmsHandler;
import com.welneria.demo.server.handlers.RequestHandler;
import com.welneria.demo.server.handlers.RmiHandler;
import com.welneria.demo.server.handlers.RmiHandlerImpl;
import com.welneria.demo.server.handlers.WsHandlerImpl;
import com.welneria.mock.MockCallable;
import com.welneria.mock.jms.MockMessage;
import com.welneria.mock.servlet.MockHttpServletRequest;
import com.welneria.mock.servlet.MockServlet;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.xml.ws.Endpoint;

import org.eclipse.jetty.jndi.NamingUtil;
import org.h2.jdbcx.JdbcDataSource;

/**
 * A server VM that does the work of its simulator types: it serves RMI calls on port
 * RmiHandler.PORT, publishes the web service at WS_ADDRESS, and runs simulator threads for
 * requests, JDBC jobs and JMS messages, each paced by its control. The handlers find an embedded
 * database under JdbcJobHandler.DATA_SOURCE_NAME in the JNDI context.
 */
public abstract class DemoServer<C extends SimulatorControl>
{
    public static final String WS_ADDRESS = "http://localhost:10091/ws";
    private static final String DATABASE_URL = "jdbc:h2:mem:demo;DB_CLOSE_DELAY=-1";
    private static final int VIEW_COUNT = 5;

    private final EnumSet<SimulatorType> simulatorTypes;
    private final List<Thread> simulatorThreads = new ArrayList<Thread>();
    private final Random random = new Random();
    private volatile boolean stopped;
    private C requestSimulatorControl;
    private Registry registry;
    private RmiHandlerImpl rmiHandler;
    private Endpoint endpoint;

    public DemoServer(EnumSet<SimulatorType> simulatorTypes)
    {
        this.simulatorTypes = simulatorTypes;
    }

    public void start() throws Exception
    {
        Context context = createContext();
        if (simulatorTypes.contains(SimulatorType.RMI))
        {
            registry = LocateRegistry.createRegistry(RmiHandler.PORT);
            rmiHandler = createRmiHandlerImpl(context);
            registry.rebind(RmiHandler.NAME, UnicastRemoteObject.exportObject(rmiHandler, 0));
        }
        if (simulatorTypes.contains(SimulatorType.WS))
        {
            endpoint = Endpoint.publish(WS_ADDRESS, createWsHandlerImpl());
        }
        requestSimulatorControl = createRequestSimulatorControl();
        startSimulators(context);
    }

    /**
     * Stops the simulators, the RMI server and the web service, then calls stopServer().
     */
    public void stop() throws Exception
    {
        stopped = true;
        for (Thread thread : simulatorThreads)
        {
            thread.interrupt();
        }
        for (Thread thread : simulatorThreads)
        {
            thread.join();
        }
        if (registry != null)
        {
            UnicastRemoteObject.unexportObject(rmiHandler, true);
            UnicastRemoteObject.unexportObject(registry, true);
        }
        if (endpoint != null)
        {
            endpoint.stop();
        }
        stopServer();
    }

    /**
     * Called last when the server stops.
     */
    public abstract void stopServer();

    protected abstract C createJmsSimulatorControl();

    protected abstract C createJdbcJobSimulatorControl();

    protected abstract C createRequestSimulatorControl();

    protected abstract JdbcJobHandler createJdbcJobHandler(Context context);

    /**
     * Called once for each request.
     */
    protected abstract RequestHandler createRequestHandler(int viewNumber, Context context, int rmiRegistryPort);

    protected abstract JmsHandler createJmsHandler(int rmiRegistryPort);

    protected abstract RmiHandlerImpl createRmiHandlerImpl(Context context);

    protected abstract WsHandlerImpl createWsHandlerImpl();

    /**
     * Starts one simulator each for requests to a random view, JDBC jobs and JMS messages.
     */
    protected void startSimulators(final Context context) throws RemoteException
    {
        startSimulator(SimulatorType.REQUEST, 1, 1, requestSimulatorControl, new MockCallable()
        {
            @Override
            public void run() throws Exception
            {
                int viewNumber = 1 + random.nextInt(VIEW_COUNT);
                MockServlet servlet = new MockServlet(createRequestHandler(viewNumber, context, RmiHandler.PORT));
                servlet.service(new MockHttpServletRequest("/view" + viewNumber, ""), null);
            }
        });
        startSimulator(SimulatorType.JDBC_JOB, 1, 1, createJdbcJobSimulatorControl(), new MockCallable()
        {
            @Override
            public void run() throws Exception
            {
                createJdbcJobHandler(context).run();
            }
        });
        startSimulator(SimulatorType.JMS, 1, 1, createJmsSimulatorControl(), new MockCallable()
        {
            @Override
            public void run() throws Exception
            {
                createJmsHandler(RmiHandler.PORT).onMessage(new MockMessage());
            }
        });
    }

    /**
     * Starts simulator index of count that share the control, if the type is one of this server's.
     * It runs the callable again and again, with the control's pause before each run. A failed
     * run is printed and the simulator goes on.
     */
    protected void startSimulator(SimulatorType simulatorType, int index, final int count, final C control, final MockCallable callable)
    {
        if (!simulatorTypes.contains(simulatorType))
        {
            return;
        }
        Thread thread = new Thread(simulatorType + " simulator " + index + "/" + count)
        {
            @Override
            public void run()
            {
                while (!stopped)
                {
                    try
                    {
                        control.pause(count);
                    }
                    catch (InterruptedException e)
                    {
                        return;
                    }
                    try
                    {
                        callable.run();
                    }
                    catch (Exception e)
                    {
                        System.err.println(getName() + ": " + e);
                    }
                }
            }
        };
        simulatorThreads.add(thread);
        thread.start();
    }

    protected C getRequestSimulatorControl()
    {
        return requestSimulatorControl;
    }

    private static Context createContext() throws Exception
    {
        Hashtable<String, String> environment = new Hashtable<String, String>();
        environment.put(Context.INITIAL_CONTEXT_FACTORY, org.eclipse.jetty.jndi.InitialContextFactory.class.getName());
        Context context = new InitialContext(environment);
        JdbcDataSource dataSource = new JdbcDataSource();
        dataSource.setURL(DATABASE_URL);
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement())
        {
            statement.execute(JdbcJobHandler.CREATE_TABLE);
        }
        NamingUtil.bind(context, JdbcJobHandler.DATA_SOURCE_NAME, dataSource);
        return context;
    }
}
