package com.unity3d.mediation;

import androidx.annotation.NonNull;

import com.unity3d.mediation.logger.MediationLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Class responsible for throttling ad loads. It also monitors and identifies the number of loads
 * applied by known AdUnits.
 */
public class AdLoadLimiter implements AdRequestGate {

    /**
     * Per ad unit, the millisecond timestamps of accepted loads, oldest first.
     */
    @NonNull
    public final Map<String, List<Long>> loadTimestamps;

    /**
     * Only ever incremented; a missing key reads as 0.
     */
    public final Map<String, Integer> loadCounts;

    public final Map<String, Integer> unloadedLoadCounts;

    @NonNull
    public final AtomicInteger maxLoadsPerWindow;

    @NonNull
    public final AtomicLong loadWindowMillis;

    public AdLoadLimiter() {
        loadTimestamps = new ConcurrentHashMap<>();
        loadCounts = new ConcurrentHashMap<>();
        unloadedLoadCounts = new ConcurrentHashMap<>();
        // By default at most 3 loads per ad unit within a 30 second window.
        maxLoadsPerWindow = new AtomicInteger(3);
        loadWindowMillis = new AtomicLong(30000L);
    }

    /**
     * Checks if the given ad can be loaded at this time or not. Throws an {@link AdUnitException} if
     * the ad cannot be loaded right now.
     *
     * @param adUnitId The ad unit ID to check.
     */
    @Override
    public synchronized void checkCanLoad(String adUnitId) throws LoadLimitException {
        // A negative limit rejects every load for every ad unit; it does not switch limiting off.
        // A limit of 0 also rejects everything, because loadCount >= 0 always holds.
        if (maxLoadsPerWindow.get() < 0) {
            String limitOverflowMessage = "AdUnit: " + adUnitId + " has been skipped because" +
                    " configuration of max number loads attempted " + maxLoadsPerWindow.get() + " is less than 0!";
            MediationLogger.warn(limitOverflowMessage);
            throw new LoadLimitException(limitOverflowMessage);
        }
        if (loadWindowMillis.get() < 0) {
            String windowOverflowMessage = "AdUnit: " + adUnitId + " has been skipped because" +
                    " configuration of timeframe for loading AdUnit " + loadWindowMillis.get() + " is less than 0!";
            MediationLogger.warn(windowOverflowMessage);
            throw new LoadLimitException(windowOverflowMessage);
        }

        // The window includes both ends. With a 30000 ms window at now = 100000, loads stamped
        // 70000 through 100000 count.
        long windowStart = System.currentTimeMillis() - loadWindowMillis.get();
        long windowEnd = System.currentTimeMillis();
        List<Long> loads = loadTimestamps.get(adUnitId);
        int loadCount = 0;
        if (loads != null) {
            for (Long loadTime : loads) {
                if (windowStart <= loadTime && loadTime <= windowEnd) {
                    loadCount++;
                }
            }
        }
        if (loadCount >= maxLoadsPerWindow.get()) {
            // Whole seconds, rounded down, used only in the message: 30000 ms gives 30.
            int secondWindow = (int) Math.floor(loadWindowMillis.get() / 1000f);
            int lastLoad = 0;
            loads = loadTimestamps.get(adUnitId);
            if (loads != null && !loads.isEmpty()) {
                // Entry 0 is the oldest retained load. The wait is the time until it leaves the
                // window, rounded up to whole seconds. Example: window 30000 ms, oldest load 12400
                // ms ago, 17600 ms left, reported as 18 seconds.
                long timeForOldestLoad = System.currentTimeMillis() - loads.get(0);
                long timeUntilLoadExpires = loadWindowMillis.get() - timeForOldestLoad;
                long secondsUntilLoadExpires = (long) Math.ceil(timeUntilLoadExpires / 1000f);

                lastLoad = (int) secondsUntilLoadExpires;
            }
            String maxLoadNumberMessage = "You have reached the maximum load calls of " + maxLoadsPerWindow.get() + " " +
                    "for " + adUnitId + " within a " + secondWindow + " second window. This ad unit id cannot be " +
                    "loaded for the next " + lastLoad + " seconds.";
            MediationLogger.warn(maxLoadNumberMessage);
            throw new LoadLimitException(maxLoadNumberMessage);
        }

        // record this load of the ad unit id
        loads = loadTimestamps.get(adUnitId);
        if (loads == null) {
            loads = new ArrayList<>();
            loadTimestamps.put(adUnitId, loads);
        }

        // Only loads that passed the checks are stamped, so rejected attempts never use a slot.
        loads.add(System.currentTimeMillis());
        // Keeps at most maxLoadsPerWindow stamps, the most that can count before a rejection. With
        // a limit of 3 and stamps [a, b, c], adding d drops a.
        if (loads.size() > maxLoadsPerWindow.get()) {
            loads.remove(0);
        }
    }

    /**
     * Get the load count for the specified ad object
     *
     * @param adUnitId The ad unit ID to get the load count for.
     * @return An integer containing the number of times the ad unit has been directly loaded, or 0 if
     * it is unknown.
     */
    @Override
    public int getLoadCount(String adUnitId) {
        Integer currentCount = loadCounts.get(adUnitId);
        if (currentCount == null) {
            return 0;
        }
        return currentCount;
    }

    /**
     * Increment the load calls while unloaded for the given ad object.
     *
     * @param adUnitId The ad unit ID to increment the unloaded load count for.
     */
    @Override
    public synchronized void recordUnloadedLoad(String adUnitId) {
        // Same locked increment as recordLoad, kept in a separate counter.
        Integer currentCount = unloadedLoadCounts.get(adUnitId);
        if (currentCount == null) {
            currentCount = 0;
            unloadedLoadCounts.put(adUnitId, currentCount);
        }

        unloadedLoadCounts.put(adUnitId, currentCount + 1);
    }

    /**
     * Get the unloaded load count for the specified ad object.
     *
     * @param adUnitId The ad unit ID to get the unloaded load count for.
     * @return An integer containing the unloaded load count of the ad unit, or 0 if it is unknown.
     */
    @Override
    public int getUnloadedLoadCount(String adUnitId) {
        Integer currentCount = unloadedLoadCounts.get(adUnitId);
        if (currentCount == null) {
            return 0;
        }
        return currentCount;
    }

    /**
     * Increment the load calls for the given ad object.
     *
     * @param adUnitId The ad unit ID to increment the ad load count for.
     */
    @Override
    public synchronized void recordLoad(String adUnitId) {
        // Read-modify-write under the instance lock, so concurrent increments are not lost.
        Integer currentCount = loadCounts.get(adUnitId);
        if (currentCount == null) {
            currentCount = 0;
            loadCounts.put(adUnitId, currentCount);
        }

        loadCounts.put(adUnitId, currentCount + 1);
    }

    /**
     * Extends AdUnitException, so callers that catch that type also catch limiter rejections.
     */
    public static class LoadLimitException extends AdUnitException {
        public LoadLimitException(String message) {
            super(message);
        }
    }
}
