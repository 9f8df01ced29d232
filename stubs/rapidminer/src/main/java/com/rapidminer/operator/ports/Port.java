/* Stand-in for RapidMiner Studio's API: only the members that the extension calls. */
package com.rapidminer.operator.ports;

import com.rapidminer.operator.ports.metadata.MetaData;

/**
 * A named port that holds the data and the metadata last given to it.
 */
public abstract class Port {

	private final String name;
	Object data;
	MetaData metaData;

	Port(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public <T> T getData(Class<T> type) {
		return type.cast(data);
	}

	public MetaData getMetaData() {
		return metaData;
	}
}
