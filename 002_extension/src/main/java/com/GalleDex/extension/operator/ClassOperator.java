/*
 * A host operator that sends the text of one chosen attribute of each example to a remote
 * classification service and adds one numeric attribute per category it returns. doWork reads the
 * parameters, clones the input set and makes one blocking request per example through
 * Common.apiCall. Common.addValue then creates or updates the category columns and records their
 * names in outputAttributes. The metadata rule built in the constructor reads that same set, so it
 * is refreshed by the transformMetaData call after the loop.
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

public class ClassOperator
extends Operator  {
  public final static String PARAMETER_LICENSEKEY = "License Key";
  public final static String PARAMETER_ATTRIBUTE = "Attribute";
  public final static String PARAMETER_MODEL = "Model";
  public final static String PARAMETER_WEIGHTS = "Keep weights";

  private InputPort input = getInputPorts().createPort("input", ExampleSet.class);
  private OutputPort output = getOutputPorts().createPort("output");
  private OutputPort original = getOutputPorts().createPort("original");

  /**
   * Names of the category attributes added in the latest run; it is null until doWork first runs,
   * so before that the metadata rule adds nothing.
   */
  private Set<String> outputAttributes;

  public ClassOperator(OperatorDescription description) {
    super(description);
    // Makes the input port require that the attribute named by the Attribute parameter is present
    // in the incoming metadata.
    this.input.addPrecondition(new AttributeSetPrecondition(this.input, AttributeSetPrecondition.getAttributesByParameter(this, new String[] { PARAMETER_ATTRIBUTE }), new String[0]));

    getTransformer().addRule(new ExampleSetPassThroughRule(this.input, this.output, SetRelation.EQUAL) {
      public ExampleSetMetaData modifyExampleSet(ExampleSetMetaData metaData)
      throws UndefinedParameterError
      {
        // A TreeSet, so the predicted attributes are added in sorted name order, all declared
        // numerical.
        if(outputAttributes != null)
        {
        	for(String value : outputAttributes) {
        		metaData.addAttribute(new AttributeMetaData(value, Ontology.NUMERICAL));
        	}
        }
        return metaData;
      }
    });
    // The original port's metadata is the input's metadata passed through unchanged.
    getTransformer().addPassThroughRule(this.input, this.original);
  }

  public void doWork() throws OperatorException{
    String license = getParameterAsString(PARAMETER_LICENSEKEY);
    String attribute = getParameterAsString(PARAMETER_ATTRIBUTE);
    String model = getParameterAsString(PARAMETER_MODEL);
    boolean weights = getParameterAsBoolean(PARAMETER_WEIGHTS);
    ExampleSet exampleSetOriginal = this.input.getData(ExampleSet.class);
    // Attributes are added to the clone, and the set read from the input port is what goes out on
    // the original port.
    ExampleSet exampleSet = (ExampleSet)exampleSetOriginal.clone();
    long counter = 0;

    // Reset on each run so that categories from an earlier run are not predicted again.
    this.outputAttributes = new TreeSet<String>();

    logNote("Starting analysis...");

    for (Example example : exampleSet) {
      counter++;
      // A progress note every tenth example: with 25 examples, notes appear at 10/25 and 20/25.
      if (counter % 10 == 0) {
        logNote(counter + "/" + exampleSet.size() + " examples processed...");
      }
      try {
        // The encoded result is thrown away. This step only turns any failure to read or encode
        // the text, such as an unknown attribute name, into an "Invalid attribute." error before a
        // request is sent.
        URLEncoder.encode(example.getNominalValue(exampleSet.getAttributes().get(attribute)), "UTF-8"); } catch (Exception e) { throw new OperatorException("Invalid attribute.");
      }
      try
      {
        // Form-encoded body holding the key, the model and the text, each URL-encoded as UTF-8. A
        // service error arrives here as an exception, and the catch below wraps it, which stops
        // the whole run at the first failing example.
        JSONObject json = Common.apiCall("https://api.galledex.com/class-1.1", "key=" + URLEncoder.encode(license, "UTF-8") + "&model=" + URLEncoder.encode(model, "UTF-8") + "&src=rapidminer_1.0.0.0&txt=" + URLEncoder.encode(example.getNominalValue(exampleSet.getAttributes().get(attribute)), "UTF-8"));
        JSONArray categories = json.optJSONArray("category_list");
        // A missing or empty category_list adds nothing for this example, so its category columns
        // keep whatever value the new attribute was given.
        if (categories != null)
          if (categories.length() > 0)
            for (int i = 0; i < categories.length(); i++)
            {
              double weight = categories.getJSONObject(i).getDouble("relevance");
              String code = categories.getJSONObject(i).getString("code");
              String label = categories.getJSONObject(i).getString("label");
              // The column name joins the code and label, so code "X1" with label "sports news"
              // becomes class_X1_sports_news once addValue has turned the spaces into underscores.
              Common.addValue("class_" + code + "_" + label, weight, weights, this.outputAttributes, exampleSet, example);
            }
      }
      catch (Exception e)
      {
        throw new OperatorException("API Engine error: " + e.getMessage() + ".");
      }
    }
    // Run only after the loop, so the metadata rule sees every name gathered in outputAttributes.
    getTransformer().transformMetaData();
    this.output.deliver(exampleSet);
    this.original.deliver(exampleSetOriginal);

    logNote("Finished!");
  }

  @Override
  public List<ParameterType> getParameterTypes()
  {
    List<ParameterType> types = super.getParameterTypes();
    // The key, attribute and weights parameters are created as non-optional and non-expert; the
    // model is a category list whose entries are sent to the service exactly as written.
    ParameterType type = new ParameterTypeString(PARAMETER_LICENSEKEY, "Access key for making requests to any of GalleDex's web services. You can get a valid access key for free just by creating an account at GalleDex.", false, false);
    types.add(type);

    type = new ParameterTypeAttribute(PARAMETER_ATTRIBUTE, "The attribute that contains the text to process.", this.input, false, false);
    types.add(type);

    type = new ParameterTypeStringCategory(PARAMETER_MODEL, "Classification model to use.", new String[] { "IPTC_en", "IPTC_es", "IPTC_fr", "IPTC_it", "IPTC_pt", "IPTC_ca", "EUROVOC_es_ca", "BusinessRep_es", "IAB_en", "IAB_es", "SocialMedia_en", "SocialMedia_es" });

    types.add(type);
    type = new ParameterTypeBoolean(PARAMETER_WEIGHTS, "If true, keep weights in attribute values. If false, use boolean model with purely wbinary weights:  present (1) or absent (0).", false, false);

    types.add(type);

    return types;
  }
}
