package com.welneria.demo.server.handlers;

import com.welneria.mock.MockHelper;

import java.util.Random;

import javax.naming.Context;

/**
 * The remote inventory check: works, reads the stock and asks the web service for two exchange
 * rates.
 */
public class RmiHandlerImpl implements RmiHandler
{
    private static final int WORK = 5000;
    private static final int WORK_2 = 10000;

    private final Context context;
    private final Random random = new Random();

    public RmiHandlerImpl(Context context)
    {
        this.context = context;
    }

    public void remoteOperation()
    {
        performWork();
    }

    protected void performWork()
    {
        MockHelper.runnable(WORK);
        performWork2();
        makeWebServiceCalls();
    }

    protected void performWork2()
    {
        JdbcJobHandler.countOrders(context, "inventory");
        MockHelper.runnable(WORK_2);
    }

    protected void makeWebServiceCalls()
    {
        for (int i = 0; i < 2; i++)
        {
            RequestHandler.requestExchangeRate(random);
        }
    }
}
