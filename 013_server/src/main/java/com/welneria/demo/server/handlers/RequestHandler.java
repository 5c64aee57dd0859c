package com.welneria.demo.server.handlers;

import com.welneria.mock.MockCallable;
import com.welneria.mock.MockHelper;

import java.rmi.registry.LocateRegistry;
import java.util.Random;

import javax.naming.Context;

/**
 * Handles one web request for a view: reads the view's orders, works for a time that grows with the
 * view number, checks the inventory on the RMI server and an exchange rate on the web service.
 */
public class RequestHandler implements MockCallable
{
    private static final String[] CURRENCIES = { "EUR", "GBP", "JPY", "CHF" };
    private static final int WORK_PER_VIEW = 2000;

    private final int viewNumber;
    private final Context context;
    private final int rmiRegistryPort;
    private final Random random = new Random();

    public RequestHandler(int viewNumber, Context context, int rmiRegistryPort)
    {
        this.viewNumber = viewNumber;
        this.context = context;
        this.rmiRegistryPort = rmiRegistryPort;
    }

    public void run()
    {
        performWork();
    }

    protected void performWork()
    {
        JdbcJobHandler.countOrders(context, "view" + viewNumber);
        MockHelper.runnable(viewNumber * WORK_PER_VIEW);
        makeRmiCall();
        makeWebServiceCall();
    }

    protected void makeRmiCall()
    {
        callRmiHandler(rmiRegistryPort);
    }

    protected void makeWebServiceCall()
    {
        requestExchangeRate(random);
    }

    protected Random getRandom()
    {
        return random;
    }

    /**
     * Calls the remote operation of the handler that the registry on the given port holds.
     */
    static void callRmiHandler(int rmiRegistryPort)
    {
        try
        {
            ((RmiHandler) LocateRegistry.getRegistry("localhost", rmiRegistryPort).lookup(RmiHandler.NAME)).remoteOperation();
        }
        catch (Exception e)
        {
            throw new IllegalStateException("RMI call failed", e);
        }
    }

    /**
     * Asks the web service for the rate from US dollars to a random currency.
     */
    static double requestExchangeRate(Random random)
    {
        return new WsHandlerService().getWsHandlerPort().getExchangeRate("USD", CURRENCIES[random.nextInt(CURRENCIES.length)]);
    }
}
