package com.cylelix.quiz.core;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartSmokeTest {
    @Test
    public void starts() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Thread.sleep(2500);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNotNull(controller.get());
        System.out.println("STARTED " + org.robolectric.Shadows.shadowOf(controller.get()).getNextStartedActivity());
    }
}
