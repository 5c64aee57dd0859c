/*
 * Publishes the exchange-rate web service with RPC-style SOAP, and names each call with the fixed
 * text followed by the call parameter at index 1.
 */
package com.welneria.demo.server.handlers;

import com.torrenex.annotation.MethodTransaction;
import com.torrenex.annotation.Part;

import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

@WebService(serviceName = "WsHandlerService", portName = "WsHandlerPort")
@SOAPBinding(style = SOAPBinding.Style.RPC)
public class TorrenexWsHandlerImpl extends WsHandlerImpl
{
    @Override
    @MethodTransaction(naming =
    { @Part(text = "Exchange rate to "), @Part(value = Part.Type.PARAMETER, parameterIndex = 1) })
    public double getExchangeRate(String fromCurrency, String toCurrency)
    {
        return super.getExchangeRate(fromCurrency, toCurrency);
    }
}
