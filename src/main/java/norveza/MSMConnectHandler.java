/*
 * Connects a node by walking a chain of asynchronous REST requests: the "/api" root, the device
 * service, the device list, the chassis settings, the power setting (with an optional PUT that
 * changes capping) and the job service. start() configures the mapper and sends the first GET.
 * Each reply comes back to handleEvent through a StubResponseHandler that wraps this handler, and
 * the phase field decides how the body is parsed and which request follows. The URIs found are
 * collected in the node's serviceURIMap and deviceURIMap. Failures in the first three phases end
 * the connect as failed, while later phases only log and still finish through exit(true).
 */
package norveza;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.lang.reflect.Method;

import ni.asynchttplib.AsyncHttpClientStub;
import ni.asynchttplib.StubResponseHandler;

import schema.DellServiceRoot;
import schema.Device;
import schema.DeviceList;
import schema.DeviceManagement;
import schema.DeviceService;
import schema.DeviceSetting;
import schema.DeviceSettings;
import schema.JobService;
import schema.MSMDeviceType;
import schema.PowerSetting;
import schema.RestLink;

public class MSMConnectHandler implements NodeCommEventHandler {
	/**
	 * Phase values run 0 to 4, then 6. That leaves 5 (FETCH_POWER_SETTINGS + 1) free for the case
	 * that handles the reply to the power capping PUT.
	 */
	int phase = FETCH_API;

	String resource;
	AsyncHttpClientStub client;
	NodeCommEventHandler callback;
	NorveZaImpl node;
	/**
	 * Set only by the first three phases just before exit(false). On the success path it stays
	 * null, so the callback receives null with a true result.
	 */
	Exception failedException = null;
	/**
	 * The same mapper parses every phase. start() must run first, because it turns off failure on
	 * unknown JSON properties.
	 */
	ObjectMapper mapper = new ObjectMapper();

	private static final int FETCH_API = 0;
	private static final int FETCH_DEVICE_SERVICE = 1;
	private static final int FETCH_DEVICES = 2;
	private static final int FETCH_SETTINGS = 3;
	private static final int FETCH_POWER_SETTINGS = 4;
	private static final int FETCH_JOB_SERVICE = 6;
	
	public MSMConnectHandler(NodeCommEventHandler callback, NorveZaImpl node) {
		this.callback = callback;
		this.client = node.client;
		this.node = node;
	}
	
	
	/**
	 * isConnected is written before the callback runs, so the callback reads the final state.
	 * isConnecting is cleared on both success and failure.
	 */
	private void exit(boolean result) {
		this.node.isConnected.set(result);
		this.node.isConnecting.set(false);
		this.callback.handleEvent(this.node.isConnected.get(), this.failedException);
	}

