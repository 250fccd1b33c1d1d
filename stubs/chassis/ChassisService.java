// Stand-in for the chassis's management REST service, which is a device: it answers each path
// with the document that a JSON data file maps it to.
package chassis;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * GET answers the path's document, PUT stores the body as the path's document, POST takes a job.
 * Every request needs the Basic credentials given at the start, and is printed and kept.
 */
public class ChassisService {
	public final Map<String, String> documents = new ConcurrentHashMap<String, String>();
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	private final String authorization;
	private final HttpServer server;

	public ChassisService(int port, String user, String password, String dataFile) throws IOException {
		new ObjectMapper().readTree(new File(dataFile)).fields()
				.forEachRemaining(entry -> documents.put(entry.getKey(), entry.getValue().toString()));
		authorization = "Basic " + Base64.getEncoder().encodeToString(
				(user + ":" + password).getBytes(StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String request = method + " " + path + (body.isEmpty() ? "" : " " + body);
		System.out.println(request);
		requests.add(request);

		int status = 200;
		String reply = body;
		if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			status = 401;
			reply = error("The user name or password is not valid.");
		} else if (method.equals("POST")) {
			status = 201;
		} else if (method.equals("PUT")) {
			documents.put(path, body);
		} else if ((reply = documents.get(path)) == null) {
			status = 404;
			reply = error("No resource at " + path + ".");
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private static String error(String message) {
		return "{\"error\": {\"code\": \"Base.1.0.GeneralError\", \"message\": \"The request failed.\","
				+ " \"@Message.ExtendedInfo\": [{\"Message\": \"" + message + "\"}]}}";
	}

	/**
	 * Arguments: port, user, password, data file.
	 */
	public static void main(String[] args) throws IOException {
		ChassisService service = new ChassisService(Integer.parseInt(args[0]), args[1], args[2], args[3]);
		System.out.println("Chassis service on http://127.0.0.1:" + service.getPort());
	}
}
