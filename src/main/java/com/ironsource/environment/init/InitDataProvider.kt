/*
 * Reads the values for the init key set, copied once per provider, into a JSONObject through a
 * GlobalDataReader.
 */
package com.ironsource.environment.init

import com.ironsource.mediationsdk.GlobalDataReader
import org.json.JSONObject

class InitDataProvider {

    private val initKeyList = ArrayList<String>(InitData().keys)


    private val globalDataReader = GlobalDataReader()


    fun getInitData(): JSONObject {
        return globalDataReader.getDataByKeys(initKeyList)
    }
}
