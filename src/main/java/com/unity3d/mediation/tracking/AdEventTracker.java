package com.unity3d.mediation.tracking;

import com.unity3d.mediation.instantiationservice.v1.proto.Enums;
import com.unity3d.mediation.mediationadapter.AdFormat;

public interface AdEventTracker {

    void onAdStarted(String placementId,
                     AdFormat adFormat,
                     TrackingIdentifiers trackingIdentifiers,
                     String adUnitName,
                     String adFormatName,
                     Enums.UsageType sdkName,
                     int value);

    void onAdCompleted(String placementId,
                       AdFormat adFormat,
                       TrackingIdentifiers trackingIdentifiers,
                       String adUnitName,
                       String adFormatName,
                       Enums.UsageType sdkName,
                       int value);

    void onAdSkipped(String placementId,
                     AdFormat adFormat,
                     TrackingIdentifiers trackingIdentifiers,
                     String adUnitName,
                     String adFormatName,
                     Enums.UsageType sdkName,
                     int value);

    void onAdShown(String placementId,
                   AdFormat adFormat,
                   TrackingIdentifiers trackingIdentifiers,
                   String adUnitName,
                   String adFormatName,
                   Enums.UsageType sdkName,
                   int value);

    void onAdLoaded(String placementId,
                    AdFormat adFormat,
                    TrackingIdentifiers trackingIdentifiers,
                    String adUnitName,
                    String adFormatName,
                    Enums.UsageType sdkName,
                    int value);

    void onAdFailed(String placementId,
                    AdFormat adFormat,
                    TrackingIdentifiers trackingIdentifiers,
                    String adUnitName,
                    String adFormatName,
                    Enums.UsageType sdkName,
                    int value);

    void onAdClosed(String placementId,
                    AdFormat adFormat,
                    TrackingIdentifiers trackingIdentifiers,
                    String adUnitName,
                    String adFormatName,
                    Enums.UsageType sdkName,
                    int value);

    void onAdClicked(String placementId,
                     AdFormat adFormat,
                     TrackingIdentifiers trackingIdentifiers,
                     String adUnitName,
                     String adFormatName,
                     Enums.UsageType sdkName,
                     int value);

    void recordCount(TrackingIdentifiers trackingIdentifiers,
                     String value1,
                     String value2,
                     int value);

    void recordProgress(TrackingIdentifiers trackingIdentifiers,
                        String value1,
                        String value2,
                        int value);

    void setParameter(String name,
                      String value);

    void removeAttribute(String name,
                         String value);

    void addCustomData(String name,
                       String value);

    void clearAll();

    void stop();

    void flush();

    void setAttribute(String name,
                      String value);

    void addMetric(String name,
                   String value);
}
