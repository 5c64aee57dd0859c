package com.welneria.demo.server.handlers;

import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

/**
 * The client view of the web service that TorrenexWsHandlerImpl publishes; its port type has the
 * name of that class.
 */
@WebService(name = "TorrenexWsHandlerImpl", targetNamespace = "http://handlers.server.demo.welneria.com/")
@SOAPBinding(style = SOAPBinding.Style.RPC)
public interface WsHandler
{
    public double getExchangeRate(String fromCurrency, String toCurrency);
}
