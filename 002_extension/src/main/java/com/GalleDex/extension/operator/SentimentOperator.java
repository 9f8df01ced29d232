/*
 * Runs a remote sentiment analysis over one text attribute of a RapidMiner example set, sending
 * one HTTP request per example. getParameterTypes declares the settings. The constructor wires a
 * metadata rule that predicts the five result columns. doWork reads the settings, adds those same
 * five columns to a clone of the input, fills them from each JSON reply, and delivers the clone on
 * "output" and the input set on "original". The column names built in the metadata rule and in
 * doWork must stay identical, because doWork later looks each column up by that name.
 */
package com.GalleDex.extension.operator;

import com.rapidminer.example.Attribute;
import com.rapidminer.example.Attributes;
import com.rapidminer.example.Example;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.example.table.AttributeFactory;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.operator.ports.metadata.AttributeMetaData;
import com.rapidminer.operator.ports.metadata.AttributeSetPrecondition;
import com.rapidminer.operator.ports.metadata.ExampleSetMetaData;
import com.rapidminer.operator.ports.metadata.MetaData;
import com.rapidminer.operator.ports.metadata.PassThroughRule;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeAttribute;
import com.rapidminer.parameter.ParameterTypeBoolean;
import com.rapidminer.parameter.ParameterTypeString;
import com.rapidminer.parameter.ParameterTypeStringCategory;
import com.rapidminer.parameter.UndefinedParameterError;
import com.rapidminer.tools.Ontology;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONObject;

/**
 * Sentiment Analysis operator.
 */
public class SentimentOperator extends Operator {

	// Parameters

	public static final String PARAMETER_LICENSEKEY = "License Key";
	/**
	 * Each key is both the name registered in getParameterTypes and the key read back in doWork,
	 * so both uses must change together.
	 */
	public static final String PARAMETER_ATTRIBUTE = "Attribute";
	public static final String PARAMETER_INPUTLANGUAGE = "Text language";
	public static final String PARAMETER_UW = "Unknown words";
	public static final String PARAMETER_RT = "Relaxed typography";
	public static final String PARAMETER_UD = "User dictionaries";
	public static final String PARAMETER_MODEL = "Sentiment model";

	// Ports

	private InputPort input = getInputPorts().createPort("input", ExampleSet.class);
	/**
	 * output carries the clone with the five added columns; original returns the example set
	 * exactly as it arrived on the input port.
	 */
	private OutputPort output = getOutputPorts().<ExampleSet>createPort("output");
	private OutputPort original = getOutputPorts().<ExampleSet>createPort("original");

	public SentimentOperator(OperatorDescription description) {
		super(description);
		// The precondition has the input port check, during metadata checking, that the attribute
		// named by the Attribute parameter is present in the incoming example set.
		input.addPrecondition(new AttributeSetPrecondition(input, AttributeSetPrecondition.getAttributesByParameter(this, new String[] {PARAMETER_ATTRIBUTE})));
		// With false as the last argument, the rule passes the input metadata through and lets
		// modifyMetaData extend it; metadata that is not example set metadata is returned
		// unchanged.
		getTransformer().addRule(new PassThroughRule(input, output, false) {
			@Override
	        public MetaData modifyMetaData(MetaData metaData) {
                if (metaData instanceof ExampleSetMetaData) {
                    ExampleSetMetaData md = (ExampleSetMetaData) metaData;
					try {
						String attribute = getParameterAsString(PARAMETER_ATTRIBUTE);
						// An empty attribute name adds no columns. For an attribute called text,
						// the predicted columns are polarity(text), confidence(text),
						// agreement(text), subjectivity(text) and irony(text); confidence is the
						// only numerical one.
						if (attribute.length()>0) {

							// Polarity
							AttributeMetaData amd = new AttributeMetaData("polarity(" + attribute + ")", Ontology.NOMINAL);
							md.addAttribute(amd);

							// Confidence
							amd = new AttributeMetaData("confidence(" + attribute + ")", Ontology.NUMERICAL);
							md.addAttribute(amd);

							// Agreement
							amd = new AttributeMetaData("agreement(" + attribute + ")", Ontology.NOMINAL);
							md.addAttribute(amd);

							// Subjectivity
							amd = new AttributeMetaData("subjectivity(" + attribute + ")", Ontology.NOMINAL);
							md.addAttribute(amd);

							// Irony
							amd = new AttributeMetaData("irony(" + attribute + ")", Ontology.NOMINAL);
							md.addAttribute(amd);
						}
					    return md;
					} catch(UndefinedParameterError e) {
						return metaData;
					}
                } else {
                    return metaData;
                }
			}
		});
		// The original port mirrors the input metadata unchanged.
		getTransformer().addPassThroughRule(input, original);
	}

