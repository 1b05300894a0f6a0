// Stand-in for Capacitor's JSObject (the host framework is not served here): real JSON through
// org.json, with chained puts and lookups that answer null instead of throwing.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
    public JSObject() {}

    public JSObject(String json) throws JSONException {
        super(json);
    }

    /** The string stored under name, or null when it is missing or not a string. */
    @Override
    public String getString(String name) {
        Object value = opt(name);
        // A number or boolean gives null here, unlike Capacitor, whose getString returns it as
        // text.
        return value instanceof String ? (String) value : null;
    }

    /** The object stored under name, or null when it is missing or not an object. */
    public JSObject getJSObject(String name) throws JSONException {
        Object value = opt(name);
        return value instanceof JSONObject ? new JSObject(value.toString()) : null;
    }

    @Override
    public JSObject put(String name, boolean value) {
        return put(name, (Object) value);
    }

    @Override
    public JSObject put(String name, int value) {
        return put(name, (Object) value);
    }

    @Override
    public JSObject put(String name, Object value) {
        try {
            super.put(name, value);
        } catch (JSONException invalid) {
            throw new IllegalArgumentException(invalid);
        }
        return this;
    }
}
