/*
 * Drives a NorveZaImpl from the command line: the first four arguments build it, and each later
 * argument is a command, written as name or name=value, that starts one job with a fresh Reply.
 * The loop waits on that Reply's latch before taking the next command, so jobs run one after
 * another and each result is printed before the next job starts. print walks the result
 * recursively.
 */
package example;

import com.intel.dcm.intf.plugin.helpers.ControlPolicy;
import com.intel.dcm.intf.plugin.helpers.LocationInfo;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import norveza.NorveZaImpl;

/**
 * Plays the host's part: runs each command on one chassis node, waits for its callback and prints
 * what came back.
 * Arguments: address url user password command...
 */
public class ExampleHost {
	/**
	 * Keeps what the callback got and counts down when it comes.
	 */
	public static class Reply implements NodeCommEventHandler {
		/**
		 * Single-use, so main makes a new Reply for every command; await blocks until the first
		 * callback.
		 */
		public CountDownLatch done = new CountDownLatch(1);
		public Object event;
		public Throwable error;

		/**
		 * Both fields are written before countDown, so a thread returning from await sees them
		 * through the latch's happens-before.
		 */
		@Override
		public int handleEvent(Object event, Throwable e) {
			this.event = event;
			this.error = e;
			done.countDown();
			return 0;
		}
	}

	public static void main(String[] args) throws Exception {
		NorveZaImpl node = new NorveZaImpl(args[0], args[1], args[2], args[3]);
		for (String command : Arrays.copyOfRange(args, 4, args.length)) {
			// A command without '=' gets itself as both name and value, since indexOf gives -1:
			// "cap=4500" gives cap and 4500, while "caps" gives caps and caps.
			String name = command.split("=")[0];
			String value = command.substring(command.indexOf('=') + 1);
			Reply reply = new Reply();
			System.out.println("== " + command);
			switch (name) {
				case "connect": node.connect(reply); break;
				case "disconnect": node.disconnect(reply); break;
				case "sysinfo": node.getSysInfo(reply); break;
				case "caps": node.getCapabilities(reply); break;
				case "power": node.getPowerMeasurement(reply); break;
				case "thermal": node.getThermalMeasurement(reply); break;
				case "reset": node.resetPowerMeasurement(reply); break;
				case "blades": node.enumerateBlades(reply); break;
				// A value that is not an integer makes parseInt throw and ends main.
				case "cap": node.setPowerCapping(reply, new ControlPolicy(Integer.parseInt(value))); break;
				case "location":
					// An empty part is left as it is on the chassis.
					String[] parts = value.split("/", -1);
					// The -1 limit keeps trailing empty parts, so "DC-1////" gives five parts;
					// value needs five '/'-separated parts for parts[4].
					for (int i = 0; i < parts.length; i++)
						parts[i] = parts[i].isEmpty() ? null : parts[i];
					LocationInfo location = new LocationInfo();
					location.dataCenterName = parts[0];
					location.roomName = parts[1];
					location.aisleName = parts[2];
					location.rackName = parts[3];
					location.rackSlot = parts[4];
					node.setLocationInfo(reply, location);
					break;
				case "mpcm":
					// Any value but "on" clears the request.
					node.setMpcmRequested(value.equals("on"));
					// No job and no callback here, so continue skips the await that would
					// otherwise never return.
					continue;
				default:
					System.out.println("unknown command");
					// Same reason: nothing was started, so nothing would count the latch down.
					continue;
			}
			reply.done.await();
			if (reply.event instanceof NodeCapabilities) {
				for (NodeCapabilityType type : NodeCapabilityType.values()) {
					if (((NodeCapabilities)reply.event).isCapabilitySupported(type))
						System.out.println("capability " + type);
				}
				// The sampling period is read from the node, where the capabilities job stored it.
				print("samplingPeriod", node.getSamplingPeriod(), "");
			} else {
				print("result", reply.event, "");
			}
			// Printed after the result, since a callback may carry both.
			if (reply.error != null)
				System.out.println("error " + reply.error.getClass().getSimpleName() + ": " + reply.error.getMessage());
		}
	}

	/**
	 * Prints a value, and the public fields of a host object, one a line.
	 */
	static void print(String name, Object value, String indent) throws IllegalAccessException {
		// Null is caught first, so the later instanceof checks and getClass never see it.
		if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
			System.out.println(indent + name + " = " + value);
		} else if (value instanceof Integer[]) {
			// Checked before Object[], which also matches Integer[], so these print on one line.
			System.out.println(indent + name + " = " + Arrays.toString((Integer[])value));
		} else if (value instanceof Object[]) {
			Object[] items = (Object[])value;
			for (int i = 0; i < items.length; i++)
				print(name + "[" + i + "]", items[i], indent);
		} else {
			System.out.println(indent + name + ":");
			// getFields lists public fields, inherited ones included; a primitive array lands here
			// and prints only its name.
			for (Field field : value.getClass().getFields())
				print(field.getName(), field.get(value), indent + "  ");
		}
	}
}
