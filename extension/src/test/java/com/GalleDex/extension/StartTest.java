/*
 * Loads each operator as the host does, through Host, and checks three things: the class that each
 * descriptor key creates, the two preferences that the start hooks register, and two failures that
 * the listed operators are expected to share.
 */
package com.GalleDex.extension;

import com.rapidminer.operator.Operator;
import com.rapidminer.tools.ParameterService;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest {

	static final String[][] OPERATORS = {
			{ "sentiment", "SentimentOperator" },
			{ "aspect_sentiment", "AspectsSentimentOperator" },
			{ "topics", "TopicsOperator" },
			{ "classification", "ClassOperator" },
			{ "lemmatization", "LemmatizerOperator" } };

	@Test
	public void initPluginRegistersThePreferencesAndEachDescriptorKeyCreatesItsOperator() throws Exception {
		for (String[] operator : OPERATORS) {
			assertEquals("com.GalleDex.extension.operator." + operator[1],
					Host.operator(operator[0]).getClass().getName());
		}
		assertEquals("https://api.galledex.com", ParameterService.getParameterValue("GalleDex.url"));
		// Host's static block sets the system property GalleDex.token to test-key before any
		// operator loads, and the preference is expected to carry that value.
		assertEquals("test-key", ParameterService.getParameterValue("GalleDex.token"));
	}

	@Test
	public void aMissingTextAttributeGivesInvalidAttribute() throws Exception {
		for (String[] operator : OPERATORS) {
			// Host.input always names the input attribute text, so Attribute=title names a column
			// that does not exist.
			assertEquals(operator[0], "Invalid attribute.", Host.error(Host.operator(operator[0],
					"Attribute=title", "Model=IPTC_en", "License Key=test-key", "Text language=en"), "Paris"));
		}
	}

	@Test
	public void withoutALicenseKeyTheServiceAsksForOne() throws Exception {
		for (String key : new String[] { "sentiment", "aspect_sentiment", "topics", "classification" }) {
			Operator operator = Host.operator(key, "Attribute=text");
			ParameterService.setParameterValue("GalleDex.token", null);
			String message = Host.error(operator, "Paris");
			assertTrue(message, message.startsWith("API Engine error: Please, specify you License key at Settings>Preferences>GalleDex."));
		}
	}
}
