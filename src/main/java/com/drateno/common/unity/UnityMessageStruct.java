/*
 * Holds an integer code, two integer arguments and a text message, and serializes them to JSON.
 * The target object and method names are stored but are not part of the JSON output.
 */
package com.drateno.common.unity;

import com.drateno.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityMessageStruct {

    private String objName;
    private String methodName;

    private int what;
    private int arg1;
    private int arg2;
    private String msg;

    public UnityMessageStruct(String objName, String methodName) {
        this.objName = objName;
        this.methodName = methodName;
    }

    public String toJsonString() {
        return toJson().toString();
    }

    public void setWhat(int what) {
        this.what = what;
    }

    /**
     * "what" is always written, while arg1, arg2 and msg appear only when positive or non-empty.
     * For example, what=3 with nothing else set serializes as {"what":3}.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("what", what);
            if (arg1 > 0) { json.put("arg1", arg1); }
            if (arg2 > 0) { json.put("arg2", arg2); }
            if (msg != null && msg.length() > 0) { json.put("msg", msg); }
        } catch (JSONException e) {
            Logger.error("UnityMessageStruct", "toJson failed", e);
        }

        return json;
    }
}
