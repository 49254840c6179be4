/*
 * Wraps Android SharedPreferences access: two instance methods open a named private preference
 * file or its editor, and two static methods write and read string values in the app's default
 * preference file. The static methods do nothing, or return null, when the context is null.
 */
package com.draratia.android.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharePreferenceUtils {
	
	public SharedPreferences getPrivatePreference(Context context,String name){
		return context.getSharedPreferences(name, Context.MODE_PRIVATE);
		
	}
	
	public SharedPreferences.Editor getPrivateEdit(Context context,String name){
		return context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
	}
	
	
	
	
	public static void setStringtValue(Context context,String key,String value){
		if(context!=null){
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			// commit() writes synchronously before returning.
			preferences.edit().putString(key, value).commit();
		}
	
	}

	
	public static String getStringValue(Context context,String key){
		String value=null;
		if(context!=null){
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			value = preferences.getString(key,null);
		}
		return value;
	}
	

}
