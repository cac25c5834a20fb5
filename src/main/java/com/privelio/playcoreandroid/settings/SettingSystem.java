/*
 * Keeps one SharedPreferences handle in a static field and offers typed get and set pairs over it,
 * keyed by name. load must run first, since every other method uses the stored handle and would
 * throw NullPointerException while it is still null.
 */
package com.privelio.playcoreandroid.settings;

import android.content.SharedPreferences;

public class SettingSystem {
    static SharedPreferences preferences;
    public static void load(SharedPreferences p)
    {
        preferences=p;
    }
    /**
     * Returns 1 when the stored boolean is true, and 0 when it is false or the key is absent.
     */
    public static int getBoolSetting(String input)
    {
        return preferences.getBoolean(input,false)?1:0;
    }
    public static void setBoolSetting(String input, boolean setting)
    {
        SharedPreferences.Editor editor=preferences.edit();
        editor.putBoolean(input,setting);
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // following get already sees the new value.
        editor.apply();
    }

    public static float getFloatSetting(String input)
    {
        return preferences.getFloat(input,0.0f);
    }
    public static void setFloatSetting(String input,float value)
    {
        SharedPreferences.Editor editor=preferences.edit();
        editor.putFloat(input,value);
        editor.apply();
    }
    public static int getIntSetting(String input)
    {
        return preferences.getInt(input,0);
    }
    public static void setIntSetting(String input,int value)
    {
        SharedPreferences.Editor editor=preferences.edit();
        editor.putInt(input,value);
        editor.apply();
    }
    public static String getStringSetting(String input)
    {
        // An absent key gives the empty string; the other getters likewise fall back to false,
        // 0.0f or 0.
        return preferences.getString(input,"");
    }
    public static void setStringSetting(String input,String value)
    {
        SharedPreferences.Editor editor=preferences.edit();
        editor.putString(input,value);
        editor.apply();
    }
}
