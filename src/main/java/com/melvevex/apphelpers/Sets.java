/*
 * A process-wide singleton wraps Android SharedPreferences so that settings can be read and
 * written through static helpers. init must be given a Context before any read or write, because
 * every access goes through getPref, which uses the stored context. setSettingsFile picks a
 * private named preferences file, and while no name is set the default preferences are used. Typed
 * reads catch exceptions and return the caller's default, and setParam chooses the typed put from
 * the value's runtime class.
 */
package com.melvevex.apphelpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Sets {

    /**
     * Stays null until init runs; isNull reports this state.
     */
    Context mContext;/*init app context*/

    public void init(Context context){
        mContext = context;
    }

    private static final Sets instance = new Sets();

    public static Sets getInstance() {
        return instance;
    }

    public void setSettingsFile(String s){
        settings_file = s;
    }

    private Context getContext(){
        return mContext;
    }

    private String settings_file = null;

    private static SharedPreferences pref(){
        return getInstance()
                .getPref();
    }

    /**
     * The file is chosen again on every call, so a later setSettingsFile sends all following reads
     * and writes to the new file.
     */
    private SharedPreferences getPref(){
        if(settings_file!=null){
            return mContext.getSharedPreferences(settings_file,
                    Context.MODE_PRIVATE);
        }
        return PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    public static void clearSettings(){
        final SharedPreferences.Editor e = pref().edit();
        e.clear();
        // commit writes synchronously and returns only after the change is stored, unlike the
        // apply used by setParam.
        e.commit();
    }

    public static void removeSetting(String key){
        getInstance().removeParam(key);
    }

    public void removeParam(String key){
        SharedPreferences.Editor e = getPref().edit();
        e.remove(key);
        e.commit();
    }

    /**
     * The runtime class of defVal picks the getter: defVal 5 is an Integer and so reads getInt. A
     * stored value of another type throws ClassCastException, which is caught and returns defVal.
     * A defVal of an unlisted class, such as Double, is returned without reading.
     */
    public static Object getSetting(String setting, Object defVal,
                                    Context context) {
        Object retVal = null;
        try {
            if (defVal instanceof String)
                retVal = getString(setting, (String) defVal);
            else if (defVal instanceof Integer)
                retVal = pref().getInt(setting, (Integer) defVal);
            else if (defVal instanceof Boolean)
                retVal = pref().getBoolean(setting, (Boolean) defVal);
            else if (defVal instanceof Long)
                retVal = pref().getLong(setting, (Long) defVal);
            else if (defVal instanceof Float)
                retVal = pref().getFloat(setting, (Float) defVal);
            else
                retVal = defVal;
        } catch (Exception e) {
            return defVal;
        }

        return retVal;
    }

    public String readString(String s, String def){
        try{
            return getPref().getString(s,def);
        }
        catch(Exception e){
            return def;
        }
    }

    public static String getString(String s,String def){
        return getInstance().readString(s,def);
    }

    public  boolean readBool(String s,Boolean def){
        try{
            return getPref().getBoolean(s,def);
        }
        catch(Exception e){
            return def;
        }
    }

    public static  Boolean getBoolean(String s,Boolean def){
        return getInstance().readBool(s,def);
    }

    public void setParam(String s, Object v){
        SharedPreferences.Editor e = getPref().edit();

        // A null value or one of an unlisted class adds no change, but the empty edit is still
        // applied.
        if(v instanceof String)
            e.putString(s, (String) v);
        else if(v instanceof Boolean)
            e.putBoolean(s, (Boolean) v);
        else if(v instanceof Integer)
            e.putInt(s, (Integer) v);
        else if(v instanceof Long)
            e.putLong(s, (Long) v);
        else if(v instanceof Float)
            e.putFloat(s, (Float) v);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        e.apply();
    }

    public static void set(String key,Object value){
        getInstance().setParam(key,value);
    }

    public int readInt(String s, int def){
        try{
            return getPref().getInt(s, def);
        }
        catch(Exception e){
            return def;
        }
    }
    public long readLong(String s,long def){
        try{
            return getPref().getLong(s, def);
        }
        catch(Exception e){
            return def;
        }
    }

    public static int getInteger(String setting,int def){
        return getInstance().readInt(setting,def);
    }
    public static long getLong(String setting,long def){
        return getInstance().readLong(setting,def);
    }

    public static float getFloat(String setting, float def, Context context) {
        try{
            return pref().getFloat(setting, def);
        }
        catch(Exception e){
            return def;
        }
    }

    /**
     * True for a stored key of any type, even if a typed getter for it would fail.
     */
    public static boolean has(String key) {
        return pref().contains(key);
    }

    public boolean isNull(){
        return mContext==null;
    }

}
