/*
 * Completes a banner load once the loaded ad's view is ready. The attach callback hands the view
 * to showAd on the banner's executor, and showAd updates shared BannerAdView state and posts
 * attachView to the main thread. showAd marks the banner LOADED, records the load time and arms
 * the refresh timer. It then publishes the request id and refresh index before releasing
 * loadLatch. attachView adds the view, ties visibility tracking to window attachment and tells the
 * banner listener about a load or a refresh; an addView failure is routed into the banner's load
 * failure handling instead.
 */
package com.unity3d.mediation;

import android.os.SystemClock;
import android.view.View;

import androidx.annotation.NonNull;

import com.unity3d.mediation.errors.LoadError;
import com.unity3d.mediation.instantiationservice.v1.proto.Sdk;
import com.unity3d.mediation.logger.MediationLogger;
import com.unity3d.mediation.mediationadapter.ad.banner.BannerAd;
import com.unity3d.mediation.tracking.TrackingIdentifiers;
import com.unity3d.mediation.utilities.ViewVisibilityTracker;
import com.unity3d.mediation.waterfallservice.WaterfallListener;

public class BannerAdLoadHandler implements BannerAd.AttachListener {
    /**
     * Owner of all shared state touched here: executor, state holder, refresh timer, latch,
     * visibility tracker and listener.
     */
    public final BannerAdView bannerAdView;
    public final WaterfallListener waterfallListener;
    public final Sdk.ConfigurationResponse configurationResponse;
    public final AdObjectData adObjectData;
    public final TrackingIdentifiers trackingIdentifiers;
    /**
     * Zero or less disables automatic refresh.
     */
    public final long refreshIntervalMillis;
    /**
     * Decides which listener callback attachView makes: 1 or less is treated as a first load,
     * larger values as refreshes.
     */
    public final int refreshIndex;
    public final String requestId;

    public BannerAdLoadHandler(BannerAdView bannerAdView, WaterfallListener waterfallListener, Sdk.ConfigurationResponse configurationResponse, AdObjectData adObjectData, TrackingIdentifiers trackingIdentifiers, long refreshIntervalMillis, int refreshIndex, String requestId) {
        this.bannerAdView = bannerAdView;
        this.waterfallListener = waterfallListener;
        this.configurationResponse = configurationResponse;
        this.adObjectData = adObjectData;
        this.trackingIdentifiers = trackingIdentifiers;
        this.refreshIntervalMillis = refreshIntervalMillis;
        this.refreshIndex = refreshIndex;
        this.requestId = requestId;
    }

    @Override
    public void onViewAttached(@NonNull View view) {
        // Moves the work off the callback's thread onto the banner's executor; the view itself is
        // only touched later, on the main thread.
        bannerAdView.executorService.submit(() -> {
            showAd(view, waterfallListener, configurationResponse, adObjectData, trackingIdentifiers, refreshIntervalMillis, refreshIndex, requestId);
        });
    }

    private void showAd(View ad, WaterfallListener waterfallListener, Sdk.ConfigurationResponse configurationResponse, AdObjectData adObjectData, TrackingIdentifiers trackingIdentifiers, long refreshIntervalMillis, int refreshIndex, String requestId) {
        // Only LOADING advances to LOADED, so a refresh that completes while the banner is in
        // another state, such as SHOWING, keeps that state.
        if (bannerAdView.stateHolder.getState() == AdState.LOADING) {
            bannerAdView.stateHolder.setState(AdState.LOADED);
        }

        // Posted rather than run inline because attachView touches views; the steps below do not
        // wait for it, so loadLatch can be released before the view is added.
        bannerAdView.mainThreadRunner.post(() -> {
            attachView(ad, waterfallListener, configurationResponse, adObjectData, trackingIdentifiers, refreshIntervalMillis, refreshIndex);
        });

        bannerAdView.lastLoadTimestamp = SystemClock.elapsedRealtime();

        // Example: an interval of 30000 schedules reloadBanner 30 s from now, and
        // BannerRefreshTimer counts that time only while the activity is resumed.
        if (refreshIntervalMillis > 0) {
            Runnable reload = () -> {
                reloadBanner(waterfallListener, configurationResponse, adObjectData, trackingIdentifiers, refreshIntervalMillis);
            };
            // One timer per banner view is created lazily and reused, so later loads only
            // reschedule it.
            if (bannerAdView.refreshTimer == null) {
                bannerAdView.refreshTimer = new BannerRefreshTimer(bannerAdView.activityStateTracker, reload);
            }
            bannerAdView.refreshTimer.schedule(refreshIntervalMillis);
        }

        bannerAdView.currentRequestId.set(requestId);
        bannerAdView.currentRefreshIndex.set(refreshIndex);
        // Released last, after the request id and refresh index are published, so a waiter sees
        // the values for this load.
        bannerAdView.loadLatch.countDown();
    }

    private void reloadBanner(WaterfallListener waterfallListener, Sdk.ConfigurationResponse configurationResponse, AdObjectData adObjectData, TrackingIdentifiers trackingIdentifiers, long refreshIntervalMillis) {
        bannerAdView.reload(waterfallListener, configurationResponse, adObjectData, trackingIdentifiers, refreshIntervalMillis);
    }

    private void attachView(View ad, WaterfallListener waterfallListener, Sdk.ConfigurationResponse configurationResponse, AdObjectData adObjectData, TrackingIdentifiers trackingIdentifiers, long refreshIntervalMillis, int refreshIndex) {

        // A fresh tracker for each displayed view; it runs only while that view is attached to a
        // window.
        ViewVisibilityTracker visibilityTracker = new ViewVisibilityTracker(ad);

        ad.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                visibilityTracker.startTracking();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                visibilityTracker.stopTracking();
            }
        });

        // Replaces the banner's tracker reference with this view's tracker.
        bannerAdView.visibilityTracker.set(visibilityTracker);

        try {
            // addView can throw, for instance when the view already has a parent; the failure is
            // handled as a load failure using the current refresh settings.
            bannerAdView.addView(ad);
        } catch (Exception e) {
            MediationLogger.logErrorWithCause("BannerAdView show failure.", e);
            bannerAdView.handleLoadFailure(waterfallListener, configurationResponse, adObjectData, trackingIdentifiers, refreshIntervalMillis, refreshIndex, LoadError.UNKNOWN, e.getMessage());
            return;
        }

        // Read once into a local, so the null check and the call use the same listener.
        IBannerAdViewListener adViewListener = bannerAdView.listener;
        if (adViewListener != null) {
            // Example: refreshIndex 1 reports onBannerAdViewLoaded, while 2 or more reports
            // onBannerAdViewRefreshed with its other two arguments null.
            if (refreshIndex > 1) {
                adViewListener.onBannerAdViewRefreshed(bannerAdView, null,null);
            } else {
                adViewListener.onBannerAdViewLoaded(bannerAdView);
            }
        }

        // A banner that is already attached is marked as showing right away.
        if (bannerAdView.isAttachedToWindow())
        {
            bannerAdView.stateHolder.setState(AdState.SHOWING);
        }
    }
}
