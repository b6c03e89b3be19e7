/*
 * Reads and writes string values in named SharedPreferences files, and records each file name
 * written through putString as a key of a JSON object stored under rms_name_all_list in the
 * rms_type_all_list file. clearAllPreferences reads that record to wipe each listed file and then
 * the record itself, but only when the package name starts with the sample-app prefix. Files
 * written by other means are not recorded, so clearing does not reach them.
 */
package com.drateno.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;

import org.json.JSONObject;

public class SharedPrefsHelper {

	static public String getString(Context context, String clsname, String key) {
		return getStringWithDefault(context, clsname, key, null);
	}
	static public String getStringWithDefault(Context context, String clsname, String key,String defvalue) {
        // A null context returns null rather than defvalue; mode 0 is private mode.
        if (context == null){
            return null;
        }

        SharedPreferences share = context.getSharedPreferences(clsname, 0);
        return share.getString(key, defvalue);
	}

     

    public static void putString(Context context, String sharedclass, String keyname, String value) {
        if (context == null){
            return;
        }
        SharedPreferences share = context.getSharedPreferences(sharedclass, 0);
        SharedPreferences.Editor editor = share.edit();
        editor.putString(keyname,value);
    	// commit() writes synchronously, so the value is stored before the name record is updated.
    	editor.commit();
        //保存所有名称
        if(!sharedclass.equals("rms_type_all_list")){
	    	// The record file itself is never recorded, and names are kept as keys with empty
	    	// values, so writing the same file twice adds no duplicate.
	    	try{
		    	share = context.getSharedPreferences("rms_type_all_list", 0);
		    	String jsonStr = share.getString("rms_name_all_list", null);
		    	JSONObject json = null;
		    	if(jsonStr!=null&&jsonStr.length()>0) json = new JSONObject(jsonStr);
		    	if(json==null) json = new JSONObject();
		    	json.put(sharedclass, "");
		    	editor = share.edit();
		    	editor.putString("rms_name_all_list", json.toString());
		    	editor.commit();
    		}catch(Exception e){
    			// A malformed record string makes the JSONObject constructor throw; the value
    			// written above is already committed, so only the record update is lost.
    			Logger.error("YoSharedPreferences", "setSharedPre failed", e);
    		}
        }
    }
    
    /**
     * clear all sharedPreferences (just for sample app)
     */
    public static void clearAllPreferences(Context context) {
    	try{
    		String appPackage = context.getPackageName();
    		// Clearing runs only in packages with this prefix; in any other package the method
    		// does nothing.
    		if(appPackage.startsWith("com.drateno.sdk.sampleapp")){
		    	String jsonStr = getStringWithDefault(context, "rms_type_all_list", "rms_name_all_list", null);
		    	if(jsonStr!=null&&jsonStr.length()>0){
    		    	JSONObject json = new JSONObject(jsonStr);
    		    	Iterator<String> iter = json.keys();  
    		    	while(iter.hasNext()){
    		    		String key = iter.next();
    		    		clearPreferences(context, key);
    		    	}
    		    	// The record file is cleared last, after its keys have been read and each
    		    	// listed file wiped.
    		    	clearPreferences(context, "rms_type_all_list");
		    	}
    		}
    	}catch(Exception e){
			Logger.error("YoSharedPreferences", "clearAllSharedPreferences failed", e);
		}
    }
    
    private static void clearPreferences(Context context,String sharedclass) {
        SharedPreferences share = context.getSharedPreferences(sharedclass, 0);
        SharedPreferences.Editor editor = share.edit();
        editor.clear();
        editor.commit();
    }
}
