package com.welneria.mock.servlet;

import java.io.BufferedReader;
import java.io.StringReader;
import java.security.Principal;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.Part;

/**
 * A GET request from localhost to a servlet path, without headers, parameters, body or session.
 * It keeps its attributes.
 */
public class MockHttpServletRequest implements HttpServletRequest
{
    private static final String HOST = "localhost";
    private static final int PORT = 80;

    private final String servletPath;
    private final String queryString;
    private final Map<String, Object> attributes = new HashMap<String, Object>();

    public MockHttpServletRequest(String servletPath, String queryString)
    {
        this.servletPath = servletPath;
        this.queryString = queryString;
    }

    public Object getAttribute(String name)
    {
        return attributes.get(name);
    }

    public Enumeration<String> getAttributeNames()
    {
        return Collections.enumeration(attributes.keySet());
    }

    public String getCharacterEncoding()
    {
        return null;
    }

    public void setCharacterEncoding(String encoding)
    {
    }

    public int getContentLength()
    {
        return -1;
    }

    public String getContentType()
    {
        return null;
    }

    public ServletInputStream getInputStream()
    {
        return null;
    }

    public String getParameter(String name)
    {
        return null;
    }

    public Enumeration<String> getParameterNames()
    {
        return Collections.enumeration(Collections.<String> emptyList());
    }

    public String[] getParameterValues(String name)
    {
        return null;
    }

    public Map<String, String[]> getParameterMap()
    {
        return Collections.emptyMap();
    }

    public String getProtocol()
    {
        return "HTTP/1.1";
    }

    public String getScheme()
    {
        return "http";
    }

    public String getServerName()
    {
        return HOST;
    }

    public int getServerPort()
    {
        return PORT;
    }

    public BufferedReader getReader()
    {
        return new BufferedReader(new StringReader(""));
    }

    public String getRemoteAddr()
    {
        return "127.0.0.1";
    }

    public String getRemoteHost()
    {
        return HOST;
    }

    public void setAttribute(String name, Object value)
    {
        attributes.put(name, value);
    }

    public void removeAttribute(String name)
    {
        attributes.remove(name);
    }

    public Locale getLocale()
    {
        return Locale.getDefault();
    }

    public Enumeration<Locale> getLocales()
    {
        return Collections.enumeration(Collections.singleton(getLocale()));
    }

    public boolean isSecure()
    {
        return false;
    }

    public RequestDispatcher getRequestDispatcher(String path)
    {
        return null;
    }

    public String getRealPath(String path)
    {
        return null;
    }

    public int getRemotePort()
    {
        return 0;
    }

    public String getLocalName()
    {
        return HOST;
    }

    public String getLocalAddr()
    {
        return "127.0.0.1";
    }

    public int getLocalPort()
    {
        return PORT;
    }

    public ServletContext getServletContext()
    {
        return null;
    }

    public AsyncContext startAsync()
    {
        throw new IllegalStateException("not asynchronous");
    }

    public AsyncContext startAsync(ServletRequest request, ServletResponse response)
    {
        throw new IllegalStateException("not asynchronous");
    }

    public boolean isAsyncStarted()
    {
        return false;
    }

    public boolean isAsyncSupported()
    {
        return false;
    }

    public AsyncContext getAsyncContext()
    {
        throw new IllegalStateException("not asynchronous");
    }

    public DispatcherType getDispatcherType()
    {
        return DispatcherType.REQUEST;
    }

    public String getAuthType()
    {
        return null;
    }

    public Cookie[] getCookies()
    {
        return null;
    }

    public long getDateHeader(String name)
    {
        return -1;
    }

    public String getHeader(String name)
    {
        return null;
    }

    public Enumeration<String> getHeaders(String name)
    {
        return Collections.enumeration(Collections.<String> emptyList());
    }

    public Enumeration<String> getHeaderNames()
    {
        return Collections.enumeration(Collections.<String> emptyList());
    }

    public int getIntHeader(String name)
    {
        return -1;
    }

    public String getMethod()
    {
        return "GET";
    }

    public String getPathInfo()
    {
        return null;
    }

    public String getPathTranslated()
    {
        return null;
    }

    public String getContextPath()
    {
        return "";
    }

    public String getQueryString()
    {
        return queryString;
    }

    public String getRemoteUser()
    {
        return null;
    }

    public boolean isUserInRole(String role)
    {
        return false;
    }

    public Principal getUserPrincipal()
    {
        return null;
    }

    public String getRequestedSessionId()
    {
        return null;
    }

    public String getRequestURI()
    {
        return getContextPath() + servletPath;
    }

    public StringBuffer getRequestURL()
    {
        return new StringBuffer(getScheme()).append("://").append(HOST).append(getRequestURI());
    }

    public String getServletPath()
    {
        return servletPath;
    }

    public HttpSession getSession(boolean create)
    {
        return null;
    }

    public HttpSession getSession()
    {
        return null;
    }

    public boolean isRequestedSessionIdValid()
    {
        return false;
    }

    public boolean isRequestedSessionIdFromCookie()
    {
        return false;
    }

    public boolean isRequestedSessionIdFromURL()
    {
        return false;
    }

    public boolean isRequestedSessionIdFromUrl()
    {
        return false;
    }

    public boolean authenticate(HttpServletResponse response)
    {
        return false;
    }

    public void login(String user, String password)
    {
    }

    public void logout()
    {
    }

    public Collection<Part> getParts()
    {
        return Collections.emptyList();
    }

    public Part getPart(String name)
    {
        return null;
    }
}