	/**
	 * All parameters are read before any data is fetched, so an undefined required parameter stops
	 * the run before any request is sent.
	 */
	@Override
	public void doWork() throws OperatorException {

		// Parameters
		String license = getParameterAsString(PARAMETER_LICENSEKEY);
		String attribute = getParameterAsString(PARAMETER_ATTRIBUTE);
		String inputLanguage = getParameterAsString(PARAMETER_INPUTLANGUAGE);
		boolean uw = getParameterAsBoolean(PARAMETER_UW);
		boolean rt = getParameterAsBoolean(PARAMETER_RT);
		String ud = getParameterAsString(PARAMETER_UD);
		String model = getParameterAsString(PARAMETER_MODEL);

		// Input data
		ExampleSet exampleSetOriginal = input.getData(ExampleSet.class);
		// The operator works on a clone so that the original port can still deliver the input set
		// alongside the result.
		ExampleSet exampleSet = (ExampleSet) exampleSetOriginal.clone();
		Attributes attributes = exampleSet.getAttributes();

		Attribute sourceAttribute = null;
		// Any exception while resolving the attribute name is reported as "Invalid attribute."
		// rather than as an engine error.
		try {
			sourceAttribute = attributes.get(attribute);
		} catch (Exception e) {
			throw new OperatorException("Invalid attribute.");
		}

		// Polarity
		Attribute attr = AttributeFactory.createAttribute("polarity(" + attribute + ")", Ontology.NOMINAL);
		// Each new column is registered in the example table and also added as a regular attribute
		// of this set's view. The write loop below finds it again through attributes.get with the
		// same name.
		exampleSet.getExampleTable().addAttribute(attr);
		attributes.addRegular(attr);

		// Confidence
		attr = AttributeFactory.createAttribute("confidence(" + attribute + ")", Ontology.NUMERICAL);
		exampleSet.getExampleTable().addAttribute(attr);
		attributes.addRegular(attr);

		// Agreement
		attr = AttributeFactory.createAttribute("agreement(" + attribute + ")", Ontology.NOMINAL);
		exampleSet.getExampleTable().addAttribute(attr);
		attributes.addRegular(attr);

		// Subjectivity
		attr = AttributeFactory.createAttribute("subjectivity(" + attribute + ")", Ontology.NOMINAL);
		exampleSet.getExampleTable().addAttribute(attr);
		attributes.addRegular(attr);

		// Irony
		attr = AttributeFactory.createAttribute("irony(" + attribute + ")", Ontology.NOMINAL);
		exampleSet.getExampleTable().addAttribute(attr);
		attributes.addRegular(attr);

		// Process the example set
		long requests = 0;
		logNote("Starting analysis...");
		for (Example example : exampleSet) {
			// requests is incremented before each call, so a note appears on every tenth example:
			// with 25 examples the log shows 10/25 and 20/25, and nothing for the last five.
			if (++requests%10==0) logNote(requests + "/" + exampleSet.size() + " examples sent...");
			// Key, language, text, dictionaries and model are URL-encoded as UTF-8. Both boolean
			// options go out as "y" or "n", and an unset dictionary list sends an empty ud.
			try {

				// Make the API call
				JSONObject json = Common.apiCall("https://api.galledex.com/sentiment-2.1",
						"key=" + URLEncoder.encode(license, "UTF-8") +
								"&lang=" + URLEncoder.encode(inputLanguage, "UTF-8") +
								"&txt=" + URLEncoder.encode(example.getNominalValue(sourceAttribute), "UTF-8") +
								"&txtf=markup" +
								"&uw=" + (uw?"y":"n") +
								"&rt=" + (rt?"y":"n") +
								"&ud=" + URLEncoder.encode((ud!=null) ? ud : "", "UTF-8") +
								"&src=rapidminer_1.0.0.0" +
								"&model=" + URLEncoder.encode(model, "UTF-8")
				);

			    // OK?
				if (!"0".equals(json.getJSONObject("status").getString("code"))){
					// A status code other than the string "0" aborts the whole run. This throw
					// sits inside the try, so the catch below rewraps it and the user sees "API
					// Engine error: " followed by the service message and a period.
					throw new OperatorException(json.getJSONObject("status").getString("msg"));
				} else {

					// Write values in example set
					example.setValue(attributes.get("polarity(" + attribute + ")"), json.getString("score_tag"));
					example.setValue(attributes.get("confidence(" + attribute + ")"), json.getDouble("confidence"));
					example.setValue(attributes.get("agreement(" + attribute + ")"), json.getString("agreement"));
					example.setValue(attributes.get("subjectivity(" + attribute + ")"), json.getString("subjectivity"));
					example.setValue(attributes.get("irony(" + attribute + ")"), json.getString("irony"));
				}

			} catch (Exception e) {
				// A failure on any single example, whether network, JSON parsing or status, ends
				// the run, so neither port receives data.
				throw new OperatorException("API Engine error: " + e.getMessage() + ".");
			}

		}

		// Deliver values
		output.deliver(exampleSet);
		original.deliver(exampleSetOriginal);

		logNote("Finished!");
	}

	/**
	 * Declares a required license key and text attribute, a text language chosen from six codes,
	 * two boolean options off by default, an optional dictionary list, and a sentiment model that
	 * defaults to general.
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
		// setExpert(false) keeps the language choice visible outside expert mode.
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

		// Model
		types.add(new ParameterTypeString(
				PARAMETER_MODEL,
				"Sentiment model to use.",
				"general", false
		));

		// Return
		return types;
	}

}
