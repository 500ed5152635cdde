/*
 * Keeps int and string settings in a private shared-preferences file named Configs behind one
 * shared instance. getInstance must run with a Context before any getter or setter, because those
 * use the static prefs it opens.
 */
package com.ixmeto.xs_gprinter.printer;

import android.content.Context;
import android.content.SharedPreferences;

public class ConfigPrefs {
    private static ConfigPrefs instance;
    private static SharedPreferences prefs;

    private ConfigPrefs(){}

    /**
     * Later calls return the same instance and ignore ctx; only the first Context opens the file.
     */
    public static ConfigPrefs getInstance(Context ctx){
        if(prefs == null){
            instance = new ConfigPrefs();
            initPrefs(ctx);
        }
        return instance;
    }

    private static void initPrefs(Context context){
        prefs = context.getSharedPreferences("Configs", Context.MODE_PRIVATE);
    }

    public void saveInt(int value, String key){
        prefs.edit().putInt(key, value).apply();
    }

    public void saveString(String value, String key){
        prefs.edit().putString(key, value).apply();
    }

    public int getInt(int def, String key){
        return prefs.getInt(key, def);
    }

    public String getString(String def, String key){
        return prefs.getString(key, def);
    }
}
