/*
 * Builds a NodeSysInfo from the node's stored device info and two asynchronous GETs, Location then
 * PowerCap, and caches the parsed settings on the node for other handlers. start fills the
 * description, model, platform id and asset tag, then sends the first request whose URI exists;
 * phase tells handleEvent which reply it holds. A failure in either step is stored in
 * failedException and the sequence goes on, so a later failure replaces an earlier one. The
 * callback receives sysInfo in every case, possibly only partly filled.
 */
package norveza;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.LocationInfo;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.asynchttplib.AsyncHttpClientStub;
import ni.asynchttplib.StubResponseHandler;

import schema.LocationSetting;
import schema.PowerSetting;

/**
 * Handler for node GetSysInfo action.
 *
 */
public class MSMGetSysInfoHandler implements NodeCommEventHandler{
	/**
	 * 0 awaits the Location reply, 1 the PowerCap reply.
	 */
	int phase = 0;
	AsyncHttpClientStub client;
	NodeCommEventHandler callback;
	NorveZaImpl node;
	Exception failedException = null;
	/**
	 * Created up front so exit can deliver it even when no request succeeds.
	 */
	NodeSysInfo sysInfo = new NodeSysInfo();
	ObjectMapper mapper = new ObjectMapper();

	public MSMGetSysInfoHandler(NodeCommEventHandler cb, NorveZaImpl node){
		callback = cb;
		client = node.client;
		this.node = node;
	}

	private void exit(){
		callback.handleEvent(this.sysInfo, this.failedException);
	}

	@Override
	public int handleEvent(Object event, Throwable ex) {

		switch(phase){
		case 0: //waiting response from the Location URI

			if(ex == null){

				try{
					if(event == null) throw new PluginIllegalArgumentException("return null object from httplib!");

					//check response, if return error throws exception
					String resp = (String)event;
					MSMUtil.validateErrorResponse(resp);

					//transform message to schema beans
					try{
						// Stored on the node before the location string is built, so it is kept
						// even if a later line throws. The location-update handler builds its
						// payload from this cached setting.
						node.locationSetting = mapper.readValue(resp, LocationSetting.class);
						LocationInfo location = new LocationInfo();
						location.dataCenterName = node.locationSetting.getDataCenter();
						location.roomName = node.locationSetting.getRoom();
						location.aisleName = node.locationSetting.getAisle();
						location.rackName = node.locationSetting.getRackName();
						location.rackSlot = node.locationSetting.getRackSlot();
						// Only the combined location string reaches sysInfo. The separate fields
						// are copied into a LocationInfo just to format it.
						sysInfo.idracLocation = location.getCMCLocationString();
					}catch(Throwable t){
						PluginLogger.warn("Invalid Root message:" + resp);
						throw new PluginOperationFailedException("Process location setting response message failed with exception:"
								+ t.getClass().getName());
					}
				}catch(Exception ee){
					failedException = ee;
				}
			}else{
				PluginLogger.warn("Get location setting failed with exception " + ex.getMessage());
				// Transport failures are rewrapped with only the class name in the message; the
				// original message goes to the log.
				failedException = new PluginOperationFailedException("Get location setting failed with exception "
						+ ex.getClass().getName());
			}

			// Runs whether the Location step succeeded or failed.
			if(this.node.deviceURIMap.get("PowerCap") != null){
				phase++;
				client.httpGet(this.node.deviceURIMap.get("PowerCap"), new StubResponseHandler(this, client));
			}else{
				exit();
			}

			break;
		case 1: //waiting response from the PowerCap URI

			if(ex == null){

				try{
					if(event == null) throw new PluginIllegalArgumentException("return null object from httplib!");

					//check response, if return error throws exception
					String resp = (String)event;
					MSMUtil.validateErrorResponse(resp);

					// The write lock is held while powerSetting is replaced, because the
					// capability and power-measurement handlers read it under the read lock. It is
					// taken after validation, so an error reply never touches the lock.
					this.node.settingLock.writeLock().lock();
					//transform message to schema beans
					try{
						this.node.powerSetting = mapper.readValue(resp, PowerSetting.class);
						if(this.node.powerSetting != null){
							// A parsed setting marks the node mpcm-capable. mpcm counts as enabled
							// only when power settings are on and the capacity parses to 0: "0"
							// gives true, "500" false. A non-numeric capacity throws and is
							// rewrapped as a failure, though powerSetting is already assigned.
							sysInfo.mpcmCapable = true;
							if(this.node.powerSetting.isEnablePowerSettings() &&
									Integer.parseInt(this.node.powerSetting.getPowerCapacity()) == 0 ){
								sysInfo.mpcmEnabled = true;
							}
						}
					}catch(Throwable t){
						PluginLogger.warn("Invalid power cap setting message:" + resp);
						throw new PluginOperationFailedException("Process power cap setting response message failed with exception:"
								+ t.getClass().getName());
					}finally{
						// Releases the lock whether parsing succeeded or the rewrapped exception
						// propagates.
						this.node.settingLock.writeLock().unlock();
					}
				}catch(Exception ee){
					failedException = ee;
				}
			}else{
				PluginLogger.warn("Get power cap setting failed with exception " + ex.getMessage());
				failedException = new PluginOperationFailedException("Get power cap setting failed with exception "
						+ ex.getClass().getName());
			}

			exit();
			break;
		}
		return 0;
	}

	public void start() {
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

		String serviceTag = "";

		// With no deviceInfo, chassisModel is only this fixed prefix and the service-tag fields
		// are empty strings.
		this.node.chassisModel = "Dell EMC MSM ";
		if(this.node.deviceInfo != null){
			this.node.chassisModel += this.node.deviceInfo.getModel().trim();
			serviceTag = this.node.deviceInfo.getServiceTag();
		}

		sysInfo.nodeDesc = this.node.chassisModel;
		sysInfo.nodePlatformId = serviceTag;
		sysInfo.deviceType = "Enclosure";
		sysInfo.deviceModel = this.node.chassisModel;
		sysInfo.assetTag = serviceTag;

		// Location is tried first. With only PowerCap, phase starts at 1. With neither URI, the
		// callback gets the preset fields and no exception.
		if(this.node.deviceURIMap.get("Location") != null){
			client.httpGet(this.node.deviceURIMap.get("Location"), new StubResponseHandler(this, client));
		}else if(this.node.deviceURIMap.get("PowerCap") != null){
			phase ++;
			client.httpGet(this.node.deviceURIMap.get("PowerCap"), new StubResponseHandler(this, client));
		}else {
			exit();
		}
	}
}
