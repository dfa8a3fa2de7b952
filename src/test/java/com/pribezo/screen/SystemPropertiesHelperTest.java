/*
 * Checks under Robolectric that the helper returns a property's value, and empty text both for a
 * null key and for a key that has no value.
 */
package com.pribezo.screen;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SystemPropertiesHelperTest {

    @Test
    public void readsSystemPropertiesAndGivesEmptyTextForNoValue() {
        SystemPropertiesHelper helper = SystemPropertiesHelper.getInstance();
        assertEquals("35", helper.get("ro.build.version.sdk"));
        assertEquals("", helper.get(null));
        assertEquals("", helper.get("no.such.property"));
    }
}
