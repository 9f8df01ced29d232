package com.GalleDex.extension.operator;

import com.GalleDex.extension.Host;
import com.GalleDex.extension.TinyServer;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.operator.Operator;
import com.rapidminer.tools.Ontology;
import com.rapidminer.tools.ParameterService;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AspectsSentimentOperatorTest {

	/**
	 * Values take the form " form:tag" with a leading space, joined by " | ".
	 */
	static final String ASPECT = "Aspect:Sentiment (text)";

	@Test
	public void writesEachAspectWithItsPolarityForEachExample() throws Exception {
		Operator operator = Host.operator("aspect_sentiment", "Attribute=text");
		ExampleSet output = Host.run(operator, "The food was great. The service was slow.", "I loved Paris.");
		assertEquals(" food:P | service:N", Host.value(output, 0, ASPECT));
		assertEquals(" Paris:P", Host.value(output, 1, ASPECT));
		assertNull(Host.output(operator, "original").getAttributes().get(ASPECT));
		// Port metadata is read only after the transformer has propagated it.
		operator.getTransformer().transformMetaData();
		assertEquals(Ontology.STRING, Host.metaData(operator, "output").getAttributeByName(ASPECT).getValueType());
		assertNull(Host.metaData(operator, "original").getAttributeByName(ASPECT));
	}

	@Test
	public void bothGroupsOffIsRefusedBeforeAnyRequest() throws Exception {
		Operator operator = Host.operator("aspect_sentiment", "Attribute=text", "Extract entities=false", "Extract concepts=false");
		try (TinyServer service = new TinyServer("{}")) {
			// Host.operator runs the start hooks, which reset GalleDex.url to the public address,
			// so the recording server is set after loading; an empty request list then proves that
			// the check precedes any call.
			ParameterService.setParameterValue("GalleDex.url", service.url());
			assertEquals("Please, specify at least one group from where to extract the sentiment (entities, concepts or both).",
					Host.error(operator, "I loved Paris."));
			assertTrue(service.requests.isEmpty());
		}
	}

	@Test
	public void aFormAlreadyAddedIsNotRepeatedAndAFormInsideAnotherIsKept() throws Exception {
		Operator operator = Host.operator("aspect_sentiment", "Attribute=text");
		// TinyServer gives this same answer to every request.
		try (TinyServer service = new TinyServer("{\"status\":{\"code\":\"0\",\"msg\":\"OK\"},"
				+ "\"sentimented_concept_list\":[{\"form\":\"seafood\",\"score_tag\":\"N\"},{\"form\":\"food\",\"score_tag\":\"P\"}],"
				+ "\"sentimented_entity_list\":[{\"form\":\"food\",\"score_tag\":\"N\"},{\"form\":\"Paris\",\"score_tag\":\"P\"}]}")) {
			ParameterService.setParameterValue("GalleDex.url", service.url());
			// Concepts come before entities; the entity food:N is dropped because food was already
			// added, while seafood is kept although it contains food.
			assertEquals(" seafood:N | food:P | Paris:P", Host.value(Host.run(operator, "Seafood and food in Paris."), 0, ASPECT));
		}
	}
}
