/* Stand-in for RapidMiner Studio's API: only the members that the extension calls. */
package com.rapidminer.operator.ports;

import com.rapidminer.operator.ports.metadata.MetaData;

public class OutputPort extends Port {

	OutputPort(String name) {
		super(name);
	}

	public void deliver(Object data) {
		this.data = data;
	}

	public void deliverMetaData(MetaData metaData) {
		this.metaData = metaData;
	}
}
