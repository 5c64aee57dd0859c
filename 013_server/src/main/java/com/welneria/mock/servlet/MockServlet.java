package com.welneria.mock.servlet;

import com.welneria.mock.MockCallable;

import java.io.IOException;

import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * A servlet that answers each request by running its handler. The response may be null: the
 * servlet writes nothing.
 */
public class MockServlet extends GenericServlet
{
    private final MockCallable handler;

    public MockServlet(MockCallable handler)
    {
        this.handler = handler;
    }

    @Override
    public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException
    {
        try
        {
            handler.run();
        }
        catch (ServletException | IOException | RuntimeException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ServletException(e);
        }
    }
}
