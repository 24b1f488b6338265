package com.cylelix.framework.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlatformUtilsTest {

    @Test
    public void userAgentNamesTheAppFromItsResources() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Android API level " + Build.VERSION.SDK_INT + " ; Quiz 1.1", PlatformUtils.getUserAgent(context));
    }

    @Test
    public void firstLaunchHoldsForTwoLaunches() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(PlatformUtils.isFirstLaunch(context));
        PlatformUtils.registerLaunch(context);
        assertTrue(PlatformUtils.isFirstLaunch(context));
        PlatformUtils.registerLaunch(context);
        assertFalse(PlatformUtils.isFirstLaunch(context));
    }
}
