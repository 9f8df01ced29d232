/*
 * Shared helpers for the service operators: apiCall posts an encoded form request and returns the
 * parsed JSON reply, addValue turns one returned category into a numeric attribute value, and a
 * name-to-code table backs getLanguageValue. apiCall retries while the service reports it is busy
 * (code 104) and turns known error codes into readable messages. addValue relies on a caller-owned
 * set to remember which attributes it has already created, so the same set must be passed for
 * every example of one run.
 */
package com.GalleDex.extension.operator;

import com.rapidminer.example.Attribute;
import com.rapidminer.example.Example;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.example.table.AttributeFactory;
import com.rapidminer.tools.Ontology;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class Common {
	
	/**
	 * Maps a language's English name to its two-letter code; getLanguageValue returns null for a
	 * name not listed here.
	 */
	static Map<String, String> languages = new HashMap<String, String>() {
		{
			put("English", "en");
			put("Spanish", "es");
			put("French", "fr");
			put("Italian", "it");
			put("Portuguese", "pt");
			put("Catalan", "ca");
			put("Danish", "da");
			put("Finnish", "fi");
			put("Norwegian", "no");
			put("Swedish", "sv");
			put("Arabic", "ar");
			put("Chinese", "zh");
			put("Russian", "ru");

		}
	};
	
	/**
	 * Posts the request payload to the given URI, always adding the source parameter.
	 * The call is repeated while the service answers with status code 104, and an
	 * exception is thrown for any status code other than 0.
	 * 
	 */
	public static JSONObject apiCall(String uri, String request) throws Exception  {

		try {
			URL url = new URL(uri);
			String statusCode = "";
			JSONObject json = null;
			// The caller's payload must already be URL-encoded; the source tag is appended after
			// it.
			request = request + "&src=rapidminer_2.0.2";
			do {
				
				// statusCode starts empty, so the first pass sends at once and only a retry after
				// a 104 reply waits half a second.
				if(statusCode.equals("104")) {				
					Thread.sleep(500);
				}
				
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setDoOutput(true);
				conn.setUseCaches(false);

				conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
				conn.setRequestProperty("charset","utf-8");
				conn.setRequestMethod("POST");
				// Send request
				OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
				wr.write(request);
				wr.flush();
				wr.close();
				// Get the response
				BufferedReader rd = new BufferedReader(
						new InputStreamReader(conn.getInputStream(), "UTF-8"));
				String line;
				String response = "";
				while ((line = rd.readLine()) != null) {
					response += line;
				}
				rd.close();
				
				json = new JSONObject(response);
				
				statusCode = json.getJSONObject("status").getString("code");
				if (statusCode.equals("105")){
					String statusMsg = json.getJSONObject("status").getString("msg");
					String[] message = statusMsg.split(":");
					String[] elements = {"resource", ""};

					if (message.length == 2){
						elements = message[1].split(" - ");					
					}
					// For a message such as "x: model - foo" the text after the colon splits on "
					// - " into "model" and "foo", giving "this model (foo)". Without exactly one
					// colon it reads "this resource".
					throw new Exception("Your user account does not have access to this " + elements[0].trim() + (elements.length < 2 || elements[1] == ""? "" : " (" + elements[1].trim() + ")") + " yet. You can request access with just one click at " + "www.galledex.com/developer");
				}
				if (statusCode.equals("100")){
					throw new UnsupportedOperationException("Please, specify you License key at Settings>Preferences>GalleDex. You can request one key for free by registering at www.galledex.com");
				}
				if (statusCode.equals("214")) {
					throw new Exception("Please, specify an output language among the listed ones");						
				}
				if (statusCode.equals("205")) {
					throw new Exception("Please, specify an input language among the listed ones");						
				}
				if (statusCode.equals("201")) {
					throw new Exception("Check if the specified input language is not consistent with the selected model or if the selected dictionary exists or is correctly spelled.");						
				}

				
			} while (("104").equals(statusCode));
			
			// Any remaining non-zero code becomes an exception carrying the service message
			// followed by the code in brackets.
			if (json != null && !("0").equals(statusCode)) {
				throw new Exception(json.getJSONObject("status").getString("msg") + " [" + json.getJSONObject("status").getString("code")	+ "]");
			}
			 
			return json;
		
		} catch (Exception e) {
			// Every failure, including the UnsupportedOperationException for code 100, reaches the
			// caller as a plain Exception with only its message.
			throw new Exception(e.getMessage());
		}
	
	}
	
	private static void logNote() {
    }

	
	public static void addValue(String name, double weight, boolean weights, Set<String> outputAttributes, ExampleSet exampleSet, Example example){
		
		// "Sports News" becomes "Sports_News", so codes that differ only by space versus
		// underscore share one attribute.
		name = name.replace(' ', '_');
		Attribute attr;
		
		// The first sight of a name adds the attribute to both the example table and the regular
		// attributes; later calls look it up by name.
		if (!outputAttributes.contains(name)){
			outputAttributes.add(name);
			attr = AttributeFactory.createAttribute(name, Ontology.NUMERICAL);
			exampleSet.getExampleTable().addAttribute(attr);
			exampleSet.getAttributes().addRegular(attr);
		}
		else
			attr = exampleSet.getAttributes().get(name);

		if (weights){
			// With weights on, the relevance is added to the stored value, so a code listed twice
			// for one example sums both relevances; otherwise presence is marked as 1.0.
			example.setValue(attr, example.getNumericalValue(attr) + weight);
		}
		else {
			example.setValue(attr, 1.0);
		}
	}
	
	public static String getLanguageValue(String name) {
		return languages.get(name);
	}

}
