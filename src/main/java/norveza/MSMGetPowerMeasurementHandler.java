/*
 * Takes a power reading from a node, then optionally resets the device's power metrics and brings
 * the node's mpcm state in line with what was requested. start sends a GET to the Power URI, and
 * each asynchronous reply re-enters handleEvent, where phase picks the step. Step 0 parses the
 * reading, 1 handles the reset-job reply and 2 handles the power-cap PUT reply. The exception
 * given to the callback comes only from the Power request, its parsing or a missing Power URI;
 * reset and mpcm failures are only logged.
 */
package norveza;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.PowerMeasurementData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.asynchttplib.AsyncHttpClientStub;
import ni.asynchttplib.StubResponseHandler;

import schema.PowerMetric;

/**
 *
 * Handler for node GetPowerMeasurement action.
 *
 */
public class MSMGetPowerMeasurementHandler implements NodeCommEventHandler{
	/**
	 * 0 awaits the Power reply, 1 the reset-job POST reply, 2 the power-cap PUT reply.
	 */
	int phase = 0;
	AsyncHttpClientStub client;
	NodeCommEventHandler callback;
	NorveZaImpl node;
	/**
	 * Set only by start or during the Power step; later steps log their failures instead.
	 */
	Exception failedException;
	PowerMeasurementData power;
	ObjectMapper mapper = new ObjectMapper();

	public MSMGetPowerMeasurementHandler(NodeCommEventHandler cb, NorveZaImpl node){
		callback = cb;
		client = node.client;
		this.node = node;
	}

	private void exit(){
		callback.handleEvent(this.power, this.failedException);
	}

