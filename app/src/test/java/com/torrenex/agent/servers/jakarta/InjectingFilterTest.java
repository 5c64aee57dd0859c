package com.torrenex.agent.servers.jakarta;

import com.torrenex.agent.AgentRegistry;
import com.torrenex.agent.callee.SystemCallee;
import com.torrenex.agent.config.transactions.PolicyDef;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.sampling.ThreadTracker;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * End-user monitoring in a web application: the injecting filter that the system callee creates for a servlet
 * context puts the tracker script after the head tag of a page served in a web transaction, serves the script, and
 * records the load time that the script reports for that transaction's page, also under a servlet mapped to /*.
 */
class InjectingFilterTest {

    /**
     * A response whose body the test reads; it remembers its content type and error status.
     */
    private static final class Response {
        final StringWriter body = new StringWriter();
        final PrintWriter writer = new PrintWriter(body);
        final Map<String, Object> state = new HashMap<>();
        final HttpServletResponse proxy = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletResponse.class}, (p, method, args) -> {
                    switch (method.getName()) {
                        case "getWriter":
                            return writer;
                        case "setContentType":
                            state.put("type", args[0]);
                            return null;
                        case "getContentType":
                            return state.get("type");
                        case "setContentLength":
                        case "setContentLengthLong":
                            state.put("length", ((Number) args[0]).longValue());
                            return null;
                        case "getCharacterEncoding":
                            return "UTF-8";
                        case "sendError":
                        case "setStatus":
                            state.put("status", args[0]);
                            return null;
                        case "isCommitted":
                            return false;
                        default:
                            return null;
                    }
                });
    }

    /** A request under a servlet mapped to /*, whose servlet path is empty. */
    private static HttpServletRequest request(String pathInfo, Map<String, String> parameters) {
        return (HttpServletRequest) Proxy.newProxyInstance(InjectingFilterTest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (p, method, args) -> method.getName().equals("getServletPath") ? "" : method.getName().equals("getPathInfo") ? pathInfo
                        : method.getName().equals("getParameter") ? parameters.get(args[0]) : null);
    }

    @Test
    void trackerIsInjectedServedAndReportsTheLoadTime() throws Exception {
        ServletContext context = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ServletContext.class},
                (p, method, args) -> method.getName().equals("getContextPath") ? "/shop" : null);
        InjectingFilter filter = (InjectingFilter) SystemCallee.getJakartaInjectionFilter(getClass().getClassLoader(), context);

        ThreadTracker thread = AgentRegistry.getInstance().getThreadTracker();
        thread.startTransactionDefault("shop/index.html", TransactionType.WEB, true, new PolicyDef(), null);
        Response page = new Response();
        FilterChain servlet = (req, res) -> {
            res.setContentType("text/html");
            res.getWriter().write("<html><head><title>Shop</title></head><body>Hello</body></html>");
        };
        filter.doFilter(request("/index.html", new HashMap<>()), page.proxy, servlet);
        thread.stopTransaction(null);
        String html = page.body.toString();
        assertTrue(html.matches("<html><head><script type=\"text/javascript\">var __torrenex = \\{id: 'shop/index.html'\\}</script>"
                + "<script type=\"text/javascript\" src=\"/shop/__torrenex/(tracker\\d+\\.js)\" defer=\"defer\"></script><title>Shop</title>.*"), html);
        String script = html.replaceAll("(?s).*src=\"/shop/__torrenex/([^\"]+)\".*", "$1");

        // a page that declares its length is sent with the length that the script adds to it
        thread.startTransactionDefault("shop/sized.html", TransactionType.WEB, true, new PolicyDef(), null);
        Response sized = new Response();
        filter.doFilter(request("/sized.html", new HashMap<>()), sized.proxy, (req, res) -> {
            res.setContentType("text/html");
            res.setContentLength(63);
            res.getWriter().write("<html><head><title>Shop</title></head><body>Hello</body></html>");
        });
        thread.stopTransaction(null);
        assertTrue(sized.body.toString().contains("</script><title>Shop</title>"), sized.body.toString());
        assertEquals((long) sized.body.toString().length(), sized.state.get("length"));

        Response tracker = new Response();
        filter.doFilter(request("/__torrenex/" + script, new HashMap<>()), tracker.proxy, servlet);
        assertEquals("application/javascript", tracker.state.get("type"));
        assertTrue(tracker.body.toString().contains("/shop/__torrenex/loadTime"), tracker.body.toString());
        assertFalse(tracker.body.toString().contains("@LOAD_TIME@"));

        Map<String, String> report = new HashMap<>();
        report.put("id", "shop/index.html");
        report.put("t", "1500");
        Response loadTime = new Response();
        filter.doFilter(request("/__torrenex/loadTime", report), loadTime.proxy, servlet);
        assertEquals(HttpServletResponse.SC_OK, loadTime.state.get("status"));
        AgentRegistry.getInstance().flush();
        assertEquals(1, AgentRegistry.getInstance().getEndUserTransactions().get("shop/index.html").getCount());
        assertEquals(1500, AgentRegistry.getInstance().getEndUserTransactions().get("shop/index.html").getDuration());

        Response unknown = new Response();
        filter.doFilter(request("/__torrenex/other", new HashMap<>()), unknown.proxy, servlet);
        assertEquals(HttpServletResponse.SC_NOT_FOUND, unknown.state.get("status"));
    }
}
