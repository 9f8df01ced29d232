/*
 * Shared helpers for the operators: apiCall makes the POST request to a service and checks its
 * JSON status, and addValue writes one weighted value into a numeric attribute, creating that
 * attribute the first time its name is seen.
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

public class Common
{
  /**
   * Returns the parsed JSON only when status.code is "0". Other codes throw with the message and
   * code, and any failure is thrown again as a plain Exception that keeps only the message text.
   */
  public static JSONObject apiCall(String uri, String request)
    throws Exception
  {
    try
    {
      URL url = new URL(uri);

      String statusCode = "";
      JSONObject json = null;
      // repeat the request while the service answers with status 104
      do {
        // Status 104 means the request is sent again; the 500 ms pause comes only before a retry,
        // never before the first try.
        if ("104".equals(statusCode)) {
          Thread.sleep(500);
        }

        HttpURLConnection conn = (HttpURLConnection)url.openConnection();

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
        String response = "";
        String line;
        while ((line = rd.readLine()) != null)
        {
          // Lines are joined with no separator, which is harmless for JSON.
          response = response + line;
        }
        rd.close();

        json = new JSONObject(response);
        statusCode = json.getJSONObject("status").getString("code");
      }
      while ("104".equals(statusCode));
      if (json != null && !"0".equals(statusCode)) {
        throw new Exception(json.getJSONObject("status").getString("msg") + " [" + json.getJSONObject("status").getString("code") + "]");
      }
      return json; } catch (Exception e) {
      throw new Exception(e.getMessage());
    }
  }

  public static void addValue(String name, double weight, boolean weights, Set<String> outputAttributes, ExampleSet exampleSet, Example example)
  {
    // Spaces become underscores before the name is looked up, so "lem_new york" and "lem_new_york"
    // share one column.
    name = name.replace(' ', '_');
    Attribute attr;
    // The set decides whether the attribute exists, so callers must pass the same set for the
    // whole run or a second column with the same name would be made.
    if (!outputAttributes.contains(name)) {
      outputAttributes.add(name);
      attr = AttributeFactory.createAttribute(name, Ontology.NUMERICAL);
      exampleSet.getExampleTable().addAttribute(attr);
      exampleSet.getAttributes().addRegular(attr);
    } else {
      attr = exampleSet.getAttributes().get(name);
    }
    // With weights on, values add up over calls for the same example; with weights off, each call
    // just sets 1.0.
    if (weights)
      example.setValue(attr, example.getNumericalValue(attr) + weight);
    else
      example.setValue(attr, 1.0);
  }
}
