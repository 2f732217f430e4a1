/*
 * Wraps two SharedPreferences files. Reads come only from cocos2dPrefs, while every write goes to
 * cocos2dPrefs and then unityPrefs, so the two files agree on keys set here. initialise must be
 * called with a Context before any getter or setter, since both fields start out null.
 */
package com.quatafen;

import android.content.Context;
import android.content.SharedPreferences;

public class PBSharedPreferences {

    static PBSharedPreferences pbSharedPreferences;

    public static PBSharedPreferences getInstance() {
        if (pbSharedPreferences == null) {
            synchronized (PBSharedPreferences.class) {
                if (pbSharedPreferences == null) {
                    pbSharedPreferences = new PBSharedPreferences();
                }
            }
        }
        return pbSharedPreferences;
    }      
  
    PBSharedPreferences() {
    }
    SharedPreferences unityPrefs;
    SharedPreferences cocos2dPrefs;
    /**
     * Opens both files in private mode; unityPrefs is named after the app's package name plus
     * ".v2.playerprefs".
     */
    public void initialise(final Context context){
        cocos2dPrefs = context.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
        unityPrefs = context.getSharedPreferences(context.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
    }
    

    public boolean getBoolForKey(final String key, final boolean defaultValue){
        return cocos2dPrefs.getBoolean(key, defaultValue);
    }

    /**
     * Each commit writes synchronously, one file after the other. A key present only in unityPrefs
     * is never read back through this class.
     */
    public void setBoolForKey(final String key, final boolean value){
        cocos2dPrefs.edit().putBoolean(key, value).commit();
        unityPrefs.edit().putBoolean(key, value).commit();
    }

    public String getStringForKey(final String key, final String defaultValue){
        return cocos2dPrefs.getString(key, defaultValue);
    }

    public void setStringForKey(final String key, final String value){
        cocos2dPrefs.edit().putString(key, value).commit();
        unityPrefs.edit().putString(key, value).commit();
    }

    public int getIntForKey(final String key, final int defaultValue){
        return cocos2dPrefs.getInt(key, defaultValue);
    }

    public void setIntForKey(final String key, final int value){
        cocos2dPrefs.edit().putInt(key, value).commit();
        unityPrefs.edit().putInt(key, value).commit();
    }

    public float getFloatForKey(final String key, final float defaultValue){
        return cocos2dPrefs.getFloat(key, defaultValue);
    }

    public void setFloatForKey(final String key, final float value){
        cocos2dPrefs.edit().putFloat(key, value).commit();
        unityPrefs.edit().putFloat(key, value).commit();
    }
    
    /**
     * Checks only cocos2dPrefs, matching where the getters read.
     */
    public boolean containsKey(final String key){
        return cocos2dPrefs.contains(key);
    }
}
