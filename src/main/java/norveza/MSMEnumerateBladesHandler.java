/*
 * Builds the blade list of the connected chassis from two asynchronous GETs. The first reads the
 * device list and keeps servers and storage sleds whose chassis tag matches node.deviceInfo's
 * service tag. The second reads the chassis slot list from the InventoryDetails URI. Sleds are
 * paired with slot records by device id into an EnclosureBladeInfo wrapped in a GroupedNode.
 * Finally exit() hands ret and failedException to the callback. It reads the Devices and
 * InventoryDetails entries of deviceURIMap and node.deviceInfo, which MSMConnectHandler fills in.
 */
package norveza;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.BladeInfo;
import com.intel.dcm.intf.plugin.helpers.EnclosureBladeInfo;
import com.intel.dcm.intf.plugin.helpers.GroupedNode;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ni.asynchttplib.AsyncHttpClientStub;
import ni.asynchttplib.StubResponseHandler;

import schema.ChassisSlotInfo;
import schema.ChassisSlotLists;
import schema.Device;
import schema.DeviceList;
import schema.DeviceManagement;
import schema.MSMDeviceType;
import schema.MSMSlotType;
import schema.ManagementProfile;

public class MSMEnumerateBladesHandler implements NodeCommEventHandler {
	/**
	 * Phase 0 handles the device list and phase 1 the slot list.
	 */
	int phase = 0;
	AsyncHttpClientStub client;
	NodeCommEventHandler callback;
	NorveZaImpl node;
	Exception failedException;
	EnclosureBladeInfo enclosureBladeInfo;
	/**
	 * Stays null unless the slot list parses with a non-null list. In that case the callback can
	 * receive (null, null).
	 */
	GroupedNode ret = null;
	ArrayList<ChassisSlotInfo> sledSlots = new ArrayList<ChassisSlotInfo>();
	/**
	 * Filled in phase 0 and read in phase 1, carrying the matched sleds between the two replies.
	 */
	ArrayList<Device> sledDeviceList = new ArrayList<Device>();
	
	ObjectMapper mapper = new ObjectMapper();

	/**
	 * Six hex pairs separated by ":" or "-", such as "AA:BB:CC:DD:EE:FF". Each separator is
	 * matched on its own, so mixed separators also pass.
	 */
	private static final String MAC_PATTERN = "^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$";

	public MSMEnumerateBladesHandler(NodeCommEventHandler callback, NorveZaImpl node) {
		this.callback = callback;
		this.client = node.client;
		this.node = node;
	}

	private boolean validateMAC(String mac) {

		// matches() requires the whole string to fit the pattern, not just part of it.
		Pattern pattern = Pattern.compile(MAC_PATTERN); 
		Matcher matcher = pattern.matcher(mac);
		return matcher.matches();
	}
	
	private void exit() {
		this.callback.handleEvent(this.ret, this.failedException);
	}
	
