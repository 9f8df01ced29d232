package com.GalleDex.extension.operator;

import com.GalleDex.extension.Host;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.operator.Operator;
import com.rapidminer.tools.Ontology;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ClassOperatorTest {

	@Test
	public void addsOneAttributePerCategory() throws Exception {
		Operator operator = Host.operator("classification", "Attribute=text", "Model=IPTC_en");
		ExampleSet output = Host.run(operator, "The team scored a goal in the match.", "The bank raised the price.");
		assertEquals("1.0", Host.value(output, 0, "15000000"));
		assertEquals("0.0", Host.value(output, 0, "04000000"));
		assertEquals("1.0", Host.value(output, 1, "04000000"));
		assertNull(Host.output(operator, "original").getAttributes().get("15000000"));
		assertEquals(Ontology.NUMERICAL, Host.metaData(operator, "output").getAttributeByName("04000000").getValueType());
		assertNull(Host.metaData(operator, "original").getAttributeByName("04000000"));
	}

	@Test
	public void aPrivateModelLosesItsLanguageSuffixAndIabModelsAreSentAsListed() throws Exception {
		ExampleSet output = Host.run(Host.operator("classification", "Attribute=text", "Model=Products_en"), "The phone battery died.");
		assertEquals("1.0", Host.value(output, 0, "PHONES"));
		output = Host.run(Host.operator("classification", "Attribute=text", "Model=IAB_en"), "Pizza and coffee.");
		assertEquals("1.0", Host.value(output, 0, "IAB8"));
	}
}
