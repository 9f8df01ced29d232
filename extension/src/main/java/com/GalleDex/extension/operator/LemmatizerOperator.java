/*
 * A host operator that sends each example's text to a remote lemmatizing parser and adds one
 * numeric column per lemma found. doWork builds a form request from the parameters and calls
 * Common.apiCall once per example. parseTree then walks the nested token tree of the reply and
 * passes each kept lemma to Common.addValue. Both methods share the outputAttributes set with the
 * metadata rule built in the constructor, which is refreshed by transformMetaData once every
 * example is done.
 */
package com.GalleDex.extension.operator;

import com.rapidminer.example.Example;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.operator.ports.metadata.AttributeMetaData;
import com.rapidminer.operator.ports.metadata.AttributeSetPrecondition;
import com.rapidminer.operator.ports.metadata.ExampleSetMetaData;
import com.rapidminer.operator.ports.metadata.ExampleSetPassThroughRule;
import com.rapidminer.operator.ports.metadata.SetRelation;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeAttribute;
import com.rapidminer.parameter.ParameterTypeBoolean;
import com.rapidminer.parameter.ParameterTypeString;
import com.rapidminer.parameter.ParameterTypeStringCategory;
import com.rapidminer.parameter.UndefinedParameterError;
import com.rapidminer.tools.Ontology;

