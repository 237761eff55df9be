package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Stand-in for the Capacitor library (not served here): a JSON array passed between the web page
 * and a plugin.
 */
public class JSArray extends JSONArray {

    public JSArray() {
        super();
    }

    public JSArray(String json) throws JSONException {
        super(json);
    }
}
