/* Stand-in for RapidMiner Studio's API: only the members that the extension calls. */
package com.rapidminer.operator.ports.metadata;

import com.rapidminer.operator.Operator;
import com.rapidminer.operator.ports.InputPort;

/**
 * Asks that the input have the attributes that the named parameters select. Studio warns of a
 * missing one in its process view; the stand-in has none (see InputPort.addPrecondition).
 */
public class AttributeSetPrecondition {

	/**
	 * Names the parameters whose values are the required attributes.
	 */
	public interface AttributeNameProvider {
	}

	public AttributeSetPrecondition(InputPort port, AttributeNameProvider provider,
			String... requiredSpecialAttributes) {
	}

	public static AttributeNameProvider getAttributesByParameter(Operator operator,
			String... parameterKeys) {
		return new AttributeNameProvider() {
		};
	}
}
