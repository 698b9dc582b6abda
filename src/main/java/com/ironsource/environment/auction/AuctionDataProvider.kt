/*
 * Builds the auction payload by reading the values for the auction key set into one JSONObject
 * through a GlobalDataReader, then post-processing its "md" entry.
 */
package com.ironsource.environment.auction

import com.ironsource.environment.converter.MediationDataConverter
import com.ironsource.mediationsdk.GlobalDataReader
import org.json.JSONObject

class AuctionDataProvider {
    private val auctionKeyList = ArrayList<String>(AuctionData().keys)

    private val globalDataReader = GlobalDataReader()


    fun getAuctionData(): JSONObject {
        val auctionData: JSONObject = globalDataReader.getDataByKeys(auctionKeyList)
        // Replace the "md" entry with its converted form when available
        val mediationData =
            MediationDataConverter.convert(auctionData.optJSONObject("md"))
        // A null conversion result leaves whatever "md" held, including no entry, unchanged in the
        // returned object.
        if (mediationData != null) {
            auctionData.put("md", mediationData)
        }
        return auctionData
    }
}
