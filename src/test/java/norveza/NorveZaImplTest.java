/*
 * Exercises NorveZaImpl end to end against a ChassisService started on a free port with the sample
 * data file, made anew before each test and stopped after it. Each job goes through run, which
 * hands it a fresh ExampleHost.Reply and waits up to ten seconds for the callback; connected first
 * requires a connect that reports true. Tests reshape replies by changing the service's documents
 * map, then check the callback's result and error, the node's package fields, the documents the
 * node wrote back and the requests the service logged. Some tests call a handler's handleEvent
 * directly with an error document to reach one phase.
 */
package norveza;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import chassis.ChassisService;

import com.intel.dcm.intf.plugin.helpers.BladeInfo;
import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.GroupedNode;
import com.intel.dcm.intf.plugin.helpers.LocationInfo;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.PowerMeasurementData;
import com.intel.dcm.intf.plugin.helpers.ThermalMeasurementData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;

import example.ExampleHost.Reply;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs each job against the stand-in chassis with the sample data, as the host does.
 */
class NorveZaImplTest {
	/**
	 * The chassis device's URL, from which the setting paths are built; connect is expected to
	 * find the device with Id 10.
	 */
	static final String DEVICE = "/api/DeviceService/Devices(10)";
	static final String POWER_SETTING = DEVICE + "/Settings('Power')";
	/**
	 * The shape MSMUtil.validateErrorResponse reads: "Failed." and the extended "No sensor." are
	 * joined with a space into "Failed. No sensor.".
	 */
	static final String ERROR = "{\"error\": {\"code\": \"E1\", \"message\": \"Failed.\", \"@Message.ExtendedInfo\": [{\"Message\": \"No sensor.\"}]}}";

	ChassisService chassis;
	NorveZaImpl node;

	@BeforeEach
	void start() throws Exception {
		// Port 0 lets the system pick a free port, read back through getPort; a new service per
		// test keeps document changes from carrying over.
		chassis = new ChassisService(0, "admin", "secret", "stubs/chassis/chassis.json");
		node = node("127.0.0.1", "secret");
	}

	@AfterEach
	void stop() {
		chassis.stop();
	}

	/**
	 * Only address and password vary; the URL always reaches the local service, so a connect can
	 * fail on the address alone.
	 */
	NorveZaImpl node(String address, String password) {
		return new NorveZaImpl(address, "http://127.0.0.1:" + chassis.getPort(), "admin", password);
	}

	static Reply run(Consumer<NodeCommEventHandler> job) throws InterruptedException {
		Reply reply = new Reply();
		job.accept(reply);
		// Fails the test rather than hanging when a job never calls back.
		assertTrue(reply.done.await(10, TimeUnit.SECONDS), "no callback");
		return reply;
	}

	Reply connected(Consumer<NodeCommEventHandler> job) throws InterruptedException {
		Reply connect = run(node::connect);
		// String.valueOf turns a null error into "null" for the message.
		assertEquals(true, connect.event, String.valueOf(connect.error));
		return run(job);
	}

	/**
	 * Connect alone resolves device 10 and its PowerCap and Job links, and clears isConnecting
	 * once finished.
	 */
	@Test
	void connectFindsTheChassisAndItsLinks() throws Exception {
		Reply reply = run(node::connect);
		assertEquals(true, reply.event);
		assertNull(reply.error);
		assertEquals(10, node.deviceInfo.getId());
		assertEquals(POWER_SETTING, node.deviceURIMap.get("PowerCap"));
		assertEquals("/api/JobService/Jobs", node.deviceURIMap.get("Job"));
		assertFalse(node.isConnecting.get());
	}

	@Test
	void disconnectTurnsMpcmOffAndDropsTheClient() throws Exception {
		chassis.documents.put(POWER_SETTING, "{\"EnablePowerCapSettings\": true, \"PowerCap\": \"0\"}");
		node.setMpcmRequested(true);
		// The connect brings capping on for the request; disconnect then writes it back with
		// capping off and the cap "0" unchanged.
		Reply reply = connected(node::disconnect);
		assertNull(reply.error);
		assertEquals("{\"EnablePowerCapSettings\":false,\"PowerCap\":\"0\"}", chassis.documents.get(POWER_SETTING));
		assertNull(node.client);
		assertFalse(node.isConnected.get());

		// A capacity that is not a number sends no PUT and releases the setting.
		chassis.documents.put(POWER_SETTING, "{\"EnablePowerCapSettings\": true}");
		// A fresh node, so the disconnect below follows its own connect and client.
		node = node("127.0.0.1", "secret");
		connected(node::disconnect);
		assertFalse(node.isConnected.get());
		// getReadLockCount counts read holds across all threads, so 0 shows none was kept on this
		// path.
		assertEquals(0, node.settingLock.getReadLockCount());
	}

	@Test
	void sysInfoDescribesTheChassis() throws Exception {
		NodeSysInfo info = (NodeSysInfo)connected(node::getSysInfo).event;
		assertEquals("Dell EMC MSM Chassis 7", info.nodeDesc);
		assertEquals("CH10001", info.assetTag);
		// The five location fields joined with ", " from data center to rack slot.
		assertEquals("DC-North, Room-1, A2, Rack-5, 10", info.idracLocation);
		assertTrue(info.mpcmCapable);
		assertFalse(info.mpcmEnabled);
	}

