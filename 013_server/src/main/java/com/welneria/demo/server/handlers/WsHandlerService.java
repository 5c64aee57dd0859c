/*
 * JAX-WS client stub that finds the WsHandlerService WSDL at a fixed local HTTP location and
 * returns typed WsHandler proxies for its WsHandlerPort. The WSDL URL is built once in a static
 * initializer. The no-argument constructor uses that URL, while the other constructor accepts any
 * location and service name.
 */
package com.welneria.demo.server.handlers;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

/**
 * Web service client for the WsHandlerService.
 * 
 */
@WebServiceClient(name = "WsHandlerService", targetNamespace = "http://handlers.server.demo.welneria.com/", wsdlLocation = "http://localhost:10091/ws?wsdl")
public class WsHandlerService extends Service
{

    private final static URL WSHANDLERSERVICE_WSDL_LOCATION;
    private final static Logger logger = Logger.getLogger(com.welneria.demo.server.handlers.WsHandlerService.class.getName());

    /**
     * Resolving the absolute spec against the class's own directory gives the spec URL itself. If
     * building it throws, both warnings are logged and the location stays null for the default
     * constructor.
     */
    static
    {
        URL url = null;
        try
        {
            URL baseUrl;
            baseUrl = com.welneria.demo.server.handlers.WsHandlerService.class.getResource(".");
            url = new URL(baseUrl, "http://localhost:10091/ws?wsdl");
        }
        catch (MalformedURLException e)
        {
            logger.warning("Failed to create URL for the wsdl Location: 'http://localhost:10091/ws?wsdl', retrying as a local file");
            logger.warning(e.getMessage());
        }
        WSHANDLERSERVICE_WSDL_LOCATION = url;
    }

    public WsHandlerService(URL wsdlLocation, QName serviceName)
    {
        super(wsdlLocation, serviceName);
    }

    public WsHandlerService()
    {
        super(WSHANDLERSERVICE_WSDL_LOCATION, new QName("http://handlers.server.demo.welneria.com/", "WsHandlerService"));
    }

    /**
     * 
     * @return returns WsHandler
     */
    @WebEndpoint(name = "WsHandlerPort")
    public WsHandler getWsHandlerPort()
    {
        // Both getters look up the same port QName; the overload below also passes the given
        // features to the proxy.
        return super.getPort(new QName("http://handlers.server.demo.welneria.com/", "WsHandlerPort"), WsHandler.class);
    }

    /**
     * 
     * @param features A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy. Supported features not in the <code>features</code> parameter will have their default values.
     * @return returns WsHandler
     */
    @WebEndpoint(name = "WsHandlerPort")
    public WsHandler getWsHandlerPort(WebServiceFeature... features)
    {
        return super.getPort(new QName("http://handlers.server.demo.welneria.com/", "WsHandlerPort"), WsHandler.class, features);
    }

}
