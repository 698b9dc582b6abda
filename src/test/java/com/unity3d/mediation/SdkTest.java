/*
 * A base for Robolectric tests that drive the SDK the way an app would, against a local
 * MediationServiceStub and AdvertisingIdServiceStub. Before each test it clears the SDK's static
 * instance, starts a fresh service and points the instantiation URL at it, then creates an
 * activity. initialize() hands that activity to the SDK and only then starts and resumes it.
 * Listener callbacks are appended to calls as strings, and await() drives the main looper until a
 * check on calls or on the service's diagnostics holds.
 */
package com.unity3d.mediation;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.mediation.ad.AdLoadListener;
import com.unity3d.mediation.errors.LoadError;
import com.unity3d.mediation.errors.SdkInitializationError;
import com.unity3d.mediation.tracking.v2.proto.DiagnosticEvents;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import stubs.AdvertisingIdServiceStub;
import stubs.MediationServiceStub;

/**
 * Runs the SDK as an app does, against the stand-ins: a new mediation service and a new SDK for
 * each test, an activity created before the SDK is initialized and resumed after.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTest {
    /**
     * The advertising id the registered AdvertisingIdServiceStub reports in every test.
     */
    static final String AD_ID = "38400000-8cf0-11bd-b23e-10b96e40000d";

    MediationServiceStub service;
    ActivityController<Activity> controller;
    Activity activity;
    // What the SDK told the app's listeners, in order.
    final List<String> calls = new CopyOnWriteArrayList<>();

    @Before
    public void startHost() throws Exception {
        // Without this reset, SDK state from an earlier test would carry into this one.
        UnityMediationServices.instance = null;
        service = MediationServiceStub.start();
        // The server's port is picked when it starts, so this property can only be set after
        // start().
        System.setProperty("unity.mediation.instantiation.url", service.baseUrl);
        new AdvertisingIdServiceStub(AD_ID, false).register(RuntimeEnvironment.getApplication());
        // Only create() runs here; start, resume and visible wait until initialize() has passed
        // the activity to the SDK.
        controller = Robolectric.buildActivity(Activity.class).create();
        activity = controller.get();
    }

    @After
    public void stopHost() {
        service.stop();
    }

    void initialize(String gameId) {
        UnityMediation.initialize(new InitializationConfiguration(activity, gameId, initializationListener()));
        // Lifecycle steps that follow the initialize call are the ones the SDK can see.
        controller.start().resume().visible();
        // Returns on the first recorded call, whether it is success or failure.
        await(() -> !calls.isEmpty());
    }

    IInitializationListener initializationListener() {
        return new IInitializationListener() {
            @Override
            public void onInitializationComplete() {
                // The thread is folded into the string, so a test checks both with one equality.
                calls.add(onMainThread() ? "initialized" : "initialized off the main thread");
            }

            @Override
            public void onInitializationFailed(SdkInitializationError error, String message) {
                calls.add((onMainThread() ? "" : "off the main thread: ") + "initialization failed " + error);
            }
        };
    }

    static boolean onMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    AdLoadListener loadListener(String name) {
        return new AdLoadListener() {
            @Override
            public void onAdLoaded() {
                calls.add(name + " loaded");
            }

            @Override
            public void onAdFailedLoad(LoadError error, String message) {
                calls.add(name + " failed " + error);
            }
        };
    }

    String lastCall() {
        // Throws IndexOutOfBoundsException while nothing has been recorded.
        return calls.get(calls.size() - 1);
    }

    List<String> diagnostics() {
        return service.diagnostics.stream().map(event -> event.getEventType().name()).collect(Collectors.toList());
    }

    DiagnosticEvents.DiagnosticsEvent diagnostic(String type) {
        await(() -> diagnostics().contains(type));
        // The index from diagnostics() matches service.diagnostics because the mapping is one to
        // one and the list only grows. The result is the first event of that type.
        return service.diagnostics.get(diagnostics().indexOf(type));
    }

    /**
     * Idles the main looper, moving its clock on, until the condition holds; fails after 10 s.
     */
    static void await(BooleanSupplier condition) {
        // 500 rounds of 20 ms give the 10 s. Each round runs the looper tasks due in the next 20
        // ms of its clock, then sleeps 20 ms of real time so server threads can reply.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            pause(20);
        }
        // Checks once more, so a condition that became true on the last round still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt fails the test instead of letting it go on early.
            throw new AssertionError(e);
        }
    }
}