	@Override
	public int handleEvent(Object event, Throwable ex) {

		switch(phase){
		case 0:
			if(ex != null){
				// A transport failure ends the sequence at once, so neither the reset job nor the
				// mpcm update is attempted.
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
					PowerMetric powerMetric = mapper.readValue(resp, PowerMetric.class);

					//set to default values;
					this.power = new PowerMeasurementData();
					// All four values start at -1, so any field missing from the reply is reported
					// as -1.
					this.power.maxValue = this.power.minValue = this.power.avgValue = this.power.currentValue = -1;
					// The single power value fills both avg and current. For example, power "350"
					// with no min or max gives avg=current=350 and min=max=-1. A non-integer
					// string throws NumberFormatException, which the catch below rewraps.
					if(powerMetric != null && powerMetric.getPower() != null){
						//power belongs to int range.
						this.power.avgValue = Integer.parseInt(powerMetric.getPower());
						this.power.currentValue = this.power.avgValue;
						if(powerMetric.getMaxPower() != null) this.power.maxValue = Integer.parseInt(powerMetric.getMaxPower());
						if(powerMetric.getMinPower() != null) this.power.minValue = Integer.parseInt(powerMetric.getMinPower());
					}
				}catch(Throwable t){
					// The rewrapped exception is recorded as failedException by the outer catch,
					// yet the sequence still goes on to the reset or mpcm step.
					PluginLogger.warn("Invalid power metric message:" + resp);
					throw new PluginOperationFailedException("Process power metric response message failed with exception:"
							+ t.getClass().getName());
				}

			}catch(Exception ee){
				PluginLogger.warn("Get power metric failed with exception " + ee.getMessage());
				failedException = ee;
			}

			// Runs even after a parse failure, so the reset and mpcm steps do not depend on a good
			// reading.
			if(this.node.deviceURIMap.get("Job") != null){
				phase ++;
				try {
					// The job payload uses deviceInfo's id. Any exception while building or
					// sending it ends the sequence without the mpcm step.
					client.httpPost(this.node.deviceURIMap.get("Job"),
							MSMUtil.getResetPowerMetricJobPayload(this.node.deviceInfo.getId()),
							new StubResponseHandler(this, client));
				} catch (Exception je) {
					// This failure adds no exception or log; a power error recorded above still
					// reaches the caller.
					exit();
				}

				break;
			}else{
				// With no Job URI, the mpcm state comes from the stored power setting: power
				// settings enabled with a capacity of 0 mark it enabled. The setting is read under
				// the lock that the sys-info handler uses when writing powerSetting.
				this.node.settingLock.readLock().lock();
				try{
					if(this.node.powerSetting != null &&
							this.node.powerSetting.isEnablePowerSettings() &&
							Integer.parseInt(this.node.powerSetting.getPowerCapacity()) == 0 ){
						this.node.mpcmEnabled = true;
					}
				}catch(NumberFormatException nfe){
					// A capacity that is not a number is not 0.
				}finally{
					this.node.settingLock.readLock().unlock();
				}

				// A PUT is sent only when the current and requested states differ: capacity 0
				// turns mpcm on and -1 turns it off. phase is set to 2 first so the reply goes to
				// the confirm step.
				if(this.node.mpcmEnabled != this.node.mpcmRequested){
					try{
						phase = 2;
						if(this.node.mpcmRequested){
							client.httpPut(this.node.deviceURIMap.get("PowerCap"),
									MSMUtil.getPowerCappingPayload(this.node.powerSetting, 0),
									new StubResponseHandler(this, client));
						}else{
							client.httpPut(this.node.deviceURIMap.get("PowerCap"),
									MSMUtil.getPowerCappingPayload(this.node.powerSetting, -1),
									new StubResponseHandler(this, client));
						}
						// break skips exit so the callback waits for the PUT reply. If building
						// the payload throws, control falls through to exit below.
						break;
					}catch(JsonProcessingException je){
						PluginLogger.warn("Could not set mpcm state to " + this.node.mpcmEnabled +
								" with exception:" + je.getMessage());
					}
				}
				exit();
			}
			break;

		case 1:
			if(ex != null){
				PluginLogger.warn("Reset power metrics failed with exception " + ex.getMessage());
			}

			// Set before sending so the PUT reply reaches case 2. A reset failure is only logged
			// and does not stop the mpcm step. Here mpcmEnabled is compared as stored, not
			// re-derived from powerSetting.
			phase = 2;
			if(this.node.mpcmEnabled != this.node.mpcmRequested){
				try{
					if(this.node.mpcmRequested){
						client.httpPut(this.node.deviceURIMap.get("PowerCap"),
								MSMUtil.getPowerCappingPayload(this.node.powerSetting, 0),
								new StubResponseHandler(this, client));
					}else{
						client.httpPut(this.node.deviceURIMap.get("PowerCap"),
								MSMUtil.getPowerCappingPayload(this.node.powerSetting, -1),
								new StubResponseHandler(this, client));
					}
					break;
				}catch(JsonProcessingException je){
					PluginLogger.warn("Could not set mpcm state to " + this.node.mpcmEnabled +
							" with exception:" + je.getMessage());
				}
			}

			exit();
			break;

		case 2:
			if(ex != null){
				PluginLogger.warn("Set mpcm state failed with exception " + ex.getMessage());
			}else{
				// mpcmEnabled changes only on a successful PUT, one whose reply holds no error.
				// After a failure the states still differ, so the next measurement tries again.
				try{
					MSMUtil.validateErrorResponse((String)event);
					this.node.mpcmEnabled = this.node.mpcmRequested;
				}catch(PluginOperationFailedException pe){
					PluginLogger.warn("Set mpcm state failed with exception " + pe.getMessage());
				}
			}

			exit();
			break;
		}
		return 0;
	}

	public void start() {
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

		// Without a Power URI no request is sent, and the callback gets a null measurement
		// together with an exception.
		if(this.node.deviceURIMap.get("Power") != null){
			client.httpGet(this.node.deviceURIMap.get("Power"), new StubResponseHandler(this, client));
		}else{
			this.failedException = new PluginIllegalArgumentException("Power URI is null!");
			exit();
		}
	}
}
