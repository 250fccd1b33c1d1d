// Replacement for the management host's HTTP library, which is not to be had here: real HTTP through java.net.http.
package ni.asynchttplib;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;

import java.net.http.HttpResponse;

/**
 * Hands a reply on to its handler: the body for a 2xx status, else a PluginCommunicationException.
 */
public class StubResponseHandler {
	private final NodeCommEventHandler handler;

	public StubResponseHandler(NodeCommEventHandler handler, AsyncHttpClientStub client) {
		this.handler = handler;
	}

	void completed(HttpResponse<String> response, Throwable failure) {
		if (failure != null) {
			handler.handleEvent(null, new PluginCommunicationException("Request failed: " + failure));
		} else if (response.statusCode() / 100 == 2) {
			handler.handleEvent(response.body(), null);
		} else {
			handler.handleEvent(null, new PluginCommunicationException("HTTP status " + response.statusCode()
					+ ": " + response.body()));
		}
	}
}
