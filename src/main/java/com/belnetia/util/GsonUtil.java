/*
 * Converts objects to JSON text and back through one shared Gson instance. GsonToList builds the
 * List-of-cls type at runtime, so the elements come back as cls rather than as generic maps.
 */
package com.belnetia.util;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson 工具：对象与 JSON 文本互转。
 */
public class GsonUtil {

    public static Gson mGson = new Gson();

    private GsonUtil() {
    }

    /**
     * 对象转成 JSON 文本
     */
    public static String GsonString(Object object) {
        return mGson.toJson(object);
    }

    /**
     * JSON 文本转成对象，空文本得到 null
     */
    public static <T> T GsonToBean(String gsonString, Class<T> cls) {
        return mGson.fromJson(gsonString, cls);
    }

    /**
     * JSON 数组文本转成列表，空文本得到空列表（调用方直接 addAll 结果）
     */
    public static <T> List<T> GsonToList(String gsonString, Class<T> cls) {
        if (TextUtils.isEmpty(gsonString)) {
            return new ArrayList<>();
        }
        List<T> list = mGson.fromJson(gsonString, TypeToken.getParameterized(List.class, cls).getType());
        // Gson can still yield null for text such as the JSON literal null, which the empty check
        // above does not catch.
        return list == null ? new ArrayList<T>() : list;
    }
}