import java.net.URLEncoder;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class LemmatizerOperator extends Operator {
	public final static String PARAMETER_LICENSEKEY = "License Key";
	public final static String PARAMETER_ATTRIBUTE = "Attribute";
	public final static String PARAMETER_INPUTLANGUAGE = "Text language";
	public final static String PARAMETER_UW = "Unknown words";
	public final static String PARAMETER_RT = "Relaxed typography";
	public final static String PARAMETER_UD = "User dictionaries";
	public final static String PARAMETER_STOPWORDS = "Keep stopwords";
	public final static String PARAMETER_WEIGHTS = "Keep weights";

	private InputPort input = getInputPorts().createPort("input",
			ExampleSet.class);
	private OutputPort output = getOutputPorts().createPort(
			"output");
	private OutputPort original = getOutputPorts().createPort(
			"original");

	/**
	 * Column names created in the latest run, sorted by the TreeSet; it stays null until doWork
	 * runs, so the metadata rule adds no columns before then.
	 */
	private Set<String> outputAttributes;

	public LemmatizerOperator(OperatorDescription description) {
		super(description);

		// Makes the input require that the attribute chosen in the Attribute parameter exists.
		this.input.addPrecondition(new AttributeSetPrecondition(this.input,
				AttributeSetPrecondition.getAttributesByParameter(this,
						new String[] { PARAMETER_ATTRIBUTE }), new String[0]));

		getTransformer().addRule(
				new ExampleSetPassThroughRule(this.input, this.output,
						SetRelation.EQUAL) {
					public ExampleSetMetaData modifyExampleSet(
							ExampleSetMetaData metaData)
							throws UndefinedParameterError {
						// Every gathered lemma column is declared numerical in the output
						// metadata.
						if (outputAttributes != null) {
							for (String value : outputAttributes) {
								metaData.addAttribute(new AttributeMetaData(
										value, Ontology.NUMERICAL));
							}
						}
						return metaData;
					}
				});
		// The original port passes the input metadata through unchanged.
		getTransformer().addPassThroughRule(this.input, this.original);
	}

	public void doWork() throws OperatorException {
		String license = getParameterAsString(PARAMETER_LICENSEKEY);
		String attribute = getParameterAsString(PARAMETER_ATTRIBUTE);
		String inputLanguage = getParameterAsString(PARAMETER_INPUTLANGUAGE);
		boolean uw = getParameterAsBoolean(PARAMETER_UW);
		boolean rt = getParameterAsBoolean(PARAMETER_RT);
		String ud = getParameterAsString(PARAMETER_UD);
		boolean stopwords = getParameterAsBoolean(PARAMETER_STOPWORDS);
		boolean weights = getParameterAsBoolean(PARAMETER_WEIGHTS);
		ExampleSet exampleSetOriginal = this.input
				.getData(ExampleSet.class);
		// New columns go on the clone, while the set as read is delivered on the original port.
		ExampleSet exampleSet = (ExampleSet) exampleSetOriginal.clone();
		long counter = 0;

		// A new set per run, so lemmas from an earlier run are not carried over.
		this.outputAttributes = new TreeSet<String>();

		logNote("Starting analysis...");

		for (Example example : exampleSet) {
			counter++;
			if (counter % 10 == 0) {
				logNote(counter + "/" + exampleSet.size() + " examples sent...");
			}
			try {
				// Only checks that the text can be read and encoded, turning any failure into
				// "Invalid attribute." before the request goes out; the result is unused.
				URLEncoder.encode(
						example.getNominalValue(exampleSet.getAttributes().get(
								attribute)), "UTF-8");
			} catch (Exception e) {
				throw new OperatorException("Invalid attribute.");
			}
			try {
				// The uw and rt flags become y or n, and a null user dictionary value is sent as
				// an empty ud field. The tt, txtf and src fields are fixed values sent as written.
				JSONObject json = Common
						.apiCall(
								"https://api.galledex.com/parser-2.0",
								"key="
										+ URLEncoder.encode(license,
												"UTF-8")
										+ "&lang="
										+ URLEncoder.encode(inputLanguage,
												"UTF-8")
										+ "&tt=ec&txtf=markup&txt="
										+ URLEncoder
												.encode(example
														.getNominalValue(exampleSet
																.getAttributes()
																.get(attribute)),
														"UTF-8")
										+ "&uw="
										+ (uw ? "y" : "n")
										+ "&rt="
										+ (rt ? "y" : "n")
										+ "&src=rapidminer_1.0.0.0&ud="
										+ URLEncoder.encode(ud != null ? ud : "", "UTF-8"));

				// A parse failure here, like a service error, is wrapped below and ends the whole
				// run.
				parseTree(exampleSet, example, weights, json, stopwords);
			} catch (Exception e) {
				throw new OperatorException("API Engine error: "
						+ e.getMessage() + ".");
			}
		}
		// Called after all examples so the metadata rule sees the full set of lemma names.
		getTransformer().transformMetaData();
		this.output.deliver(exampleSet);
		this.original.deliver(exampleSetOriginal);

		logNote("Finished!");
	}

	/**
	 * Recurses wherever an entry has its own token_list and reads analyses only from entries
	 * without one. The top-level object must have token_list, or getJSONArray throws.
	 */
	private void parseTree(ExampleSet exampleSet, Example example,
			boolean weights, JSONObject json, boolean stopwords) {
		JSONArray paragraphs = json.getJSONArray("token_list");
		for (int i = 0; i < paragraphs.length(); i++) {
			// isNull is true both for a missing key and for a JSON null, so recursion happens only
			// when a nested list is really present.
			if (!paragraphs.getJSONObject(i).isNull("token_list")) {
				parseTree(exampleSet, example, weights, paragraphs
						.getJSONObject(i), stopwords);
			} else {
				// A leaf token without analyses adds nothing.
				JSONArray lemmas = paragraphs.getJSONObject(i).optJSONArray(
						"analysis_list");
				if (lemmas != null && lemmas.length() > 0) {
					for (int j = 0; j < lemmas.length(); j++) {
						// Only the first character of the tag is used as the word category.
						String category = lemmas.getJSONObject(j).getString(
								"tag").substring(0, 1);
						String lemma = lemmas.getJSONObject(j).getString("lemma");
						// Add term to output if necessary
						if (stopwords || "N".equals(category)
								|| "A".equals(category) || "V".equals(category)
								|| "E".equals(category)) {
							// Each analysis gets an equal share: a token with 3 analyses adds 1/3
							// to each lemma. With weights on, a lemma seen in two one-analysis
							// tokens reaches 2.0; with weights off it is just 1.0.
							Common.addValue("lem_" + lemma, 1.0 / lemmas.length(),
									weights, this.outputAttributes, exampleSet,
									example);
						}
					}
				}
			}
		}
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		ParameterType type = new ParameterTypeString(PARAMETER_LICENSEKEY,
				"Access key for making requests to any of GalleDex's web services. You can get a valid access key for free just by creating an account at GalleDex.",
				false, false);
		types.add(type);

		type = new ParameterTypeAttribute(
				PARAMETER_ATTRIBUTE,
				"The attribute that contains the text to process.",
				this.input, false, false);
		types.add(type);

		// The chosen code is sent as the lang field; setExpert(false) keeps it shown in the basic
		// parameter view.
		type = new ParameterTypeStringCategory(PARAMETER_INPUTLANGUAGE,
				"Language of the text.", new String[] { "en", "es", "fr", "it",
						"pt", "ca" });
		type.setExpert(false);
		types.add(type);
		type = new ParameterTypeBoolean(PARAMETER_UW,
				"Smart detection of unknown words.", false, false);

		types.add(type);
		type = new ParameterTypeBoolean(PARAMETER_RT,
				"Deal with relaxed (informal) typography.", false, false);

		types.add(type);
		// The only optional parameter here, which is why doWork allows a null value.
		type = new ParameterTypeString(PARAMETER_UD,
				"List of user dictionaries to use in the request.", true, false);
		types.add(type);

		// When true, every analysis is kept. When false, only tags starting with N, A, V or E are
		// kept.
		type = new ParameterTypeBoolean(PARAMETER_STOPWORDS,
				"If true, stopwords are filtered out from the output. If false, all terms are kept.",
				false, false);

		types.add(type);
		type = new ParameterTypeBoolean(
				PARAMETER_WEIGHTS,
				"If true, keep weights in attribute values. If false, use boolean model with purely wbinary weights:  present (1) or absent (0).",
				false, false);

		types.add(type);

		return types;
	}
}
