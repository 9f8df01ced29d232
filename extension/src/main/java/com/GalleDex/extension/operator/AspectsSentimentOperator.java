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
import com.rapidminer.parameter.ParameterTypeStringCategory;
import com.rapidminer.parameter.UndefinedParameterError;
import com.rapidminer.tools.Ontology;
import com.rapidminer.tools.ParameterService;

import java.net.URLEncoder;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class contains the method for the aspect-based sentiment operator 
 * which involves a call to GalleDex Sentiment Analysis service .
 * 
 */
public class AspectsSentimentOperator extends Operator {

	/** The parameter name for the atribute to be processed. */
	public static final String PARAMETER_ATTRIBUTE = "Attribute";

	/** The parameter name for the input language. */
	public static final String PARAMETER_INPUTLANGUAGE = "Text language";

	/** The parameter name for unknown words. */
	public static final String PARAMETER_UW = "Unknown words";

	/** The parameter name for relaxed typography. */
	public static final String PARAMETER_RT = "Relaxed typography";

	/** The parameter name for user dictionaries. */
	public static final String PARAMETER_UD = "User dictionaries";

	/** The parameter name for the sentiment model. */
	public static final String PARAMETER_MODEL = "Sentiment model";

	/** The parameter name for analyzing entities. */
	public static final String PARAMETER_ENTITIES = "Extract entities";

	/** The parameter name for analyzing concepts. */
	public static final String PARAMETER_CONCEPTS = "Extract concepts";

	/**
	 * Option lists filled from the service by setModels and setUDs. When no license key is set,
	 * the listing call fails or lists nothing, they stay null and getParameterTypes puts a single
	 * empty entry in their place.
	 */
	private String[] models;
	private String[] uds;
	@SuppressWarnings("unused")
	private String[] predefined;

	private InputPort input = getInputPorts().createPort("input",
			ExampleSet.class);

	private OutputPort output = getOutputPorts().createPort("output");
	private OutputPort original = getOutputPorts().createPort("original");

	/**
	 * Read at construction and used by setModels and setUDs; getParameterTypes reads the key
	 * again. doWork reads both preferences again, so a value changed after construction still
	 * applies to the run.
	 */
	String server = ParameterService.getParameterValue("GalleDex.url");
	String license = ParameterService.getParameterValue("GalleDex.token");

	public AspectsSentimentOperator(OperatorDescription description) {
		super(description);

		input.addPrecondition(new AttributeSetPrecondition(input,
				AttributeSetPrecondition
						.getAttributesByParameter(this, PARAMETER_ATTRIBUTE),
				new String[0]));
		// Announces the new string attribute at design time so operators further on can see it.
		// Its name must match the one built in doWork; for example, attribute "text" gives
		// "Aspect:Sentiment (text)". An unset attribute parameter leaves the metadata unchanged.
		getTransformer().addRule(new PassThroughRule(input, output, false) {

			@Override
			public MetaData modifyMetaData(MetaData metaData) {
				if (metaData instanceof ExampleSetMetaData) {
					ExampleSetMetaData md = (ExampleSetMetaData) metaData;
					try {
						String attribute = getParameterAsString(PARAMETER_ATTRIBUTE);
						if (attribute.length() > 0) {
							AttributeMetaData amd = new AttributeMetaData(
									"Aspect:Sentiment" + " (" + attribute + ")",
									Ontology.STRING);
							md.addAttribute(amd);
						}
						return md;
					} catch (UndefinedParameterError e) {
						return metaData;
					}
				} else {
					return metaData;
				}
			}
		});
		// The second port passes the untouched input through.
		getTransformer().addPassThroughRule(input, original);
	}

