/*
 * Runs a topic-extraction web service on one text attribute of each example and adds a column for
 * each entity or concept it returns. doWork reads the parameters and rejects unsupported setups.
 * It then clones the input, sends one request per example, and filters the returned entities and
 * concepts by semantic type before handing each kept form to Common.addValue. The names gathered
 * in outputAttributes feed the metadata rule built in the constructor, so the output metadata
 * lists new columns only after doWork has run. getParameterTypes calls setUDs to fill the
 * user-dictionary choices from the service.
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
import com.rapidminer.parameter.ParameterTypeStringCategory;
import com.rapidminer.parameter.UndefinedParameterError;
import com.rapidminer.tools.Ontology;
import com.rapidminer.tools.ParameterService;

import java.net.URLEncoder;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopicsOperator extends Operator {

    /**
     * Key of the attribute whose nominal value is sent as the text of every request.
     */
    public static final String PARAMETER_ATTRIBUTE = "Attribute";
    
    public static final String PARAMETER_INPUTLANGUAGE = "Text language";
    
    public static final String PARAMETER_OUTPUTLANGUAGE = "Output language";
    
    /**
     * Sent as uw=y or uw=n.
     */
    public static final String PARAMETER_UW = "Unknown words";
    
    /**
     * Sent as rt=y or rt=n.
     */
    public static final String PARAMETER_RT = "Relaxed typography";
    
    /**
     * Sent URL-encoded as ud; the parameter description asks for names separated by pipes.
     */
    public static final String PARAMETER_UD = "User dictionaries";
    
    public static final String PARAMETER_ENTITIES = "Extract entities";
    
    public static final String PARAMETER_CONCEPTS = "Extract concepts";
    
    /**
     * Each Detect flag keeps results whose type starts with the matching "Top>" prefix. The
     * other-types flag covers every remaining "Top>" type except Numex, Timex and Unit.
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
     * Passed to Common.addValue together with each relevance.
     */
    public static final String PARAMETER_WEIGHTS = "Keep weights";

    private InputPort input;
    private OutputPort output;
    private OutputPort original;
    
    /**
     * Service base URL and key, taken from the global settings and read again in doWork so later
     * setting changes apply to the next run; setUDs uses whichever values were stored last.
     */
    String server;
    String license;
    
    /**
     * Column names collected during doWork. This is null until the first run, so at design time
     * the metadata rule adds nothing.
     */
    private Set<String> outputAttributes;
    
    /**
     * Dictionary ids offered as user-dictionary choices. This stays null when there is no key or
     * listing fails, and getParameterTypes then puts in a single empty choice.
     */
    private String[] uds;

    /**
     * Server URL and token are read here for parameter setup and read again in doWork; the token
     * is also read again in getParameterTypes.
     */
    public TopicsOperator(OperatorDescription description) {
        super(description);
        input = getInputPorts().createPort("input", ExampleSet.class);
        output = getOutputPorts().createPort("output");
        original = getOutputPorts().createPort("original");
        server = ParameterService.getParameterValue("GalleDex.url");
        license = ParameterService.getParameterValue("GalleDex.token");
        // Requires the attribute chosen in the Attribute parameter to be present in the incoming
        // metadata.
        input.addPrecondition(new AttributeSetPrecondition(input, AttributeSetPrecondition.getAttributesByParameter(this, new String[] {PARAMETER_ATTRIBUTE})));
        // Output metadata is the input metadata plus one numerical attribute per name currently in
        // outputAttributes.
        getTransformer().addRule(new ExampleSetPassThroughRule(input, output, SetRelation.EQUAL) {
            @Override
            public ExampleSetMetaData modifyExampleSet(ExampleSetMetaData metaData) throws UndefinedParameterError {
                if (outputAttributes != null) {
                for (String value : outputAttributes) {
                    metaData.addAttribute(new AttributeMetaData(value, Ontology.NUMERICAL));}
                }
                return metaData;
            }
        });
        // The original port mirrors the input metadata unchanged.
        getTransformer().addPassThroughRule(input, original);
    }

    @Override
    public void doWork() throws OperatorException {
        String attribute = getParameterAsString(PARAMETER_ATTRIBUTE);
        String inputLanguage = getParameterAsString(PARAMETER_INPUTLANGUAGE);
        String outputLanguage = getParameterAsString(PARAMETER_OUTPUTLANGUAGE);
        boolean uw = getParameterAsBoolean(PARAMETER_UW);
        boolean rt = getParameterAsBoolean(PARAMETER_RT);
        String ud = getParameterAsString(PARAMETER_UD);
        boolean entities = getParameterAsBoolean(PARAMETER_ENTITIES);
        boolean concepts = getParameterAsBoolean(PARAMETER_CONCEPTS);
        /*Ontological information*/
        boolean person = getParameterAsBoolean(PARAMETER_ONTOLOGYPERSON);
        boolean location = getParameterAsBoolean(PARAMETER_ONTOLOGYLOCATION);
        boolean organization = getParameterAsBoolean(PARAMETER_ONTOLOGYORGANIZATION);
        boolean product = getParameterAsBoolean(PARAMETER_ONTOLOGYPRODUCT);
        boolean event = getParameterAsBoolean(PARAMETER_ONTOLOGYEVENT);
        boolean livingthing = getParameterAsBoolean(PARAMETER_ONTOLOGYLIVINGTHING);
        boolean id = getParameterAsBoolean(PARAMETER_ONTOLOGYID);
        boolean process = getParameterAsBoolean(PARAMETER_ONTOLOGYPROCESS);
        boolean othertypes = getParameterAsBoolean(PARAMETER_ONTOLOGYOTHER);
        /*Keep weights*/
        boolean weights = getParameterAsBoolean(PARAMETER_WEIGHTS);
        // Stop if concepts are requested for a Nordic Pack language, where they are not yet supported
        String[] nordicpack = {"da","sv","no","fi"};
        // Example: text language "sv" with concepts on throws here, before the input is read or
        // any request is sent; with concepts off, these languages go ahead.
        for (String lang : nordicpack) {
        	if (inputLanguage.equals(lang) && concepts)
        		throw new OperatorException("Oops... concepts are yet not supported for Nordic Pack, please check current supported functionalities at www.galledex.com > Documentation > Supported Languages.");
        }
        server = ParameterService.getParameterValue("GalleDex.url");
        license = ParameterService.getParameterValue("GalleDex.token");
        logNote("Targeted server --> " + server);
        // Logs only whether a key exists, never its value.
        logNote("License key --> " + (license != null ? "configured" : "missing"));
        ExampleSet exampleSetOriginal = input.getData(ExampleSet.class);
        // Working on a clone lets the original port deliver the input unchanged while new columns
        // are added to the copy.
        ExampleSet exampleSet = (ExampleSet) exampleSetOriginal.clone();
        // Stop if no topic type has been selected
        if(!entities && !concepts) throw new OperatorException("No topics have been selected.");
        // Init and log the current configuration
        long requests = 0;
        // A TreeSet keeps the names sorted and unique, so a form found in many examples yields one
        // column name. It is reset here so names from a previous run do not reach this run's
        // metadata.
        outputAttributes = new TreeSet<>();
        // For each example, the counter logs progress at every tenth example (10, 20, …). Any
        // exception while reading or URL-encoding the text becomes "Invalid attribute.". One
        // request is then sent with tt built from the two switches: entities on and concepts off
        // gives "e", both on gives "ec".
        logNote("Starting analysis...");
        // Iterate all the text documents
        for (Example example : exampleSet) {
            // log in console
            if (++requests % 10 == 0) logNote(requests + "/" + exampleSet.size() + " examples processed...");
            // Check that the attribute value can be read and encoded
            try {URLEncoder.encode(example.getNominalValue(exampleSet.getAttributes().get(attribute)), "UTF-8");}
            catch (Exception e) { throw new OperatorException("Invalid attribute.");}

    	    // Build the request
    	    try {
                // tt is "e", "c" or "ec" according to the two switches. Both being off was already
                // rejected, so tt is never empty. A null dictionary setting is sent as an empty
                // ud, and a missing key as an empty key, which the service answers with code 100.
                JSONObject json = Common.apiCall(server+"/topics-2.0",
        	        "key=" + URLEncoder.encode(license != null ? license : "", "UTF-8") +
        	    	"&lang=" + URLEncoder.encode(inputLanguage, "UTF-8")+
					"&ilang=" + URLEncoder.encode(outputLanguage, "UTF-8")+
					"&tt=" + URLEncoder.encode((entities ? "e" : "") + (concepts ? "c" : ""), "UTF-8")+
					"&txt=" + URLEncoder.encode(example.getNominalValue(exampleSet.getAttributes().get(attribute)), "UTF-8")+
					"&txtf=markup"+
					"&uw=" + ( uw ? "y" : "n")+
					"&rt=" + ( rt ? "y" : "n")+
					"&ud=" + URLEncoder.encode( ud != null ? ud : "", "UTF-8")
				);

                // Parse the response
                if (entities) {
                
				// optJSONArray returns null when entity_list is absent, so a reply without it
				// simply adds no entities.
				JSONArray values = json.optJSONArray("entity_list");
				if (values != null && values.length() > 0) {
					for(int i = 0; i < values.length(); i++) {
						
						double relevance = values.getJSONObject(i).getDouble("relevance");
						String form=values.getJSONObject(i).getString("form");
						// Types are compared by prefix, so a deeper type under "Top>Location"
						// counts as Location.
						String type=values.getJSONObject(i).getJSONObject("sementity").getString("type");
						/* Check ontological filter */
						if((type.startsWith("Top>Person") && person) || (type.startsWith("Top>Location") && location) || (type.startsWith("Top>Organization") && organization) || 
								(type.startsWith("Top>Product") && product) || (type.startsWith("Top>Event") && event) || (type.startsWith("Top>LivingThing") && livingthing) || 
								(type.startsWith("Top>Id") && id) || (type.startsWith("Top>Process") && process)) {
							// The "ent_" prefix keeps an entity apart from a concept with the same
							// form, e.g. "ent_Paris" and "con_Paris".
							Common.addValue("ent_"+form, relevance, weights, outputAttributes, exampleSet, example);
						} else if(type.startsWith("Top>") && othertypes && !type.startsWith("Top>Person") && !type.startsWith("Top>Location") && !type.startsWith("Top>Organization") && 
								!type.startsWith("Top>Product") && !type.startsWith("Top>Event") && !type.startsWith("Top>LivingThing") && !type.startsWith("Top>Id") && 
								!type.startsWith("Top>Process") && !type.startsWith("Top>Numex") && !type.startsWith("Top>Timex") && !type.startsWith("Top>Unit")) {
							// Reached only when the other-types flag is on and the type lies under
							// "Top>" but under none of the eight selectable prefixes, nor Numex,
							// Timex or Unit. Those three are therefore never added. A type under a
							// listed prefix whose flag is off is dropped here rather than counted
							// as other.
							Common.addValue("ent_"+form, relevance, weights, outputAttributes, exampleSet, example);
						}
					}
				}
                }
				
                if (concepts) {
                
				// Unlike entity_list, getJSONArray throws when concept_list is absent, and the
				// catch below then ends the run.
				JSONArray values = json.getJSONArray("concept_list");
				if (values.length() > 0) {
					for(int i = 0; i < values.length(); i++) { 
						
						double relevance = values.getJSONObject(i).getDouble("relevance");
						String form=values.getJSONObject(i).getString("form");
						String type=values.getJSONObject(i).getJSONObject("sementity").getString("type");
						/* Filter concepts according to the ontological information selected */
						if((type.startsWith("Top>Person") && person) || (type.startsWith("Top>Location") && location) || (type.startsWith("Top>Organization") && organization) || 
								(type.startsWith("Top>Product") && product) || (type.startsWith("Top>Event") && event) || (type.startsWith("Top>LivingThing") && livingthing) || 
								(type.startsWith("Top>Id") && id) || (type.startsWith("Top>Process") && process)) {
							// Concept columns use the "con_" prefix; the filtering matches the
							// entity branch.
							Common.addValue("con_"+form, relevance, weights, outputAttributes, exampleSet, example);
						} else if(type.startsWith("Top>") && othertypes && !type.startsWith("Top>Person") && !type.startsWith("Top>Location") && !type.startsWith("Top>Organization") && 
								!type.startsWith("Top>Product") && !type.startsWith("Top>Event") && !type.startsWith("Top>LivingThing") && !type.startsWith("Top>Id") && 
								!type.startsWith("Top>Process") && !type.startsWith("Top>Numex") && !type.startsWith("Top>Timex") && !type.startsWith("Top>Unit")) {
							Common.addValue("con_"+form, relevance, weights, outputAttributes, exampleSet, example);
						}
					}
				}
                }
				
		    } catch (Exception e) {
                // A failure in the call or parsing for any single example stops the whole run, and
                // nothing is delivered.
                throw new OperatorException("API Engine error: " + e.getMessage());
            }
        }
        // Deliver the results
        getTransformer().transformMetaData();
        // transformMetaData runs after the loop so the pass-through rule sees the names collected
        // in this run.
        output.deliver(exampleSet);
        original.deliver(exampleSetOriginal);
        logNote("Finished!");
    }
    
    /**
     * Stores the id of each dictionary the service lists for the key, and does nothing without a
     * key. Failures are only logged. An empty or missing list leaves uds as it was, so ids from an
     * earlier call can remain.
     */
    public void setUDs() throws UnsupportedOperationException {
    	if (license != null) {
			try {
				JSONObject dictionaries_json = Common.apiCall(server+"/dictionary-manager-2.0",
						"key=" + URLEncoder.encode(license, "UTF-8") +
						"&op=list");
				JSONArray values = dictionaries_json.optJSONArray("dictionary_list");
				if (values != null && values.length() > 0) {
					uds = new String[values.length()];
					for(int i = 0; i < values.length(); i ++)
						uds[i] = values.getJSONObject(i).getString("id");
				}
			} 
			catch (Exception e) {logNote(e.getMessage());}
		}
    }


    /**
     * Reads the key again and asks the service for dictionaries each time the parameter types are
     * built, so this method makes a network call.
     */
    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        // Get the user dictionaries from the API Engine
        license = ParameterService.getParameterValue("GalleDex.token");
        setUDs();
        // The fallback gives a single empty choice, matching the empty default of the dictionary
        // parameter.
        if (uds == null)
            uds = new String[] { "" };
        // Create the parameter fields
        types.add(new ParameterTypeAttribute(PARAMETER_ATTRIBUTE, "The attribute that contains the text to process.", input, false, false));
        // Among these codes, "da", "sv", "no" and "fi" are the ones doWork rejects when concepts
        // are on.
        ParameterType type = new ParameterTypeStringCategory(PARAMETER_INPUTLANGUAGE, "Language of the text to be processed. 'Nordic pack' languages are yet partially supported. To check the current situation here: www.galledex.com/developer/documentation/supported-languages.", new String[] { "en", "es", "fr", "it", "pt", "ca", "da", "sv", "no", "fi" }, "en", false);
        type.setExpert(false);
        type.setOptional(false);
        types.add(type);
        type = new ParameterTypeStringCategory(PARAMETER_OUTPUTLANGUAGE, "Output language.", new String[] { "en", "es", "fr", "it", "pt", "ca", "da", "sv", "no", "fi" }, "en", false);
        type.setOptional(false);
        type.setExpert(false);
        types.add(type);
        types.add(new ParameterTypeBoolean(PARAMETER_UW, "Smart detection of unknown words.", false, false));
        types.add(new ParameterTypeBoolean(PARAMETER_RT, "Deal with relaxed (informal) typography.", false, false));
        // The last argument makes the category editable, so pipe-separated combinations can be
        // typed besides the listed ids.
        type = new ParameterTypeStringCategory(PARAMETER_UD, "User dictionaries to use in the request, separated by pipes (|)", uds, "", true);
        type.setExpert(false);
        types.add(type);
        // Entities and concepts both default to on; turning both off makes doWork throw before any
        // request.
        types.add(new ParameterTypeBoolean(PARAMETER_ENTITIES, "Select whether extract entities or not.", true, false));
        types.add(new ParameterTypeBoolean(PARAMETER_CONCEPTS, "Select whether extract concepts or not.", true, false));
        // All type flags default to on and are marked as expert parameters.
        types.add(new ParameterTypeBoolean(PARAMETER_ONTOLOGYPERSON, "Detect PERSON type.", true, true));
        types.add(new ParameterTypeBoolean(PARAMETER_ONTOLOGYLOCATION, "Detect LOCATION type.", true, true));
        types.add(new ParameterTypeBoolean(PARAMETER_ONTOLOGYORGANIZATION, "Detect ORGANIZATION type.", true, true));
        types.add(new ParameterTypeBoolean(PARAMETER_ONTOLOGYPRODUCT, "Detect PRODUCT type.", true, true));
        types.add(new ParameterTypeBoolean(PARAMETER_ONTOLOGYEVENT, "Detect EVENT type.", true, true));
        types.add(new ParameterTypeBoolean(PARAMETER_ONTOLOGYLIVINGTHING, "Detect LIVING_THING type.", true, true));
        types.add(new ParameterTypeBoolean(PARAMETER_ONTOLOGYID, "Detect ID type.", true, true));
        types.add(new ParameterTypeBoolean(PARAMETER_ONTOLOGYPROCESS, "Detect PROCESS type.", true, true));
        types.add(new ParameterTypeBoolean(PARAMETER_ONTOLOGYOTHER, "Detect other types.", true, true));
        // Defaults to off, so by default each kept form is stored as presence rather than
        // relevance.
        types.add(new ParameterTypeBoolean(PARAMETER_WEIGHTS, "If true, keep weights in attribute values. If false, use boolean model with purely binary weights: "
                + " present (1) or absent (0).", false, false));
        return types;
    }
}
