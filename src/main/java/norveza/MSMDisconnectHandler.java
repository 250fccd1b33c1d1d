package norveza;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import ni.asynchttplib.AsyncHttpClientStub;
import ni.asynchttplib.StubResponseHandler;

/**
 * Disconnects a chassis. If MPCM is active, capping is disabled by a PUT before the client is
 * dropped; otherwise it exits at once.
 */
public class MSMDisconnectHandler implements NodeCommEventHandler {

	AsyncHttpClientStub client;
	NodeCommEventHandler callback;
	NorveZaImpl node;
	
	
	public MSMDisconnectHandler(NodeCommEventHandler callback, NorveZaImpl node) {
		this.callback = callback;
		this.client = node.client;
		this.node = node;
	}
	
	/**
	 * node.client is cleared and the callback always gets (null, null), whatever happened.
	 */
	private void exit() {
		this.node.isConnected.set(false);
		if (this.node.client != null)
			this.node.client = null;
		this.callback.handleEvent(null, null);
	}
		
	@Override
	public int handleEvent(Object response, Throwable e) {	
		// A failed PUT is only logged; the disconnect still completes.
		if (e != null) {
			PluginLogger.warn("Execute command failed with exception: " 
					+ e.getClass().getName());
		} 
		exit();
		
		return 0;
	}

	public void start() {
		
		//is power settings enabled
		
		this.node.settingLock.readLock().lock();
		// The read lock covers both the check and building the payload from powerSetting. finally
		// releases it on every path.
		try {
			if (this.node.powerSetting != null && this.node.powerSetting.isEnablePowerSettings() &&
					Integer.parseInt(this.node.powerSetting.getPowerCapacity()) == 0) {
				client.httpPut(this.node.deviceURIMap.get("PowerCap"),
						MSMUtil.getPowerCappingPayload(this.node.powerSetting, -1), //power capping disabled
						new StubResponseHandler(this, this.client));
				return;
			}
		} catch (JsonProcessingException e) {
			exit();
			return;
		} catch (NumberFormatException e) {
			// A capacity that is not a number is not 0, so no PUT is sent.
		}
		finally {
			this.node.settingLock.readLock().unlock();
		}
		
		exit();
	}

}
