/*
 * Collects token data by reading the values for TokenData's key array through a GlobalDataReader,
 * then handing the result to a helper that swaps in a converted "md" entry.
 */
package com.ironsource.environment.token

import com.ironsource.environment.converter.MediationDataConverter
import com.ironsource.mediationsdk.GlobalDataReader
import org.json.JSONObject

class TokenDataProvider {
    val tokenKeys: Array<String> = TokenData.getKeys()
    private val globalDataReader: GlobalDataReader = GlobalDataReader()

    fun getTokenData(): JSONObject {
        return addMediationData(globalDataReader.getDataByKeys(tokenKeys))
    }

    companion object {
        /**
         * Changes and returns the same JSONObject. When conversion yields null, the existing "md"
         * value, or its absence, is kept.
         */
        private fun addMediationData(jsonData: JSONObject): JSONObject {
            val mediationData: JSONObject? =
                MediationDataConverter.convert(jsonData.optJSONObject("md"))
            if (mediationData != null) {
                jsonData.put("md", mediationData)
            }
            return jsonData
        }
    }
}
