/*
 * Parses a JSON array of language entries into a map from each entry's "name" to its "texts"
 * object. setLanguage picks one of those objects, and get reads strings from it, so setLanguage
 * must be called with a name in the pack before get. If parsing fails partway, the error is
 * printed and entries read so far stay in the map.
 */
package com.welvaria.lang;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LanguagePack {
    private String language;
    private JSONObject texts;

    private Map<String,JSONObject> map = new HashMap<>();
    private JSONArray array;

    public LanguagePack(String json){
        try {
            array = new JSONArray(json);
            for (int i = 0;i < array.length();i++){
                JSONObject jsonObject = array.getJSONObject(i);
                map.put(jsonObject.getString("name"),jsonObject.getJSONObject("texts"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setLanguage(String language) {
        this.language = language;
         // A name absent from the map leaves texts null.
         texts = map.get(language);
    }

    public String getLanguage() {
        return language;
    }

    //NOTE：推荐使用get方法来获取文本
    public String get(String key){
        try {
            return texts.getString(key);
        } catch (JSONException e) {
           e.printStackTrace();
           // A key missing from the current texts object yields the literal "unknown" rather than
           // an exception.
           return "unknown";
        }
    }
}
