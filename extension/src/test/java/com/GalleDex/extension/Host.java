package com.GalleDex.extension;

import com.rapidminer.example.ExampleSet;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.ports.metadata.ExampleSetMetaData;

import galledex.GalleDexStandIn;
import host.RunOperator;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Manifest;

/**
 * Creates the extension's operators as the host does (host.RunOperator with the manifest that the
 * jar ships) and runs them against the GalleDex stand-in, which the surefire settings point
 * api.galledex.com at.
 */
public final class Host {

	static {
		System.setProperty("GalleDex.token", "test-key");
		try {
			GalleDexStandIn.start(443, new File("../stubs/galledex/api.galledex.com.p12"));
		} catch (BindException e) {
			// The stand-in that the README starts serves already.
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The operator that the descriptor maps the key to, after the start hooks, with the given
	 * name=value parameters.
	 */
	public static Operator operator(String key, String... parameters) throws Exception {
		Manifest manifest;
		try (InputStream in = new FileInputStream("src/main/resources/META-INF/MANIFEST.MF")) {
			manifest = new Manifest(in);
		}
		Operator operator = RunOperator.load(Host.class.getClassLoader(), manifest, key);
		RunOperator.setParameters(operator, parameters);
		return operator;
	}

	/**
	 * Delivers one example per text, in the attribute "text", to the input port.
	 */
	public static void input(Operator operator, String... texts) {
		List<String> lines = new ArrayList<String>();
		lines.add("text");
		for (String text : texts) {
			lines.add("\"" + text + "\"");
		}
		operator.getInputPorts().getPortByName("input").receive(RunOperator.read(lines));
	}

	/**
	 * Runs the operator on the texts and returns what its output port delivers.
	 */
	public static ExampleSet run(Operator operator, String... texts) throws OperatorException {
		input(operator, texts);
		operator.doWork();
		return output(operator, "output");
	}

	/**
	 * The message of the error that the run stops with.
	 */
	public static String error(Operator operator, String... texts) {
		try {
			run(operator, texts);
		} catch (OperatorException e) {
			return e.getMessage();
		}
		throw new AssertionError("The operator ran without error.");
	}

	public static ExampleSet output(Operator operator, String port) {
		return operator.getOutputPorts().getPortByName(port).getData(ExampleSet.class);
	}

	public static ExampleSetMetaData metaData(Operator operator, String port) {
		return (ExampleSetMetaData) operator.getOutputPorts().getPortByName(port).getMetaData();
	}

	/**
	 * The attribute's value in the example at the row, or null where the set has no such
	 * attribute.
	 */
	public static String value(ExampleSet exampleSet, int row, String attribute) {
		return exampleSet.getAttributes().get(attribute) == null ? null
				: exampleSet.getExampleTable().getExamples().get(row).getNominalValue(exampleSet.getAttributes().get(attribute));
	}
}
