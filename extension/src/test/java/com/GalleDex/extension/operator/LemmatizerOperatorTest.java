package com.GalleDex.extension.operator;

import com.GalleDex.extension.Host;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.operator.Operator;
import com.rapidminer.tools.Ontology;

import host.RunOperator;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class LemmatizerOperatorTest {

	/**
	 * Extra name=value settings are applied after the base ones, so they can add to or override
	 * them.
	 */
	static Operator lemmatizer(String... parameters) throws Exception {
		Operator operator = Host.operator("lemmatization", "Attribute=text", "License Key=test-key", "Text language=en");
		RunOperator.setParameters(operator, parameters);
		return operator;
	}

	@Test
	public void addsLemmaAttributes() throws Exception {
		Operator operator = lemmatizer();
		ExampleSet output = Host.run(operator, "The rooms were clean.", "Dirty rooms.");
		// Rooms is lemmatized to room by stripping the s, and clean and dirty are tagged A. Row 1
		// reads 0.0 for lem_clean because row 0 created the column.
		assertEquals("1.0", Host.value(output, 0, "lem_room"));
		assertEquals("1.0", Host.value(output, 0, "lem_clean"));
		assertEquals("0.0", Host.value(output, 1, "lem_clean"));
		assertEquals("1.0", Host.value(output, 1, "lem_dirty"));
		assertNull(Host.output(operator, "original").getAttributes().get("lem_room"));
		assertEquals(Ontology.NUMERICAL, Host.metaData(operator, "output").getAttributeByName("lem_room").getValueType());
		assertNull(Host.metaData(operator, "original").getAttributeByName("lem_room"));
	}

	@Test
	public void stopwordsAreDroppedUnlessKept() throws Exception {
		assertNull(Host.value(Host.run(lemmatizer(), "The room."), 0, "lem_the"));
		assertEquals("1.0", Host.value(Host.run(lemmatizer("Keep stopwords=true"), "The room."), 0, "lem_the"));
	}

	@Test
	public void aTokensWeightIsSplitAcrossItsAnalyses() throws Exception {
		ExampleSet output = Host.run(lemmatizer("Keep weights=true"), "I like the book.");
		assertEquals("0.5", Host.value(output, 0, "lem_like"));
		assertEquals("1.0", Host.value(output, 0, "lem_book"));
	}
}
