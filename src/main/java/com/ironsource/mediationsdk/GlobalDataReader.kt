package com.ironsource.mediationsdk

import org.json.JSONObject

/**
 * Reads selected entries of [GlobalData] into a JSON object.
 */
class GlobalDataReader {
    /**
     * Returns a new object holding those of [keys] that are present in the global data.
     */
    fun getDataByKeys(keys: List<String>): JSONObject {
        val result = JSONObject()
        for (key in keys) {
            val value = GlobalData.get(key)
            if (value != null) {
                result.put(key, value)
            }
        }
        return result
    }

    /**
     * Returns a new object holding those of [keys] that are present in the global data.
     */
    fun getDataByKeys(keys: Array<String>): JSONObject {
        return getDataByKeys(keys.asList())
    }
}
