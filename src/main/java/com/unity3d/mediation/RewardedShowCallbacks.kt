package com.unity3d.mediation

import android.app.Activity
import com.unity3d.mediation.errors.ShowError
import com.unity3d.mediation.instantiationservice.v1.proto.Enums
import com.unity3d.mediation.mediationadapter.AdFormat
import com.unity3d.mediation.mediationadapter.ad.rewarded.AdapterReward
import com.unity3d.mediation.mediationadapter.ad.rewarded.RewardedAdapterShowListener
import com.unity3d.mediation.mediationadapter.errors.ShowError2
import com.unity3d.mediation.s2s.S2SService
import com.unity3d.mediation.tracking.AdEventTracker
import com.unity3d.mediation.tracking.TrackingEvents
import com.unity3d.mediation.tracking.v2.proto.ProtoAdFormat
import java.util.Date
import java.util.UUID

/**
 * A [com.unity3d.mediation.mediationadapter.ad.rewarded.RewardedAdapterShowListener] implementation.
 */
internal class RewardedShowCallbacks(
    /**
     * The ad of interest.
     */
    val rewardedAd: RewardedAd,
    /**
     * The options to use while showing.
     */
    val showOptions: RewardedAdShowOptions?,
    /**
     * The callback by which events should be transmitted.
     */
    private val showListener: IRewardedAdShowListener,
    /**
     * The event tracker to use for this instance.
     */
    private val adEventTracker: AdEventTracker,
    /**
     * A reference to the adapter tracking events.
     */
    val trackingEvents: TrackingEvents,
    /**
     * A reference to the S2S reporting events.
     */
    val s2sEvents: S2SService,
    /**
     * The line item ID of this ad.
     */
    val lineItemId: String,
    /**
     * The ad network of this ad.
     */
    val adNetwork: AdFormat,
    /**
     * The unique ad unit ID of this ad.
     */
    val adUnitId: String,
    /**
     * The impression data of this ad.
     */
    val impressionData: ImpressionData.Builder,
    /**
     * The tracking information for this ad.
     */
    val trackingInfo: com.unity3d.mediation.tracking.TrackingIdentifiers,
    /**
     * Defines if impression data must be shared back to publisher.
     */
    val reportImpression: Boolean,
    /**
     * The load request ID of this ad.
     */
    val requestId: String,
    /**
     * The usageType for this ad.
     */
    val usageType: Enums.UsageType,
    /**
     * The activity to run operations on.
     */
    private val activity: Activity,
    /**
     * Not used.
     */
    attemptNumber: Int) : RewardedAdapterShowListener {

    /**
     * Function called by the adapter to signal that the ad was dismissed.
     */
    override fun onClosed() {
        // The state is set before the listener callback is posted, so onRewardedClosed already
        // sees UNLOADED.
        rewardedAd.adState.setState(AdState.UNLOADED)
        // runOnUiThread runs at once when already on the UI thread and posts otherwise, so the
        // tracker call below may come before or after the listener.
        activity.runOnUiThread { notifyClosed() }
        adEventTracker.onAdClosed(
            lineItemId,
            adNetwork,
            trackingInfo,
            adUnitId,
            requestId,
            usageType,
            1
        )
    }

    /**
     * Function called by the adapter to signal that the ad has been shown.
     */
    override fun onShown() {
        // The id and timestamp are written into the shared builder on every show, so a second show
        // overwrites the first's values.
        if (reportImpression) {
            impressionData.impressionId = UUID.randomUUID().toString()
            // The timestamp is epoch milliseconds as a decimal string.
            impressionData.timestamp = Date().time.toString()
            // The fields are set before posting, so build() on the UI thread sees them.
            activity.runOnUiThread { notifyImpressionWithData() }
        } else {
            // The publisher still receives an impression event, but with null data and no
            // generated id.
            activity.runOnUiThread { notifyImpression() }
        }

        adEventTracker.onAdShown(
            lineItemId,
            adNetwork,
            trackingInfo,
            adUnitId,
            requestId,
            usageType,
            1
        )
    }

    /**
     * Function called by the adapter to signal that a reward has been earned.
     */
    override fun onRewardEarned(adReward: AdapterReward) {
        adEventTracker.onAdCompleted(
            lineItemId,
            adNetwork,
            trackingInfo,
            adUnitId,
            requestId,
            usageType,
            1
        )
        // The reward type and amount are forwarded as the adapter reported them.
        trackingEvents.trackUserRewarded(
            adUnitId,
            trackingInfo.instanceId,
            adNetwork,
            adReward.type,
            adReward.amount
        )

        // The S2S redeem callback fires only when show options exist and carry redeem data.
        // Otherwise only tracking and the listener run.
        showOptions?.let { rewardedAdShowOptions ->
            rewardedAdShowOptions.s2SRedeemData?.let { redeemData ->
                // If everything is hooked up, fire the S2S redeem callback
                s2sEvents.sendRedeemCallback(redeemData,
                    adUnitId,
                    trackingInfo.waterfallId,
                    lineItemId,
                    adNetwork,
                    trackingInfo.instanceId)
            }
        }

        // This wraps the adapter reward as IReward. Both values pass through unchanged as strings.
        val reward = object : IReward {
            override fun getType(): String {
                return adReward.type
            }

            override fun getAmount(): String {
                return adReward.amount
            }
        }
        // The listener is notified last, after tracking and any S2S callback have been issued.
        activity.runOnUiThread { notifyRewarded(reward) }
    }

    /**
     * Function called by the adapter to signal that the ad failed to show.
     * @param error The reason for failure.
     * @param errorMessage An arbitrary message describing the error.
     */
    override fun onShowFailed(error: ShowError2, errorMessage: String) {
        // Like onClosed, a failed show unloads the ad before the listener is told.
        rewardedAd.adState.setState(AdState.UNLOADED)
        activity.runOnUiThread { notifyShowFailed(error, errorMessage) }
        // The format is fixed to rewarded because this listener is only built for a RewardedAd.
        trackingEvents.trackAdapterShowFailed(
            ProtoAdFormat.AD_UNIT_FORMAT_REWARDED,
            adUnitId,
            trackingInfo.instanceId,
            lineItemId,
            adNetwork,
            usageType,
            error,
            errorMessage
        )
    }

    /**
     * Function called by the adapter to signal that showing has begun.
     */
    override fun onShowed() {
        // onShowed marks the start of showing and maps to onAdStarted. Impressions are handled
        // separately in onShown.
        activity.runOnUiThread { notifyShowed() }
        adEventTracker.onAdStarted(
            lineItemId,
            adNetwork,
            trackingInfo,
            adUnitId,
            requestId,
            usageType,
            1
        )
    }

    /**
     * Function called by the adapter to signal that the ad was clicked.
     */
    override fun onClicked() {
        // A click leaves the ad state unchanged.
        activity.runOnUiThread { notifyClicked() }
        adEventTracker.onAdClicked(
            lineItemId,
            adNetwork,
            trackingInfo,
            adUnitId,
            requestId,
            usageType,
            1
        )
    }

    /**
     * Notify the listener that the ad was clicked.
     */
    private fun notifyClicked() {
        showListener.onRewardedClicked(rewardedAd)
    }

    /**
     * Notify the listener that the ad rewarded.
     * @param reward The reward information.
     */
    private fun notifyRewarded(reward: IReward) {
        showListener.onUserRewarded(rewardedAd, reward)
    }

    /**
     * Notify the listener that showing failed.
     * @param error The reason for showing failure.
     * @param errorMessage An arbitrary message describing the error.
     */
    private fun notifyShowFailed(error: ShowError2, errorMessage: String) {
        // The adapter's ShowError2 is converted to the public ShowError before it reaches the
        // listener.
        showListener.onRewardedFailedShow(
            rewardedAd,
            ShowError.asShowError(error),
            errorMessage
        )
    }

    /**
     * Notify the listener that the ad closed.
     */
    private fun notifyClosed() {
        showListener.onRewardedClosed(rewardedAd)
    }

    /**
     * Published when the ad is showed on screen.
     */
    private fun notifyImpressionWithData() {
        ImpressionEventPublisher.publish(adUnitId, impressionData.build())
    }

    /**
     * Published when the ad is showed on screen without optional impression data.
     */
    private fun notifyImpression() {
        // No impression payload is shared when reportImpression is false.
        ImpressionEventPublisher.publish(adUnitId, null)
    }

    /**
     * Notify the listener that the ad showed.
     */
    private fun notifyShowed() {
        showListener.onRewardedShowed(rewardedAd)
    }
}
