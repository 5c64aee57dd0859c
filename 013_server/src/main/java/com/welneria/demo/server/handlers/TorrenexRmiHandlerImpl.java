/*
 * Names the remote work methods as transactions and provides a telemetry value. The value is
 * random in 0..99 until performWork has run once; after that it may report a value in 100..119 at
 * most once every ten minutes.
 */
package com.welneria.demo.server.handlers;

import com.welneria.demo.server.TorrenexDemoServer;
import com.torrenex.annotation.MethodTransaction;
import com.torrenex.annotation.Part;
import com.torrenex.annotation.Telemetry;

import java.util.Random;

import javax.naming.Context;

public class TorrenexRmiHandlerImpl extends RmiHandlerImpl
{
    public static final String REMOTE_DEMO_TRANSACTION = "Remote demo transaction";
    public static final String REMOTE_DEMO_TRANSACTION_2 = "Remote demo transaction 2";

    /**
     * These fields are static, so the violation clock and the enable flag are shared by every
     * instance in the VM.
     */
    private static long lastViolation;
    private static Random random = new Random();
    private static boolean violationEnabled = false;

    public TorrenexRmiHandlerImpl(Context context)
    {
        super(context);
    }

    @Telemetry("Demo custom telemetry")
    public static int customTelemetry()
    {
        // lastViolation starts at 0, so the first call after violations are enabled reports a
        // violation at once.
        long now = System.currentTimeMillis();
        // we simulate reading data out of a possibly violating value 
        // but only once every 10 minutes
        if (violationEnabled && now - lastViolation > 600 * 1000)
        {
            lastViolation = now;
            return 100 + random.nextInt(20);
        }
        return random.nextInt(100);
    }

    @Override
    @MethodTransaction(naming = @Part(text = REMOTE_DEMO_TRANSACTION))
    protected void performWork()
    {
        // from now on the custom telemetry may report violations
        violationEnabled = true;
        super.performWork();
    }

    @Override
    @MethodTransaction(naming = @Part(text = REMOTE_DEMO_TRANSACTION_2))
    protected void performWork2()
    {
        super.performWork2();
    }

    /**
     * Web service calls made from here carry the same transaction name as those from the request
     * and JMS handlers.
     */
    @Override
    @MethodTransaction(naming = @Part(text = TorrenexDemoServer.WS_CALL))
    protected void makeWebServiceCalls()
    {
        super.makeWebServiceCalls();
    }
}
