package com.ironsource.environment.converter

import org.json.JSONObject

object MediationDataConverter {
    /**
     * Converts the mediation data object ("md") into a copy whose values are strings.
     * Returns null if [mediationData] is null or empty.
     */
    fun convert(mediationData: JSONObject?): JSONObject? {
        if (mediationData == null || mediationData.length() == 0) {
            return null
        }
        val converted = JSONObject()
        for (key in mediationData.keys()) {
            converted.put(key, mediationData.get(key).toString())
        }
        return converted
    }
}
