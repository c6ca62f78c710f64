/*
 * Serves an order-check URL over HTTP and checks that each poll hands the response body to the
 * page, and hands it "false" once the server is gone.
 */
package org.sytavik.wbpalmstar.plugin.uexEpsPrinterMgr;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Job 4: the order poll (its timer outlives the test, so it has a class of its own). */
public class OrderPollTest extends PluginHarness {

	@Test
	public void theOrderPollHandsTheBodyToThePageAndFalseWhenItFails() throws Exception {
		// domain and checkurl from init join into this address, port 9100 with the path
		// /shop/check.
		HttpServer orders = HttpServer.create(new InetSocketAddress("127.0.0.1", 9100), 0);
		orders.createContext("/shop/check", exchange -> {
			byte[] body = "{\"neworder\":\"2\"}\n".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		orders.start();
		assertEquals("success", init("{\"domain\":\"http://127.0.0.1:9100/shop/\",\"checkurl\":\"check\"}", "4"));
		// Runs one poll at once rather than waiting for the timer.
		plugin.hasNewOrder("4");
		// The body's trailing newline does not appear in the callback.
		awaitLine("callback(4,true,\"timeinterval\"," + quoted("{\"neworder\":\"2\"}") + ")");
		orders.stop(0);
		plugin.hasNewOrder("4");
		awaitLine("callback(4,true,\"timeinterval\",\"false\")");
	}
}
