/* Stand-in for RapidMiner Studio's API: only the members that the extension calls. */
package com.rapidminer.operator.ports;

public class InputPorts extends Ports<InputPort> {

	/**
	 * The type is what the port expects; the stand-in does not check it.
	 */
	public InputPort createPort(String name, Class<?> type) {
		return add(new InputPort(name));
	}
}
