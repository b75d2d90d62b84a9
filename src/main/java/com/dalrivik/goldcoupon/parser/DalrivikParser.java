/*
 * Generic JSON-to-model parser: subclasses only supply a fresh instance through getObject, and
 * ReflectUtils.setFieldsValue copies the JSON object's values onto it. String input is parsed into
 * a JSONArray or JSONObject and routed to the matching overload. Array parsing sends each non-null
 * element through the single-object path and keeps the resulting list for getArrayList.
 */
package com.dalrivik.goldcoupon.parser;

import com.dalrivik.goldcoupon.utils.ReflectUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DalrivikParser<T> {
    private ArrayList<T> arrayList = new ArrayList<T>();

    public ArrayList<T> parse(String returnString) throws JSONException,
            IllegalAccessException, IllegalArgumentException,
            InstantiationException {
        return parse(new JSONArray(returnString));
    }

    public ArrayList<T> parse(JSONArray jsonArray) throws JSONException,
            IllegalAccessException, IllegalArgumentException,
            InstantiationException {
        // Each call builds a new list, so a list returned earlier isn't changed by a later parse;
        // getArrayList returns the one from the latest array parse.
        arrayList = new ArrayList<T>();
        for (int i = 0; i < jsonArray.length(); i++) {
            // Null elements are skipped, so the result can be shorter than the array: [{..}, null,
            // {..}] gives two items. A non-object element makes getJSONObject throw instead.
            if (!jsonArray.isNull(i)) {
                arrayList.add(parse(jsonArray.getJSONObject(i)));
            }
        }

        return arrayList;
    }

    public T parseObject(String returnString) throws JSONException,
            IllegalAccessException, IllegalArgumentException,
            InstantiationException {
        return parse(new JSONObject(returnString));
    }

    public T parse(JSONObject jsonObject) throws JSONException,
            IllegalAccessException, IllegalArgumentException,
            InstantiationException {
        // getObject must return a new instance on every call, or every list item would be the same
        // object holding the last element's values.
        T object = getObject();
        ReflectUtils.setFieldsValue(object, jsonObject);
        return object;
    }

    abstract T getObject();

    public ArrayList<T> getArrayList() {
        return arrayList;
    }
}
