/*
 * Adds five attributes to a copy of an example set, holding the polarity, confidence, agreement,
 * subjectivity and irony that a remote sentiment service reports for the chosen text attribute.
 * The constructor registers a precondition and metadata rules that announce those columns before
 * the process runs. doWork makes one request per example through Common.apiCall, fills the five
 * values from the reply, and delivers the copy on output and the input object on original.
 * getParameterTypes reloads the key and calls setUDs and setModels before building the category
 * parameters that offer their results.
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
import com.rapidminer.parameter.ParameterTypeStringCategory;
import com.rapidminer.parameter.UndefinedParameterError;
import com.rapidminer.tools.Ontology;
import com.rapidminer.tools.ParameterService;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SentimentOperator extends Operator {
	public static final String
		PARAMETER_ATTRIBUTE = "Attribute",
		PARAMETER_INPUTLANGUAGE = "Text language",
		PARAMETER_UW = "Unknown words",
		PARAMETER_RT = "Relaxed typography",
		PARAMETER_UD = "User dictionaries",
		PARAMETER_MODEL = "Sentiment model"
	;
	
	/**
	 * Model choices from setModels, replaced by a single empty entry in getParameterTypes while
	 * still null.
	 */
	private String[] models;
	/**
	 * Dictionary ids from setUDs, with the same empty fallback.
	 */
	private String[] uds;
	/**
	 * Parallel to models, holding ids only for non-private models and null elsewhere.
	 */
	private String[] predefined;
	private InputPort input = getInputPorts().createPort("input", ExampleSet.class);
	private OutputPort output = getOutputPorts().createPort("output");
	/**
	 * Gets the input object, while output gets the clone with the five added attributes.
	 */
	private OutputPort original = getOutputPorts().createPort("original");
	/**
	 * These are read when the operator is built, and only setModels and setUDs use them;
	 * getParameterTypes reads the key again. doWork reads its own copies, so later preference
	 * changes still apply.
	 */
	String
		server = ParameterService.getParameterValue("GalleDex.url"),
		license = ParameterService.getParameterValue("GalleDex.token")
	;
	
	public SentimentOperator(OperatorDescription description) {
		super(description);
		
		// Flags the process at design time when the attribute chosen in the Attribute parameter is
		// not in the incoming metadata.
		input.addPrecondition(
				new AttributeSetPrecondition(this.input,
						AttributeSetPrecondition.getAttributesByParameter(this, new String[] {PARAMETER_ATTRIBUTE}))
		);
		// Passes input metadata to output and appends the five planned columns, so downstream
		// operators can use them before running.
		getTransformer().addRule(
			new PassThroughRule(this.input, this.output, false) {
				public MetaData modifyMetaData(MetaData metaData) {
					if (metaData instanceof ExampleSetMetaData) {
						ExampleSetMetaData md = (ExampleSetMetaData) metaData;
						try {
							String attribute = getParameterAsString(PARAMETER_ATTRIBUTE);
							if(attribute.length() > 0){
								// Names and types here must match those created in doWork, or the
								// metadata would disagree with the real output.
								AttributeMetaData amd = new AttributeMetaData("polarity(" + attribute + ")", Ontology.NOMINAL);
								md.addAttribute(amd);

								amd = new AttributeMetaData("confidence(" + attribute + ")", Ontology.NUMERICAL);
								md.addAttribute(amd);

								amd = new AttributeMetaData("agreement(" + attribute + ")", Ontology.NOMINAL);
								md.addAttribute(amd);
								
								amd = new AttributeMetaData("subjectivity(" + attribute + ")", Ontology.NOMINAL);
								md.addAttribute(amd);
								
								amd = new AttributeMetaData("irony(" + attribute + ")", Ontology.NOMINAL);
								md.addAttribute(amd);
							}
						} catch (UndefinedParameterError e) {
						}
						return md;
					}else{
						return metaData;
					}
				}
			}
		);
		// The original port forwards input metadata with nothing added.
		getTransformer().addPassThroughRule(this.input, this.original);
	}

	public void doWork() throws OperatorException {
		String
		attribute = getParameterAsString(PARAMETER_ATTRIBUTE),
		inputLanguage = getParameterAsString(PARAMETER_INPUTLANGUAGE),
		ud = getParameterAsString(PARAMETER_UD),
		model = getParameterAsString(PARAMETER_MODEL)
		;
		boolean 
			uw = getParameterAsBoolean(PARAMETER_UW),
			rt = getParameterAsBoolean(PARAMETER_RT)
		;	
		
		String
		server = ParameterService.getParameterValue("GalleDex.url"),
		license = ParameterService.getParameterValue("GalleDex.token");
		logNote("Targeted server --> " + server);
		// Reports only whether a key exists, never its value.
		logNote("License key --> " + (license != null ? "set" : "not set"));		
		
		// exampleSetOriginal goes out on original; the clone exampleSet receives the new
		// attributes and goes out on output.
		ExampleSet 
			exampleSetOriginal = input.getData(ExampleSet.class),
			exampleSet = (ExampleSet) exampleSetOriginal.clone()
		;
		Attributes attributes = exampleSet.getAttributes();
		
		// Adding atributes to the new example set
		Attribute attr = AttributeFactory.createAttribute("polarity(" + attribute + ")", Ontology.NOMINAL);
		exampleSet.getExampleTable().addAttribute(attr);
		attributes.addRegular(attr);
		
		attr = AttributeFactory.createAttribute("confidence(" + attribute + ")", Ontology.NUMERICAL);
		exampleSet.getExampleTable().addAttribute(attr);
		attributes.addRegular(attr);
		
		attr = AttributeFactory.createAttribute("agreement(" + attribute + ")", Ontology.NOMINAL);
		exampleSet.getExampleTable().addAttribute(attr);
		attributes.addRegular(attr);
		
		attr = AttributeFactory.createAttribute("subjectivity(" + attribute + ")", Ontology.NOMINAL);
		exampleSet.getExampleTable().addAttribute(attr);
		attributes.addRegular(attr);
		
		attr = AttributeFactory.createAttribute("irony(" + attribute + ")", Ontology.NOMINAL);
		exampleSet.getExampleTable().addAttribute(attr);
		attributes.addRegular(attr);
		
		logNote("Starting analysis...");
		
		long requests = 0;
		
		Iterator <Example> iter = exampleSet.iterator();
		while(iter.hasNext()) {
			Example example = iter.next();
			requests++;
			// Logs progress every ten examples, e.g. "30/57 examples sent...".
			if(requests%10 == 0){
				logNote(requests+"/" + exampleSet.size() + " examples sent...");
			}
			// Checks that the selected attribute exists and holds a value
			try{
				URLEncoder.encode(example.getNominalValue(exampleSet.getAttributes().get(attribute)), "UTF-8");
			}catch(Exception e){
				// The encoded text is not used; any exception raised while reading the attribute
				// stops the run here, before the request.
				throw new OperatorException("Invalid attribute.");
			}
			try {
				// "ud" is encoded too; the service decodes the pipes between dictionary names.
				// Without a key an empty one is sent, which the service answers with code 100.
				// Common.apiCall adds the source tag itself.
				JSONObject json = Common.apiCall(server+"/sentiment-2.1", 
						"key=" + URLEncoder.encode(license != null ? license : "", "UTF-8") + 
						"&lang=" + URLEncoder.encode(inputLanguage, "UTF-8") + 
						"&txt=" + URLEncoder.encode(example.getNominalValue(exampleSet.getAttributes().get(attribute)), "UTF-8") +
						"&txtf=markup" + 
						"&uw=" + (uw ? "y" : "n") + 
						"&rt=" + (rt ? "y" : "n") + 
						"&ud=" + URLEncoder.encode(ud != null ? ud : "", "UTF-8") +
						"&model=" + URLEncoder.encode(model, "UTF-8"));
											
				// An OperatorException thrown here is caught below and rewrapped with the "API
				// Engine error" prefix.
				if (!"0".equals(json.getJSONObject("status").getString("code"))){
					throw new OperatorException(json.getJSONObject("status").getString("msg"));
				}else{
					// getString and getDouble throw when the reply lacks a field, so one
					// incomplete reply ends the whole run through the catch below.
					example.setValue(attributes.get("polarity(" + attribute + ")"), json.getString("score_tag"));
					// Confidence is the only numerical field; the other four are stored as nominal
					// text.
					example.setValue(attributes.get("confidence(" + attribute + ")"), json.getDouble("confidence"));
					example.setValue(attributes.get("agreement(" + attribute + ")"), json.getString("agreement"));
					example.setValue(attributes.get("subjectivity(" + attribute + ")"), json.getString("subjectivity"));
					example.setValue(attributes.get("irony(" + attribute + ")"), json.getString("irony"));
				}
			} catch (Exception e) {
				// Wraps any failure in the request or reply handling into a single
				// OperatorException carrying the original message.
				throw new OperatorException("API Engine error: " + e.getMessage() + ".");
			}
		}	
		
		this.output.deliver(exampleSet);
		this.original.deliver(exampleSetOriginal);
		
		logNote("Finished!");
	}
	
	/**
	 * Runs only when a license key is set. Private models are listed as "id_language", other
	 * models as "id", and that text is sent unchanged as the model parameter. Errors are only
	 * logged, and an empty or missing list is skipped, so models keeps its previous value.
	 */
	public void setModels() throws UnsupportedOperationException  {
		if(this.license != null){
			try {
				JSONObject models_json = Common.apiCall(this.server+"/sentiment-manager-2.0", 
					"key=" + URLEncoder.encode(this.license, "UTF-8") + 
					"&op=list");
					
					
				JSONArray values = models_json.optJSONArray("model_list");

				if(values != null){
					if(values.length() > 0){
						models = new String[values.length()];
						predefined = new String[values.length()];
						for(int i = 0 ; i < values.length() ; i++){
							if(values.getJSONObject(i).getString("access").equals("private")){
								models[i] = values.getJSONObject(i).getString("id") + "_" + values.getJSONObject(i).getString("language");
							}else{
								models[i] = values.getJSONObject(i).getString("id");
								predefined[i] = values.getJSONObject(i).getString("id");
							}
						}
					}
				}
				
			} catch (Exception e) {
				logNote(e.getMessage());
			}
		}
	}
	
	/**
	 * Like setModels, but for dictionary ids: it needs a key, keeps the previous uds when the
	 * service returns an empty or absent list, and only logs errors, including the exception
	 * apiCall raises when the key is rejected.
	 */
	public void setUDs() throws UnsupportedOperationException {
		if(this.license != null){
			try {
				JSONObject dictionaries_json = Common.apiCall(this.server+"/dictionary-manager-2.0", 
					"key=" + URLEncoder.encode(this.license, "UTF-8") + 
					"&op=list");
					
					
				JSONArray values = dictionaries_json.optJSONArray("dictionary_list");

				if(values != null){
					if(values.length() > 0){
						uds = new String[values.length()];
						for(int i = 0 ; i < values.length() ; i++){
							uds[i] = values.getJSONObject(i).getString("id");
						}
					}
				}
				
			} catch (Exception e) {
				logNote(e.getMessage());
			}
		}
	}
	
	/**
	 * Each call asks the service for the dictionary and model lists when a key is set, so the
	 * offered choices follow the current key.
	 */
	@Override
	public List<ParameterType> getParameterTypes(){
		List<ParameterType> types = super.getParameterTypes();
		
		// Re-reading the key lets a key entered in the preferences after construction take effect;
		// the server field keeps its value from construction.
		license = ParameterService.getParameterValue("GalleDex.token");
		setUDs();
		if(uds == null)
			uds = new String[] {""};
		
		
		setModels();
		// The fallback keeps models non-null so models[0] below always has a value to use as the
		// default.
		if(models == null)
			models = new String[] {""};
		
		types.add(new ParameterTypeAttribute(
			PARAMETER_ATTRIBUTE, "The attribute that contains the text to process.", this.input,
			false, false));

		// Language codes are fixed, default "en", and not editable, so no other code can be
		// entered.
		ParameterType type = new ParameterTypeStringCategory(
				PARAMETER_INPUTLANGUAGE, "Language of the text.",
				new String[] {"en","es","fr","it","pt","ca"},
				"en",
				false
			);
			type.setOptional(false);
			type.setExpert(false);
			types.add(type);

			// Not editable, so only listed models, or the empty fallback, can be chosen.
			type = new ParameterTypeStringCategory(
					PARAMETER_MODEL, "Sentiment model to use. The values available will appear once the license key is correctly set in the Settings>Preferences section.",
					models,
					models[0],
					false
				);
				type.setExpert(false);
				types.add(type);
				
			// Editable with an empty default, which lets users type several dictionary names
			// joined by pipes.
			type = new ParameterTypeStringCategory(
					PARAMETER_UD, "User dictionaries to use in the request, separated by pipes (|)",
					uds,
					"",
					true
				);
				type.setExpert(false);
				types.add(type);
				
		// Both flags default to off and are sent as "y" or "n" in each request.
		types.add(new ParameterTypeBoolean(
			PARAMETER_UW, "Smart detection of unknown words.",
			false,
			false));
		
		types.add(new ParameterTypeBoolean(
			PARAMETER_RT, "Deal with relaxed (informal) typography.",
			false,
			false));
		
		return types;
	}
	
}
