package nexus;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

/**
 * 
 * Stand-in for the Nexus repository manager, not Nexus itself: it answers only the search
 * GET .../service/local/data_index?g=&a=&v= that VerifyVersionsMojo sends, with a totalCount
 * that is the number of files in releases/<g with dots as slashes>/<a>/<v>/, read on each request.
 * Any other path gets 404.
 * 
 * Start: java stubs/nexus/NexusStub.java <releases folder> <port> (port 0 picks a free one)
 */
public class NexusStub {

	/**
	 * Start the stand-in on 127.0.0.1.
	 * 
	 * @param releases folder holding the released versions
	 * @param port port to listen on, 0 for a free one
	 * @return the started server
	 * @throws IOException
	 */
	public static HttpServer start(File releases, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			if (!exchange.getRequestURI().getPath().endsWith("/service/local/data_index")) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			Map<String, String> query = new HashMap<String, String>();
			for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
				String[] parts = pair.split("=", 2);
				query.put(parts[0], URLDecoder.decode(parts.length > 1 ? parts[1] : "", "UTF-8"));
			}
			File[] files = new File(releases, query.get("g").replace('.', '/') + "/" + query.get("a") + "/" + query.get("v")).listFiles();
			byte[] body = ("<search-results><totalCount>" + (files == null ? 0 : files.length)
					+ "</totalCount></search-results>").getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "application/xml");
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("Nexus stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/nexus, releases in " + args[0]);
	}
}