	/**
	 * This method is in charge of making the actual web service calls and 
	 * writing the results to the attributes of the example set.
	 */
	public void doWork() throws OperatorException {

		// we save in local variables all the parameters set by the user 
		String attribute = getParameterAsString(PARAMETER_ATTRIBUTE);
		String inputLanguage = getParameterAsString(PARAMETER_INPUTLANGUAGE);
		boolean uw = getParameterAsBoolean(PARAMETER_UW);
		boolean rt = getParameterAsBoolean(PARAMETER_RT);
		String ud = getParameterAsString(PARAMETER_UD);
		String model = getParameterAsString(PARAMETER_MODEL);
		boolean entities = getParameterAsBoolean(PARAMETER_ENTITIES);
		boolean concepts = getParameterAsBoolean(PARAMETER_CONCEPTS);

		// With both groups off every result would be empty, so the run is refused before any
		// request is sent.
		if (!entities && ! concepts){
			throw new OperatorException("Please, specify at least one group from where to extract the sentiment (entities, concepts or both).");
		}
		
		// retrieve license key and server type
		String server = ParameterService
				.getParameterValue("GalleDex.url");
		String license = ParameterService
				.getParameterValue("GalleDex.token");

		// notify user of seting values
		logNote("Targeted server --> " + server);
		// Only the first quarter of the key is logged; for example, 8 characters of a 32-character
		// key.
		logNote("License key --> " + (license != null
				? license.substring(0, license.length() / 4) + "..." : "not set"));

		// get example set
		ExampleSet exampleSetOriginal = input.getData(ExampleSet.class);
		// The new attribute is added to a clone, so the set delivered on "original" does not get
		// it.
		ExampleSet exampleSet = (ExampleSet) exampleSetOriginal.clone();
		Attributes attributes = exampleSet.getAttributes();
		Attribute attr = AttributeFactory.createAttribute(
				"Aspect:Sentiment" + " (" + attribute + ")",
				Ontology.STRING);
		exampleSet.getExampleTable().addAttribute(attr);
		attributes.addRegular(attr);

		logNote("Starting analysis...");
		long requests = 0;
		// For all examples.
		for (Example example : exampleSet) {

			// warns of progress on the analysis every 10 examples
			if (++requests % 10 == 0) {
				logNote(requests + "/" + exampleSet.size()
						+ " examples sent...");
			}

			// if the attribute does not exist, stop machine and throw error
			try {
				// The encoded value is discarded; only the failure to read the configured
				// attribute matters here.
				URLEncoder.encode(example.getNominalValue(
						exampleSet.getAttributes().get(attribute)), "UTF-8");
			} catch (Exception e) {
				throw new OperatorException("Invalid attribute.");
			}

			// will make an API call for each example
			try {

				// One request per example. License, language, text, ud and model are URL-encoded;
				// the service decodes the pipes that separate dictionary names. Without a license
				// key an empty one is sent, which the service answers with code 100.
				JSONObject json = Common
						.apiCall(
								server + "/sentiment-2.1",
								"key="
										+ URLEncoder.encode(license != null ? license : "", "UTF-8")
										+ "&lang="
										+ URLEncoder.encode(inputLanguage,
												"UTF-8")
										+ "&txt="
										+ URLEncoder
												.encode(example
														.getNominalValue(exampleSet
																.getAttributes()
																.get(attribute)),
														"UTF-8")
										+ "&txtf=" + "markup" + "&uw="
										+ (uw ? "y" : "n") + "&rt="
										+ (rt ? "y" : "n")
										+ "&ud="
										+ URLEncoder.encode(ud != null ? ud : "", "UTF-8")
										+ "&model="
										+ URLEncoder.encode(model, "UTF-8"));

				// apiCall has already rejected every non-zero code; this repeats the same rule
				// locally.
				if (!"0".equals(json.getJSONObject("status").getString("code")))
					throw new OperatorException(json.getJSONObject("status")
							.getString("msg"));

				JSONArray sentiment_concept_list = json
						.getJSONArray("sentimented_concept_list");
				JSONArray sentiment_entity_list = json
						.getJSONArray("sentimented_entity_list");

				// for each concept extracted, check the score and retrieve it
				// to update the Example object

				String s = "";
				Set<String> forms = new HashSet<String>();

				// Concepts are added first, and a form already added is skipped, so when both
				// groups share a form the concept's score is kept. Each
				// entry adds " form:score |", e.g. " food:P | service:N |".
				if (sentiment_concept_list.length() > 0 && concepts){
					for (int i = 0; i < sentiment_concept_list.length(); i++) {
						String form = sentiment_concept_list.getJSONObject(i)
								.getString("form");
						if (forms.add(form))
							s += (" " + form 
									+ ":" + sentiment_concept_list.getJSONObject(
											i).getString("score_tag") + " |");
						
					}
				}

				// for each entitity extracted, check the score and retrieve it
				// to update the Example object
				if (sentiment_entity_list.length() > 0 && entities) {
					for (int i = 0; i < sentiment_entity_list.length(); i++) {
						String form = sentiment_entity_list.getJSONObject(i)
								.getString("form");
						if (forms.add(form))
							s += (" " + form 
									+ ":" + sentiment_entity_list.getJSONObject(
											i).getString("score_tag") + " |");
					}
				}
				// Drops the trailing " |", so " food:P | service:N |" becomes " food:P |
				// service:N" with the leading space kept. An example with nothing found gets an
				// empty string.
				if (s.length() > 0 )
					s = s.substring(0, s.length() - 2);
				example.setValue(attributes.get("Aspect:Sentiment" + " ("
						+ attribute + ")"), s);

			} catch (Exception e) {
				// Any failure in the request or the parsing, including the status error above,
				// becomes one OperatorException and stops the whole run.
				throw new OperatorException("API Engine error: "
						+ e.getMessage() + ".");
			}

		}

		// deliver the ExampleSet to the output
		output.deliver(exampleSet);
		original.deliver(exampleSetOriginal);
		logNote("Finished!");
	}

