/*
 * Extracts entities and concepts from one text attribute of a RapidMiner example set through a
 * remote topic-extraction API, sending one request per example. doWork filters the returned entity
 * and concept lists by semantic type against the Detect flags. It hands each kept topic to
 * Common.addValue under an ent_ or con_ name, together with the weights flag, the shared
 * outputAttributes set, the example set and the current example. The constructor's metadata rule
 * reads outputAttributes, which only a run fills, and doWork re-runs the metadata transformation
 * at its end. The clone with topic columns goes to "output" and the input set to "original".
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

/**
 * Topics Extraction operator.
 */
public class TopicsOperator extends Operator{

	// Parameters

	public static final String PARAMETER_LICENSEKEY = "License Key";
	/**
	 * Each key is registered in getParameterTypes and read back in doWork under the same string,
	 * so both uses must change together.
	 */
	public static final String PARAMETER_ATTRIBUTE = "Attribute";
	public static final String PARAMETER_INPUTLANGUAGE = "Text language";
	public static final String PARAMETER_OUTPUTLANGUAGE = "Output language";
	public static final String PARAMETER_UW = "Unknown words";
	public static final String PARAMETER_RT = "Relaxed typography";
	public static final String PARAMETER_UD = "User dictionaries";
	public static final String PARAMETER_ENTITIES = "Extract entities";
	public static final String PARAMETER_CONCEPTS = "Extract concepts";

	/**
	 * These nine flags decide which semantic types of returned entities and concepts become
	 * columns; the last one covers every Top> type not matched by the named ones.
	 */
	public static final String PARAMETER_ONTOLOGYPERSON = "Detect PERSON type";
	public static final String PARAMETER_ONTOLOGYLOCATION = "Detect LOCATION type";
	public static final String PARAMETER_ONTOLOGYORGANIZATION = "Detect ORGANIZATION type";
	public static final String PARAMETER_ONTOLOGYPRODUCT = "Detect PRODUCT type";
	public static final String PARAMETER_ONTOLOGYEVENT = "Detect EVENT type";
	public static final String PARAMETER_ONTOLOGYLIVINGTHING = "Detect LIVING_THING type";
	public static final String PARAMETER_ONTOLOGYID = "Detect ID type";
	public static final String PARAMETER_ONTOLOGYPROCESS = "Detect PROCESS type";
	public static final String PARAMETER_ONTOLOGYOTHER = "Detect other types";

	/**
	 * This flag is passed unchanged to every Common.addValue call.
	 */
	public static final String PARAMETER_WEIGHTS = "Keep weights";

	// Ports

	private InputPort input = getInputPorts().createPort("input", ExampleSet.class);
	/**
	 * output carries the clone with the topic columns; original returns the example set as it
	 * arrived.
	 */
	private OutputPort output = getOutputPorts().<ExampleSet>createPort("output");
	private OutputPort original = getOutputPorts().<ExampleSet>createPort("original");

	// Local attributes
	private Set<String> outputAttributes;

	/**
	 * The rule below adds one NUMERICAL column for every name in outputAttributes. Before any run
	 * that field is null, so the predicted output metadata then equals the input metadata.
	 */
	public TopicsOperator(OperatorDescription description) {
		super(description);
		input.addPrecondition(new AttributeSetPrecondition(input, AttributeSetPrecondition.getAttributesByParameter(this, new String[] {PARAMETER_ATTRIBUTE})));
		// SetRelation.EQUAL declares the incoming attribute set as exactly known. Names from the
		// TreeSet are added in sorted order.
		getTransformer().addRule(new ExampleSetPassThroughRule(input, output, SetRelation.EQUAL) {
			@Override
			public ExampleSetMetaData modifyExampleSet(final ExampleSetMetaData metaData) throws UndefinedParameterError {

				// Output attributes
				if (outputAttributes!=null) {
					for (String value : outputAttributes) {
						metaData.addAttribute(new AttributeMetaData(value, Ontology.NUMERICAL));
					}
				}
				return metaData;
			}
		});

		// The original port mirrors the input metadata unchanged.
		getTransformer().addPassThroughRule(input, original);
	}

