package com.ironsource.sdkinfo

import com.ironsource.sdk.measurement.omid.OmidVersion
import com.ironsource.sdk.utils.SDKUtils

object SdkInfo {
    /**
     * This method returns the SDK version
     */
    fun getSdkVersion(): String{
        return SDKUtils.getSDKVersion();
    }

    /**
     * This method returns Omid Lib version
     */
    fun getOmidLibVersion(): String{
        return OmidVersion.OMID_LIB_VERSION
    }

    /**
     * This method returns Omid API version
     */
    fun getOmidApiVersion(): String{
        // A fixed literal, unlike the other two versions, which come from SDKUtils and
        // OmidVersion.
        return "7"
    }
}
