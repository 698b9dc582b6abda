package stubs;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.unity3d.mediation.mediationadapter.AdFormat;
import com.unity3d.mediation.mediationadapter.AdNetworkAdapterProvider;
import com.unity3d.mediation.mediationadapter.AdType;
import com.unity3d.mediation.mediationadapter.AdapterCallback;
import com.unity3d.mediation.mediationadapter.AdapterInitListener;
import com.unity3d.mediation.mediationadapter.AdapterSettings;
import com.unity3d.mediation.mediationadapter.MediationAdapter;
import com.unity3d.mediation.mediationadapter.ad.banner.BannerAd;
import com.unity3d.mediation.mediationadapter.ad.banner.BannerAdapter;
import com.unity3d.mediation.mediationadapter.ad.banner.BannerEventListener;
import com.unity3d.mediation.mediationadapter.ad.interstitial.InterstitialAd;
import com.unity3d.mediation.mediationadapter.ad.interstitial.InterstitialAdapter;
import com.unity3d.mediation.mediationadapter.ad.interstitial.InterstitialAdapterShowListener;
import com.unity3d.mediation.mediationadapter.ad.interstitial.InterstitialListener;
import com.unity3d.mediation.mediationadapter.ad.rewarded.AdapterReward;
import com.unity3d.mediation.mediationadapter.ad.rewarded.RewardedAd;
import com.unity3d.mediation.mediationadapter.ad.rewarded.RewardedAdapter;
import com.unity3d.mediation.mediationadapter.ad.rewarded.RewardedAdapterShowListener;
import com.unity3d.mediation.mediationadapter.ad.rewarded.RewardedLoadCallback;
import com.unity3d.mediation.mediationadapter.errors.AdError;
import com.unity3d.mediation.mediationadapter.errors.MediationError;
import com.unity3d.mediation.mediationadapter.errors.ShowError2;

/**
 * Stand-in for the adapters of two ad networks, UNITY and ADMOB, whose SDKs can't be had here.
 * Registered in {@code META-INF/services}. What an ad network does follows the settings it is
 * handed (init parameters, or the line item's parameters):
 * {@code init=fail} refuses initialization; {@code token} is the header bidding token it answers,
 * on the main thread;
 * {@code fill=false} answers no fill, {@code fill=never} never answers; {@code show=fail} fails the
 * show; {@code reward_type} and {@code reward_amount} make the reward. A show runs on the main
 * thread: showed, impression, reward (rewarded), closed. A banner is a plain view of the size asked
 * for; a click on it is reported.
 */
public class AdNetworkStub implements AdNetworkAdapterProvider, MediationAdapter {

    public static class Unity extends AdNetworkStub {
        public Unity() {
            super(AdFormat.UNITY);
        }
    }

    public static class AdMob extends AdNetworkStub {
        public AdMob() {
            super(AdFormat.ADMOB);
        }
    }

    public final AdFormat network;
    public volatile AdapterSettings initSettings;
    // The settings of the last ad created.
    public volatile AdapterSettings lastAdSettings;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public AdNetworkStub(AdFormat network) {
        this.network = network;
    }

    @Override
    public AdFormat getAdNetwork() {
        return network;
    }

    @Override
    public String getAdapterVersion() {
        return "1.0.0";
    }

    @Override
    public String getAdNetworkSdkVersion() {
        return network == AdFormat.UNITY ? "4.12.0" : "23.0.0";
    }

    @Override
    public MediationAdapter getInitializationAdapter() {
        return this;
    }

    @Override
    public RewardedAdapter getRewardedAdapter() {
        return (activity, settings) -> new StubRewardedAd(settings);
    }

    @Override
    public InterstitialAdapter getInterstitialAdapter() {
        return (activity, settings) -> new StubInterstitialAd(settings);
    }

    @Override
    public BannerAdapter getBannerAdapter() {
        return StubBannerAd::new;
    }

