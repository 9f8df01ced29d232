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
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class contains the method for the categorization operator 
 * which involves a call to GalleDex Text Classification service .
 * 
 */
public class ClassOperator extends Operator {

	/** The parameter name for the atribute to be processed. */
	public static final String PARAMETER_ATTRIBUTE = "Attribute";

	/** The parameter name for the categorization model. */
	public static final String PARAMETER_MODEL = "Model";
	
	/** The parameter name for keeping the relevance value of the category. */
	public static final String PARAMETER_WEIGHTS = "Keep weights";
	
	/**
	 * Filled by setModels. predefined holds only public model ids, with null in the slots of
	 * private models and of the two IAB entries.
	 */
	private String[] models;
	private String[] predefined;


	// initializing input and output ports
	private InputPort input = getInputPorts().createPort("input",ExampleSet.class);
	private OutputPort output = getOutputPorts().createPort("output");
	private OutputPort original = getOutputPorts().createPort("original");
	/**
	 * Names of the category attributes added in the last run. The metadata rule reads this set, so
	 * no category attributes are announced until doWork has run.
	 */
	private Set<String> outputAttributes;
	
	String server = ParameterService.getParameterValue("GalleDex.url");
	String license = ParameterService.getParameterValue("GalleDex.token");

	public ClassOperator(OperatorDescription description) {
		super(description);

		input.addPrecondition(new AttributeSetPrecondition(input,
				AttributeSetPrecondition
						.getAttributesByParameter(this, PARAMETER_ATTRIBUTE),new String[0]));
		
		// Adds one numerical attribute per category seen; the categories are known only after the
		// requests are made.
		getTransformer().addRule(
				new ExampleSetPassThroughRule(input,output, SetRelation.EQUAL) {
					@Override
					public ExampleSetMetaData modifyExampleSet(
							ExampleSetMetaData metaData)
							throws UndefinedParameterError {
						if (outputAttributes!=null)
							for (String value : outputAttributes)
								metaData.addAttribute(new AttributeMetaData(value, Ontology.NUMERICAL));
						return metaData;
					}
					
				});
		getTransformer().addPassThroughRule(input, original);

	}

	/**
	 * This method is in charge of making the actual web service calls and 
	 * writing the results to the attributes of the example set.
	 */
	public void doWork() throws OperatorException {
		
		// we save in local variables all the parameters set by the user
		String attribute = getParameterAsString(PARAMETER_ATTRIBUTE);
		String model = getParameterAsString(PARAMETER_MODEL);
		boolean weights = getParameterAsBoolean(PARAMETER_WEIGHTS);

		// retrieve license key and server type
		String server = ParameterService.getParameterValue("GalleDex.url");
		String license = ParameterService.getParameterValue("GalleDex.token");
		

		// notify user of seting values
		logNote("Targeted server --> " + server);
		logNote("License key --> " + (license != null ? license.substring(0, license.length()/4) + "..." : "not set"));
		
		// get example set
		ExampleSet exampleSetOriginal = input.getData(ExampleSet.class);
		// Cloned so the category attributes do not appear on the original port. Below, dropping
		// three characters turns "mymodel_en" into "mymodel", so the suffix is taken as an
		// underscore plus a two-letter code.
		ExampleSet exampleSet = (ExampleSet) exampleSetOriginal.clone();
		// private models carry a language suffix that is stripped before the request; without a
		// model list the model is sent as it is
		if (!model.equals("IAB_es") && ! model.equals("IAB_en") && predefined != null && ! Arrays.asList(predefined).contains(model))
			model = model.substring(0, model.length() - 3);
		
		long requests = 0;
		// A fresh sorted set for each run, so the metadata lists only this input's categories, in
		// name order.
		outputAttributes = new TreeSet<String>();
		
		logNote("Starting analysis...");
		// For all examples.
		for (Example example : exampleSet) {
			
			// warns of progress on the analysis every 10 examples
			if (++requests % 10 == 0) {
				logNote(requests + "/" + exampleSet.size() + " examples processed...");
			}

			// if the attribute does not exist, stop machine and throw error
			try {
				URLEncoder.encode(example.getNominalValue(exampleSet.getAttributes().get(attribute)), "UTF-8");
			} catch (Exception e) {
				throw new OperatorException("Invalid attribute.");
			}
			// will make an API call for each example
			try {
				JSONObject json = Common.apiCall(
						server + "/class-1.1",
						"key=" + URLEncoder.encode(license != null ? license : "", "UTF-8")
						+ "&model=" + URLEncoder.encode(model, "UTF-8") 
						+ "&txt=" + URLEncoder.encode(
									example.getNominalValue(exampleSet.getAttributes().get(attribute)), "UTF-8"));
				
				JSONArray values = json.optJSONArray("category_list");

				// for each category extracted, check the score and retrieve it to update the Example object
				if (values != null && values.length() > 0) {

					for (int i = 0; i < values.length(); i++) {
						
						// add the possible categories to the dataset
						double relevance = values.getJSONObject(i).getDouble("relevance");
						String code = values.getJSONObject(i).getString("code");
						Common.addValue(code, relevance, weights, outputAttributes, exampleSet, example);
					}
					
				}
				
			} catch (Exception e) {
				throw new OperatorException("API Engine error: "
						+ e.getMessage() + ".");
			}

		}
		
		// Re-runs the metadata rules so the categories just collected appear in the port metadata.
		getTransformer().transformMetaData();
		
		// deliver the ExampleSet to the output
		output.deliver(exampleSet);
		original.deliver(exampleSetOriginal);
		logNote("Finished!");
	}

