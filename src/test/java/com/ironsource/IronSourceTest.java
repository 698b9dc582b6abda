/*
 * Tests, under Robolectric, the JSON data providers that read the process-wide GlobalData store,
 * along with AdThreads posting, SdkInfo versions and NullChecks. Each provider test fills
 * GlobalData.INSTANCE, then compares the top-level keys of each provider's JSON as sorted sets, so
 * key order in the output never matters. GlobalData.INSTANCE is one shared object, so every key
 * the tests touch is reset to null around each test, and no test sees values left by another.
 */
package com.ironsource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.util.Log;

import com.ironsource.environment.auction.AuctionDataProvider;
import com.ironsource.environment.events.EventsDataProvider;
import com.ironsource.environment.init.InitDataProvider;
import com.ironsource.environment.threading.AdThreads;
import com.ironsource.environment.token.TokenDataProvider;
import com.ironsource.mediationsdk.GlobalData;
import com.ironsource.mediationsdk.utils.NullChecks;
import com.ironsource.sdk.measurement.omid.OmidVersion;
import com.ironsource.sdk.utils.SDKUtils;
import com.ironsource.sdkinfo.SdkInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class IronSourceTest {
    /**
     * Every GlobalData key the tests write. "unlisted" is filled like the rest but appears in no
     * expected key set, so a provider that copied every stored key would fail the first test.
     */
    private static final String[] KEYS = {"appKey", "bundleId", "appVersion", "sdkVersion",
            "deviceModel", "osVersion", "connectionType", "sessionId", "md", "unlisted"};

    /**
     * Runs both before and after each test, so a test starts with all these keys null and leaves
     * none set for later tests sharing the singleton.
     */
    @Before
    @After
    public void clearGlobalData() {
        for (String key : KEYS) {
            GlobalData.INSTANCE.put(key, null);
        }
    }

    /**
     * Copies the object's top-level keys into a TreeSet, so assertEquals compares key sets and
     * ignores the order in which the JSON holds them.
     */
    private static Set<String> keys(JSONObject o) {
        Set<String> s = new TreeSet<>();
        o.keys().forEachRemaining(s::add);
        return s;
    }

    private static Set<String> set(String... k) {
        return new TreeSet<>(Arrays.asList(k));
    }

    @Test
    public void providersReturnTheirListedKeysPresentInGlobalData() throws Exception {
        // Every key gets a value, so which keys appear depends only on the list each provider
        // reads.
        for (String key : KEYS) {
            GlobalData.INSTANCE.put(key, key);
        }
        // osVersion is cleared again and is expected in none of the four outputs below.
        GlobalData.INSTANCE.put("osVersion", null);
        JSONObject md = new JSONObject().put("n", 5);
        GlobalData.INSTANCE.put("md", md);

        // Init data takes five keys. sessionId, connectionType and md are filled but left out, so
        // each provider keeps to its own list.
        assertEquals(set("appKey", "bundleId", "appVersion", "sdkVersion", "deviceModel"),
                keys(new InitDataProvider().getInitData()));
        assertEquals(set("sessionId", "appVersion", "sdkVersion", "deviceModel", "connectionType"),
                keys(new EventsDataProvider().getEventsData()));
        JSONObject auction = new AuctionDataProvider().getAuctionData();
        assertEquals(set("bundleId", "appVersion", "sdkVersion", "deviceModel", "connectionType",
                "sessionId", "md"), keys(auction));
        JSONObject token = new TokenDataProvider().getTokenData();
        assertEquals(set("bundleId", "appVersion", "sdkVersion", "deviceModel", "md"), keys(token));

        // The output's md holds n as the string "5", while the stored md object still holds the
        // integer 5. The providers therefore return converted values and leave the object in
        // GlobalData unchanged.
        assertEquals("5", auction.getJSONObject("md").get("n"));
        assertEquals("5", token.getJSONObject("md").get("n"));
        assertEquals(5, md.get("n"));
    }

    @Test
    public void emptyMdStaysEmptyAndMissingMdStaysAbsent() throws Exception {
        // An empty md still gives an md entry of length 0. A null md, set next, leaves the key out
        // of both outputs.
        GlobalData.INSTANCE.put("md", new JSONObject());
        assertEquals(0, new AuctionDataProvider().getAuctionData().getJSONObject("md").length());
        assertEquals(0, new TokenDataProvider().getTokenData().getJSONObject("md").length());

        GlobalData.INSTANCE.put("md", null);
        assertFalse(new AuctionDataProvider().getAuctionData().has("md"));
        assertFalse(new TokenDataProvider().getTokenData().has("md"));
    }

    @Test
    public void postsRunOnTheirThreads() throws Exception {
        // A one-element array lets the lambda write its result back to the test.
        boolean[] onMain = {false};
        AdThreads.INSTANCE.postOnMainThread(() -> onMain[0] = Looper.myLooper() == Looper.getMainLooper());
        // Robolectric's main looper does not run posted work by itself. idle() runs the queued
        // task here, so the assert sees its result.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(onMain[0]);

        String[] names = new String[2];
        // These two tasks run on other threads, so the latch waits up to 5 seconds for both before
        // their thread names are read.
        CountDownLatch latch = new CountDownLatch(2);
        AdThreads.INSTANCE.postOnBackgroundThread(() -> {
            names[0] = Thread.currentThread().getName();
            latch.countDown();
        });
        AdThreads.INSTANCE.postOnPublisherThread(() -> {
            names[1] = Thread.currentThread().getName();
            latch.countDown();
        });
        assertTrue(latch.await(5, TimeUnit.SECONDS));
        assertEquals("isadplayer-background", names[0]);
        assertEquals("isadplayer-publisher-callbacks", names[1]);
    }

    @Test
    public void sdkInfoReportsSdkAndOmidVersions() {
        assertEquals(SDKUtils.INSTANCE.getSDKVersion(), SdkInfo.INSTANCE.getSdkVersion());
        assertEquals(OmidVersion.OMID_LIB_VERSION, SdkInfo.INSTANCE.getOmidLibVersion());
    }

    @Test
    public void nullChecksPickFirstNonNullAndLogNull() {
        assertEquals("a", NullChecks.INSTANCE.firstNonNull("a", "b"));
        assertEquals("b", NullChecks.INSTANCE.firstNonNull(null, "b"));

        // A non-null value returns true. A null returns false and logs its message at ERROR under
        // "ironSourceAPI". Exactly one log under that tag shows that the non-null call logged
        // nothing.
        assertTrue(NullChecks.INSTANCE.checkNotNullWithLog("x", "unseen"));
        assertFalse(NullChecks.INSTANCE.checkNotNullWithLog(null, "was null"));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ironSourceAPI");
        assertEquals(1, logs.size());
        assertEquals(Log.ERROR, logs.get(0).type);
        assertEquals("was null", logs.get(0).msg);
    }
}
