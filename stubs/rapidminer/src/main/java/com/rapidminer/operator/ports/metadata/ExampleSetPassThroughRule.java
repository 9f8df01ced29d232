/* Stand-in for RapidMiner Studio's API: only the members that the extension calls. */
package com.rapidminer.operator.ports.metadata;

import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.parameter.UndefinedParameterError;

/**
 * A pass-through rule for example sets; an undefined parameter leaves the metadata as it came.
 */
public class ExampleSetPassThroughRule extends PassThroughRule {

	public ExampleSetPassThroughRule(InputPort input, OutputPort output, SetRelation relation) {
		super(input, output, false);
	}

	public ExampleSetMetaData modifyExampleSet(ExampleSetMetaData metaData)
			throws UndefinedParameterError {
		return metaData;
	}

	@Override
	public MetaData modifyMetaData(MetaData metaData) {
		if (!(metaData instanceof ExampleSetMetaData)) {
			return metaData;
		}
		try {
			return modifyExampleSet((ExampleSetMetaData) metaData);
		} catch (UndefinedParameterError e) {
			return metaData;
		}
	}
}
