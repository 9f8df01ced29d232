/* Stand-in for RapidMiner Studio's API: only the members that the extension calls. */
package com.rapidminer.operator.ports.metadata;

import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.OutputPort;

/**
 * Gives the output port a copy of the input port's metadata, as modifyMetaData changes it.
 */
public class PassThroughRule {

	private final InputPort input;
	private final OutputPort output;

	public PassThroughRule(InputPort input, OutputPort output, boolean mandatory) {
		this.input = input;
		this.output = output;
	}

	public MetaData modifyMetaData(MetaData metaData) {
		return metaData;
	}

	void transform() {
		MetaData metaData = input.getMetaData();
		output.deliverMetaData(metaData == null ? null : modifyMetaData(metaData.clone()));
	}
}
