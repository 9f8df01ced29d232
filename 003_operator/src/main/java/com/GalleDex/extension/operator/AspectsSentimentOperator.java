/*
 * Adds one text attribute to a copy of an example set that lists, for each example, the concepts
 * and entities a remote sentiment service found in the chosen text attribute, each with its score
 * tag. The constructor registers a precondition and metadata rules so the new column is visible
 * before the process runs. doWork sends one POST per example through Common.apiCall and writes the
 * joined result, delivering the copy on output and the input object on original. getParameterTypes
 * reloads the license key and then calls setUDs and setModels, so the dictionary and model lists
 * are filled before the category parameters that offer them are built.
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AspectsSentimentOperator extends Operator {
	public static final String
		PARAMETER_ATTRIBUTE = "Attribute",
		PARAMETER_INPUTLANGUAGE = "Text language",
		PARAMETER_UW = "Unknown words",
		PARAMETER_RT = "Relaxed typography",
		PARAMETER_UD = "User dictionaries",
		PARAMETER_MODEL = "Sentiment model",
		PARAMETER_ENTITIES = "Extract entities",
		PARAMETER_CONCEPTS = "Extract concepts"
	;
	
	/**
	 * Choices for the model parameter, filled by setModels; getParameterTypes puts a single empty
	 * choice here while it is still null, so models[0] can serve as the default.
	 */
	private String[] models;
	/**
	 * Dictionary ids for the dictionary parameter, filled by setUDs, with the same single empty
	 * fallback set in getParameterTypes.
	 */
	private String[] uds;
	/**
	 * Parallel to models: holds the id at the position of each non-private model and null at each
	 * private one.
	 */
	private String[] predefined;
	private InputPort input = getInputPorts().createPort("input", ExampleSet.class);
	private OutputPort output = getOutputPorts().createPort("output");
	/**
	 * Receives the object that came in on input, while output receives the clone that carries the
	 * added attribute.
	 */
	private OutputPort original = getOutputPorts().createPort("original");
	/**
	 * These are read when the operator is built, and only setModels and setUDs use them;
	 * getParameterTypes reads the key again. doWork reads its own copies, so preference changes
	 * made later still reach the requests.
	 */
	String
		server = ParameterService.getParameterValue("GalleDex.url"),
		license = ParameterService.getParameterValue("GalleDex.token")
	;
	
	public AspectsSentimentOperator(OperatorDescription description) {
		super(description);
		
		// Makes design-time checks flag the process when the attribute named by the Attribute
		// parameter is absent from the incoming metadata.
		input.addPrecondition(
				new AttributeSetPrecondition(this.input,
						AttributeSetPrecondition.getAttributesByParameter(this, new String[] {PARAMETER_ATTRIBUTE}))
		);
		// Copies input metadata to output and adds the planned column, so later operators can
		// reference it before running; the name built here must match the one created in doWork
		// and looked up when values are written.
		getTransformer().addRule(
			new PassThroughRule(this.input, this.output, false) {
				public MetaData modifyMetaData(MetaData metaData) {
					if (metaData instanceof ExampleSetMetaData) {
						ExampleSetMetaData md = (ExampleSetMetaData) metaData;
						try {
							String attribute = getParameterAsString(PARAMETER_ATTRIBUTE);
							// An empty parameter adds nothing, and an undefined one is swallowed
							// by the catch below, so the metadata still passes through unchanged.
							if(attribute.length() > 0){
								
								AttributeMetaData amd = new AttributeMetaData("Aspect:Sentiment (" + attribute + ")", Ontology.STRING);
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
		// The original port gets the input metadata with no added column.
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
			rt = getParameterAsBoolean(PARAMETER_RT),
			entities = getParameterAsBoolean(PARAMETER_ENTITIES),
			concepts = getParameterAsBoolean(PARAMETER_CONCEPTS)
		;	
		// Both result loops are gated by these flags, so with both off every value would be empty;
		// the run stops before any request is sent.
		if(!entities && !concepts){
			throw new OperatorException("Please, specify at least one group from where to extract the sentiment (entities, concepts or both).");
		}
		
		String
		server = ParameterService.getParameterValue("GalleDex.url"),
		license = ParameterService.getParameterValue("GalleDex.token");
		logNote("Targeted server --> " + server);
		// Only whether a key exists is logged, never the key itself.
		logNote("License key --> " + (license != null ? "set" : "not set"));
				
		// exampleSetOriginal is what goes out on original; exampleSet is the clone that receives
		// the new attribute and goes out on output.
		ExampleSet 
			exampleSetOriginal = input.getData(ExampleSet.class),
			exampleSet = (ExampleSet) exampleSetOriginal.clone()
		;
		Attributes attributes = exampleSet.getAttributes();
		
		// Adding atributes to the new example set
		Attribute attr = AttributeFactory.createAttribute("Aspect:Sentiment (" + attribute + ")", Ontology.STRING);
		// The attribute is registered in the example table so it gets storage, then added to the
		// set's attribute list so it is visible and can be found by name when values are written.
		exampleSet.getExampleTable().addAttribute(attr);
		attributes.addRegular(attr);
				
		logNote("Starting analysis...");
		
		long requests = 0;
		
		Iterator <Example> iter = exampleSet.iterator();
		while(iter.hasNext()) {
			Example example = iter.next();
			requests++;
			// Progress is logged every tenth example, e.g. "10/57 examples sent..." then "20/57
			// ...".
			if(requests%10 == 0){
				logNote(requests+"/" + exampleSet.size() + " examples sent...");
			}
			// Checks that the selected attribute exists and holds a value
			try{
				URLEncoder.encode(example.getNominalValue(exampleSet.getAttributes().get(attribute)), "UTF-8");
			}catch(Exception e){
				// The encoded text is discarded; any failure here ends the run with this message
				// before a request is made.
				throw new OperatorException("Invalid attribute.");
			}
			try {
				// "ud" is encoded too; the service decodes the pipes that separate several
				// dictionaries. Without a key an empty one is sent, which the service answers
				// with code 100. Common.apiCall adds the source tag itself.
				JSONObject json = Common.apiCall(server + "/sentiment-2.1", 
					"key=" + URLEncoder.encode(license != null ? license : "", "UTF-8") +
					"&lang=" + URLEncoder.encode(inputLanguage, "UTF-8") +
					"&txt=" + URLEncoder.encode(example.getNominalValue(exampleSet.getAttributes().get(attribute)), "UTF-8") +
					"&txtf=markup" +
					"&uw=" + (uw ? "y" : "n") +
					"&rt=" + (rt ? "y" : "n") +
					"&ud=" + URLEncoder.encode(ud != null ? ud : "", "UTF-8") +
					"&model=" + URLEncoder.encode(model, "UTF-8"));
				
				if (!"0".equals(json.getJSONObject("status").getString("code"))){
					throw new OperatorException(json.getJSONObject("status").getString("msg"));
				}else{
					// getJSONArray throws when the reply lacks either list, which ends the run
					// through the catch below.
					JSONArray sentiment_concept_list = json.getJSONArray("sentimented_concept_list");
					JSONArray sentiment_entity_list = json.getJSONArray("sentimented_entity_list");
					
					String s = "";
					Set<String> forms = new HashSet<String>();
					// Concepts come first, then entities. A form that was already added is
					// skipped.
					if(sentiment_concept_list.length() > 0 && concepts){
						for(int i = 0 ; i < sentiment_concept_list.length() ; i++){
							String form = sentiment_concept_list.getJSONObject(i).getString("form");
							// Set.add returns false for a form already seen, so when a concept and
							// an entity share the form "price", only the concept's score tag is
							// written.
							if(forms.add(form)){
								// Each kept item adds " form:tag |"; two concepts give " food:P |
								// service:N |".
								s += " " + form + ":" + sentiment_concept_list.getJSONObject(i).getString("score_tag") + " |";
							}
						}
					}
					if(sentiment_entity_list.length() > 0 && entities){
						for(int i = 0 ; i < sentiment_entity_list.length() ; i++){
							String form = sentiment_entity_list.getJSONObject(i).getString("form");
							if(forms.add(form)){
								s += " " + form + ":" + sentiment_entity_list.getJSONObject(i).getString("score_tag") + " |";
							}
						}
					}
					if(s.length() > 0){
						// Cuts the final " |", turning " food:P | service:N |" into " food:P |
						// service:N"; the leading space stays. With nothing found, the empty
						// string is stored.
						s = s.substring(0, s.length()-2);
					}
					example.setValue(attributes.get("Aspect:Sentiment (" + attribute + ")"), s);
				}
			} catch (Exception e) {
				// Every failure in the request or parsing, including the OperatorException above,
				// is rewrapped here, so users see "API Engine error: <message>.".
				throw new OperatorException("API Engine error: " + e.getMessage() + ".");
			}
		}	
		
		this.output.deliver(exampleSet);
		this.original.deliver(exampleSetOriginal);
		
		logNote("Finished!");
	}
	
	/**
	 * Fills the model choices for the parameter dialog, and only does so when a license key is
	 * set. Private models are listed as "id_language", other models as just "id", and that text is
	 * sent unchanged as the model parameter. Errors are only logged, and an empty or missing list
	 * is skipped, so models keeps its previous value.
	 */
	public void setModels() throws UnsupportedOperationException  {
		if(this.license != null){
			try {
				JSONObject models_json = Common.apiCall(this.server + "/sentiment-manager-2.0", 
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
	 * Works like setModels but for dictionary ids: it needs a key, takes the ids in the order the
	 * service lists them, keeps the previous uds when the list is empty or absent, and only logs
	 * failures, including the exception apiCall raises when the key is rejected.
	 */
	public void setUDs() throws UnsupportedOperationException {
		if(this.license != null){
			try {
				JSONObject dictionaries_json = Common.apiCall(this.server + "/dictionary-manager-2.0", 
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
	 * Each call makes up to two list requests to the service, one for dictionaries and one for
	 * models, before it returns the parameter list.
	 */
	@Override
	public List<ParameterType> getParameterTypes(){
		List<ParameterType> types = super.getParameterTypes();
		
		// The key is reloaded so a key entered after construction reaches setUDs and setModels;
		// the server field is not reloaded here.
		license = ParameterService.getParameterValue("GalleDex.token");
		setUDs();
		if(uds == null)
			uds = new String[] {""};
		
		setModels();
		// Without this fallback, models[0] below would fail on a null array when no key is set or
		// the list request failed.
		if(models == null)
			models = new String[] {""};
		
		types.add(new ParameterTypeAttribute(
			PARAMETER_ATTRIBUTE, "The attribute that contains the text to process.", this.input,
			false, false));

		// The language is a fixed list with "en" as default; the final false makes it
		// non-editable, so only these codes can be chosen.
		ParameterType type = new ParameterTypeStringCategory(
				PARAMETER_INPUTLANGUAGE, "Language of the text.",
				new String[] {"en","es","fr","it","pt","ca"},
				"en",
				false
			);
			type.setOptional(false);
			type.setExpert(false);
			types.add(type);
		
			// Not editable, so only models returned by setModels, or the empty fallback, can be
			// selected.
			type = new ParameterTypeStringCategory(
					PARAMETER_MODEL, "Sentiment model to use. The values available will appear once the license  key is correctly set in the Settings>Preferences section.",
					models,
					models[0],
					false
				);
				type.setExpert(false);
				types.add(type);
				
			// Editable with an empty default, so several dictionary names can be typed in, joined
			// by pipes.
			type = new ParameterTypeStringCategory(
					PARAMETER_UD, "User dictionaries to use in the request, separated by pipes (|)",
					uds,
					"",
					true
				);
				type.setExpert(false);
				types.add(type);
				
			types.add(new ParameterTypeBoolean(
				PARAMETER_UW, "Smart detection of unknown words.",
				false,
				false));
			
			types.add(new ParameterTypeBoolean(
				PARAMETER_RT, "Deal with relaxed (informal) typography.",
				false,
				false));
				
			// Both groups default to on, which keeps the check in doWork from failing on a fresh
			// operator.
			types.add(new ParameterTypeBoolean(
				PARAMETER_ENTITIES, "Enable it to extract the entities identified in the text with a certain polarity.",
				true,
				false));
			
			types.add(new ParameterTypeBoolean(
				PARAMETER_CONCEPTS, "Enable it to extract the concepts identified in the text with a certain polarity.",
				true,
				false));
			
			return types;
	}
	
}
