package com.unity3d.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.unity3d.mediation.errors.SdkInitializationError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InitializeTest {

    @Before
    public void resetServices() {
        UnityMediationServices.instance = null;
    }

    @Test
    public void emptyGameIdFailsOnTheMainThread() throws Exception {
        List<Object> failures = new ArrayList<>();
        Application app = RuntimeEnvironment.getApplication();
        UnityMediation.initialize(new InitializationConfiguration(app, "", new IInitializationListener() {
            @Override
            public void onInitializationComplete() {
                failures.add("completed");
            }

            @Override
            public void onInitializationFailed(SdkInitializationError errorCode, String message) {
                assertSame(Looper.getMainLooper().getThread(), Thread.currentThread());
                failures.add(errorCode);
            }
        }));
        for (int i = 0; i < 200 && failures.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of(SdkInitializationError.UNKNOWN), failures);
    }
}
