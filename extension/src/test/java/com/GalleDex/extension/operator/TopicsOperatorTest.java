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

public class TopicsOperatorTest {

	@Test
	public void addsEntityAndConceptAttributes() throws Exception {
		Operator operator = Host.operator("topics", "Attribute=text");
		ExampleSet output = Host.run(operator, "Messi scored in Paris.", "The pizza was great.");
		assertEquals("1.0", Host.value(output, 0, "ent_Messi"));
		assertEquals("1.0", Host.value(output, 0, "ent_Paris"));
		assertEquals("0.0", Host.value(output, 0, "con_pizza"));
		assertEquals("1.0", Host.value(output, 1, "con_pizza"));
		assertNull(Host.output(operator, "original").getAttributes().get("ent_Messi"));
		assertEquals(Ontology.NUMERICAL, Host.metaData(operator, "output").getAttributeByName("con_pizza").getValueType());
		assertNull(Host.metaData(operator, "original").getAttributeByName("con_pizza"));
	}

	@Test
	public void theTypeSwitchesFilterEntities() throws Exception {
		String text = "Messi met Lassie in Paris on Monday, 3 km away, and spoke English.";
		ExampleSet output = Host.run(Host.operator("topics", "Attribute=text", "Detect PERSON type=false"), text);
		assertNull(Host.value(output, 0, "ent_Messi"));
		assertEquals("1.0", Host.value(output, 0, "ent_Lassie"));
		assertEquals("1.0", Host.value(output, 0, "ent_Paris"));
		assertEquals("1.0", Host.value(output, 0, "ent_English"));
		for (String never : new String[] { "ent_Monday", "ent_3", "ent_km" }) {
			assertNull(never, Host.value(output, 0, never));
		}
		output = Host.run(Host.operator("topics", "Attribute=text", "Detect other types=false"), text);
		// With other types off, English (Top>Language) goes while the person Messi stays.
		assertNull(Host.value(output, 0, "ent_English"));
		assertEquals("1.0", Host.value(output, 0, "ent_Messi"));
	}

	@Test
	public void theTopicTypeFollowsTheTwoSwitches() throws Exception {
		Operator operator = Host.operator("topics", "Attribute=text");
		// Empty lists make only the sent form matter.
		try (TinyServer service = new TinyServer("{\"status\":{\"code\":\"0\",\"msg\":\"OK\"},\"entity_list\":[],\"concept_list\":[]}")) {
			ParameterService.setParameterValue("GalleDex.url", service.url());
			// Each row gives the entity switch, the concept switch and the expected fragment; the
			// trailing & keeps tt=e from also matching tt=ec.
			String[][] cases = { { "true", "false", "tt=e&" }, { "false", "true", "tt=c&" }, { "true", "true", "tt=ec&" } };
			for (String[] c : cases) {
				operator.setParameter("Extract entities", c[0]);
				operator.setParameter("Extract concepts", c[1]);
				Host.run(operator, "Paris");
				// The server keeps every request of the loop, so only the latest one is checked.
				assertTrue(service.requests.get(service.requests.size() - 1), service.requests.get(service.requests.size() - 1).contains(c[2]));
			}
		}
	}

	@Test
	public void noTopicsAndNordicConceptsAreRefusedBeforeAnyRequest() throws Exception {
		try (TinyServer service = new TinyServer("{}")) {
			Operator operator = Host.operator("topics", "Attribute=text", "Extract entities=false", "Extract concepts=false");
			ParameterService.setParameterValue("GalleDex.url", service.url());
			assertEquals("No topics have been selected.", Host.error(operator, "Paris"));
			operator = Host.operator("topics", "Attribute=text", "Text language=da");
			// Loading runs the start hooks, which reset the URL, so it is set again for the second
			// operator.
			ParameterService.setParameterValue("GalleDex.url", service.url());
			assertEquals("Oops... concepts are yet not supported for Nordic Pack, please check current supported functionalities at www.galledex.com > Documentation > Supported Languages.",
					Host.error(operator, "Paris"));
			// Neither refusal may send a request, so the recorded list stays empty.
			assertTrue(service.requests.isEmpty());
		}
	}
}
