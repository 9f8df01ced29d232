/* Stand-in for RapidMiner Studio's API: only the members that the extension calls. */
package com.rapidminer.parameter;

import com.rapidminer.operator.OperatorException;

/**
 * A required parameter that has neither a value nor a default.
 */
public class UndefinedParameterError extends OperatorException {

	private static final long serialVersionUID = 1L;

	public UndefinedParameterError(String key) {
		super("The parameter '" + key + "' is not set.");
	}
}
