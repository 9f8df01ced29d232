package com.GalleDex.extension.operator;

import com.GalleDex.extension.Host;
import com.GalleDex.extension.TinyServer;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.operator.Operator;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeStringCategory;
import com.rapidminer.tools.Ontology;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class SentimentOperatorTest {

	@Test
	public void addsPolarityConfidenceAgreementSubjectivityAndIronyForEachExample() throws Exception {
		Operator operator = Host.operator("sentiment", "Attribute=text");
		ExampleSet output = Host.run(operator, "The food was great and the staff were friendly.",
				"Yeah right, the room was great but the service was terrible.");
		String[] attributes = { "polarity(text)", "confidence(text)", "agreement(text)", "subjectivity(text)", "irony(text)" };
		String[][] expected = { { "P+", "100.0", "AGREEMENT", "SUBJECTIVE", "NONIRONIC" },
				{ "NEU", "50.0", "DISAGREEMENT", "SUBJECTIVE", "IRONIC" } };
		for (int row = 0; row < 2; row++) {
			for (int i = 0; i < attributes.length; i++) {
				assertEquals(expected[row][i], Host.value(output, row, attributes[i]));
			}
		}
		assertNull(Host.output(operator, "original").getAttributes().get("polarity(text)"));
		// Port metadata is read only after the transformer has run.
		operator.getTransformer().transformMetaData();
		assertEquals(Ontology.NOMINAL, Host.metaData(operator, "output").getAttributeByName("agreement(text)").getValueType());
		assertEquals(Ontology.NUMERICAL, Host.metaData(operator, "output").getAttributeByName("confidence(text)").getValueType());
		assertNull(Host.metaData(operator, "original").getAttributeByName("agreement(text)"));
	}

	@Test
	public void theModelAndDictionaryChoicesComeFromTheService() throws Exception {
		Map<String, String[]> choices = new HashMap<String, String[]>();
		for (ParameterType type : Host.operator("sentiment").getParameterTypes()) {
			if (type instanceof ParameterTypeStringCategory) {
				choices.put(type.getKey(), ((ParameterTypeStringCategory) type).getValues());
			}
		}
		assertArrayEquals(new String[] { "general", "restaurants_en" }, choices.get("Sentiment model"));
		assertArrayEquals(new String[] { "brands", "dishes" }, choices.get("User dictionaries"));
	}

	@Test
	public void anEmptyModelListLeavesTheEmptyChoice() throws Exception {
		try (TinyServer service = new TinyServer("{\"status\":{\"code\":\"0\",\"msg\":\"OK\"},\"model_list\":[],\"dictionary_list\":[]}")) {
			for (String key : new String[] { "sentiment", "aspect_sentiment" }) {
				// The address is set only for the load and cleared straight after, so the choices
				// are expected to be fixed at creation, and later loads use the default again.
				System.setProperty("GalleDex.url", service.url());
				Operator operator = Host.operator(key);
				System.clearProperty("GalleDex.url");
				for (ParameterType type : operator.getParameterTypes()) {
					if (type.getKey().equals("Sentiment model")) {
						// An empty model list is expected to leave one empty choice rather than
						// none.
						assertArrayEquals(key, new String[] { "" }, ((ParameterTypeStringCategory) type).getValues());
					}
				}
			}
		}
	}
}
