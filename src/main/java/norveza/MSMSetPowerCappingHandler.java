/*
 * Applies a control policy's power limit to a node by PUTting a payload, built from the node's
 * current power setting and the limit, to the node's "PowerCap" URL. The same object is the
 * response handler for both requests: after a good PUT reply it GETs that URL and stores the
 * parsed reply in the node's powerSetting. The callback then gets a null result, plus an exception
 * only if the URL is missing or the PUT failed.
 */
package norveza;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.asynchttplib.AsyncHttpClientStub;
import ni.asynchttplib.StubResponseHandler;

import schema.PowerSetting;

public class MSMSetPowerCappingHandler implements NodeCommEventHandler{
	/**
	 * 0 while awaiting the PUT reply, 1 while awaiting the GET reply.
	 */
	int phase = 0;
	AsyncHttpClientStub client;
	NodeCommEventHandler callback;
	NorveZaImpl node;
	ControlPolicy policy;
	/**
	 * Stays null when only the read-back fails, so exit then reports success.
	 */
	Exception failedException;
	
	public MSMSetPowerCappingHandler(NodeCommEventHandler callback, NorveZaImpl node, ControlPolicy cp)
	{
		this.callback = callback;
		this.client = node.client;
		this.node = node;
		this.policy = cp;
	}
	
	private void exit()
	{
		// The result is always null, so the caller tells success from failure by the exception
		// alone.
		callback.handleEvent(null, failedException);
	}

	public int handleEvent(Object result, Throwable e)
	{
		switch(phase)
		{
			case 0:
				if (e != null)
				{
					failedException = (Exception)e;
					exit();
					return 0;
				}
				// An error in the PUT reply fails the job as a transport failure does.
				try
				{
					MSMUtil.validateErrorResponse((String) result);
				}
				catch (PluginOperationFailedException ee)
				{
					failedException = ee;
					exit();
					return 0;
				}
				phase++;
				// Reading the setting back keeps the node's copy in line with what the device now
				// holds.
				client.httpGet(node.deviceURIMap.get("PowerCap"), new StubResponseHandler(this, client));
				break;
			case 1:
				if (e == null)
				{
					try 
					{
						if (result == null)
							throw new PluginIllegalArgumentException("return null object from httplib!");
						String resp = (String) result;

						MSMUtil.validateErrorResponse(resp);
						
						// The write lock keeps start from building a payload while powerSetting is
						// being replaced.
						node.settingLock.writeLock().lock();
						try 
						{
							ObjectMapper mapper = new ObjectMapper();
							// Fields the PowerSetting schema lacks are ignored instead of failing
							// the parse.
							mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
							node.powerSetting = mapper.readValue(resp, PowerSetting.class);
						} 
						catch (Throwable t)
						{
							PluginLogger.warn("Invalid power setting message:" + resp);
							// The catch below logs this, so it never reaches the callback.
							throw new PluginOperationFailedException("Process power setting response message failed with exception:" + t.getClass().getName());
						}
						finally
						{
							node.settingLock.writeLock().unlock();
						}
					}
					catch (Exception ee)
					{
						PluginLogger.warn("Get power setting failed with exception " + ee.getMessage());
					}
				}
				else
				{
					PluginLogger.warn("Get power setting failed with exception " + e.getMessage());
				}
				exit();
				break;
		}
		return 0;
	}
	
	public void start()
	{
		if (node.deviceURIMap.get("PowerCap") != null)
		{
			// Held while the payload is built from powerSetting, and released in finally even if
			// the PUT throws.
			node.settingLock.readLock().lock();
			try
			{				
				client.httpPut(node.deviceURIMap.get("PowerCap"), 
						MSMUtil.getPowerCappingPayload(node.powerSetting, policy.getLimit()), 
						new StubResponseHandler(this, client));
			}
			catch (Exception e)
			{
				failedException = e;
				exit();
			}
			finally
			{
				node.settingLock.readLock().unlock();
			}
		}
		else
		{
			failedException = new PluginOperationFailedException("Power capping URL is null!");
			exit();
		}
	}
	
	
}
