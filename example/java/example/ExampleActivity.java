/*
 * Drives one pass through the mediation SDK's public API as a chain of callbacks. onCreate
 * subscribes to impressions and starts initialization. Success there loads and shows a rewarded
 * ad, that ad's close starts the interstitial, the interstitial's close loads a banner, and the
 * banner's first refresh ends the run. Each step starts only from the previous step's success
 * callback, so the ads never overlap. Every failure callback, and the final refresh, goes through
 * stop, which sets the shared done flag that a host polls to learn the run has ended.
 */
package example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.unity3d.mediation.BannerAdView;
import com.unity3d.mediation.BannerAdViewSize;
import com.unity3d.mediation.IBannerAdViewListener;
import com.unity3d.mediation.IInitializationListener;
import com.unity3d.mediation.IInterstitialAdShowListener;
import com.unity3d.mediation.IReward;
import com.unity3d.mediation.IRewardedAdShowListener;
import com.unity3d.mediation.ImpressionData;
import com.unity3d.mediation.ImpressionEventPublisher;
import com.unity3d.mediation.InitializationConfiguration;
import com.unity3d.mediation.InterstitialAd;
import com.unity3d.mediation.RewardedAd;
import com.unity3d.mediation.RewardedAdShowOptions;
import com.unity3d.mediation.UnityMediation;
import com.unity3d.mediation.ad.AdLoadListener;
import com.unity3d.mediation.errors.LoadError;
import com.unity3d.mediation.errors.SdkInitializationError;
import com.unity3d.mediation.errors.ShowError;

/**
 * The app's part of the example: initializes the SDK, shows a rewarded ad with S2S redeem data,
 * then an interstitial, then loads a banner and waits for its first refresh.
 */
public class ExampleActivity extends Activity {
    public static final String GAME_ID = "example-game";

