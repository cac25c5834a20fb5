/*
 * Checks the settings left in place by the application's start: application id, prefetch retry
 * count, app scheme, reauthorize commit URL and notifications position. It then initializes the
 * platform again with an options map and checks that the option overrides its setting while the
 * application id read from the config stays the same.
 */
package net.talveren.asdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.privelio.pizzaboy.R;

import java.util.Collections;

import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.util.CoreData;
import net.talveren.asdk.core.util.Scheme;
import net.talveren.asdk.core.util.Url;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start's settings: PizzaBoyApplication's initialize read gree_config.xml. */
@RunWith(RobolectricTestRunner.class)
public class CorePlatformTest {

    @Test
    public void startReadsSettingsAndOptionsOverride() {
        assertEquals("1000", CoreData.get("applicationId"));
        assertEquals("3", CoreData.get("depositPrefetchRetryMaxCount"));
        assertEquals("greeapp1000", Scheme.getAppScheme());
        assertEquals("http://127.0.0.1:18765/pincode/reauthorize/commit", Url.getReauthorizeBySmsCommit());
        assertFalse(GreePlatformSettings.isNotificationsAtScreenBottom());

        // The options map carries notificationsAtScreenBottom as true, and the config resource is
        // the same one the start read.
        GreePlatform.initialize(Core.getInstance().getContext(), R.xml.gree_config,
                Collections.<String, Object>singletonMap("notificationsAtScreenBottom", true));
        assertTrue(GreePlatformSettings.isNotificationsAtScreenBottom());
        assertEquals("1000", CoreData.get("applicationId"));
    }
}
