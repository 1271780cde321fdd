// Stand-in for App Inventor's TinyDB: values kept in the Android SharedPreferences named by the namespace.
package com.google.appinventor.components.runtime;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class TinyDB {
    private final Context context;
    private SharedPreferences prefs;

    public TinyDB(ComponentContainer container) {
        context = container.$form().$context();
        Namespace("TinyDB1");
    }

    public void Namespace(String namespace) {
        prefs = context.getSharedPreferences(namespace, Context.MODE_PRIVATE);
    }

    public void StoreValue(String tag, Object value) {
        // Stores plain text, so GetValue returns strings; App Inventor's TinyDB stores JSON and
        // restores the value's type.
        prefs.edit().putString(tag, String.valueOf(value)).commit();
    }

    public Object GetValue(String tag, Object valueIfTagNotThere) {
        return prefs.contains(tag) ? prefs.getString(tag, null) : valueIfTagNotThere;
    }

    public void ClearTag(String tag) {
        prefs.edit().remove(tag).commit();
    }

    public List<String> GetTags() {
        return new ArrayList<>(new TreeSet<>(prefs.getAll().keySet()));
    }
}