	@Test
	void capabilitiesFollowTheReadings() throws Exception {
		NodeCapabilities caps = (NodeCapabilities)connected(node::getCapabilities).event;
		for (NodeCapabilityType type : NodeCapabilityType.values())
			assertTrue(caps.isCapabilitySupported(type), type.name());
		assertEquals(32767, node.getSamplingPeriod().maxVal);

		// Without a power value there is neither power nor a power limit.
		chassis.documents.put(DEVICE + "/Power", "{}");
		// A fresh node whose connect and capabilities job read the emptied Power document.
		node = node("127.0.0.1", "secret");
		caps = (NodeCapabilities)connected(node::getCapabilities).event;
		assertFalse(caps.isCapabilitySupported(NodeCapabilityType.POWER));
		assertFalse(caps.isCapabilitySupported(NodeCapabilityType.CONTROL_POWER_LIMIT));
		assertTrue(caps.isCapabilitySupported(NodeCapabilityType.THERMAL));
	}

	@Test
	void powerMeasurementResetsMetricsAndBringsMpcmToTheRequest() throws Exception {
		run(node::connect);
		// Set after the connect, so only the power measurement brings MPCM on.
		node.setMpcmRequested(true);
		PowerMeasurementData power = (PowerMeasurementData)run(node::getPowerMeasurement).event;
		assertEquals(1520, power.currentValue);
		assertEquals(2100, power.maxValue);
		assertEquals(980, power.minValue);
		// The trailing space after the path keeps longer paths from matching; the request is
		// searched for anywhere in the log.
		assertTrue(chassis.requests.stream().anyMatch(r -> r.startsWith("POST /api/JobService/Jobs ") && r.contains("\"Id\":10")));
		assertEquals("{\"EnablePowerCapSettings\":true,\"PowerCap\":\"0\"}", chassis.documents.get(POWER_SETTING));
		assertTrue(node.mpcmEnabled);
	}

	@Test
	void powerMeasurementEndsWithoutAUsablePowerSetting() throws Exception {
		// No job link, and a capacity that is not a number.
		chassis.documents.remove("/api/JobService");
		chassis.documents.put(POWER_SETTING, "{\"EnablePowerCapSettings\": true}");
		// The reading still comes back despite both gaps.
		Reply reply = connected(node::getPowerMeasurement);
		assertEquals(1520, ((PowerMeasurementData)reply.event).currentValue);
		assertEquals(0, node.settingLock.getReadLockCount());

		// No power setting at all, with MPCM requested.
		chassis.documents.remove(POWER_SETTING);
		node = node("127.0.0.1", "secret");
		node.setMpcmRequested(true);
		reply = connected(node::getPowerMeasurement);
		assertEquals(1520, ((PowerMeasurementData)reply.event).currentValue);
		// With no power setting MPCM is not turned on, though it was requested.
		assertFalse(node.mpcmEnabled);
	}

	@Test
	void thermalMeasurementTruncatesOrMarksMissing() throws Exception {
		ThermalMeasurementData thermal = (ThermalMeasurementData)connected(node::getThermalMeasurement).event;
		assertEquals(23, thermal.currentValue);

		chassis.documents.put(DEVICE + "/Temperature", "{}");
		// No new connect: the Temperature link is already known, only the document behind it
		// changed.
		thermal = (ThermalMeasurementData)run(node::getThermalMeasurement).event;
		assertEquals(-1, thermal.currentValue);
	}

	@Test
	void resetPostsAJobForTheChassis() throws Exception {
		Reply reply = connected(node::resetPowerMeasurement);
		assertNull(reply.error);
		// The reset POST is the last logged request, so it is read from the end.
		String post = chassis.requests.get(chassis.requests.size() - 1);
		assertTrue(post.startsWith("POST /api/JobService/Jobs ") && post.contains("\"Targets\":[{\"Id\":10"), post);
	}

	/**
	 * Null LocationInfo fields are left out of the update, so the stored document keeps Room-1, A2
	 * and Rack-5 and takes only the two new values.
	 */
	@Test
	void locationKeepsWhatTheHostLeftNull() throws Exception {
		LocationInfo location = new LocationInfo();
		location.dataCenterName = "DC-South";
		location.rackSlot = "12";
		connected(node::getSysInfo);
		Reply reply = run(cb -> node.setLocationInfo(cb, location));
		assertNull(reply.error);
		assertEquals("{\"DataCenter\":\"DC-South\",\"Room\":\"Room-1\",\"Aisle\":\"A2\",\"RackName\":\"Rack-5\",\"RackSlot\":\"12\"}",
				chassis.documents.get(DEVICE + "/Settings('Location')"));
		// A second getSysInfo shows the new location, joined as in sysInfoDescribesTheChassis.
		assertEquals("DC-South, Room-1, A2, Rack-5, 12", ((NodeSysInfo)run(node::getSysInfo).event).idracLocation);
	}