    /**
     * Written by stop from SDK callbacks and read by the host's polling loop; volatile so that
     * loop sees the write without any lock. Once true it is never reset.
     */
    public volatile boolean done;
    private FrameLayout layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The banner is added to this layout later, so the layout must exist before the chain
        // reaches loadBanner.
        layout = new FrameLayout(this);
        setContentView(layout);
        // Subscribed before initialize so that impressions of the very first ad are printed; the
        // subscription is never removed, so it outlives the activity.
        ImpressionEventPublisher.subscribe((adUnitId, data) -> print("impression on '" + adUnitId + "': " + describe(data)));
        UnityMediation.initialize(new InitializationConfiguration(this, GAME_ID, new IInitializationListener() {
            @Override
            public void onInitializationComplete() {
                print("initialization complete");
                // The rewarded step starts only after initialization succeeded; a failure ends the
                // run through stop instead.
                loadRewarded();
            }

            @Override
            public void onInitializationFailed(SdkInitializationError error, String message) {
                stop("initialization failed: " + error + " " + message);
            }
        }));
    }

    private void loadRewarded() {
        RewardedAd rewarded = new RewardedAd(this, "rewarded");
        rewarded.load(new AdLoadListener() {
            @Override
            public void onAdLoaded() {
                print("rewarded loaded");
                RewardedAdShowOptions options = new RewardedAdShowOptions();
                // Attaches the user id "player-42" and custom data "level=3" to this show, so the
                // reward is also redeemed server to server; a host can group redeem requests by
                // that user id.
                options.setS2SRedeemData(new RewardedAdShowOptions.S2SRedeemData("player-42", "level=3"));
                rewarded.show(new IRewardedAdShowListener() {
                    @Override
                    public void onRewardedShowed(RewardedAd ad) {
                        print("rewarded showed");
                    }

                    @Override
                    public void onRewardedClicked(RewardedAd ad) {
                        print("rewarded clicked");
                    }

                    @Override
                    public void onRewardedClosed(RewardedAd ad) {
                        print("rewarded closed");
                        // The next step is chained to the close, not to onUserRewarded, so the
                        // interstitial loads only after the rewarded ad has left the screen.
                        loadInterstitial();
                    }

                    @Override
                    public void onRewardedFailedShow(RewardedAd ad, ShowError error, String message) {
                        stop("rewarded failed to show: " + error + " " + message);
                    }

                    @Override
                    public void onUserRewarded(RewardedAd ad, IReward reward) {
                        // IReward gives both amount and type as strings, so they are printed as
                        // given.
                        print("user rewarded: " + reward.getAmount() + " " + reward.getType());
                    }
                }, options);
            }

            @Override
            public void onAdFailedLoad(LoadError error, String message) {
                stop("rewarded failed to load: " + error + " " + message);
            }
        });
    }

    private void loadInterstitial() {
        InterstitialAd interstitial = new InterstitialAd(this, "interstitial");
        interstitial.load(new AdLoadListener() {
            @Override
            public void onAdLoaded() {
                print("interstitial loaded");
                interstitial.show(new IInterstitialAdShowListener() {
                    @Override
                    public void onInterstitialShowed(InterstitialAd ad) {
                        print("interstitial showed");
                    }

                    @Override
                    public void onInterstitialClicked(InterstitialAd ad) {
                        print("interstitial clicked");
                    }

                    @Override
                    public void onInterstitialClosed(InterstitialAd ad) {
                        print("interstitial closed");
                        // Same chaining as the rewarded ad: the banner loads only after the
                        // interstitial closed.
                        loadBanner();
                    }

                    @Override
                    public void onInterstitialFailedShow(InterstitialAd ad, ShowError error, String message) {
                        stop("interstitial failed to show: " + error + " " + message);
                    }
                });
            }

            @Override
            public void onAdFailedLoad(LoadError error, String message) {
                stop("interstitial failed to load: " + error + " " + message);
            }
        });
    }

    private void loadBanner() {
        BannerAdView banner = new BannerAdView(this, "banner", new BannerAdViewSize(320, 50));
        // Added to the view tree before the listener is set and load is called.
        layout.addView(banner);
        banner.setListener(new IBannerAdViewListener() {
            @Override
            public void onBannerAdViewLoaded(BannerAdView view) {
                print("banner loaded, " + view.getChildCount() + " view(s) in it");
            }

            @Override
            public void onBannerAdViewRefreshed(BannerAdView view, LoadError error, String message) {
                // A null error means the refresh loaded a new banner; otherwise the error and
                // message are appended, giving "banner refreshed: <error> <message>".
                print("banner refreshed" + (error == null ? "" : ": " + error + " " + message));
                // The banner is destroyed after its first refresh whether that refresh succeeded
                // or failed, and the run then ends.
                view.destroy();
                stop("banner destroyed");
            }

            @Override
            public void onBannerAdViewFailedLoad(BannerAdView view, LoadError error, String message) {
                stop("banner failed to load: " + error + " " + message);
            }

            @Override
            public void onBannerAdViewClicked(BannerAdView view) {
                print("banner clicked");
            }
        });
        // Load comes last, after the view is attached and the listener set, so the first callback
        // already finds a listener.
        banner.load();
    }

    /**
     * Returns "no data" for a null argument, which the impression listener receives when the ad
     * unit does not enable impression reporting. Otherwise it returns one line joining source,
     * line item, revenue with currency, ad unit and country.
     */
    private static String describe(ImpressionData data) {
        if (data == null) {
            return "no data";
        }
        return data.getAdSourceName() + " line item '" + data.getLineItemName() + "' ("
                + data.getAdSourceInstance() + "), " + data.getRevenue() + " " + data.getCurrency()
                + ", ad unit '" + data.getAdUnitName() + "' " + data.getAdUnitFormat() + ", country " + data.getCountry();
    }

    /**
     * The run's single exit point, used for every failure and for the final banner step: it prints
     * the reason, then sets done.
     */
    private void stop(String line) {
        print(line);
        done = true;
    }

    /**
     * Static and prefixed with "[app]" so the activity's output can be told apart from the host's.
     */
    private static void print(String line) {
        System.out.println("[app] " + line);
    }
}