	/**
	 * This method is in charge of populating the list of 'Sentiment model' param
	 * with the names of all the available models for this key and service
	 */
	public void setModels() throws UnsupportedOperationException {
		String method = "/sentiment-manager-2.0";
		// Without a key no request is made, and an empty or missing list is not taken, so models
		// keeps its previous value. Any failure is only logged, and getParameterTypes falls back
		// to an empty entry.
		if (license != null) {
			try {
				JSONObject models_json = Common.apiCall(server + method,"key=" + URLEncoder
						.encode(license, "UTF-8")
						+ "&op="
						+ URLEncoder.encode("list", "UTF-8"));

				JSONArray values = models_json.optJSONArray("model_list");
				
				if (values != null && values.length() > 0) {
					models = new String[values.length()];
					predefined = new String[values.length()];

					for (int i = 0; i < values.length(); i++) {
						
						if (values.getJSONObject(i).getString("access").equals("private")){
							// Private models are listed as id_language, e.g. "mymodel_en". Public
							// ones are listed by id alone and are also recorded in predefined.
							models[i] = values.getJSONObject(i).getString("id") + "_" + values.getJSONObject(i).getString("language");
						}
						else{
							models[i] = values.getJSONObject(i).getString("id");
							predefined[i] = values.getJSONObject(i).getString("id");
						}
					}
	
				}

			} catch (Exception e) {
				logNote(e.getMessage());
			}

		}
	}

	/**
	 * This method is in charge of populating the list of 'User dictionaries' param
	 * with the names of all the available user dictionaries for this key and service
	 */
	public void setUDs() throws UnsupportedOperationException {
		String method = "/dictionary-manager-2.0";
		if (license != null) {
			try {
				JSONObject dictionaries_json = Common.apiCall(server + method,"key=" + URLEncoder
						.encode(license, "UTF-8")
						+ "&op="
						+ URLEncoder.encode("list", "UTF-8"));

				JSONArray values = dictionaries_json.optJSONArray("dictionary_list");
				if (values != null && values.length() > 0) {
					uds = new String[values.length()];

					for (int i = 0; i < values.length(); i++) {
						// Only the dictionary ids are offered as choices.
						uds[i] = values.getJSONObject(i).getString("id");
					}
	
				}

			} catch (Exception e) {
				logNote(e.getMessage());
			}

		}
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		// The service is queried for dictionaries and models each time the parameter list is
		// built, so the choices follow the current license key. The single empty fallback keeps
		// models[0] valid as the default.
		List<ParameterType> types = super.getParameterTypes();

		license = ParameterService.getParameterValue("GalleDex.token");
		setUDs();
		if (uds == null) {
			uds = new String[] { "" };
		}

		setModels();
		if (models == null) {
			models = new String[] { "" };
		}

		ParameterType type;

		types.add(new ParameterTypeAttribute(PARAMETER_ATTRIBUTE,
				"The attribute that contains the text to process.", input,
				false, false));

		// Fixed codes, sent unchanged as the lang value.
		type = (new ParameterTypeStringCategory(PARAMETER_INPUTLANGUAGE,
				"Language of the text.",
				new String[] { "en", "es", "fr", "it", "pt", "ca", "da", "fi",
						"no", "sv" }, "en", false));
		type.setOptional(false);
		type.setExpert(false);
		types.add(type);

		type = (new ParameterTypeStringCategory(PARAMETER_MODEL,
				"Sentiment model to use. The values available will appear once the license "
						+ " key is correctly set in the Settings>Preferences section.", models,
				models[0], false));
		type.setExpert(false);
		types.add(type);
		
		// Optional, with an empty default. The last argument allows a value outside the list, so
		// several dictionaries can be joined with pipes.
		type = (new ParameterTypeStringCategory(
				PARAMETER_UD,
				"User dictionaries to use in the request, separated by pipes (|)",
				uds, "", true));
		type.setExpert(false);
		types.add(type);
		types.add(new ParameterTypeBoolean(PARAMETER_UW,
				"Smart detection of unknown words.",
				false, false));
		types.add(new ParameterTypeBoolean(PARAMETER_RT,
				"Deal with relaxed (informal) typography.",
				false, false));
		// Both groups are on by default; turning both off makes doWork fail.
		types.add(new ParameterTypeBoolean(PARAMETER_ENTITIES,
				"Enable it to extract the entities identified in the text with a certain polarity.",
				true, false));
		types.add(new ParameterTypeBoolean(PARAMETER_CONCEPTS,
				"Enable it to extract the concepts identified in the text with a certain polarity.",
				true, false));

		return types;
	}
}
