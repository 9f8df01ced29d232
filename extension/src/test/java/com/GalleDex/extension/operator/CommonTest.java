/*
 * Calls Common's static helpers directly, with no operator: apiCall against TinyServer answers,
 * and addValue on a one-row example set.
 */
package com.GalleDex.extension.operator;

import com.GalleDex.extension.TinyServer;
import com.rapidminer.example.Example;
import com.rapidminer.example.ExampleSet;

import host.RunOperator;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class CommonTest {

	/**
	 * A minimal answer with only a status object, the code written as a string.
	 */
	static String status(String code, String msg) {
		return "{\"status\":{\"code\":\"" + code + "\",\"msg\":\"" + msg + "\"}}";
	}

	@Test
	public void apiCallTurnsEachStatusCodeIntoItsMessage() throws Exception {
		// Each row holds a code, the service message and the expected error. The two 105 rows show
		// that a "Resource - language" message names the resource and the language, while a plain
		// "Denied" gives "this resource"; the unmapped code 212 keeps its message and appends the
		// code in brackets.
		String[][] cases = {
				{ "100", "Denied", "Please, specify you License key at Settings>Preferences>GalleDex. You can request one key for free by registering at www.galledex.com" },
				{ "105", "Denied: Topics - es", "Your user account does not have access to this Topics (es) yet. You can request access with just one click at www.galledex.com/developer" },
				{ "105", "Denied", "Your user account does not have access to this resource yet. You can request access with just one click at www.galledex.com/developer" },
				{ "201", "x", "Check if the specified input language is not consistent with the selected model or if the selected dictionary exists or is correctly spelled." },
				{ "205", "x", "Please, specify an input language among the listed ones" },
				{ "214", "x", "Please, specify an output language among the listed ones" },
				{ "212", "Text too long", "Text too long [212]" } };
		for (String[] c : cases) {
			// A fresh server per case means that each call sees only its own answer; TinyServer
			// serves every path, so /topics-2.0 only imitates a real endpoint.
			try (TinyServer service = new TinyServer(status(c[0], c[1]))) {
				Common.apiCall(service.url() + "/topics-2.0", "key=k");
				// fail throws AssertionError, an Error, so the catch below does not swallow it.
				fail("No error for " + c[0]);
			} catch (Exception e) {
				assertEquals(c[2], e.getMessage());
			}
		}
	}

	@Test
	public void a104AnswerIsAskedAgain() throws Exception {
		try (TinyServer service = new TinyServer(status("104", "Busy"), status("0", "OK"))) {
			// The first request gets 104 and the second gets OK, so exactly two recorded requests
			// mean a single retry.
			assertEquals("OK", Common.apiCall(service.url() + "/topics-2.0", "key=k").getJSONObject("status").getString("msg"));
			assertEquals(2, service.requests.size());
		}
	}

	@Test
	public void addValueSumsWeightsOrGivesOneAndTurnsSpacesIntoUnderscores() {
		ExampleSet exampleSet = RunOperator.read(Arrays.asList("text", "a"));
		Example example = exampleSet.iterator().next();
		Set<String> added = new TreeSet<String>();
		// With summing on, 0.25 + 0.5 gives 0.75 under the underscored name; with it off, Sports
		// gets 1.0 whatever weight is passed.
		Common.addValue("Arts and Entertainment", 0.25, true, added, exampleSet, example);
		Common.addValue("Arts and Entertainment", 0.5, true, added, exampleSet, example);
		assertEquals(0.75, example.getNumericalValue(exampleSet.getAttributes().get("Arts_and_Entertainment")), 0);
		Common.addValue("Sports", 0.25, false, added, exampleSet, example);
		assertEquals(1.0, example.getNumericalValue(exampleSet.getAttributes().get("Sports")), 0);
	}
}
