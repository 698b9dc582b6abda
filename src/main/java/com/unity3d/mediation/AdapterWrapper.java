/*
 * Wraps a MediationAdapter with its Android context and network identity, and tracks its
 * initialization state and parameters. initialize moves the state to INITIALIZING, stores the
 * parameters and builds settings with the current privacy consents. It then relays the adapter's
 * outcome, setting FAILED or INITIALIZED. fetchToken asks the adapter for a bidding token and
 * races that request against a timer, so the caller's callback receives a single result: the
 * token, the adapter's error, or a timeout.
 */
package com.unity3d.mediation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.unity3d.mediation.instantiationservice.v1.proto.Enums;
import com.unity3d.mediation.mediationadapter.AdFormat;
import com.unity3d.mediation.mediationadapter.AdapterCallback;
import com.unity3d.mediation.mediationadapter.AdapterInitListener;
import com.unity3d.mediation.mediationadapter.AdapterSettings;
import com.unity3d.mediation.mediationadapter.MediationAdapter;
import com.unity3d.mediation.mediationadapter.AdType;
import com.unity3d.mediation.mediationadapter.errors.AdapterError;
import com.unity3d.mediation.mediationadapter.errors.MediationError;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class AdapterWrapper implements AdapterContext {

    public final AndroidContextProvider contextProvider;
    public final MediationAdapter adapter;
    public final AdFormat adNetwork;
    /**
     * Read by getInitializationState and updated from the adapter's init callbacks.
     */
    public AtomicReference<InitializationState> state;
    /**
     * Empty until initialize replaces it with the given map; getInitParameters returns this same
     * reference.
     */
    public Map<String, String> initParameters;

    @Override
    public void fetchToken(@NonNull AdapterCallback originalCallback, @NonNull AdType request, long timeoutMillis) {
        // Shared by the timer and both adapter callbacks; whichever flips it first delivers the
        // result, and the later ones are dropped.
        AtomicBoolean completed = new AtomicBoolean(false);
        // A new Timer per fetch. Example with timeoutMillis 100: an answer at 40 ms is delivered
        // and cancels the timer, while an answer at 150 ms is ignored because the timeout was
        // already reported.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Timeout path: runs after timeoutMillis unless a callback already won, and
                // reports AD_NETWORK_TIMED_OUT through onInitFailed.
                if (completed.compareAndSet(false, true)) {
                    originalCallback.onInitFailed(AdapterError.AD_NETWORK_TIMED_OUT, "Failed to retrieve token in " + timeoutMillis + " ms.");
                }
                // Cancels outside the compareAndSet, so the timer thread ends even when a callback
                // delivered first.
                timer.cancel();
            }
        }, timeoutMillis);

        // The adapter's load call produces the token: its onInitialized carries the token and its
        // onInitFailed the error.
        adapter.load(contextProvider.context, request, new AdapterCallback() {
            @Override
            public void onInitialized(@Nullable String token) {
                if (completed.compareAndSet(false, true)) {
                    originalCallback.onInitialized(token);
                    timer.cancel();
                }
            }

            @Override
            public void onInitFailed(@NonNull AdapterError error, @NonNull String message) {
                if (completed.compareAndSet(false, true)) {
                    originalCallback.onInitFailed(error, message);
                    timer.cancel();
                }
            }
        });
    }

    public AdapterWrapper(AndroidContextProvider contextProvider, MediationAdapter adapter, AdFormat adNetwork) {
        this.contextProvider = contextProvider;
        this.adapter = adapter;
        this.adNetwork = adNetwork;
        this.initParameters = new HashMap<>();
        this.state = new AtomicReference<>(InitializationState.UNINITIALIZED);
    }

    @Override
    @NonNull
    public InitializationState getInitializationState() {
        return state.get();
    }

    @Override
    @NonNull
    public Map<String, String> getInitParameters() {
        return initParameters;
    }

    @NonNull
    @Override
    public Enums.AdNetworkName getAdNetworkName() {

        // Maps the adapter's network to the protocol enum; a null network or any network not
        // listed falls back to UNRECOGNIZED.
        if (adNetwork != null) {
            switch (adNetwork) {
                case ADCOLONY:
                    return Enums.AdNetworkName.ADCOLONY;
                case ADMOB:
                    return Enums.AdNetworkName.ADMOB;
                case APPLOVIN:
                    return Enums.AdNetworkName.APPLOVIN;
                case FACEBOOK:
                    return Enums.AdNetworkName.FACEBOOK;
                case IRONSOURCE:
                    return Enums.AdNetworkName.IRONSOURCE;
                case MOPUB:
                    return Enums.AdNetworkName.MOPUB;
                case UNITY:
                    return Enums.AdNetworkName.UNITY;
                case VUNGLE:
                    return Enums.AdNetworkName.VUNGLE;
                case MINTEGRAL:
                    return Enums.AdNetworkName.MINTEGRAL;
                case SNAPCHAT:
                    return Enums.AdNetworkName.SNAPCHAT;
            }
        }
        return Enums.AdNetworkName.UNRECOGNIZED;
    }

    public void initialize(AdapterInitListener listener, Map initParameters) {
        // Set before the adapter is called, so state reads during initialization see INITIALIZING.
        state.set(InitializationState.INITIALIZING);
        this.initParameters = initParameters;

        // Consents are read when initialize runs, so these settings do not reflect later consent
        // changes.
        AdapterSettings adapterSettings = new AdapterSettings(initParameters, DataPrivacy.getConsents(contextProvider.context));
        adapter.initialize(this.contextProvider.context, new AdapterInitListener() {
            @Override
            public void onInitFailed(MediationError error, String errorMessage) {
                // Failure overwrites whatever state is current.
                state.set(InitializationState.FAILED);
                listener.onInitFailed(error, errorMessage);
            }
            @Override
            public void onInitSucceeded() {
                // compareAndSet only promotes from INITIALIZING, so a success arriving after
                // FAILED leaves the state unchanged, although the listener is still told.
                state.compareAndSet(InitializationState.INITIALIZING, InitializationState.INITIALIZED);
                listener.onInitSucceeded();
            }
        }, adapterSettings);
    }
}