    @Override
    public void initialize(@NonNull Context context, @NonNull AdapterInitListener listener,
                           @NonNull AdapterSettings adapterSettings) {
        initSettings = adapterSettings;
        if ("fail".equals(adapterSettings.getSetting("init"))) {
            listener.onInitFailed(MediationError.UNKNOWN, network + " refused to initialize");
        } else {
            listener.onInitSucceeded();
        }
    }

    @Override
    public void load(@NonNull Context context, @NonNull AdType request, @NonNull AdapterCallback callback) {
        AdapterSettings settings = initSettings;
        String token = settings == null ? null : settings.getSetting("token");
        mainHandler.post(() -> callback.onInitialized(token == null ? null : token + "-" + request.name().toLowerCase()));
    }

    /**
     * What the ads of all formats share: the answer to a load and whether the show fails.
     */
    abstract class StubAd {
        final AdapterSettings settings;

        StubAd(AdapterSettings settings) {
            this.settings = settings;
            lastAdSettings = settings;
        }

        void answerLoad(Runnable filled, Runnable notFilled) {
            String fill = settings.getSetting("fill");
            if ("false".equals(fill)) {
                notFilled.run();
            } else if (!"never".equals(fill)) {
                filled.run();
            }
        }

        boolean showFails() {
            return "fail".equals(settings.getSetting("show"));
        }

        String noFillMessage() {
            return network + " has no ad for " + settings.getSetting("placement");
        }

        @NonNull
        public String getAdSourceInstance() {
            return network + "/" + settings.getSetting("placement");
        }
    }

    class StubRewardedAd extends StubAd implements RewardedAd {
        StubRewardedAd(AdapterSettings settings) {
            super(settings);
        }

        @Override
        public void load(@NonNull RewardedLoadCallback listener) {
            answerLoad(listener::onLoaded, () -> listener.onFailed(AdError.NO_FILL, noFillMessage()));
        }

        @Override
        public void show(@NonNull Activity activity, @NonNull RewardedAdapterShowListener listener) {
            mainHandler.post(() -> {
                if (showFails()) {
                    listener.onShowFailed(ShowError2.UNKNOWN, network + " could not show the ad");
                    return;
                }
                listener.onShowed();
                listener.onShown();
                listener.onRewardEarned(new AdapterReward(settings.getSetting("reward_type"), settings.getSetting("reward_amount")));
                listener.onClosed();
            });
        }
    }

    class StubInterstitialAd extends StubAd implements InterstitialAd {
        StubInterstitialAd(AdapterSettings settings) {
            super(settings);
        }

        @Override
        public void load(@NonNull InterstitialListener listener) {
            answerLoad(listener::onAdLoaded, () -> listener.onAdLoadFailed(AdError.NO_FILL, noFillMessage()));
        }

        @Override
        public void show(@NonNull Activity activity, @NonNull InterstitialAdapterShowListener listener) {
            mainHandler.post(() -> {
                if (showFails()) {
                    listener.onShowFailed(ShowError2.UNKNOWN, network + " could not show the ad");
                    return;
                }
                listener.onShowed();
                listener.onImpression();
                listener.onClosed();
            });
        }
    }

    class StubBannerAd extends StubAd implements BannerAd {
        final Activity activity;
        final Size size;
        volatile View view;

        StubBannerAd(Activity activity, Size size, AdapterSettings settings) {
            super(settings);
            this.activity = activity;
            this.size = size;
        }

        @Override
        public void load(@NonNull BannerEventListener listener) {
            answerLoad(() -> {
                float density = activity.getResources().getDisplayMetrics().density;
                View banner = new View(activity);
                banner.setLayoutParams(new ViewGroup.LayoutParams(
                        Math.round(size.getWidth() * density), Math.round(size.getHeight() * density)));
                banner.setOnClickListener(v -> listener.onBannerClicked());
                view = banner;
                listener.onBannerLoaded();
                listener.onBannerShown();
            }, () -> listener.onBannerFailed(AdError.NO_FILL, noFillMessage()));
        }

        @Override
        public void show(@NonNull Activity activity, @NonNull AttachListener listener) {
            listener.onViewAttached(view);
        }
    }
}
