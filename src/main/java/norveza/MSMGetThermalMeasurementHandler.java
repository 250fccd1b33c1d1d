/*
 * Reads one temperature sample from a node's Temperature URI and reports it as
 * ThermalMeasurementData. start sends a single asynchronous GET, and handleEvent parses the reply
 * and calls back; there is no phase because there is only one request. A missing URI, a transport
 * failure or an unreadable reply is passed to the callback as the exception.
 */
package norveza;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.ThermalMeasurementData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.asynchttplib.AsyncHttpClientStub;
import ni.asynchttplib.StubResponseHandler;

import schema.ThermalMetric;

public class MSMGetThermalMeasurementHandler implements NodeCommEventHandler{

	AsyncHttpClientStub client;
	NodeCommEventHandler callback;
	NorveZaImpl node;
	Exception failedException;
	ThermalMeasurementData thermal;

	public MSMGetThermalMeasurementHandler(NodeCommEventHandler cb, NorveZaImpl node){
		callback = cb;
		client = node.client;
		this.node = node;
	}

	private void exit(){
		callback.handleEvent(this.thermal, this.failedException);
	}

	@Override
	public int handleEvent(Object event, Throwable ex) {

		// A transport failure reaches the callback as is, with thermal still null.
		if(ex != null){
			failedException = (Exception)ex;
			exit();
			return 0;
		}

		try {

			if (event == null)
				throw new PluginIllegalArgumentException("return null object from httplib!");

			// check response, if return error throws exception
			String resp = (String) event;
			MSMUtil.validateErrorResponse(resp);

			// transform message to schema beans
			try {
				// A fresh mapper is built for each reply and set to ignore properties that
				// ThermalMetric does not declare.
				ObjectMapper mapper = new ObjectMapper();
				mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
				ThermalMetric thermalMetric = mapper.readValue(resp, ThermalMetric.class);

				//set to default values;
				this.thermal = new ThermalMeasurementData();
				// All fields default to -1, which is what the callback sees if the reply has no
				// instant temperature.
				this.thermal.maxValue = this.thermal.minValue = this.thermal.avgValue = this.thermal.currentValue = -1;
				// The single sample fills all four fields. For example, "27.8" becomes 27 through
				// the int cast, so avg, current, min and max are all 27.
				if(thermalMetric != null && thermalMetric.getInstTemp() != null){
					//temperature is truncated to int.
					this.thermal.avgValue = (int)Float.parseFloat(thermalMetric.getInstTemp());
					this.thermal.currentValue = this.thermal.maxValue = this.thermal.minValue = this.thermal.avgValue;
				}
			}catch(Throwable t){
				// Any failure, including NumberFormatException from parseFloat, is rewrapped here
				// and then recorded by the outer catch.
				PluginLogger.warn("Invalid thermal metric message:" + resp);
				throw new PluginOperationFailedException("Process thermal metric response message failed with exception:"
						+ t.getClass().getName());
			}

		}catch(Exception ee){
			PluginLogger.warn("Get thermal metric failed with exception " + ee.getMessage());
			failedException = ee;
		}

		exit();
		return 0;
	}

	public void start() {
		// Without a Temperature URI no request is sent, and the callback gets null data together
		// with an exception.
		if(this.node.deviceURIMap.get("Temperature") != null){
			client.httpGet(this.node.deviceURIMap.get("Temperature"), new StubResponseHandler(this, client));
		}else{
			this.failedException = new PluginOperationFailedException("Thermal URI is null!");
			exit();
		}
	}
}
