package com.unity3d.mediation;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.unity3d.mediation.ad.AdHelper;
import com.unity3d.mediation.errors.SdkInitializationError;
import com.unity3d.mediation.instantiationservice.ResponseProvider;
import com.unity3d.mediation.instantiationservice.v1.proto.Sdk;
import com.unity3d.mediation.logger.MediationLogger;
import com.unity3d.mediation.mediationadapter.AdFormat;
import com.unity3d.mediation.mediationadapter.MediationAdapter;
import com.unity3d.mediation.mediationadapter.MediationAdaptersManager;
import com.unity3d.mediation.mediationadapter.privacy.ConsentStatus;
import com.unity3d.mediation.mediationadapter.privacy.PrivacyConsentType;
import com.unity3d.mediation.reporting.ErrorReporter;
import com.unity3d.mediation.tracking.AdEventTracker;
import com.unity3d.mediation.tracking.TrackingEvents;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;

public class SdkInitializer implements Initializer {

    @NonNull
    public final AdEventTracker healthTracker;

    @NonNull
    public final AdapterFactory adapterFactory;

    @Nullable
    public AdapterInitializer adapterLoader;

    @NonNull
    public final SdkServices sdkServices;

    @NonNull
    public final ExecutorService executor;

    @NonNull
    public final ErrorReporter errorReporter;

    @NonNull
    public final ResponseProvider initResponseSource;

    @NonNull
    public final MainThreadRunner uiThreadRunner;

    @NonNull
    public final ArrayList<IInitializationListener> pendingListeners;

    @NonNull
    public final TrackingEvents trackingService;

    @NonNull
    public final Context context;

    @NonNull
    public final AdapterConfigStore adapterConfigStore;

    // State of the Unity Mediation SDK's initialization.
    @NonNull
    public final AtomicReference<InitializationState> state;

    public SdkInitializer(@NonNull SdkServices sdkServices, @NonNull ResponseProvider responseProvider,
                   @NonNull AdapterConfigStore adapterConfigStore,
                   @NonNull AdEventTracker healthTracker,
                   @NonNull TrackingEvents trackingService,
                   @NonNull AdapterFactory adapterFactory,
                   @NonNull MainThreadRunner uiThreadRunner,
                   @NonNull ExecutorService executor,
                   @NonNull ErrorReporter errorReporter,
                   @NonNull Context context) {
        this.sdkServices = sdkServices;
        this.initResponseSource = responseProvider;
        this.adapterConfigStore = adapterConfigStore;
        this.healthTracker = healthTracker;
        this.trackingService = trackingService;
        this.adapterFactory = adapterFactory;
        this.uiThreadRunner = uiThreadRunner;
        this.executor = executor;
        this.errorReporter = errorReporter;
        this.context = context;

        this.pendingListeners = new ArrayList<>();
        this.state = new AtomicReference<>(InitializationState.UNINITIALIZED);
    }

    @Override
    public void addListener(IInitializationListener listener) {
        // The state is read under the same lock that notifyPendingListeners holds. Success sets
        // INITIALIZED before taking the lock, so a listener is either drained from the list or
        // called directly here, never missed.
        synchronized (pendingListeners) {
            InitializationState stateSnapshot = state.get();
            switch (stateSnapshot) {
                case UNINITIALIZED:
                case INITIALIZING: {
                    // Save the current listener to be called after initialization.
                    pendingListeners.add(listener);
                    break;
                }
                // Called at once on the caller's thread while the lock is held, unlike the
                // listener passed to initialize.
                case INITIALIZED: {
                    // Initialization has completed, just call the listener immediately.
                    listener.onInitializationComplete();
                    break;
                }
            }
        }
    }

