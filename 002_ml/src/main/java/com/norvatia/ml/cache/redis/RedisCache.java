package com.norvatia.ml.cache.redis;

import com.norvatia.ml.utils.Utils;

import java.io.Serializable;
import java.util.List;

/**
 * Keeps models and their data in Redis under the key modelId#tag, through RedisCacheUtils. The
 * pool must be started with RedisConnectionPoolHandler.init first. A model is stored as the Base64
 * text of its serialized bytes and read back through the whitelisting stream.
 */
public class RedisCache {

    private static String getKey(String modelId, String tag) {
        return Utils.getHashCaseString(modelId, tag);
    }

    public static void pushModel(String modelId, String tag, Object model, int database, String password) throws Exception {
        String value = Utils.getEncodedByteString(Utils.getSerializedByteArray((Serializable) model));
        RedisCacheUtils.setValue(getKey(modelId, tag), value, database, password);
    }

    /**
     * Returns null when the key is absent.
     */
    public static Object getModel(String modelId, String tag, int database, String password) throws Exception {
        String value = RedisCacheUtils.getValue(getKey(modelId, tag), database, password);
        if (value == null) {
            return null;
        }
        return Utils.getDeserializedObject(Utils.getDecodedByteArray(value));
    }

    public static void addListItems(String modelId, String tag, String[] items, int database, String password) throws Exception {
        RedisCacheUtils.addListItems(getKey(modelId, tag), items, database, password);
    }

    /**
     * Replaces the whole list with the given items.
     */
    public static void clearAndAddItems(String modelId, String tag, String[] items, int database, String password) throws Exception {
        RedisCacheUtils.delete(getKey(modelId, tag), database, password);
        RedisCacheUtils.addListItems(getKey(modelId, tag), items, database, password);
    }

    public static long getListSize(String modelId, String tag, int database, String password) throws Exception {
        return RedisCacheUtils.getListSize(getKey(modelId, tag), database, password);
    }

    public static void trimList(String modelId, String tag, long start, long stop, int database, String password) throws Exception {
        RedisCacheUtils.trimList(getKey(modelId, tag), start, stop, database, password);
    }

    public static List<String> getList(String modelId, String tag, int database, String password) throws Exception {
        return RedisCacheUtils.getListItems(getKey(modelId, tag), database, password);
    }
}
