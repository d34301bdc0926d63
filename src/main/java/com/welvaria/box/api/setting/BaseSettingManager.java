/*
 * Keeps settings in one JSON object read from a file path, with defaults the subclass puts into a
 * map. get prefers a stored value and falls back to the defaults, and the typed getters cast its
 * result. put stores a value and rewrites the whole file, and setTo copies stored values into
 * matching public fields by reflection.
 */
package com.welvaria.box.api.setting;

import android.content.Intent;

import com.welvaria.box.api.BaseObject;
import com.welvaria.util.file.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseSettingManager extends BaseObject {
    private JSONObject settings = new JSONObject();
    private String path;
    private Map<String, Object> defs = new HashMap<>();

    /**
     * Defaults exist only after this runs, since loadDefaultSettings is what fills the map.
     */
    public void onInit(){
        loadDefaultSettings(defs);
    }
    /**
     * Earlier values are dropped; a missing file leaves the settings empty, while a read or parse
     * error is rethrown unchecked.
     */
    public void load(String path){
        settings = new JSONObject();
        this.path = path;
        try{
            File f = new File(path);
            if(f.exists()){
                settings = new JSONObject(FileUtils.readString(f));
            }
        } catch (Throwable ex){
            throw new RuntimeException(ex);
        }
    }

    public Object get(String name){
        try{
            if (settings.has(name)){
                Object obj = settings.get(name);
                // A key stored as null wins over its default: after put(key, null), get returns
                // null, not the default.
                if(obj == JSONObject.NULL){
                    obj = null;
                }
                return obj;
            }
            for(Map.Entry<String, Object> en : defs.entrySet()){
                if(en.getKey().equals(name)){
                    return en.getValue();
                }
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return null;
    }

    public String getString(String name){
        return (String) get(name);
    }

    /**
     * The cast needs the exact boxed type, Integer here; a missing key with no default, or a value
     * of another type such as Long, throws instead.
     */
    public int getInt(String name){
        return (int) get(name);
    }

    public long getLong(String name){
        return (long) get(name);
    }

    public boolean getBoolean(String name){
        return (boolean) get(name);
    }

    public double getDouble(String name){
        return (double) get(name);
    }

    public JSONObject getObject(String name){
        return (JSONObject) get(name);
    }

    public JSONArray getArray(String key){
        return (JSONArray) get(key);
    }

    /**
     * Each call rewrites the file at the path given to load; failures are only printed, so the
     * value stays in memory even when saving fails.
     */
    public void put(String key, Object value){
        Object v = value;
        if(value == null) v = JSONObject.NULL;
        try{
            settings.put(key, v);

            saveTo(path);
        } catch (Throwable e){
            e.printStackTrace();
        }
    }

    /**
     * Only stored keys are copied, not defaults; a key with no public static field of that name,
     * or a value of an incompatible type, is skipped silently.
     */
    public void setTo(Class<?> clazz){
        Iterator<String> it = settings.keys();
        while (it.hasNext()){
            String key = it.next();
            try {
                clazz.getField(key).set(null, settings.get(key));
            } catch (Throwable e){
            }
        }
    }

    public void setTo(Object obj){
        Class<?> clazz = obj.getClass();
        Iterator<String> it = settings.keys();
        while (it.hasNext()){
            String key = it.next();
            try {
                clazz.getField(key).set(obj, settings.get(key));
            } catch (Throwable e){
            }
        }
    }

    public void saveTo(String path){
        FileUtils.writeString(new File(path), settings.toString());
    }

    public abstract void loadDefaultSettings(Map<String, Object> defs);

    public void onResult(int requestCode, int resultCode, Intent data){

    }

    public void onLoadSettings(SettingPage page){

    }

    public void onExitSettingsPage(SettingPage page){

    }
}
