/* Stand-in for RapidMiner Studio's API: only the members that the extension calls. */
package com.rapidminer.operator.ports;

import com.rapidminer.example.ExampleSet;
import com.rapidminer.operator.ports.metadata.AttributeSetPrecondition;
import com.rapidminer.operator.ports.metadata.ExampleSetMetaData;

public class InputPort extends Port {

	InputPort(String name) {
		super(name);
	}

	/**
	 * Preconditions only warn in Studio's process view, which the stand-in does not have.
	 */
	public void addPrecondition(AttributeSetPrecondition precondition) {
	}

	/**
	 * Takes what the connected port delivers; the metadata is read off the example set.
	 */
	public void receive(ExampleSet exampleSet) {
		data = exampleSet;
		metaData = new ExampleSetMetaData(exampleSet);
	}
}
