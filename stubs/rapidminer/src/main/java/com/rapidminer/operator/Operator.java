/* Stand-in for RapidMiner Studio's API: only the members that the extension calls. */
package com.rapidminer.operator;

import com.rapidminer.operator.ports.InputPorts;
import com.rapidminer.operator.ports.OutputPorts;
import com.rapidminer.operator.ports.metadata.MDTransformer;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.UndefinedParameterError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An operator with its ports, its metadata rules and the parameter values that the host sets.
 */
public abstract class Operator {

	private final OperatorDescription description;
	private final InputPorts inputPorts = new InputPorts();
	private final OutputPorts outputPorts = new OutputPorts();
	private final MDTransformer transformer = new MDTransformer();
	private final Map<String, String> parameters = new HashMap<String, String>();
	private List<ParameterType> parameterTypes;

	public Operator(OperatorDescription description) {
		this.description = description;
	}

	public abstract void doWork() throws OperatorException;

	public InputPorts getInputPorts() {
		return inputPorts;
	}

	public OutputPorts getOutputPorts() {
		return outputPorts;
	}

	public MDTransformer getTransformer() {
		return transformer;
	}

	/**
	 * The operator's parameters; subclasses add theirs to this list.
	 */
	public List<ParameterType> getParameterTypes() {
		return new ArrayList<ParameterType>();
	}

	/**
	 * Sets a value as the user does in the parameter panel.
	 */
	public void setParameter(String key, String value) {
		parameters.put(key, value);
	}

	/**
	 * The value the user set, else the type's default; an optional parameter without either is
	 * null. The types are built on first use, after the subclass's constructor has run.
	 */
	public String getParameterAsString(String key) throws UndefinedParameterError {
		if (parameterTypes == null) {
			parameterTypes = getParameterTypes();
		}
		if (parameters.containsKey(key)) {
			return parameters.get(key);
		}
		for (ParameterType type : parameterTypes) {
			if (type.getKey().equals(key) && (type.getDefaultValue() != null || type.isOptional())) {
				return type.getDefaultValue();
			}
		}
		throw new UndefinedParameterError(key);
	}

	public boolean getParameterAsBoolean(String key) {
		try {
			return Boolean.parseBoolean(getParameterAsString(key));
		} catch (UndefinedParameterError e) {
			return false;
		}
	}

	/**
	 * Writes the note to the log that the user sees (standard error).
	 */
	public void logNote(String message) {
		System.err.println("[" + description.getKey() + "] " + message);
	}
}
