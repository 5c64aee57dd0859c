package com.torrenex.agent.servers.inject;

import com.torrenex.agent.AgentConfig;
import com.torrenex.agent.AgentRegistry;
import com.torrenex.agent.AgentVm;
import com.torrenex.agent.callee.SystemCallee;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * End-user monitoring in a VM with the agent: the agent's start gives the server class loader the agent jar, so a
 * web application's loader gets its own copy of the servers package while the agent's other classes are shared;
 * the filter that the application gets from the system callee injects the tracker into its pages, serves it and
 * records the load times that it reports for the pages' web transactions.
 */
class ServerClassLoaderIT {
    @TempDir
    Path dir;

    public static class Main {
        public static void main(String[] args) throws Exception {
            ClassLoader application = new URLClassLoader(new URL[0], Main.class.getClassLoader());
            ClassLoader loader = ServerClassLoader.create(application);
            Class<?> resource = loader.loadClass(TrackerResource.class.getName());
            System.out.println("own copy=" + (resource != TrackerResource.class && resource.getClassLoader() == loader));
            System.out.println("shared=" + (loader.loadClass(AgentConfig.class.getName()) == AgentConfig.class));
            Object tracker = resource.getMethod("get", String.class).invoke(null, TrackerResource.TRACKER_FILE);
            Method path = tracker.getClass().getMethod("getVersionedPath");
            Method content = tracker.getClass().getMethod("getContent");
            System.out.println("path=" + path.invoke(tracker));
            System.out.println("placeholder=" + ((String) content.invoke(tracker)).contains("'@LOAD_TIME@?id='"));
        }
    }

    /** A shop with one servlet mapped to /*, which the filter is put in front of, as the native library does. */
    public static class Shop {
        public static class Pages extends HttpServlet {
            @Override
            protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
                response.setContentType(request.getPathInfo().endsWith(".json") ? "application/json" : "text/html");
                String page = "<html><head><title>Shop</title></head><body></body></html>";
                if (request.getPathInfo().startsWith("/sized")) {
                    response.setContentLength(page.length());
                    response.getOutputStream().write(page.getBytes(StandardCharsets.UTF_8));
                } else {
                    response.getWriter().print(page);
                }
            }
        }

        static String get(String url) throws IOException {
            HttpURLConnection request = (HttpURLConnection) new URL(url).openConnection();
            InputStream in = request.getResponseCode() < 400 ? request.getInputStream() : request.getErrorStream();
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            request.disconnect();
            return request.getResponseCode() + " " + body;
        }

        public static void main(String[] args) throws Exception {
            Server server = new Server(0);
            ServletContextHandler context = new ServletContextHandler();
            context.setContextPath("/shop");
            context.addServlet(new ServletHolder(new Pages()), "/*");
            Filter filter = (Filter) SystemCallee.getInjectionFilter(Shop.class.getClassLoader(), context.getServletContext());
            context.addFilter(new FilterHolder(filter), "/*", EnumSet.of(DispatcherType.REQUEST));
            server.setHandler(context);
            server.start();
            String base = "http://localhost:" + server.getConnectors()[0].getLocalPort() + "/shop";
            String page = get(base + "/index.html");
            System.out.println("page=" + page);
            System.out.println("json=" + get(base + "/prices.json"));
            HttpURLConnection sized = (HttpURLConnection) new URL(base + "/sized.html").openConnection();
            System.out.println("sized=" + sized.getContentLength() + " " + new String(sized.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            System.out.println("tracker=" + get(base + page.replaceAll("(?s).*src=\"/shop([^\"]+)\".*", "$1")));
            System.out.println("unknown=" + get(base + "/__torrenex/other.js").substring(0, 3));
            System.out.println("report=" + get(base + "/__torrenex/loadTime?id=shop%2Findex.html&t=1500"));
            System.out.println("malformed=" + get(base + "/__torrenex/loadTime?id=shop%2Findex.html&t=soon").substring(0, 3));
            server.stop();
            AgentRegistry.getInstance().flush();
            System.out.println("end users=" + AgentRegistry.getInstance().getEndUserTransactions());
        }
    }

    @Test
    void pagesReportTheirLoadTime() throws Exception {
        String out = AgentVm.run(AgentVm.AGENT_JAR, "name=vm1,group=Demo,keyStore=", dir.resolve("out.txt").toFile(), Shop.class);
        assertTrue(out.matches("(?s).*\npage=200 <html><head><script type=\"text/javascript\">var __torrenex = \\{id: 'shop/index.html'\\}</script>"
                + "<script type=\"text/javascript\" src=\"/shop/__torrenex/tracker\\d+\\.js\" defer=\"defer\"></script><title>Shop</title>.*"), out);
        assertTrue(out.contains("\njson=200 <html><head><title>Shop</title></head><body></body></html>\n"), out);
        // a page that declares its length arrives whole, with the length of what is sent
        String sized = out.replaceAll("(?s).*\nsized=(\\d+ [^\n]*)\n.*", "$1");
        assertTrue(sized.matches("\\d+ <html><head><script .*</script><title>Shop</title></head><body></body></html>"), out);
        assertEquals(sized.length() - sized.indexOf(' ') - 1, Integer.parseInt(sized.substring(0, sized.indexOf(' '))), sized);
        assertTrue(out.contains("'/shop/__torrenex/loadTime?id='"), out);
        assertTrue(out.contains("\nunknown=404\n"), out);
        assertTrue(out.contains("\nreport=200 \n"), out);
        assertTrue(out.contains("\nmalformed=500\n"), out);
        assertTrue(out.contains("\nend users={shop/index.html=AgentEndUserTransaction{count=1, duration=1500}}\n"), out);
    }

    @Test
    void webApplicationsGetTheirOwnServerClasses() throws Exception {
        String out = AgentVm.run(AgentVm.AGENT_JAR, "name=vm1", dir.resolve("out.txt").toFile(), Main.class);
        assertTrue(out.contains("own copy=true\n"), out);
        assertTrue(out.contains("shared=true\n"), out);
        assertTrue(out.matches("(?s).*path=tracker\\d+\\.js\n.*"), out);
        assertTrue(out.contains("placeholder=true\n"), out);
    }
}
