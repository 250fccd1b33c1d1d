// Replacement for the management host's HTTP library, which is not to be had here: real HTTP through java.net.http.
package ni.asynchttplib;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends each request asynchronously to the service at url, with HTTP Basic credentials. The
 * reply reaches the handler on one of the client's threads, never inside the call that sent it.
 */
public class AsyncHttpClientStub {
	private static final ExecutorService executor = Executors.newCachedThreadPool(task -> {
		Thread thread = new Thread(task, "asynchttplib");
		thread.setDaemon(true);
		return thread;
	});

	private final HttpClient http = HttpClient.newBuilder().executor(executor).build();
	private final String url;
	private final String authorization;

	public AsyncHttpClientStub(String url, String user, String password) {
		this.url = url;
		this.authorization = "Basic " + Base64.getEncoder().encodeToString(
				(user + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	public void httpGet(String path, StubResponseHandler handler) {
		send(path, "GET", null, handler);
	}

	public void httpPut(String path, String body, StubResponseHandler handler) {
		send(path, "PUT", body, handler);
	}

	public void httpPost(String path, String body, StubResponseHandler handler) {
		send(path, "POST", body, handler);
	}

	private void send(String path, String method, String body, StubResponseHandler handler) {
		HttpRequest request = HttpRequest.newBuilder(URI.create(url + path))
				.header("Authorization", authorization)
				.header("Content-Type", "application/json")
				.method(method, body == null ? BodyPublishers.noBody() : BodyPublishers.ofString(body))
				.build();
		http.sendAsync(request, BodyHandlers.ofString()).whenCompleteAsync(handler::completed, executor);
	}
}
