package com.torrenex.instrument;

import com.torrenex.agent.AgentRegistry;
import com.torrenex.agent.AgentVm;
import com.torrenex.annotation.MethodTransaction;
import com.torrenex.annotation.Part;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The hooks of the transaction probes in a VM started with the agent jar, as the README starts it: log calls
 * count into the log statistics, servlet requests are web transactions, and, in the boot layout, the JDK's
 * logging and executors reach the agent too.
 */
class ProbeHooksIT {
	@TempDir
	Path dir;

	/** The monitored program. */
	public static class Main {
		static ExecutorService pool = Executors.newFixedThreadPool(2);
		static ScheduledExecutorService scheduled = Executors.newScheduledThreadPool(1);
		static Connection connection;

		public static class Shop extends HttpServlet {
			@Override
			protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
				if (request.getPathInfo().startsWith("/missing")) {
					response.sendError(404);
				} else {
					response.getWriter().print("shop");
				}
			}
		}

		@MethodTransaction(naming = @Part(text = "order"))
		static void order() throws Exception {
			pool.submit(() -> {
				try (Statement statement = connection.createStatement()) {
					statement.executeQuery("select 42");
				}
				return null;
			}).get();
			pool.submit(Main::ship).get();
			CompletableFuture.runAsync(Main::ship, pool).get();
			// executors that queue a task of their own, and lambdas, whose classes are not woven
			for (ExecutorService executor : List.of(scheduled, new ForkJoinPool(2), Executors.newVirtualThreadPerTaskExecutor())) {
				executor.submit(new Ship()).get();
			}
			scheduled.schedule(() -> ship(), 1, TimeUnit.MILLISECONDS).get();
			for (Executor executor : List.of(pool, ForkJoinPool.commonPool())) {
				CountDownLatch shipped = new CountDownLatch(1);
				executor.execute(() -> {
					ship();
					shipped.countDown();
				});
				shipped.await();
			}
		}

		static class Ship implements Runnable {
			@Override
			public void run() {
				ship();
			}
		}

		@MethodTransaction(naming = @Part(text = "ship"))
		static void ship() {
		}

		public static void main(String[] args) throws Exception {
			BasicConfigurator.configure();
			Logger log = Logger.getLogger("shop");
			log.warn("low stock");
			log.warn("very low stock");
			log.error("out of stock");
			log.info("restocked");
			java.util.logging.Logger jul = java.util.logging.Logger.getLogger("shop");
			jul.warning("low stock");
			jul.severe("out of stock");
			jul.info("restocked");
			// read before Jetty runs, whose own warnings (a thread of its pool that stops late) count too
			System.out.println("warnings=" + AgentRegistry.getInstance().getLogStatistics().getWarnings()
					+ " errors=" + AgentRegistry.getInstance().getLogStatistics().getErrors());

			Server server = new Server(0);
			ServletContextHandler context = new ServletContextHandler();
			context.addServlet(new ServletHolder(new Shop()), "/shop/*");
			server.setHandler(context);
			server.start();
			for (String path : new String[] {"/shop/items/4711?id=1", "/shop/items/12", "/shop/missing"}) {
				HttpURLConnection request = (HttpURLConnection) new URL("http://localhost:" + server.getConnectors()[0].getLocalPort() + path).openConnection();
				System.out.println(path + " " + request.getResponseCode());
				request.disconnect();
			}
			server.stop();

			connection = DriverManager.getConnection("jdbc:h2:mem:shop");
			order();
			pool.shutdown();
			scheduled.shutdown();
			System.out.println(AgentRegistry.getInstance().flush());
		}
	}

	@Test
	void hooksReachTheirHandlers() throws Exception {
		String out = AgentVm.run(AgentVm.AGENT_JAR, "name=vm1,group=Demo,keyStore=", dir.resolve("out.txt").toFile(), Main.class);
		// log4j's WARN and ERROR count, INFO doesn't; java.util.logging's Logger is the JDK's
		assertTrue(out.contains("warnings=2 errors=1\n"), out);
		// the URL of a request as the HTTP probe normalises it, and the status of an error
		assertTrue(out.contains("  WEB shop/items/{id} [normal]: 2 calls"), out);
		assertTrue(out.contains("  WEB shop/missing [HTTP status 404]: 1 calls"), out);
	}

	@Test
	void theBootLayoutReachesTheJdk() throws Exception {
		String out = AgentVm.run(AgentVm.AGENT_JAR, "name=vm1,group=Demo,keyStore=", dir.resolve("out.txt").toFile(), AgentVm.bootLayout(),
				Main.class);
		assertTrue(out.contains("warnings=3 errors=2\n"), out);
		// the requests that HttpURLConnection makes, as the server records them
		assertTrue(out.contains("  WEB shop/items/{id} [normal]: 2 calls"), out);
		assertTrue(out.contains("  WEB shop/missing [HTTP status 404]: 1 calls"), out);
		// the work of the pool's threads inside the transaction that handed it over
		assertTrue(out.matches("(?s).*\n  DEVOPS order \\[normal\\]: 1 calls[^\n]*\n    (select \\?: 1 calls[^\n]*\n    DEVOPS ship \\[normal\\]: 8 calls"
				+ "|DEVOPS ship \\[normal\\]: 8 calls[^\n]*\n    select \\?: 1 calls).*"), out);
	}
}
