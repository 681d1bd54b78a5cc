/*
 * Checks the router's three public behaviours against a real application context. These are locale
 * versus stored region, URL switching between sites, and the exact-match host check. Preferences
 * are written during the tests, so the stored region choice affects later calls in the same test.
 */
package com.gallano.shell.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class RegionRouterTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    @Config(qualifiers = "zh-rCN")
    public void storedChoiceWinsOverTheLocale() {
        assertEquals("mainland", RegionRouter.currentRegion(context));
        assertEquals("https://m.eventhub-cn.example", RegionRouter.homeUrl(context));
        // Once stored, the manual choice wins even though the locale still says CN.
        RegionRouter.setManualRegion(context, "global");
        assertEquals("global", RegionRouter.currentRegion(context));
        assertEquals("https://m.eventhub.example", RegionRouter.homeUrl(context));
    }

    @Test
    public void switchKeepsThePageAndFallsBackToTheRegionHome() {
        assertEquals("https://www.eventhub.example/pages/show/12?id=3&lang=en#seat",
                RegionRouter.switchUrl(context, "https://WWW.eventhub-cn.example/pages/show/12?id=3&lang=en#seat", "global"));
        assertEquals("https://m.eventhub-cn.example",
                RegionRouter.switchUrl(context, "https://evil.example/pages/my/", "mainland"));
        assertEquals("https://m.eventhub.example", RegionRouter.switchUrl(context, "", "global"));
        // Text without a host is treated like an off-list URL and gives the region's home.
        assertEquals("https://m.eventhub.example", RegionRouter.switchUrl(context, "not a url", "global"));
    }

    @Test
    public void onlyTheFourTicketingHostsCount() {
        assertTrue(RegionRouter.isTicketingHost("www.eventhub-cn.example"));
        // The check is exact equality, so a longer host that only begins with a listed one fails,
        // and so does a listed suffix with an extra prefix.
        assertFalse(RegionRouter.isTicketingHost("m.eventhub.example.evil.com"));
        assertFalse(RegionRouter.isTicketingHost("xm.eventhub.example"));
        assertFalse(RegionRouter.isTicketingHost(""));
        // equals(null) is false for every listed host, so null is simply rejected.
        assertFalse(RegionRouter.isTicketingHost(null));
    }
}
