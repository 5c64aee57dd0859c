package com.welneria.demo.server.handlers;

import com.welneria.mock.MockHelper;
import com.welneria.mock.jms.MockMessage;

import java.util.Random;

import javax.jms.Message;
import javax.jms.MessageListener;

/**
 * Handles a message: works, checks the inventory on the RMI server and an exchange rate on the web
 * service.
 */
public class JmsHandler implements MessageListener
{
    private static final int WORK = 2000;

    private final int rmiRegistryPort;
    private final Random random = new Random();

    public JmsHandler(int rmiRegistryPort)
    {
        this.rmiRegistryPort = rmiRegistryPort;
    }

    public void onMessage(Message message)
    {
        handleMessage((MockMessage) message);
    }

    protected void handleMessage(MockMessage message)
    {
        MockHelper.runnable(WORK);
        makeRmiCall();
        makeWebServiceCall();
    }

    protected void makeRmiCall()
    {
        RequestHandler.callRmiHandler(rmiRegistryPort);
    }

    protected void makeWebServiceCall()
    {
        RequestHandler.requestExchangeRate(random);
    }
}
