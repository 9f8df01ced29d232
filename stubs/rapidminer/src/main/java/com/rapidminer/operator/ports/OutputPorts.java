/* Stand-in for RapidMiner Studio's API: only the members that the extension calls. */
package com.rapidminer.operator.ports;

public class OutputPorts extends Ports<OutputPort> {

	/**
	 * T names what the port will deliver; the stand-in does not check it.
	 */
	public <T> OutputPort createPort(String name) {
		return add(new OutputPort(name));
	}
}
