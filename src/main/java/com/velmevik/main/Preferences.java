/*
 * Wraps one private SharedPreferences file named "preferences", opened through the application
 * context, behind typed getters and setters. Every write goes through apply(), so the new value is
 * visible to reads at once while the disk write happens in the background.
 */
package com.velmevik.main;

import android.content.Context;
import android.content.SharedPreferences;

import com.velmevik.IPTVApplication;

/**
 * The app's preferences. A missing value reads as "", 0, false, 0L or 0f; getInt2 reads it as -1.
 */
public class Preferences {

    private static final String NAME = "preferences";

    private final SharedPreferences sp;

    public Preferences() {
        sp = IPTVApplication.getAppContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public String getString(String name) {
        String value = sp.getString(name, "");
        // Keeps callers from ever receiving null, so they can compare or concatenate the result
        // directly.
        return value == null ? "" : value;
    }

    public void putString(String name, String value) {
        sp.edit().putString(name, value).apply();
    }

    public Integer getInt(String name) {
        return sp.getInt(name, 0);
    }

    public Integer getInt2(String name) {
        // Reading a missing key as -1 rather than 0 lets a caller tell a stored 0 apart from no
        // value at all.
        return sp.getInt(name, -1);
    }

    public void putInt(String name, Integer value) {
        // The Integer is unboxed here, so passing null throws a NullPointerException instead of
        // storing anything.
        sp.edit().putInt(name, value).apply();
    }

    public Boolean getBoolean(String name) {
        return sp.getBoolean(name, false);
    }

    public void putBoolean(String name, Boolean value) {
        sp.edit().putBoolean(name, value).apply();
    }

    public Long getLong(String name) {
        return sp.getLong(name, 0L);
    }

    public void putLong(String name, Long value) {
        sp.edit().putLong(name, value).apply();
    }

    public Float getFloat(String name) {
        return sp.getFloat(name, 0f);
    }

    public void putFloat(String name, Float value) {
        sp.edit().putFloat(name, value).apply();
    }

    public void removePreference(String name) {
        sp.edit().remove(name).apply();
    }

    public void clearPreference() {
        // Removes every key in this preferences file, not only the ones this class wrote.
        sp.edit().clear().apply();
    }

    public boolean containsPreference(String name) {
        return sp.contains(name);
    }
}
