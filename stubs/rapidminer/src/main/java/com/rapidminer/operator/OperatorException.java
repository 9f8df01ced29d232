/* Stand-in for RapidMiner Studio's API: only the members that the extension calls. */
package com.rapidminer.operator;

/**
 * Stops a process; the host shows its message to the user.
 */
public class OperatorException extends Exception {

	private static final long serialVersionUID = 1L;

	public OperatorException(String message) {
		super(message);
	}
}