	@Override
	public int handleEvent(Object response, Throwable e) {	

		// Any transport error ends enumeration at once in either phase, with ret possibly still
		// null.
		if (e != null) {
			failedException = (Exception)e;
			exit();
			return 0;
		}
		
		switch (phase) {
			case 0:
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
								// Keeps server and storage devices whose chassis tag equals the
								// chassis service tag, ignoring case.
								if ((device.getType() == MSMDeviceType.SERVER.getType() || 
										device.getType() == MSMDeviceType.STORAGE.getType()) &&
										device.getChassisTag() != null && this.node.deviceInfo.getServiceTag().equalsIgnoreCase(device.getChassisTag())) {
										this.sledDeviceList.add(device);
								}
							}
						}
					}
					catch (Throwable t) {
						PluginLogger.warn("Invalid device list message:" + resp);
						throw new PluginOperationFailedException("Process devices response message failed with exception:" + 
							t.getClass().getName());
					}
			
					if (this.node.deviceURIMap.get("InventoryDetails") == null) {
						throw new PluginOperationFailedException("Inventory URL is null!");						
					}
					// The phase is advanced before the GET, so the reply is handled as the slot
					// list.
					phase++;
					try {
						// Appends ('chassisSlotsList') to the InventoryDetails URI to select the
						// slot list.
						client.httpGet(this.node.deviceURIMap.get("InventoryDetails") + "('chassisSlotsList')", 
								new StubResponseHandler(this, this.client));
						
						return 0;
						
					} catch (Exception je) {
						throw je;
					}			
				}
				catch (Exception ee) {
					failedException = ee;
					exit();
				}		
				break;			
			case 1:
				try {
					if (response == null) {
						throw new PluginIllegalArgumentException("return null object from httplib!"); 
					}
					String resp = (String)response;
					MSMUtil.validateErrorResponse(resp);
					

					try {
						ChassisSlotLists slotLists = mapper.readValue(resp, ChassisSlotLists.class);
						if (slotLists != null && slotLists.getSlotLists() != null) {
							//Create empty EnclosureBladeInfo Objects
							this.enclosureBladeInfo = new EnclosureBladeInfo();
							int slotCount = 0;
							ChassisSlotInfo[] slots = slotLists.getSlotLists();
							for (ChassisSlotInfo slot : slots) {
								// Only SLED slots are collected. slotNumberinChassis counts them
								// whether or not they are occupied.
								if (slot.getSlotType() == MSMSlotType.SLED.getType()) {
									this.sledSlots.add(slot);
									slotCount++;
								}
							}
								
							this.enclosureBladeInfo.slotNumberinChassis = slotCount;
							
							// Sized by the sleds from the device list, not by slot count. For
							// example, 8 sled slots holding 3 sleds give 3 blades.
							this.enclosureBladeInfo.blades = new BladeInfo[this.sledDeviceList.size()];
							
							// slotRecords maps a device id to all of its slot numbers, and
							// masterSlotRecords maps it to the primary one. For example, a sled
							// with id 10 in slots 1 and 2, primary 1, gives [1, 2] and 1.
							Hashtable<Integer, ArrayList<Integer>> slotRecords = new Hashtable<Integer, ArrayList<Integer>>(this.sledDeviceList.size());
							Hashtable<Integer, Integer> masterSlotRecords = new Hashtable<Integer, Integer>(this.sledDeviceList.size());
							
							for (ChassisSlotInfo slotInfo : this.sledSlots) {
								if (slotInfo.getDeviceType() == MSMDeviceType.SERVER.getType()  ||
										slotInfo.getDeviceType() == MSMDeviceType.STORAGE.getType()) {
									ArrayList<Integer> slotNumbers = slotRecords.get(slotInfo.getSlotDeviceId());
									if (slotNumbers == null)
										slotNumbers = new ArrayList<Integer>(2);
									slotNumbers.add( new Integer(slotInfo.getSlotNumber()));
									slotRecords.put(slotInfo.getSlotDeviceId(), slotNumbers);
									
									if (slotInfo.isPrimarySlot()) {
										masterSlotRecords.put(slotInfo.getSlotDeviceId(), Integer.parseInt(slotInfo.getSlotNumber()));
									}
								}
							}
							
							int index = 0;
								
							// Blades follow the order of sledDeviceList. serialNumber is filled
							// from the service tag.
							for (Device blade : this.sledDeviceList) {
								this.enclosureBladeInfo.blades[index] = new BladeInfo();
								this.enclosureBladeInfo.blades[index].hostName = blade.getDeviceName();
								this.enclosureBladeInfo.blades[index].serviceTag = blade.getServiceTag();
								this.enclosureBladeInfo.blades[index].model = blade.getModel();
								this.enclosureBladeInfo.blades[index].serialNumber = blade.getServiceTag();
								if (blade.getSlotConfiguration() != null)
									this.enclosureBladeInfo.blades[index].slotName = blade.getSlotConfiguration().getSlotName();
								// Only servers get a generation and management addresses. Storage
								// sleds keep just their names, tags and slots.
								if (blade.getType() == MSMDeviceType.SERVER.getType()) {
									//todo update the generation code
									if (blade.getModel() != null)
										this.enclosureBladeInfo.blades[index].generation = "49";
										
									
									//set ip and mac
									if (blade.getDeviceManagements() != null && blade.getDeviceManagements().length > 0) {
										for (DeviceManagement management : blade.getDeviceManagements()) {									
											// The first entry with a non-blank address and MAC
											// that resolves to IPv4 and has an iDRAC profile
											// supplies the DNS name, IP and MAC.
											if (management.getAddress() != null && !management.getAddress().trim().isEmpty()
													&& management.getMacAddr() != null && !management.getMacAddr().trim().isEmpty()) {
												InetAddress address=InetAddress.getByName(management.getAddress());
												if(address!=null && address instanceof Inet4Address){
													if(management.getProfiles()!=null && management.getProfiles().length>0){
														for(ManagementProfile profile:management.getProfiles()){															
															if(profile.getAgentName()!=null && profile.getAgentName().equalsIgnoreCase("iDRAC")){
																this.enclosureBladeInfo.blades[index].dnsName = management.getDnsName();
																this.enclosureBladeInfo.blades[index].IPAddress = management.getAddress();
																if (validateMAC(management.getMacAddr()))
																	this.enclosureBladeInfo.blades[index].MACAddress = management.getMacAddr();
																else {
																	// an invalid MAC is reported as empty
																	this.enclosureBladeInfo.blades[index].MACAddress = "";
																} 

																break;
															}
														}
													}
													// Once an entry has set the IP address, the
													// remaining management entries are skipped.
													if (!this.enclosureBladeInfo.blades[index].IPAddress.isEmpty())
														break;
												}
												
											}
										}
									}
									
									
								}
																
								//slot id
								this.enclosureBladeInfo.blades[index].masterSlotNumber = masterSlotRecords.get(blade.getId());
								
								// slotNumber stays unset for a blade with no slot record.
								if (slotRecords.get(blade.getId()) != null)
									this.enclosureBladeInfo.blades[index].slotNumber = slotRecords.get(blade.getId()).toArray(new Integer[0]);								
								index++;
							}
							this.ret = new GroupedNode();
							this.ret.enclosureBladeInfo = this.enclosureBladeInfo;
						}
					}
					catch (Throwable t) {
						PluginLogger.warn("Invalid chassis slot list message:" + resp);
						throw new PluginOperationFailedException("Process chassis slot response message failed with exception:" + 
							t.getClass().getName());
					}		
					
					
				}
				catch (Exception ee) {
					// The failure is only recorded. The single exit() below reports both success
					// and failure.
					failedException = ee;
				}
				
				exit();			
			break;			
		} 
		return 0;		
	}

	/**
	 * Configures the mapper, then fetches the Devices URI. If the URI is missing or the request
	 * throws, the callback receives the failure at once.
	 */
	public void start() {
		this.mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		if (this.node.deviceURIMap.get("Devices") != null) {
			try {
				client.httpGet(this.node.deviceURIMap.get("Devices"), 
					new StubResponseHandler(this, this.client));
			} 
			catch (Exception je) {
				failedException = je;
				exit();		
			}
		}
		else {
			failedException = new PluginOperationFailedException("Devices URL is null!");
			exit();
		}
	}

}
