/*
 * Posts a reset-power-metric job to the node's Job URI and reports only success or failure to the
 * callback, with null as the event. An exception while building the payload or sending the request
 * is reported at once. A transport failure in the reply is forwarded as is, and any other reply
 * counts as success without its body being checked.
 */
package norveza;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import ni.asynchttplib.AsyncHttpClientStub;
import ni.asynchttplib.StubResponseHandler;

/**
 *
 * Handler for node ResetPowerMeasurement action.
 *
 */
public class MSMResetPowerMetricHandler implements NodeCommEventHandler{
	int phase = 0;
	AsyncHttpClientStub client;
	NodeCommEventHandler callback;
	NorveZaImpl node;
	Exception failedException;

	public MSMResetPowerMetricHandler(NodeCommEventHandler cb, NorveZaImpl node){
		callback = cb;
		client = node.client;
		this.node = node;
	}

	private void exit(){
		callback.handleEvent(null, failedException);
	}

	@Override
	public int handleEvent(Object event, Throwable ex) {

		if(ex != null){
			failedException = (Exception)ex;
		}

		exit();
		return 0;
	}

	public void start() {
		try {
			client.httpPost(this.node.deviceURIMap.get("Job"),
					MSMUtil.getResetPowerMetricJobPayload(this.node.deviceInfo.getId()),
					new StubResponseHandler(this, client));
		} catch (Exception je) {
			failedException = je;
			exit();
		}
	}
}
