package norveza;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.intel.dcm.intf.plugin.helpers.LocationInfo;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import schema.LocationSetting;
import schema.PowerSetting;

/**
 * Resource names and request payloads shared by the handlers.
 */
public class MSMUtil {
	/**
	 * Services read from the service root, each by its getter "get<name>" on DellServiceRoot.
	 */
	public static final String[] Services = {"DeviceService", "JobService"};

	/**
	 * Links read from the chassis device, each by its getter "get<name>" on Device.
	 */
	public static final String[] DeviceResource = {"InventoryDetails", "Settings", "Power", "Temperature"};

	private static final ObjectMapper mapper = new ObjectMapper();

	/**
	 * Throws when the reply is the service's error document, with its message and the messages of
	 * its extended info. Any other reply passes.
	 */
	public static void validateErrorResponse(String response) throws PluginOperationFailedException {
		JsonNode error;
		try {
			error = mapper.readTree(response).get("error");
		} catch (Exception e) {
			return;
		}
		if (error == null || !error.isObject())
			return;
		StringBuilder message = new StringBuilder(error.path("message").asText());
		for (JsonNode info : error.path("@Message.ExtendedInfo")) {
			message.append(" ").append(info.path("Message").asText());
		}
		throw new PluginOperationFailedException(message.toString().trim());
	}

	/**
	 * The power setting with capping enabled at limit watts; a limit of -1 disables capping and
	 * keeps the cap as it is. The setting given is not changed; without one there is nothing to send.
	 */
	public static String getPowerCappingPayload(PowerSetting setting, int limit) throws JsonProcessingException {
		if (setting == null)
			throw new JsonMappingException(null, "No power setting was read.");
		ObjectNode payload = mapper.valueToTree(setting);
		if (limit == -1) {
			payload.put("EnablePowerCapSettings", false);
		} else {
			payload.put("EnablePowerCapSettings", true);
			payload.put("PowerCap", String.valueOf(limit));
		}
		return mapper.writeValueAsString(payload);
	}

	/**
	 * A job, run at once, that resets the power metrics of the device.
	 */
	public static String getResetPowerMetricJobPayload(int deviceId) throws JsonProcessingException {
		ObjectNode job = mapper.createObjectNode();
		job.put("JobName", "Reset power metrics");
		job.put("JobDescription", "Reset the power metrics of device " + deviceId);
		job.put("Schedule", "startnow");
		job.put("State", "Enabled");
		job.putObject("JobType").put("Name", "PowerMetricsReset_Task");
		ObjectNode target = job.putArray("Targets").addObject();
		target.put("Id", deviceId);
		target.putObject("TargetType").put("Name", "DEVICE");
		return mapper.writeValueAsString(job);
	}

	/**
	 * The location setting with each field that the host set replaced; without a setting, those
	 * fields alone.
	 */
	public static String getLocationUpdatePayload(LocationInfo info, LocationSetting setting) throws JsonProcessingException {
		ObjectNode payload = setting == null ? mapper.createObjectNode() : mapper.valueToTree(setting);
		String[][] fields = {{"DataCenter", info.dataCenterName}, {"Room", info.roomName},
				{"Aisle", info.aisleName}, {"RackName", info.rackName}, {"RackSlot", info.rackSlot}};
		for (String[] field : fields) {
			if (field[1] != null)
				payload.put(field[0], field[1]);
		}
		return mapper.writeValueAsString(payload);
	}
}
