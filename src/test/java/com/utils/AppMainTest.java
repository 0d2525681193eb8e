/*
 * Checks that the test application is an AppMain, that its static resources resolve all_tv to
 * "All", and that Bootstrapper does not skip start-up work for that application.
 */
package com.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.app.init.Bootstrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppMainTest {
    @Test
    public void startsAndReadsItsResources() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AppMain);
        assertEquals("All", AppMain.getAppRes().getString(com.ulife.R.string.all_tv));
        assertFalse(Bootstrapper.shouldSkipInit(RuntimeEnvironment.getApplication()));
    }
}
