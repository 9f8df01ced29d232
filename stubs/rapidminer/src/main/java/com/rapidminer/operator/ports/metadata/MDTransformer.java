/* Stand-in for RapidMiner Studio's API: only the members that the extension calls. */
package com.rapidminer.operator.ports.metadata;

import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.OutputPort;

import java.util.ArrayList;
import java.util.List;

/**
 * An operator's metadata rules, in the order they were added.
 */
public class MDTransformer {

	private final List<PassThroughRule> rules = new ArrayList<PassThroughRule>();

	public void addRule(PassThroughRule rule) {
		rules.add(rule);
	}

	public void addPassThroughRule(InputPort input, OutputPort output) {
		addRule(new PassThroughRule(input, output, false));
	}

	/**
	 * Computes each output port's metadata from its input port's.
	 */
	public void transformMetaData() {
		for (PassThroughRule rule : rules) {
			rule.transform();
		}
	}
}