	/**
	 * This method is in charge of populating the list of 'Model' param
	 * with the names of all the available models for this key and service
	 */
	public void setModels() throws UnsupportedOperationException {
		String method = "/class-manager-2.0";
		if (license!=null){
			try {
				JSONObject models_json = Common.apiCall(server + method,"key="+ URLEncoder.encode(license, "UTF-8")+"&op="+URLEncoder.encode("list", "UTF-8"));
				
				JSONArray values = models_json.optJSONArray("model_list", new JSONArray());
				// Two extra slots for "IAB_es" and "IAB_en", appended after the listed models.
				// doWork sends these two without stripping a suffix.
				models = new String[values.length() + 2];
				predefined = new String[values.length() + 2];
				
				if (values != null && values.length() > 0) {

					for (int i = 0; i < values.length(); i++) {
						
						if (values.getJSONObject(i).getString("access").equals("private")){
							models[i] = values.getJSONObject(i).getString("id") + "_" + values.getJSONObject(i).getString("language");
						}
						else{
							models[i] = values.getJSONObject(i).getString("id");
							predefined[i] = values.getJSONObject(i).getString("id");
						}
					}
	
				}
				models[values.length()] = "IAB_es";
				models[values.length()+1] = "IAB_en";


			} catch (Exception e) {
				logNote(e.getMessage());
			}

		}
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		
		license = ParameterService.getParameterValue("GalleDex.token");
		setModels();
		// The single empty entry keeps models[0] valid as a default when nothing could be listed.
		if (models==null) models = new String[]{""};
		
		ParameterType type;
		
		types.add(new ParameterTypeAttribute(PARAMETER_ATTRIBUTE,
				"The attribute that contains the text to process.", input,
				false, false));
		type = (new ParameterTypeStringCategory(PARAMETER_MODEL,
				"Classification model to use. The values available will appear once the license "
						+ " key is correctly set in the Settings>Preferences section.", models,
				models[0], false));
		type.setOptional(false);
		type.setExpert(false);
		types.add(type);
		// Off by default, which gives 1.0 for every category found.
		types.add(new ParameterTypeBoolean(PARAMETER_WEIGHTS,
				"If true, keep weights in attribute values. If false, use boolean model with purely binary weights: present (1) or absent (0).",
				false, false));
		return types;
	}
}
