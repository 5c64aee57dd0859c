package com.welneria.demo.server.handlers;

import com.welneria.demo.server.TorrenexDemoServer;
import com.welneria.mock.jms.MockMessage;
import com.torrenex.annotation.MethodTransaction;
import com.torrenex.annotation.Part;

public class TorrenexJmsHandler extends JmsHandler
{
    public TorrenexJmsHandler(int rmiRegistryPort)
    {
        super(rmiRegistryPort);
    }

    /**
     * Using the shared RMI_CALL and WS_CALL names below lets these calls carry the same
     * transaction names as the ones made from TorrenexRequestHandler.
     */
    @Override
    @MethodTransaction(naming = @Part(text = "Demo JMS message"))
    protected void handleMessage(MockMessage message)
    {
        super.handleMessage(message);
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
