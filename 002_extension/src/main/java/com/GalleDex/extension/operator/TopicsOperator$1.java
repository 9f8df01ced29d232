package com.galledex.extension.operator;

import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.operator.ports.metadata.AttributeMetaData;
import com.rapidminer.operator.ports.metadata.ExampleSetMetaData;
import com.rapidminer.operator.ports.metadata.ExampleSetPassThroughRule;
import com.rapidminer.operator.ports.metadata.SetRelation;
import com.rapidminer.parameter.UndefinedParameterError;
import com.rapidminer.tools.Ontology;

/** Metadata rule that adds the operator's result attributes as numerical attributes to the example set.*/
		 class TopicsOperator$1 extends ExampleSetPassThroughRule{

			final TopicsOperator operator;
			
			TopicsOperator$1(TopicsOperator operator, InputPort inputPort, OutputPort outputPort, SetRelation relation) {
  			     super(inputPort, outputPort, relation);
  			     // Kept so each metadata pass reads the operator's names at that moment.
  			     this.operator = operator;

				 }
				
				@Override
				public ExampleSetMetaData modifyExampleSet(ExampleSetMetaData metaData)
						throws UndefinedParameterError {
			
			  // A null list leaves the metadata untouched; an empty list adds nothing.
			  if(TopicsOperator._access$000(operator)!=null){
			     // Every name is declared numerical. The list is fetched again rather than reused
			     // from the check.
			     for(String s:TopicsOperator._access$000(operator)){
			       metaData.addAttribute(new 
			           AttributeMetaData(s, Ontology.NUMERICAL));
			     }     
			   }
				// The instance passed in is returned, changed in place.
				return metaData;
				}}
