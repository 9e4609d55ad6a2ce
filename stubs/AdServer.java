// A stand-in for the ad server, not the real service: it takes the SDK's four POSTs under /api,
// prints and keeps each request's path and form body, and answers 200 "ok"; any other path gets
// 404 "not found". Run it with `java stubs/AdServer.java PORT`; the tests start it in-process.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdServer
{
	private static final List<String> LINKS = List.of("/api/device/init", "/api/device/purchase", "/api/device/event",
			"/api/adv/track-impression");

	/**
	 * Each request as "path body", in the order they came.
	 */
	public final List<String> received = new CopyOnWriteArrayList<>();
	public final HttpServer server;

	public AdServer(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		String request = path + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		System.out.println(request);
		received.add(request);
		boolean known = exchange.getRequestMethod().equals("POST") && LINKS.contains(path);
		byte[] reply = (known ? "ok" : "not found").getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(known ? 200 : 404, reply.length);
		exchange.getResponseBody().write(reply);
		exchange.close();
	}

	public static void main(String[] args) throws IOException
	{
		AdServer adServer = new AdServer(Integer.parseInt(args[0]));
		System.out.println("ad server stand-in on http://127.0.0.1:" + adServer.server.getAddress().getPort() + "/api");
	}
}
