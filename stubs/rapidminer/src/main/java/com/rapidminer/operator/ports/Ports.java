/* Stand-in for RapidMiner Studio's API: only the members that the extension calls. */
package com.rapidminer.operator.ports;

import java.util.ArrayList;
import java.util.List;

/**
 * An operator's input or output ports, by name.
 */
public abstract class Ports<P extends Port> {

	private final List<P> ports = new ArrayList<P>();

	P add(P port) {
		ports.add(port);
		return port;
	}

	/**
	 * The port of that name, or null.
	 */
	public P getPortByName(String name) {
		for (P port : ports) {
			if (port.getName().equals(name)) {
				return port;
			}
		}
		return null;
	}
}
