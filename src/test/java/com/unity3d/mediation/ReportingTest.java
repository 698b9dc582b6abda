/*
 * Tests the SDK's diagnostics and crash and ANR reporting as the service receives them. The cases
 * are tags on an HTTP error event, a game with diagnostics switched off, crashes of tasks on the
 * SDK's executor, and a main thread that stays blocked while the app is in the foreground. Some
 * checks wait on purpose (pause(300)) after the expected event so that a wrong extra event would
 * have time to arrive.
 */
package com.unity3d.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.unity3d.mediation.anrmonitor.AnrMonitorSettings;
import com.unity3d.mediation.exceptions.Exceptions;
import com.unity3d.mediation.tracking.v2.proto.DiagnosticEvents;

import org.junit.Test;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class ReportingTest extends SdkTest {

    @Test
    public void diagnosticsCarryTheirTags() {
        initialize("example-game");
        new RewardedAd(activity, "nothing").load(loadListener("nothing"));
        // The waterfall request for the "nothing" ad unit gets a 404. Its diagnostic carries the
        // ad unit, the app id, the URL that failed and the status code.
        DiagnosticEvents.DiagnosticsEvent error = diagnostic("EVENT_TYPE_INSTANTIATION_SERVICE_HTTP_ERROR");
        assertEquals(List.of("nothing", "example-game", service.baseUrl + "/v1/waterfall"),
                List.of(error.getAdUnitId(), error.getAppId(), error.getStringTagsOrThrow("URL")));
        assertEquals(404, error.getIntTagsOrThrow("STATUS_CODE"));
        assertEquals("1.0.0", diagnostic("EVENT_TYPE_ADAPTER_INIT_SUCCESS").getStringTagsOrThrow("ADAPTER_VERSION"));
    }

    @Test
    public void switchedOffDiagnosticsAreNotSent() {
        // "quiet-game" switches diagnostics off, yet tracking still flows. The test waits for the
        // CONFIGURATION_FAILED tracking event, then 300 ms more, and finds no diagnostics at all.
        initialize("quiet-game");
        new RewardedAd(activity, "nothing").load(loadListener("nothing"));
        await(() -> calls.contains("nothing failed NETWORK_ERROR"));
        await(() -> service.trackingEvents.stream().anyMatch(event -> event.getKind().equals("CONFIGURATION_FAILED")));
        pause(300);
        assertEquals(List.of(), diagnostics());
    }

    @Test
    public void crashesOfSdkTasksAreReportedButNotTheSdksOwnErrors() {
        initialize("example-game");
        ExecutorService executor = UnityMediationServices.instance.getExecutor();
        // The cast picks submit(Runnable) for a lambda that only throws.
        executor.submit((Runnable) () -> {
            throw new Exceptions.MissingGameIdException("not reported");
        });
        executor.submit((Runnable) () -> {
            throw new IllegalStateException("task crashed");
        });
        // Only the IllegalStateException is reported, with its message and a stack trace through
        // this class. After a further wait there is still just one crash event, so the SDK's own
        // MissingGameIdException was not reported.
        DiagnosticEvents.DiagnosticsEvent crash = diagnostic("EVENT_TYPE_EXECUTION_CRASH");
        assertEquals("task crashed", crash.getStringTagsOrThrow("THROWABLE_MSG"));
        assertTrue(crash.getStringTagsOrThrow("THROWABLE_STACK_TRACE").contains("ReportingTest"));
        pause(300);
        assertEquals(1, Collections.frequency(diagnostics(), "EVENT_TYPE_EXECUTION_CRASH"));
    }

    @Test
    public void aStalledMainThreadIsReportedWithTheThreadTraces() {
        // The app is in the foreground.
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        // The process lifecycle is set to STARTED so the app counts as in the foreground. The
        // finally block puts it back to CREATED, so later tests do not start in the foreground.
        process.setCurrentState(Lifecycle.State.STARTED);
        try {
            initialize("anr-game");
            // Waits past the ANR threshold plus three check intervals, so the monitor has several
            // checks after the main thread has been stalled too long.
            pause(AnrMonitorSettings.DEFAULT_THRESHOLD_MILLIS + 3 * AnrMonitorSettings.DEFAULT_CHECK_INTERVAL_MILLIS);
            String trace = diagnostic("EVENT_TYPE_ANR_DETECTED").getStringTagsOrThrow("ANR_TRACE");
            assertTrue(trace, trace.contains("\"threadList\"") && trace.contains("unity-mediation-thread"));
        } finally {
            process.setCurrentState(Lifecycle.State.CREATED);
        }
    }
}
