package com.torrenex.agent.servers.jakarta;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * The filter of end-user monitoring: it answers the agent's own requests (the tracker script and the
 * reported load times) and hands every other HTML response through a wrapper that injects the
 * tracker script.
 */
public abstract class AbstractInjectingFilter implements Filter
{
  private ResponseHandler responseHandler;

  @Override
  public void init(FilterConfig filterConfig) throws ServletException
  {
    responseHandler = new ResponseHandler(filterConfig.getServletContext());
  }

  protected abstract HttpServletResponse wrapResponse(HttpServletResponse response);

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException
  {
    if (request instanceof HttpServletRequest && response instanceof HttpServletResponse)
    {
      HttpServletRequest httpRequest = (HttpServletRequest) request;
      HttpServletResponse httpResponse = (HttpServletResponse) response;
      if (responseHandler != null && responseHandler.handle(httpRequest, httpResponse))
      {
        return;
      }
      chain.doFilter(request, wrapResponse(httpResponse));
    }
    else
    {
      chain.doFilter(request, response);
    }
  }

  @Override
  public void destroy()
  {
  }
}
