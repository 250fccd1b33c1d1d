package norveza;

import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.LocationInfo;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.SamplingPeriod;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import ni.asynchttplib.AsyncHttpClientStub;

import schema.Device;
import schema.LocationSetting;
import schema.PowerSetting;

/**
 * One chassis, as the host sees it. Each job starts its handler, which calls the callback once
 * when it ends.
 */
public class NorveZaImpl {
	AsyncHttpClientStub client;
	String address;
	AtomicBoolean isConnected = new AtomicBoolean(false);
	AtomicBoolean isConnecting = new AtomicBoolean(false);
	// Links found by the connect, by name; a link may be stored as null.
	Map<String, String> serviceURIMap = new HashMap<String, String>();
	Map<String, String> deviceURIMap = new HashMap<String, String>();
	Device deviceInfo;
	ReentrantReadWriteLock settingLock = new ReentrantReadWriteLock();
	PowerSetting powerSetting;
	LocationSetting locationSetting;
	boolean mpcmEnabled;
	boolean mpcmRequested;
	String chassisModel;
	NodeCapabilities caps = new NodeCapabilities();
	SamplingPeriod[] samplingPeriod = new SamplingPeriod[1];

	private String url;
	private String user;
	private String password;

	/**
	 * address is the chassis's IP or DNS name; url is where its REST service answers.
	 */
	public NorveZaImpl(String address, String url, String user, String password) {
		this.address = address;
		this.url = url;
		this.user = user;
		this.password = password;
	}

	public void connect(NodeCommEventHandler cb) {
		// disconnect drops the client, so each connect has a new one.
		this.client = new AsyncHttpClientStub(url, user, password);
		this.isConnecting.set(true);
		new MSMConnectHandler(cb, this).start();
	}

	public void disconnect(NodeCommEventHandler cb) {
		new MSMDisconnectHandler(cb, this).start();
	}

	public void getSysInfo(NodeCommEventHandler cb) {
		new MSMGetSysInfoHandler(cb, this).start();
	}

	public void getCapabilities(NodeCommEventHandler cb) {
		new MSMGetCapabilitiesHandler(cb, this).start();
	}

	public void getPowerMeasurement(NodeCommEventHandler cb) {
		new MSMGetPowerMeasurementHandler(cb, this).start();
	}

	public void getThermalMeasurement(NodeCommEventHandler cb) {
		new MSMGetThermalMeasurementHandler(cb, this).start();
	}

	public void resetPowerMeasurement(NodeCommEventHandler cb) {
		new MSMResetPowerMetricHandler(cb, this).start();
	}

	public void setLocationInfo(NodeCommEventHandler cb, LocationInfo location) {
		new MSMSetLocationInfoHandler(cb, location, this).start();
	}

	public void setPowerCapping(NodeCommEventHandler cb, ControlPolicy policy) {
		new MSMSetPowerCappingHandler(cb, this, policy).start();
	}

	public void enumerateBlades(NodeCommEventHandler cb) {
		new MSMEnumerateBladesHandler(cb, this).start();
	}

	/**
	 * The MPCM state that the connect and the power measurement bring the chassis to.
	 */
	public void setMpcmRequested(boolean requested) {
		this.mpcmRequested = requested;
	}

	/**
	 * The sampling period found by the capabilities job, or null before it.
	 */
	public SamplingPeriod getSamplingPeriod() {
		return samplingPeriod[0];
	}
}
