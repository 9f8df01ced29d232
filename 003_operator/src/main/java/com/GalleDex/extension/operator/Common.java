/*
 * Shared by both sentiment operators: apiCall posts a form-encoded request to the remote service
 * and either returns the parsed JSON reply or turns its status code into an exception with a
 * readable message. addValue is a separate helper that creates numerical attributes on first use
 * and either accumulates weights in them or sets them to 1.0.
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
import java.util.Set;

import org.json.JSONObject;

public class Common {
	/**
	 * Returns the parsed reply only when its status code is "0". While the code is "104" it waits
	 * and posts again; codes 105, 100, 214, 205 and 201 each raise a message of their own, and any
	 * other nonzero code raises the service message with the code in brackets.
	 */
	public static JSONObject apiCall(String uri, String request) throws Exception
	{
	    try {
	    	URL url = new URL(uri);
			String statusCode = "";
			JSONObject json = null;
			
			// The source tag is appended once before the loop, so every retry posts the same body.
			request += "&src=rapidminer_2.0.1";
			do{		
				// statusCode starts empty, so the pause happens only before repeated attempts,
				// never before the first.
				if("104".equals(statusCode)){
					Thread.sleep(500);
				}
			    // A new connection is opened on every attempt.
			    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			    conn.setDoOutput(true);
			    conn.setUseCaches(false);
			    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			    conn.setRequestProperty("charset", "utf-8"); 
			    conn.setRequestMethod("POST"); 	
			    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
				
				wr.write(request);
				wr.flush();
				wr.close();
	
				BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
				String 
					line,
					response = ""
				;
				while ((line = rd.readLine()) != null) {
				    // Lines are joined with no separator, which the JSON parser accepts.
				    response += line;
				}
				rd.close();
				json = new JSONObject(response);
				statusCode = json.getJSONObject("status").getString("code");
				
				if(statusCode.equals("105")){
					String 
						statusMsg = json.getJSONObject("status").getString("msg"),
						message[] = statusMsg.split(":"),
						elements[] = {"resource",""};
					
					// With exactly one colon, the text after it is split on " - ": "Denied:
					// dictionary - d1" becomes "access to this dictionary (d1) yet"; any other
					// shape falls back to "resource".
					if(message.length == 2){
						elements = message[1].split(" - ");
					}
					
					throw new Exception("Your user account does not have access to this " + 
							elements[0].trim() + (elements.length < 2 || elements[1] == "" ? "" : " (" + elements[1].trim() + ")") + 
							" yet. You can request access with just one click at www.galledex.com/developer");
				}else if(statusCode.equals("100")){
					// The catch at the end rewraps this as a plain Exception, so callers never see
					// this type.
					throw new UnsupportedOperationException("Please, specify you License key at Settings>Preferences>GalleDex. You can request one key for free by registering at www.galledex.com");
				}else if(statusCode.equals("214")){//api engine situations
					throw new Exception("Please, specify an output language among the listed ones");
				}else if(statusCode.equals("205")){
					throw new Exception("Please, specify an input language among the listed ones");
				}else if(statusCode.equals("201")){
					throw new Exception("Check if the specified input language is not consistent with the selected model or if the selected dictionary exists or is correctly spelled.");
				}
			}while("104".equals(statusCode));
			
			if (json != null){
				if(!"0".equals(statusCode)){
					throw new Exception(json.getJSONObject("status").getString("msg") + " [" + json.getJSONObject("status").getString("code") + "]");
				}else{
					return json;
				}
			}else{
				return json;
			}
		} catch (Exception e) {
			// Only the message is kept; the original exception type and cause are dropped.
			throw new Exception(e.getMessage());
		}
	}
	
	private static void logNote(){
		
	}
	
	/**
	 * Spaces become underscores, so "New York" becomes "New_York". outputAttributes records which
	 * names were already created, so callers must pass the same set on every call for one example
	 * set. With weights on, weight is added to the current value, e.g. 2.0 plus 0.5 gives 2.5;
	 * otherwise the value is set to 1.0.
	 */
	public static void addValue(String name, double weight, boolean weights, Set<String> outputAttributes, ExampleSet exampleSet, Example example){
		name = name.replace(' ', '_');
		Attribute attr;
		if(!outputAttributes.contains(name)){
			outputAttributes.add(name);
			attr = AttributeFactory.createAttribute(name, Ontology.NUMERICAL);
			exampleSet.getExampleTable().addAttribute(attr);
			exampleSet.getAttributes().addRegular(attr);
		}else{
			attr = exampleSet.getAttributes().get(name);
		}
		
		if(weights){
			example.setValue(attr, (example.getNumericalValue(attr)+weight));
		}else{
			example.setValue(attr, 1.0);
		}
	}
}
