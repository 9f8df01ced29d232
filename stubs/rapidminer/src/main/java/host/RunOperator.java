/*
 * Example host, beside the stand-in for RapidMiner Studio's API: it does Studio's part for one
 * operator and no more. It loads the extension jar, calls the hooks of the class that the
 * manifest names, creates the operator that the descriptor maps the key to, sets its parameters,
 * delivers a CSV file to its "input" port, runs it and prints what its "output" port delivers.
 *
 * java [-DGalleDex.token=...] -jar rapidminer-stub.jar <extension jar> <operator key> <csv file> [name=value ...]
 */
package host;

import com.rapidminer.example.Attribute;
import com.rapidminer.example.Example;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.example.table.AttributeFactory;
import com.rapidminer.example.table.ExampleTable;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.tools.Ontology;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RunOperator {

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("Usage: <extension jar> <operator key> <csv file> [name=value ...]");
			System.exit(2);
		}
		File jar = new File(args[0]);
		Manifest manifest;
		try (JarFile file = new JarFile(jar)) {
			manifest = file.getManifest();
		}
		ClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() },
				RunOperator.class.getClassLoader());
		Operator operator = load(loader, manifest, args[1]);
		setParameters(operator, Arrays.copyOfRange(args, 3, args.length));
		operator.getInputPorts().getPortByName("input")
				.receive(read(Files.readAllLines(Paths.get(args[2]), StandardCharsets.UTF_8)));
		try {
			operator.doWork();
		} catch (OperatorException e) {
			System.err.println(e.getMessage());
			System.exit(1);
		}
		print(operator.getOutputPorts().getPortByName("output").getData(ExampleSet.class));
	}

	/**
	 * Calls the hooks of the manifest's Initialization-Class (initGui only comes with a main
	 * window), then creates the operator that its Operator-Descriptor maps the key to.
	 */
	public static Operator load(ClassLoader loader, Manifest manifest, String key) throws Exception {
		Class<?> init = loader.loadClass(manifest.getMainAttributes().getValue("Initialization-Class"));
		for (String hook : new String[] { "initPlugin", "initPluginManager", "initFinalChecks" }) {
			init.getMethod(hook).invoke(null);
		}
		NodeList operators = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(loader.getResourceAsStream(manifest.getMainAttributes().getValue("Operator-Descriptor")))
				.getElementsByTagName("operator");
		for (int i = 0; i < operators.getLength(); i++) {
			Element operator = (Element) operators.item(i);
			if (text(operator, "key").equals(key)) {
				return (Operator) loader.loadClass(text(operator, "class"))
						.getConstructor(OperatorDescription.class).newInstance(new OperatorDescription(key));
			}
		}
		throw new IllegalArgumentException("The extension has no operator '" + key + "'.");
	}

	private static String text(Element operator, String child) {
		return operator.getElementsByTagName(child).item(0).getTextContent().trim();
	}

	/**
	 * Sets each name=value as the user does in the parameter panel.
	 */
	public static void setParameters(Operator operator, String... parameters) {
		for (String parameter : parameters) {
			int equals = parameter.indexOf('=');
			operator.setParameter(parameter.substring(0, equals), parameter.substring(equals + 1));
		}
	}

	/**
	 * An example set of nominal attributes from CSV lines, the first naming the attributes.
	 */
	public static ExampleSet read(List<String> lines) {
		List<List<String>> rows = new ArrayList<List<String>>();
		for (String line : lines) {
			if (!line.trim().isEmpty()) {
				rows.add(fields(line));
			}
		}
		ExampleSet exampleSet = new ExampleSet(new ExampleTable(rows.size() - 1));
		List<Attribute> attributes = new ArrayList<Attribute>();
		for (String name : rows.get(0)) {
			Attribute attribute = AttributeFactory.createAttribute(name, Ontology.NOMINAL);
			exampleSet.getExampleTable().addAttribute(attribute);
			exampleSet.getAttributes().addRegular(attribute);
			attributes.add(attribute);
		}
		int row = 1;
		for (Example example : exampleSet) {
			List<String> values = rows.get(row++);
			for (int i = 0; i < attributes.size() && i < values.size(); i++) {
				example.setValue(attributes.get(i), values.get(i));
			}
		}
		return exampleSet;
	}

	/**
	 * Splits a CSV line; a field in double quotes may hold commas, and "" stands for a quote.
	 */
	static List<String> fields(String line) {
		List<String> fields = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (quoted && c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
				field.append(c);
				i++;
			} else if (c == '"') {
				quoted = !quoted;
			} else if (c == ',' && !quoted) {
				fields.add(field.toString());
				field.setLength(0);
			} else {
				field.append(c);
			}
		}
		fields.add(field.toString());
		return fields;
	}

	static void print(ExampleSet exampleSet) {
		List<String> cells = new ArrayList<String>();
		for (Attribute attribute : exampleSet.getAttributes()) {
			cells.add(csv(attribute.getName()));
		}
		System.out.println(String.join(",", cells));
		for (Example example : exampleSet) {
			cells.clear();
			for (Attribute attribute : exampleSet.getAttributes()) {
				String value = example.getNominalValue(attribute);
				cells.add(csv(value == null ? "" : value));
			}
			System.out.println(String.join(",", cells));
		}
	}

	private static String csv(String value) {
		return value.contains(",") || value.contains("\"") || value.startsWith(" ")
				? "\"" + value.replace("\"", "\"\"") + "\"" : value;
	}
}