	@Override
	public int handleEvent(Object response, Throwable e) {	
		// Transport errors abort only before FETCH_SETTINGS. From then on each case checks e
		// itself, so a failed optional fetch still ends as connected. For example, an error on the
		// JobService reply skips parsing and reaches exit(true).
		if (e != null && this.phase < FETCH_SETTINGS) {
			if (e instanceof PluginCommunicationException){
				failedException = (PluginCommunicationException) e;
			} else {
				// Errors that are not PluginCommunicationException are wrapped in one, keeping
				// only their class name and message.
				failedException = new PluginCommunicationException("Execute command failed with exception: " 
						+ e.getClass().getName() + ", error message:" + e.getMessage());
			}
			exit(false);
			return 0;
		}
		
		switch (this.phase) {
			case FETCH_API:
				try {
					if (response == null) {
						throw new PluginOperationFailedException("return null object from asynchttplib!"); 
					}
					String resp = (String)response;
					// Checks the body for an error reply before parsing. Anything it throws
					// reaches the outer catch, which ends with exit(false).
					MSMUtil.validateErrorResponse(resp);
					
					try {
						DellServiceRoot rootObj = mapper.readValue(resp, DellServiceRoot.class);
				
						// For each name in MSMUtil.Services, reflection calls
						// DellServiceRoot.get<name>(), and a non-null RestLink is stored under
						// that name. A name with no matching getter throws, and that is turned
						// into a failure below.
						for (String res : MSMUtil.Services) {
							Method method  = rootObj.getClass().getDeclaredMethod("get"+res);

							RestLink link = (RestLink)method.invoke(rootObj);
							if (link != null) {
								node.serviceURIMap.put(res, link.getLink());
							}
						}

					}
					catch (Throwable t) {
						PluginLogger.warn("Invalid Root message:" + resp+ t.getMessage());
						throw new PluginOperationFailedException("Process rootService response message failed with exception:" + 
							t.getClass().getName());
					}
					
					// The phase is set before the request is sent, so the reply is dispatched to
					// the device service case.
					this.phase = FETCH_DEVICE_SERVICE;
					if (this.node.serviceURIMap.get("DeviceService") != null)
						client.httpGet(this.node.serviceURIMap.get("DeviceService"), 
							new StubResponseHandler(this, this.client));
					else {
						throw new PluginOperationFailedException("DeviceService is not available!");
					}
				}
				catch (Exception ee) {
					this.failedException = ee;
					this.exit(false);
				}
				
				break;
				
			case FETCH_DEVICE_SERVICE:
				try {
					if (response == null) {
						throw new PluginOperationFailedException("return null object from asynchttplib!"); 
					}
					String resp = (String)response;
					MSMUtil.validateErrorResponse(resp);
					
					try {
						DeviceService deviceService = mapper.readValue(resp, DeviceService.class);
						// Only a non-null, non-empty devices URI continues. Anything else falls
						// through to the "could not find any devices" failure below.
						String devices = deviceService.getDevices();
						if (devices != null && !devices.isEmpty()) {
							// Stored so that MSMEnumerateBladesHandler.start can fetch the device
							// list again later.
							this.node.deviceURIMap.put("Devices", devices);
							this.phase = FETCH_DEVICES;
							client.httpGet(devices, 
								new StubResponseHandler(this, this.client));
							// Returning here skips the throw that follows the inner try.
							return 0;
						}

					}
					catch (Throwable t) {
						PluginLogger.warn("Invalid Device Service response:" + resp);
						throw new PluginOperationFailedException("Process device service response message failed with exception:" + 
							t.getClass().getName());
					}
					throw new PluginOperationFailedException("could not find any devices.");
				}
				catch (Exception ee) {
					this.failedException = ee;
					this.exit(false);
				}
				break;

			case FETCH_DEVICES:

				try {
					if (response == null) {
						throw new PluginOperationFailedException("return null object from httplib!"); 
					}
					String resp = (String)response;
					MSMUtil.validateErrorResponse(resp);
					
					try {
						DeviceList devicesObj = mapper.readValue(resp, DeviceList.class);
						if (devicesObj.getDevices() != null) {
							for (Device device : devicesObj.getDevices()) {
								// Only chassis devices are checked. A chassis matches when one of
								// its management entries has a non-blank address and MAC and the
								// node address equals, ignoring case, either that address or the
								// DNS name. The inner break plus the check below end both loops,
								// so the first match wins.
								if (device.getType() == MSMDeviceType.CHASSIS.getType()) {
									for (DeviceManagement management : device.getDeviceManagements()) {
										if (management.getAddress() != null && !management.getAddress().trim().isEmpty()
												&& management.getMacAddr() != null && !management.getMacAddr().trim().isEmpty()
												&& (this.node.address.equalsIgnoreCase(management.getAddress())
												|| this.node.address.equalsIgnoreCase(management.getDnsName()))) {
											this.node.deviceInfo = device;
											break;
										}
									}
									if (this.node.deviceInfo != null)
										break;
								}
							}
						}
					}
					catch (Throwable t) {
						PluginLogger.warn("Invalid device list message:" + resp);
						throw new PluginOperationFailedException("Process devices response message failed with exception:" + 
							t.getClass().getName());
					}
					
					if (this.node.deviceInfo != null) {
						// For each name in MSMUtil.DeviceResource, reflection calls
						// Device.get<name>(). An array result stores its first link, a RestLink
						// result stores its link, and a String result is stored as returned. Any
						// other return type is ignored.
						for (String resource : MSMUtil.DeviceResource) {
							Method method  = this.node.deviceInfo.getClass().getDeclaredMethod("get"+resource);
							if (method.getReturnType().isArray()) {
								RestLink[] links = (RestLink[])method.invoke(this.node.deviceInfo);
								if (links != null && links.length >0) {
									this.node.deviceURIMap.put(resource, links[0].getLink());
								}
							}
							else if (method.getReturnType().equals(RestLink.class)) {
								RestLink link = (RestLink)method.invoke(this.node.deviceInfo);
								if (link != null)
									this.node.deviceURIMap.put(resource, link.getLink());
							}
							else if (method.getReturnType().equals(String.class)) {
								String url = (String)method.invoke(this.node.deviceInfo);
								this.node.deviceURIMap.put(resource, url);
							}
							
						}
						// The Settings URI is optional. Without it the connect succeeds right
						// away, and power and job lookups are skipped.
						if (this.node.deviceURIMap.get("Settings") != null) {
							this.phase = FETCH_SETTINGS;
							client.httpGet(this.node.deviceURIMap.get("Settings"), 
									new StubResponseHandler(this, this.client));
						}
						else {
							exit(true);
						}
					} else {
						throw new PluginOperationFailedException("could not find any valid devices.");
					}
				}
				catch (Exception ee) {
					this.failedException = ee;
					this.exit(false);
				}
				break;
			case FETCH_SETTINGS:
				// Errors in this phase are only logged. Control still reaches the PowerCap and
				// JobService decision below, which uses whatever URIs are already stored.
				if (e == null && response != null) {
					try {
						String resp = (String)response;
						MSMUtil.validateErrorResponse(resp);
						
						try {
							DeviceSettings settingsObj = mapper.readValue(resp, DeviceSettings.class);
							if (settingsObj.getValue() != null) {
								for (DeviceSetting setting : settingsObj.getValue()) {
									// Setting types are matched ignoring case. A "Power" setting
									// is stored under the key PowerCap.
									if (setting.getType().equalsIgnoreCase("Power")) {
										this.node.deviceURIMap.put("PowerCap", setting.getUrl());
									}
									
									if (setting.getType().equalsIgnoreCase("Location")) {
										this.node.deviceURIMap.put("Location", setting.getUrl());
									}
								}
							}
						}
						catch (Throwable t) {
							PluginLogger.warn("Invalid settings message:" + resp);
							throw new PluginOperationFailedException("Process settings response message failed with exception:" + 
								t.getClass().getName());
						}
					} catch (Exception ee) {
						PluginLogger.warn("Get power setting failed with exception " + ee.getMessage());
					}
					
				}
				if (this.node.deviceURIMap.containsKey("PowerCap")) {
					// Moves the phase from FETCH_SETTINGS (3) to FETCH_POWER_SETTINGS (4).
					this.phase++;
					client.httpGet(this.node.deviceURIMap.get("PowerCap"), 
							new StubResponseHandler(this, this.client));
				} else if (this.node.serviceURIMap.get("JobService") != null) {
					this.phase = FETCH_JOB_SERVICE;
					client.httpGet(this.node.serviceURIMap.get("JobService"),
							new StubResponseHandler(this, this.client));
				} else {
					exit(true);
				}

				break;
			case FETCH_POWER_SETTINGS:

				if (e == null) {
					try {
						if (response == null) {
							throw new PluginOperationFailedException("return null object from httplib!"); 
						}
						
						String resp = (String)response;
						MSMUtil.validateErrorResponse(resp);
						// The write lock covers replacing powerSetting and deriving mpcmEnabled.
						// MSMDisconnectHandler reads both under the read lock. The finally block
						// releases the lock even when parsing fails.
						this.node.settingLock.writeLock().lock();
						try {
							this.node.powerSetting = mapper.readValue(resp, PowerSetting.class);
							
							// mpcmEnabled becomes true only when power settings are enabled and
							// the capacity parses to 0. For example, "0" gives true, while "500"
							// leaves the value as it was. A non-numeric capacity throws and is
							// logged below.
							if (this.node.powerSetting != null && this.node.powerSetting.isEnablePowerSettings() && 
									Integer.parseInt(this.node.powerSetting.getPowerCapacity()) == 0)
								this.node.mpcmEnabled = true;
						}
						catch (Throwable t) {
							PluginLogger.warn("Invalid power setting message:" + resp);
							throw new PluginOperationFailedException("Process power setting response message failed with exception:" + 
								t.getClass().getName());
						}
						finally {
							this.node.settingLock.writeLock().unlock();
						}
						// When the current state differs from the requested one, the code PUTs
						// capacity 0 to enable MPCM or -1 to disable capping, and moves the phase
						// to 5. The break defers the JobService step to the PUT reply.
						if (this.node.mpcmEnabled != this.node.mpcmRequested) {
							this.phase++;
							if (this.node.mpcmRequested) {
								client.httpPut(this.node.deviceURIMap.get("PowerCap"), 
										MSMUtil.getPowerCappingPayload(this.node.powerSetting, 0), //MPCM
										new StubResponseHandler(this, this.client));
							}
							else {
								client.httpPut(this.node.deviceURIMap.get("PowerCap"), 
										MSMUtil.getPowerCappingPayload(this.node.powerSetting, -1), //power capping disabled
										new StubResponseHandler(this, this.client));
							}
							break;
						}
					} catch (Exception ee) {
						PluginLogger.warn("Get power setting failed with exception " + ee.getMessage());
					}
				}
				else {
					PluginLogger.warn("Get power setting failed with exception " + e.getMessage());
				}
				// Reached when no change is needed or the power fetch or parse failed.
				if (this.node.serviceURIMap.get("JobService") != null) {
					this.phase = FETCH_JOB_SERVICE;
					client.httpGet(this.node.serviceURIMap.get("JobService"),
							new StubResponseHandler(this, this.client));
				} else {
					exit(true);
				}
				break;
			case FETCH_JOB_SERVICE:

				// Stores the Job URI only when it is non-empty. Parse errors are logged, and this
				// phase ends in exit(true) whatever happens.
				if (e == null && response != null) {
					try {
						String resp = (String)response;
						MSMUtil.validateErrorResponse(resp);
						
						try {
							JobService jobService = mapper.readValue(resp, JobService.class);
							if (jobService.getJobs() != null && !jobService.getJobs().isEmpty()) {
								this.node.deviceURIMap.put("Job", jobService.getJobs());
							}
								
						}
						catch (Throwable t) {
							PluginLogger.warn("Invalid job service message:" + resp);
							throw new PluginOperationFailedException("Process job service response message failed with exception:" + 
								t.getClass().getName());
						}
					} catch (Exception ee) {
						PluginLogger.warn("Get job service failed with exception " + ee.getMessage());
					}
					
				}

				exit(true);
				break;
			// reply to the power capping update
			case FETCH_POWER_SETTINGS + 1:

				// mpcmEnabled takes the requested state only when the PUT succeeded with no error in
				// its reply; on failure it keeps the value read earlier.
				if (e != null) {
					PluginLogger.warn("set MPCM power cap failed with exception " + e.getMessage());
				} else {
					try {
						MSMUtil.validateErrorResponse((String)response);
						this.node.mpcmEnabled = this.node.mpcmRequested;
					} catch (PluginOperationFailedException ee) {
						PluginLogger.warn("set MPCM power cap failed with exception " + ee.getMessage());
					}
				}
				if (this.node.serviceURIMap.get("JobService") != null) {
					this.phase = FETCH_JOB_SERVICE;
					client.httpGet(this.node.serviceURIMap.get("JobService"),
							new StubResponseHandler(this, this.client));
				} else {
					exit(true);
				}
				break;

		}
		return 0;
	}

	/**
	 * Clears isConnected, then requests "/api". Its reply is handled by the FETCH_API case, since
	 * phase starts there.
	 */
	public void start() {
		this.mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		this.node.isConnected.set(false);

		this.client.httpGet("/api", new StubResponseHandler(this, this.client));
	}
}
