/*
 * Runs the example activity under Robolectric in a JUnit test, against a locally started mediation
 * service and a registered advertising-id service. It points the SDK at the service and builds the
 * activity. It then steps the main looper until the activity's done flag is set and waits until
 * the service stops receiving events. Finally it prints per-kind counts of what the service
 * received and asserts that the run finished.
 */
package example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.mediation.tracking.v2.proto.DiagnosticEvents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

import stubs.AdvertisingIdServiceStub;
import stubs.MediationServiceStub;

/**
 * The host's part of the example: Android is Robolectric, the mediation service, the ad networks
 * and the advertising-id service are the stand-ins in stubs/. Run with
 * {@code mvn -B test -Dtest=ExampleHost}.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void runExample() throws Exception {
        MediationServiceStub service = MediationServiceStub.start();
        // Set before the activity is built, because building it starts initialization.
        System.setProperty("unity.mediation.instantiation.url", service.baseUrl);
        new AdvertisingIdServiceStub("38400000-8cf0-11bd-b23e-10b96e40000d", false)
                .register(RuntimeEnvironment.getApplication());

        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // Up to 3000 rounds, each advancing the paused main looper by 20 ms and sleeping 10 ms of
        // real time, so the run gets at most 60 s of looper time; the loop ends early once done is
        // set.
        for (int i = 0; i < 3000 && !activity.done; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        // Let the last events reach the service.
        for (int seen = -1; seen != service.diagnostics.size() + service.trackingEvents.size(); ) {
            seen = service.diagnostics.size() + service.trackingEvents.size();
            Thread.sleep(300);
        }
        service.stop();

        System.out.println("[host] the mediation service received:");
        print("diagnostics events", count(service.diagnostics, event -> event.getEventType().name()));
        print("tracking events", count(service.trackingEvents, DiagnosticEvents.TrackingEvent::getKind));
        print("S2S redeem requests", count(service.redeemRequests, DiagnosticEvents.S2SRedeemRequest::getUserId));
        // Asserted after printing, so the counts appear even when the run did not finish.
        assertTrue("the example did not finish", activity.done);
    }

    /**
     * Counts items per key in a TreeMap, so printing lists keys in sorted order; for keys a, b, a
     * it returns {a=2, b=1}.
     */
    private static <T> Map<String, Integer> count(Iterable<T> items, Function<T, String> key) {
        Map<String, Integer> counts = new TreeMap<>();
        for (T item : items) {
            counts.merge(key.apply(item), 1, Integer::sum);
        }
        return counts;
    }

    private static void print(String title, Map<String, Integer> counts) {
        System.out.println("[host]   " + title + ":");
        counts.forEach((name, n) -> System.out.println("[host]     " + name + " x" + n));
    }
}
