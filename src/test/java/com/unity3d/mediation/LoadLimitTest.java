package com.unity3d.mediation;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.List;

public class LoadLimitTest extends SdkTest {

    @Test
    public void loadsPastTheConfiguredMaximumAreRefused() {
        initialize("example-game");
        RewardedAd ad = new RewardedAd(activity, "no-fill");
        ad.load(loadListener("first"));
        await(() -> calls.size() == 2);
        ad.load(loadListener("second"));
        await(() -> calls.size() == 3);
        ad.load(loadListener("third"));
        assertEquals(List.of("initialized", "first failed NO_FILL", "second failed NO_FILL",
                "third failed TOO_MANY_LOAD_REQUESTS"), calls);
    }
}
