/*
 * Wraps the inherited request work in a named transaction and times it. When the handler was
 * created overdue it adds extra work, and it passes an inflated end-user time in milliseconds to
 * registerEndUserTime. RMI and web service calls are renamed with the server's shared names.
 */
package com.welneria.demo.server.handlers;

import com.welneria.demo.server.TorrenexDemoServer;
import com.welneria.mock.MockHelper;
import com.torrenex.annotation.MethodTransaction;
import com.torrenex.annotation.Part;

import javax.naming.Context;

public class TorrenexRequestHandler extends RequestHandler
{

    public static final String NESTED_DEMO_TRANSACTION = "Nested demo transaction";

    private static final int OVERDUE_MINIMUM_TIME = 8000000;

    /**
     * Fixed at construction; TorrenexDemoServer sets it only for view 1, at most once an hour.
     */
    private boolean overdue;

    public TorrenexRequestHandler(int viewNumber, Context context, int rmiRegistryPort, boolean overdue)
    {
        super(viewNumber, context, rmiRegistryPort);
        this.overdue = overdue;
    }

    @Override
    @MethodTransaction(naming = @Part(text = NESTED_DEMO_TRANSACTION))
    protected void performWork()
    {
        // measure the time the work takes
        long startTime = System.nanoTime();
        // Time is measured around the inherited work only; for example, 50 ms of work with a
        // Gaussian draw of 0 gives a factor of 1 + 0.2·1 = 1.2 and reports 60 ms.
        super.performWork();
        // the actual time
        long duration = System.nanoTime() - startTime;
        // The extra work runs after the duration is taken, so it makes the transaction longer but
        // leaves the reported end-user time unchanged.
        if (overdue) // extra work if this request is overdue
        {
            MockHelper.runnable(OVERDUE_MINIMUM_TIME);
        }
        // add a random surcharge on top of the measured time
        double endUserFactor = 1 + (0.2 * Math.abs(1 + getRandom().nextGaussian()));
        // we have the end user time
        registerEndUserTime((long) (duration * endUserFactor / 1000000));
    }

    public static void registerEndUserTime(long ms)
    {

    }

    @Override
    @MethodTransaction(naming = @Part(text = TorrenexDemoServer.RMI_CALL))
    protected void makeRmiCall()
    {
        super.makeRmiCall();
    }

    @Override
    @MethodTransaction(naming = @Part(text = TorrenexDemoServer.WS_CALL))
    protected void makeWebServiceCall()
    {
        super.makeWebServiceCall();
    }
}
