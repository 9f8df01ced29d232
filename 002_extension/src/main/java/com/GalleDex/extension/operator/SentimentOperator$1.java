package com.galledex.extension.operator;

import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.operator.ports.metadata.AttributeMetaData;
import com.rapidminer.operator.ports.metadata.ExampleSetMetaData;
import com.rapidminer.operator.ports.metadata.MetaData;
import com.rapidminer.operator.ports.metadata.PassThroughRule;
import com.rapidminer.parameter.UndefinedParameterError;
import com.rapidminer.tools.Ontology;

/** Metadata rule that adds the sentiment result attributes for the selected attribute to the example set.*/
		 class SentimentOperator$1 extends PassThroughRule{

			     final SentimentOperator operator;
  
			     SentimentOperator$1(SentimentOperator operator, InputPort inputPort, OutputPort outputPort, boolean mandatory) {
   
			              super(inputPort, outputPort, mandatory);
			              this.operator = operator;

				 }
				
				@Override
		  public MetaData modifyMetaData(MetaData md) {
		    // Only example set metadata gets the extra attributes; any other metadata passes
		    // through unchanged.
		    if(md instanceof ExampleSetMetaData) {
		      try {
		        ExampleSetMetaData emd = (ExampleSetMetaData) md;
		        // If the Attribute parameter is undefined, the catch below returns the metadata as
		        // it came in.
		        String name = operator.getParameterAsString("Attribute");
		        // An empty name adds nothing. For name "text" five attributes are declared:
		        // polarity(text), confidence(text), aggreement(text), subjectivity(text) and
		        // irony(text). Only confidence is numerical.
		        if(name.length()>0) {
		          AttributeMetaData amd = new AttributeMetaData("polarity"+"(" + name + ")", Ontology.NOMINAL);
		          emd.addAttribute(amd);
		          amd = new AttributeMetaData("confidence"+"(" + name + ")", Ontology.NUMERICAL);
		          emd.addAttribute(amd);
		          amd = new AttributeMetaData("aggreement"+"(" + name + ")", Ontology.NOMINAL);
		          emd.addAttribute(amd);
		          amd = new AttributeMetaData("subjectivity"+"(" + name + ")", Ontology.NOMINAL);
		          emd.addAttribute(amd);
		          amd = new AttributeMetaData("irony"+"(" + name + ")", Ontology.NOMINAL);
		          emd.addAttribute(amd);
		        }
		        return emd;
		      }catch(UndefinedParameterError e) {
		        return md;
		      }
		    }else {
		      return md;
		    }
		  }};