    /**
     * compareAndSet lets only one caller start the work: the first call, or the first after a
     * failure. The configuration's listener is always reached by posting to the main thread.
     */
    @Override
    public void initialize(@NonNull InitializationConfiguration configuration) {
        // Fail fast if no initialization configuration was provided.
        Objects.requireNonNull(configuration);

        // Keep a reference to the listener for the asynchronous initialization.
        final IInitializationListener pendingListener = configuration.initializationListener;

        // Start initialization only if it hasn't already been started.
        if (state.compareAndSet(InitializationState.UNINITIALIZED, InitializationState.INITIALIZING)) {
            // Define the AdapterLoader that will be used to initialize the adapters.
            adapterLoader = new AdapterInitializer(trackingService, adapterConfigStore);

            // Configure the SDK services with the initialization configuration.
            sdkServices.initialize(configuration);

            // Track the start of initialization.
            trackingService.trackMediationInitCalled("00000000-0000-0000-0000-000000000000");

            // Reset the health tracker before initializing.
            healthTracker.clearAll();

            // Run the initialization on a separate thread so it does not block the caller.
            executor.submit(() -> runInitialization(pendingListener));

        } else if (state.get() == InitializationState.INITIALIZED) {
            MediationLogger.info("Unity Mediation SDK has already initialized.");

            // Notify the pending listener that we have already done this.
            if (pendingListener != null) {
                // Posted even though initialization is already done, so this listener always hears
                // back on the main thread.
                uiThreadRunner.post(pendingListener::onInitializationComplete);
            }

            notifyPendingListeners();
        } else if (pendingListener != null) {
            // Initialization is running: tell this listener too, on the main thread, once it ends.
            addListener(new IInitializationListener() {
                @Override
                public void onInitializationComplete() {
                    // Pending listeners run on the initialization thread. This wrapper moves the
                    // caller's listener to the main thread.
                    uiThreadRunner.post(pendingListener::onInitializationComplete);
                }

                @Override
                public void onInitializationFailed(SdkInitializationError error, String message) {
                    uiThreadRunner.post(() -> pendingListener.onInitializationFailed(error, message));
                }
            });
        }
    }

    private void runInitialization(IInitializationListener listener) {
        performInitialization(listener);
    }

    @NonNull
    @Override
    public InitializationState getState() {
        return state.get();
    }

