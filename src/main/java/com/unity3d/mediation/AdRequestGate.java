package com.unity3d.mediation;

/**
 * Interface for something that gates ad requests.
 */
public interface AdRequestGate {

    /**
     * @param adUnitId The ad unit ID.
     */
    void recordUnloadedLoad(String adUnitId);

    /**
     * @param adUnitId The ad unit ID.
     */
    void recordLoad(String adUnitId);

    /**
     * Checks whether a new request can be made and throws a exception if it cannot.
     *
     * @param adUnitId The Ad Unit ID.
     * @throws AdLoadLimiter.LoadLimitException if a request cannot be made.
     */
    void checkCanLoad(String adUnitId) throws AdLoadLimiter.LoadLimitException;

    /**
     * @param adUnitId The Ad Unit ID.
     * @return The number of load attempts.
     */
    int getLoadCount(String adUnitId);

    /**
     * @param adUnitId the Ad Unit ID.
     * @return the number of loads while unloaded.
     */
    int getUnloadedLoadCount(String adUnitId);

}