	/**
	 * Every parameter is read up front. Entity and concept extraction and all nine type filters
	 * default to true in getParameterTypes, while the two typography options and Keep weights
	 * default to false.
	 */
	@Override
	public void doWork() throws OperatorException {

		// Parameters
		String license = getParameterAsString(PARAMETER_LICENSEKEY);
		String attribute = getParameterAsString(PARAMETER_ATTRIBUTE);
		String inputLanguage = getParameterAsString(PARAMETER_INPUTLANGUAGE);
		String outputLanguage = getParameterAsString(PARAMETER_OUTPUTLANGUAGE);
		boolean uw = getParameterAsBoolean(PARAMETER_UW);
		boolean rt = getParameterAsBoolean(PARAMETER_RT);
		String ud = getParameterAsString(PARAMETER_UD);

		boolean entities = getParameterAsBoolean(PARAMETER_ENTITIES);
		boolean concepts = getParameterAsBoolean(PARAMETER_CONCEPTS);
		boolean person = getParameterAsBoolean(PARAMETER_ONTOLOGYPERSON);
		boolean location = getParameterAsBoolean(PARAMETER_ONTOLOGYLOCATION);
		boolean organization = getParameterAsBoolean(PARAMETER_ONTOLOGYORGANIZATION);
		boolean product = getParameterAsBoolean(PARAMETER_ONTOLOGYPRODUCT);
		boolean event = getParameterAsBoolean(PARAMETER_ONTOLOGYEVENT);
		boolean livingthing = getParameterAsBoolean(PARAMETER_ONTOLOGYLIVINGTHING);
		boolean id = getParameterAsBoolean(PARAMETER_ONTOLOGYID);
		boolean process = getParameterAsBoolean(PARAMETER_ONTOLOGYPROCESS);
		boolean othertypes = getParameterAsBoolean(PARAMETER_ONTOLOGYOTHER);

		boolean weights = getParameterAsBoolean(PARAMETER_WEIGHTS);

		// Check topics
		if (!entities && !concepts) {
			// With both topic kinds off, the tt value would be empty and no list would be read.
			// The run therefore stops before touching the input.
			throw new OperatorException("No topics have been selected.");
		}

		// Input data
		ExampleSet exampleSetOriginal = input.getData(ExampleSet.class);
		// Topic columns are added to this clone, so the original port can still deliver the input
		// set.
		ExampleSet exampleSet = (ExampleSet) exampleSetOriginal.clone();

		// Process the example set
		long requests = 0;
		// A fresh sorted set is created on every run, so names collected by an earlier run do not
		// reach this run's metadata.
		outputAttributes = new TreeSet<String>();
		logNote("Starting analysis...");
		for (Example example : exampleSet) {
			// The counter is incremented first, so a note is logged on every tenth example, for
			// example 10/25 and 20/25 for 25 examples.
			if (++requests%10==0) logNote(requests + "/" + exampleSet.size() + " examples processed...");

			// Check that the text attribute can be read
			try {
				// This encode serves only as a check. Any exception while resolving the attribute
				// or encoding its value is reported as "Invalid attribute." before a request is
				// sent, instead of as an engine error.
				URLEncoder.encode(example.getNominalValue(exampleSet.getAttributes().get(attribute)), "UTF-8");
			} catch (Exception e) {
				throw new OperatorException("Invalid attribute.");
			}

			// Make the API call
			try {
				// tt combines the two switches: both on sends ec, only entities sends e, only
				// concepts sends c. lang carries the text language and ilang the output language.
				JSONObject json = Common.apiCall("https://api.galledex.com/topics-2.0",
						"key=" + URLEncoder.encode(license, "UTF-8") +
								"&lang=" + URLEncoder.encode(inputLanguage, "UTF-8") +
								"&ilang=" + URLEncoder.encode(outputLanguage, "UTF-8") +
								"&tt=" + URLEncoder.encode(((entities)?"e":"") + ((concepts)?"c":""), "UTF-8") +
								"&txt=" + URLEncoder.encode(example.getNominalValue(exampleSet.getAttributes().get(attribute)), "UTF-8") +
								"&txtf=markup" +
								"&uw=" + (uw?"y":"n") +
								"&src=rapidminer_1.0.0.0" +
								"&rt=" + (rt?"y":"n") +
								"&ud=" + URLEncoder.encode((ud!=null) ? ud : "", "UTF-8")
				);

				// Entities
				if (entities) {
					// optJSONArray makes a reply without entity_list count as no entities. The
					// concept branch below uses getJSONArray, so a reply without concept_list
					// throws and ends the run.
					JSONArray values = json.optJSONArray("entity_list");
					if (values!=null && values.length()>0) {
						for (int i = 0; i < values.length(); i++) {
							// relevance is passed as the weight, and form becomes the column name
							// after the ent_ prefix: form Paris gives ent_Paris.
							double relevance = values.getJSONObject(i).getDouble("relevance");
							String form = values.getJSONObject(i).getString("form");
							String type = values.getJSONObject(i).getJSONObject("sementity").getString("type");
							// A type is kept when it starts with one of eight prefixes whose flag
							// is on, such as Top>Person>FullName with person on. With other types
							// on, it is also kept if it starts with Top> but matches none of those
							// eight nor Top>Numex, Top>Timex or Top>Unit. Those three are
							// therefore never kept, and a known type whose flag is off, such as
							// Top>Location with location off, is not picked up by the other-types
							// branch.
							if ((type.startsWith("Top>Person") && person) ||
									(type.startsWith("Top>Location") && location) ||
									(type.startsWith("Top>Organization") && organization) ||
									(type.startsWith("Top>Product") && product) ||
									(type.startsWith("Top>Event") && event) ||
									(type.startsWith("Top>LivingThing") && livingthing) ||
									(type.startsWith("Top>Id") && id) ||
									(type.startsWith("Top>Process") && process)) {

								// Add value
								Common.addValue("ent_" + form, relevance, weights, outputAttributes, exampleSet, example);

							} else if (type.startsWith("Top>") && othertypes &&
									!type.startsWith("Top>Person") &&
									!type.startsWith("Top>Location") &&
									!type.startsWith("Top>Organization") &&
									!type.startsWith("Top>Product") &&
									!type.startsWith("Top>Event") &&
									!type.startsWith("Top>LivingThing") &&
									!type.startsWith("Top>Id") &&
									!type.startsWith("Top>Process") &&
									!type.startsWith("Top>Numex") &&
									!type.startsWith("Top>Timex") &&
									!type.startsWith("Top>Unit")) {

								// Add value
								Common.addValue("ent_" + form, relevance, weights, outputAttributes, exampleSet, example);
							}
						}
					}
				}

				// Concepts
				if (concepts) {
					// Concepts are read from concept_list with the same relevance, form and
					// sementity type fields as entities.
					JSONArray values = json.getJSONArray("concept_list");
					if (values.length()>0) {
						for (int i = 0; i < values.length(); i++) {
							double relevance = values.getJSONObject(i).getDouble("relevance");
							String form = values.getJSONObject(i).getString("form");
							String type = values.getJSONObject(i).getJSONObject("sementity").getString("type");
							// Concepts pass the same type filter as entities and only the con_
							// prefix differs. The same form found as both entity and concept
							// therefore gives two names, ent_x and con_x.
							if ((type.startsWith("Top>Person") && person) ||
									(type.startsWith("Top>Location") && location) ||
									(type.startsWith("Top>Organization") && organization) ||
									(type.startsWith("Top>Product") && product) ||
									(type.startsWith("Top>Event") && event) ||
									(type.startsWith("Top>LivingThing") && livingthing) ||
									(type.startsWith("Top>Id") && id) ||
									(type.startsWith("Top>Process") && process)) {

								// Add value
								Common.addValue("con_" + form, relevance, weights, outputAttributes, exampleSet, example);

							} else if (type.startsWith("Top>") && othertypes &&
									!type.startsWith("Top>Person") &&
									!type.startsWith("Top>Location") &&
									!type.startsWith("Top>Organization") &&
									!type.startsWith("Top>Product") &&
									!type.startsWith("Top>Event") &&
									!type.startsWith("Top>LivingThing") &&
									!type.startsWith("Top>Id") &&
									!type.startsWith("Top>Process") &&
									!type.startsWith("Top>Numex") &&
									!type.startsWith("Top>Timex") &&
									!type.startsWith("Top>Unit")) {

								// Add value
								Common.addValue("con_" + form, relevance, weights, outputAttributes, exampleSet, example);
							}
						}
					}
				}

			} catch (Exception e) {
				// Any failure on one example, including one raised inside Common.addValue, stops
				// the whole run and wraps the message as "API Engine error: ... .".
				throw new OperatorException("API Engine error: " + e.getMessage() + ".");
			}

		}

		// Re-running the metadata transformation lets the constructor's rule see the names
		// collected in outputAttributes during this run.
		getTransformer().transformMetaData();

		// Deliver values
		output.deliver(exampleSet);
		// The input set is delivered as received, next to the enriched clone.
		original.deliver(exampleSetOriginal);
		logNote("Finished!");
	}

