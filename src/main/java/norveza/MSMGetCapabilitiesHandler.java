/*
 * Works out which capabilities a node supports by probing its Power URI and then its Temperature
 * URI, and records the results in the node's shared capability set. start seeds the set, picks the
 * first URI that exists and sends an asynchronous GET. Each reply comes back through handleEvent,
 * and phase says which response it is parsing. A failure in either probe is logged and skipped
 * rather than reported, so the callback always gets node.caps.clone() with a null exception.
 * Power-limit control is added only after both probes, when power was found and a power setting is
 * already stored on the node.
 */
package norveza;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.SamplingPeriod;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.asynchttplib.AsyncHttpClientStub;
import ni.asynchttplib.StubResponseHandler;

import schema.PowerMetric;
import schema.ThermalMetric;

/**
 * Handler to retrieve capabilities for a specific node
 */
public class MSMGetCapabilitiesHandler implements NodeCommEventHandler{
	/**
	 * Step counter: 0 while the Power reply is awaited, 1 while the Temperature reply is awaited.
	 * start skips straight to 1 when there is no Power URI.
	 */
	int phase = 0;
	AsyncHttpClientStub client;
	NodeCommEventHandler callback;
	NorveZaImpl node;
	ObjectMapper mapper = new ObjectMapper();

	public MSMGetCapabilitiesHandler(NodeCommEventHandler cb, NorveZaImpl node){
		callback = cb;
		client = node.client;
		this.node = node;
	}

	/**
	 * Reports a clone of the node's capability set with no exception, whichever probes failed.
	 */
	private void exit(){
		callback.handleEvent(this.node.caps.clone(), null);
	}

	@Override
	public int handleEvent(Object event, Throwable ex) {

		switch(phase){
		case 0: //started request, waiting response from the Power URI

			if(ex == null){
				try{
					// A null event becomes an exception so the outer catch logs it like any other
					// failure and the Temperature probe still runs.
					if(event == null) throw new PluginIllegalArgumentException("return null object from httplib!");

					//check response, if return error throws exception
					String resp = (String)event;
					MSMUtil.validateErrorResponse(resp);

					//transform message to schema beans
					try{
						// A reply that parses but has no power value adds no capability and raises
						// no error.
						PowerMetric powerMetric = mapper.readValue(resp, PowerMetric.class);
						if(powerMetric != null && powerMetric.getPower() != null){
							this.node.caps.addCapability(NodeCapabilityType.POWER);

							// Slot 0 of the node's sampling-period array is set to the bounds
							// 1..32767 only when power is reported.
							this.node.samplingPeriod[0] = new SamplingPeriod();
							this.node.samplingPeriod[0].minVal = 1;
							this.node.samplingPeriod[0].maxVal = 32767;
						}
					}catch(Throwable t){
						// Any parse or mapping failure, including a runtime error, is rewrapped so
						// the outer catch logs it and control falls through to the next probe.
						PluginLogger.warn("Invalid power metric message:" + resp);
						throw new PluginOperationFailedException("Process power metric response message failed with exception:"
								+ t.getClass().getName());
					}

				}catch(Exception ee){
					PluginLogger.warn("Get power metric failed with exception " + ee.getMessage());
				}
			}else{
				PluginLogger.warn("Get power metric failed with exception " + ex.getMessage());
			}

			// Runs whether the Power probe succeeded or not. phase is advanced before the GET so
			// the reply is handled by case 1.
			if(this.node.deviceURIMap.get("Temperature") != null){
				phase++;
				client.httpGet(this.node.deviceURIMap.get("Temperature"), new StubResponseHandler(this, client));
			}else{
				PluginLogger.warn("Thermal URI is null!");
				exit();
			}
			break;
		case 1: //started request, waiting response from the Temperature URI

			if(ex == null){
				try{
					if(event == null) throw new PluginIllegalArgumentException("return null object from httplib!");

					//check response, if return error throws exception
					String resp = (String)event;
					MSMUtil.validateErrorResponse(resp);

					//transform message to schema beans
					try{
						ThermalMetric thermalMetric = mapper.readValue(resp, ThermalMetric.class);
						if(thermalMetric != null && thermalMetric.getInstTemp() != null){
							this.node.caps.addCapability(NodeCapabilityType.THERMAL);
						}
					}catch(Throwable t){
						PluginLogger.warn("Invalid thermal metric message:" + resp);
						throw new PluginOperationFailedException("Process thermal metric response message failed with exception:"
								+ t.getClass().getName());
					}

				}catch(Exception ee){
					PluginLogger.warn("Get thermal metric failed with exception " + ee.getMessage());
				}
			}else{
				PluginLogger.warn("Get thermal metric failed with exception " + ex.getMessage());
			}

			// CONTROL_POWER_LIMIT needs POWER from phase 0 and a stored power setting.
			// powerSetting is read under the node's read lock because the sys-info handler
			// replaces it under the write lock.
			if(this.node.caps.isCapabilitySupported(NodeCapabilityType.POWER)){
				node.settingLock.readLock().lock();
				if(node.powerSetting != null) {
					this.node.caps.addCapability(NodeCapabilityType.CONTROL_POWER_LIMIT);
				}
				node.settingLock.readLock().unlock();
			}

			// Phase 1 ends the sequence whatever the Temperature outcome.
			exit();
			break;
		}
		return 0;
	}

	public void start() {
		// Configured before any request is sent, so every later readValue ignores fields the
		// schema beans do not declare.
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

		//cmc snmp events are always supported
		this.node.caps.addCapability(NodeCapabilityType.CMC_SNMP_EVENT);

		// Power is tried first. With only a Temperature URI, phase is bumped to 1 so the first
		// reply is read as thermal. With neither URI, the callback fires at once.
		if(this.node.deviceURIMap.get("Power") != null){
			client.httpGet(this.node.deviceURIMap.get("Power"), new StubResponseHandler(this, client));
		}else if(this.node.deviceURIMap.get("Temperature") != null){
			phase++;
			client.httpGet(this.node.deviceURIMap.get("Temperature"), new StubResponseHandler(this, client));
		}else{
			PluginLogger.warn("Power and Thermal URL is null!");
			exit();
		}
	}
}