	@Test
	void powerCappingSetsAndReloadsTheCap() throws Exception {
		Reply reply = connected(cb -> node.setPowerCapping(cb, new ControlPolicy(4500)));
		assertNull(reply.error);
		assertEquals("{\"EnablePowerCapSettings\":true,\"PowerCap\":\"4500\"}", chassis.documents.get(POWER_SETTING));
		// The node's cached setting holding "4500" shows it was read again after the PUT.
		assertEquals("4500", node.powerSetting.getPowerCapacity());
	}

	/**
	 * Blades come back in the chassis's order; missing or malformed values become empty strings,
	 * not null.
	 */
	@Test
	void bladesAreTheSledsOfTheChassis() throws Exception {
		GroupedNode grouped = (GroupedNode)connected(node::enumerateBlades).event;
		assertEquals(5, grouped.enclosureBladeInfo.slotNumberinChassis);
		BladeInfo[] blades = grouped.enclosureBladeInfo.blades;
		assertEquals(3, blades.length);
		assertEquals("127.0.0.11", blades[0].IPAddress);
		assertEquals("4C:D9:8F:00:00:11", blades[0].MACAddress);
		// The second sled fills two slots and has a malformed MAC.
		assertEquals("Sled-2", blades[1].slotName);
		assertArrayEquals(new Integer[] {2, 3}, blades[1].slotNumber);
		assertEquals(2, blades[1].masterSlotNumber);
		assertEquals("", blades[1].MACAddress);
		// Storage has no management address.
		assertEquals("", blades[2].IPAddress);
		assertEquals(4, blades[2].masterSlotNumber);
	}

	/**
	 * An address matching no device fails with that message; a wrong password gets 401 from the
	 * service, reported as PluginCommunicationException carrying the status. Both call back with
	 * false.
	 */
	@Test
	void connectFailsWithTheReason() throws Exception {
		Reply reply = run(node("chassis-9.lab", "secret")::connect);
		assertEquals(false, reply.event);
		assertEquals("could not find any valid devices.", reply.error.getMessage());

		reply = run(node("127.0.0.1", "wrong")::connect);
		assertEquals(false, reply.event);
		assertInstanceOf(PluginCommunicationException.class, reply.error);
		assertTrue(reply.error.getMessage().contains("401"), reply.error.getMessage());
	}

	/**
	 * Connect alone writes the power setting to match the request: capping on when requested, off
	 * for a fresh node, whose mpcmRequested defaults to false.
	 */
	@Test
	void connectBringsMpcmToTheRequest() throws Exception {
		node.setMpcmRequested(true);
		run(node::connect);
		assertEquals("{\"EnablePowerCapSettings\":true,\"PowerCap\":\"0\"}", chassis.documents.get(POWER_SETTING));
		assertTrue(node.mpcmEnabled);

		node = node("127.0.0.1", "secret");
		run(node::connect);
		assertEquals("{\"EnablePowerCapSettings\":false,\"PowerCap\":\"0\"}", chassis.documents.get(POWER_SETTING));
	}

	/**
	 * An error document served as a reading fails the job: event stays null and the error carries
	 * the joined message.
	 */
	@Test
	void errorDocumentInAReplyFailsTheJob() throws Exception {
		chassis.documents.put(DEVICE + "/Temperature", ERROR);
		Reply reply = connected(node::getThermalMeasurement);
		assertNull(reply.event);
		assertEquals("Failed. No sensor.", reply.error.getMessage());
	}

	@Test
	void errorDocumentInACappingReplyIsNoSuccess() throws Exception {
		// run, not connected: the connect is needed only for the node's links, not its result.
		run(node::connect);
		// Passing ERROR straight to handleEvent treats it as the reply to the capping PUT, with no
		// request sent.
		Reply reply = run(cb -> new MSMSetPowerCappingHandler(cb, node, new ControlPolicy(4500)).handleEvent(ERROR, null));
		assertEquals("Failed. No sensor.", reply.error.getMessage());

		// The MPCM PUT of connect (phase 5) and of power measurement (phase 2).
		node.setMpcmRequested(true);
		run(cb -> {
			MSMConnectHandler handler = new MSMConnectHandler(cb, node);
			// Setting phase makes handleEvent take ERROR as the reply to that PUT, with no earlier
			// requests made.
			handler.phase = 5;
			handler.handleEvent(ERROR, null);
		});
		// An error reply to the PUT leaves MPCM off though it was requested.
		assertFalse(node.mpcmEnabled);
		run(cb -> {
			MSMGetPowerMeasurementHandler handler = new MSMGetPowerMeasurementHandler(cb, node);
			handler.phase = 2;
			handler.handleEvent(ERROR, null);
		});
		assertFalse(node.mpcmEnabled);
	}

	@Test
	void jobWithoutItsLinkFails() throws Exception {
		// No connect has run, so the node knows no thermal link.
		Reply reply = run(node::getThermalMeasurement);
		assertEquals("Thermal URI is null!", reply.error.getMessage());
	}
}