    /**
     * Communicate the instantiation data from the Unity Mediation instantiation service to the
     * application's mediation adapters.
     *
     * @param listener The {@link IInitializationListener} that will be updated with the status of the
     *                 Unity Mediation SDK initialization, or null if no listener was provided to Unity
     *                 Mediation.
     */
    public final void performInitialization(@Nullable IInitializationListener listener) {
        // Set in both branches inside the try and read only on the success path.
        long initializationDelay;

        // Any Throwable resets the state and fails every listener, which lets a later initialize
        // retry.
        try {
            // Get the data privacy consents before making requests.
            Map<PrivacyConsentType, ConsentStatus> consentMap = DataPrivacy.getConsents(context);

            // Fetch the initialization response using the current consents.
            Sdk.InitializationResponse response = initResponseSource.fetchInitialization(consentMap);

            // Configure the SDK services with the host names and SDK configuration.
            sdkServices.configure(response.getHostNames(), response.getSdkConfiguration());

            // Without an SDK configuration there is no delay, and the token timeout and
            // diagnostics flag keep their earlier values.
            if(response.hasSdkConfiguration()) {
                Sdk.InitializationResponse.SdkConfiguration sdkConfiguration = response.getSdkConfiguration();

                // Update initialization delay based on the response body
                initializationDelay = sdkConfiguration.getInitializationDelayInMilliseconds();

                // Apply the header bidding token fetch timeout
                adapterConfigStore.setTokenFetchTimeout(sdkConfiguration.getHeaderBiddingTokenFetchTimeoutInMilliseconds());

                // Enable or disable diagnostics tracking
                trackingService.setEnabled(sdkConfiguration.getDiagnosticsEnabled());
            } else {
                initializationDelay = 0;
            }


            // Store the value of the PII scrub flag.
            boolean scrubPii = response.getScrubPii();
            // apply() writes asynchronously; the flag is queued before any adapter starts.
            context.getSharedPreferences(DataPrivacy.PREFERENCES, Context.MODE_PRIVATE).edit()
                    .putBoolean("scrub_pii", scrubPii)
                    .apply();

            // Start initialization of mediation adapters.
            for (Sdk.InitializationResponse.AdapterClass adapterClass : response.getAdapterClassList()) {
                // For this adapter, get its configured init params.
                HashMap<String, String> initializeSettings = new HashMap<>();
                initializeSettings.putAll(adapterClass.getInitParametersMap());
                // Instantiate a mediation adapter wrapper for this ad network, or null if it is not supported.
                AdapterWrapper adapterWrapper;
                // An unsupported network is only logged. Its adapter class still reaches the
                // adapter initializer, with a null wrapper, and the other adapters go on.
                try {
                    AdFormat adNetwork = AdHelper.toAdapterType(adapterClass.getAdnetworkName());
                    MediationAdapter initializationAdapter = MediationAdaptersManager.INSTANCE.getInitializationAdapterForAdNetwork(adNetwork);
                    // Requires adapterFactory to also be an AndroidContextProvider. A
                    // ClassCastException here falls to the outer catch and fails the whole
                    // initialization.
                    adapterWrapper = new AdapterWrapper((AndroidContextProvider) adapterFactory, initializationAdapter, adNetwork);
                } catch (IllegalArgumentException unsupported) {
                    MediationLogger.info(unsupported.getMessage());
                    adapterWrapper = null;
                }
                // Initialize the adapter with its settings.
                adapterLoader.initialize(adapterClass, adapterWrapper, initializeSettings);
            }
        } catch (Throwable e) {

            // Reset the state of the Unity Mediation SDK as uninitialized.
            state.set(InitializationState.UNINITIALIZED);

            // Get a description of the error that occurred.
            String errorMessage = e.getMessage();

            // Track the initialization error.
            trackingService.trackFailedToInitializeSdk("00000000-0000-0000-0000-000000000000", errorMessage);

            // Flush out any logged events.
            healthTracker.flush();

            // IOException maps to NETWORK_ERROR and anything else to UNKNOWN. The direct listener
            // below gets the same mapping.
            final SdkInitializationError sdkInitializationError = e instanceof IOException ? SdkInitializationError.NETWORK_ERROR : SdkInitializationError.UNKNOWN;
            // The state is reset before this lock is taken. An addListener that runs afterwards
            // therefore queues for the next attempt instead of being dropped.
            synchronized (pendingListeners) {
                // Notify all pending listeners that initialization has failed.
                for (IInitializationListener pendingListener : pendingListeners) {
                    // Pending listeners are called on this executor thread, not the main thread.
                    pendingListener.onInitializationFailed(sdkInitializationError, errorMessage);
                }

                // Clear all pending listeners
                pendingListeners.clear();
            }

            // Log the error.
            MediationLogger.logError("Initialization has failed due to: " + errorMessage);

            // The configuration's listener is posted only after the pending listeners have been
            // told.
            if (listener != null) {
                uiThreadRunner.post(() -> {
                    SdkInitializationError error;
                    // Determine which kind of error resulted in the failure.
                    if (e instanceof IOException) {
                        error = SdkInitializationError.NETWORK_ERROR;
                    } else {
                        error = SdkInitializationError.UNKNOWN;
                    }

                    // Notify the listener of the error.
                    listener.onInitializationFailed(error, errorMessage);
                });
            }

            // Report the error.
            errorReporter.report(e);

            // Skips the delay and all success steps.
            return;
        }

        // The delay runs after the adapters are started and before the state becomes INITIALIZED,
        // so every listener waits for it.
        if(initializationDelay > 0) {
            try {
                Thread.sleep(initializationDelay);
            } catch (InterruptedException e) {
                // An interrupt only cuts the delay short. The flag is restored and initialization
                // still completes.
                Thread.currentThread().interrupt();
            }
        }

        // Mark the Unity Mediation SDK as initialized.
        state.set(InitializationState.INITIALIZED);
        // Notify all pending listeners that initialization is complete.
        notifyPendingListeners();
        // Stop the health tracker.
        healthTracker.stop();

        MediationLogger.info("The Unity Mediation SDK has been initialized.");

        // Posted last, after the state change and after the pending listeners have been notified.
        if (listener != null) {
            uiThreadRunner.post(listener::onInitializationComplete);
        }
    }

    /**
     * Runs the listeners on the calling thread while holding the list lock, then empties the list
     * so no listener is told twice.
     */
    public final void notifyPendingListeners() {
        synchronized (pendingListeners) {
            // Iterate over all listeners that were waiting on when initialization completes.
            for (IInitializationListener iInitializationListener : pendingListeners) {
                // Notify this particular initialization listener that the Unity Mediation SDK has
                // initialized.
                iInitializationListener.onInitializationComplete();
            }
            // We no longer need to keep track of these listeners.
            pendingListeners.clear();
        }
    }
}