	/**
	 * Both language lists offer the same six codes. The entity and concept switches and the nine
	 * type filters default to true, and the type filters are marked expert. The two typography
	 * options and Keep weights default to false, and the dictionary list is optional.
	 */
	@Override
	public List<ParameterType> getParameterTypes(){
		List<ParameterType> types = super.getParameterTypes();

		// License Key
		types.add(new ParameterTypeString(
				PARAMETER_LICENSEKEY,
				"Access key for making requests to any of GalleDex's web services. You can get a valid access key for free just by creating an account at GalleDex.",
				false, false
		));

		// Attribute
		types.add(new ParameterTypeAttribute(
				PARAMETER_ATTRIBUTE,
				"The attribute that contains the text to process.",
				input, false, false
		));

		// Text language
		ParameterType type = new ParameterTypeStringCategory(
				PARAMETER_INPUTLANGUAGE,
				"Language of the text.",
				new String[] {"en", "es", "fr", "it", "pt", "ca"}
		);
		// setExpert(false) keeps the text language visible outside expert mode.
		type.setExpert(false);
		types.add(type);

		// Output language
		type = new ParameterTypeStringCategory(
				PARAMETER_OUTPUTLANGUAGE,
				"Output language.",
				new String[] {"en", "es", "fr", "it", "pt", "ca"}
		);
		// The output language is likewise kept visible outside expert mode.
		type.setExpert(false);
		types.add(type);

		// Unknown words
		types.add(new ParameterTypeBoolean(
				PARAMETER_UW,
				"Smart detection of unknown words.",
				false, false
		));

		// Relaxed typography
		types.add(new ParameterTypeBoolean(
				PARAMETER_RT,
				"Deal with relaxed (informal) typography.",
				false, false
		));

		// User Dictionaries
		types.add(new ParameterTypeString(
				PARAMETER_UD,
				"List of user dictionaries to use in the request.",
				true, false
		));

		// Entities
		types.add(new ParameterTypeBoolean(
				PARAMETER_ENTITIES,
				"Select whether extract entities or not.",
				true, false
		));

		// Concepts
		types.add(new ParameterTypeBoolean(
				PARAMETER_CONCEPTS,
				"Select whether extract concepts or not.",
				true, false
		));

		// Person
		types.add(new ParameterTypeBoolean(
				PARAMETER_ONTOLOGYPERSON,
				"Detect PERSON type.",
				true, true
		));

		// Location
		types.add(new ParameterTypeBoolean(
				PARAMETER_ONTOLOGYLOCATION,
				"Detect LOCATION type.",
				true, true
		));

		// Organization
		types.add(new ParameterTypeBoolean(
				PARAMETER_ONTOLOGYORGANIZATION,
				"Detect ORGANIZATION type.",
				true, true
		));

		// Product
		types.add(new ParameterTypeBoolean(
				PARAMETER_ONTOLOGYPRODUCT,
				"Detect PRODUCT type.",
				true, true
		));

		// Event
		types.add(new ParameterTypeBoolean(
				PARAMETER_ONTOLOGYEVENT,
				"Detect EVENT type.",
				true, true
		));

		// LivingThing
		types.add(new ParameterTypeBoolean(
				PARAMETER_ONTOLOGYLIVINGTHING,
				"Detect LIVING_THING type.",
				true, true
		));

		// Id
		types.add(new ParameterTypeBoolean(
				PARAMETER_ONTOLOGYID,
				"Detect ID type.",
				true, true
		));

		// Process
		types.add(new ParameterTypeBoolean(
				PARAMETER_ONTOLOGYPROCESS,
				"Detect PROCESS type.",
				true, true
		));

		// Other types
		types.add(new ParameterTypeBoolean(
				PARAMETER_ONTOLOGYOTHER,
				"Detect other types.",
				true, true
		));

		// Keep weights
		types.add(new ParameterTypeBoolean(
				PARAMETER_WEIGHTS,
				"If true, keep weights in attribute values. If false, use boolean model with purely wbinary weights:  present (1) or absent (0).",
				false, false
		));

		// Return
		return types;
	}
}
