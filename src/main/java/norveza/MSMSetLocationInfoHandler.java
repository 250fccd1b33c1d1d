/*
 * Updates a node's location by sending a PUT built from the new LocationInfo and the node's cached
 * setting, then re-reads the Location URI so the cached setting matches the device. Each
 * asynchronous reply re-enters handleEvent, where phase tells the PUT reply apart from the
 * follow-up GET reply. The callback gets null data plus any failure.
 */
package norveza;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.LocationInfo;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.asynchttplib.AsyncHttpClientStub;
import ni.asynchttplib.StubResponseHandler;

import schema.LocationSetting;

/**
 *
 * Handler for node SetLocationInfo action.
 *
 */
public class MSMSetLocationInfoHandler implements NodeCommEventHandler{
	int phase = 0;
	AsyncHttpClientStub client;
	NodeCommEventHandler callback;
	NorveZaImpl node;
	Exception failedException;
	LocationInfo locationInfo;

	public MSMSetLocationInfoHandler(NodeCommEventHandler cb, LocationInfo location, NorveZaImpl node){
		callback = cb;
		client = node.client;
		this.node = node;
		this.locationInfo = location;
	}

	private void exit(){
		callback.handleEvent(null, this.failedException);
	}

	@Override
	public int handleEvent(Object event, Throwable ex) {

		// A transport failure in either step ends the sequence at once.
		if(ex != null){
			failedException = (Exception)ex;
			exit();
			return 0;
		}

		switch(phase){
		// The PUT reply body is not inspected; only the GET that follows is validated and parsed.
		case 0:
			phase ++ ;
			//reload the location setting after the update.
			client.httpGet(this.node.deviceURIMap.get("Location"), new StubResponseHandler(this, client));
			break;
		case 1:
			try {

				if (event == null)
					throw new PluginIllegalArgumentException("return null object from httplib!");

				// check response, if return error throws exception
				String resp = (String) event;
				MSMUtil.validateErrorResponse(resp);

				// transform message to schema beans
				try {
					ObjectMapper mapper = new ObjectMapper();
					mapper.configure( DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
					// The cached setting is replaced only when the reply parses; on failure the
					// previous value stays.
					this.node.locationSetting = mapper.readValue(resp, LocationSetting.class);
				}catch(Throwable t){
					PluginLogger.warn("Invalid location setting message:" + resp);
					throw new PluginOperationFailedException("Process location setting response message failed with exception:"
							+ t.getClass().getName());
				}

			}catch(Exception ee){
				failedException = ee;
			}

			exit();
			break;
		}
		return 0;
	}

	public void start() {
		// Checked before the payload is built, so a missing URI fails at once with an explicit
		// error.
		if(this.node.deviceURIMap.get("Location") == null){
			failedException = new PluginOperationFailedException("location setting url is null!");
			exit();
			return;
		}
		try {
			// The payload combines locationInfo with node.locationSetting, which the sys-info
			// handler or an earlier update filled in.
			client.httpPut(this.node.deviceURIMap.get("Location"),
					MSMUtil.getLocationUpdatePayload(locationInfo, this.node.locationSetting ),
					new StubResponseHandler(this, client));
		} catch (Exception je) {
			failedException = je;
			exit();
		}
	}
}
