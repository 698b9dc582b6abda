/*
 * Reads the values for the events key set, copied once per provider, into a JSONObject through a
 * GlobalDataReader.
 */
package com.ironsource.environment.events

import com.ironsource.mediationsdk.GlobalDataReader
import org.json.JSONObject

class EventsDataProvider {
    private val eventsKeyList = ArrayList<String>(EventsData().keys)


    private val globalDataReader = GlobalDataReader()


    fun getEventsData(): JSONObject {
        return globalDataReader.getDataByKeys(eventsKeyList)
    }
}
