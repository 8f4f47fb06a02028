/*
 * Checks that building Glide for the test application leaves it preferring the ARGB_8888 decode
 * format. The test reads that format back through reflection.
 */
package com.lanviro.passengertopmusicfree;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void glideFindsTheModuleInTheManifestAndDecodesToArgb8888() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());

        // Glide 3 keeps the format its modules chose behind a package-private getter.
        Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        // `setAccessible(true)` is needed before `invoke`, which would otherwise refuse a
        // non-public method.
        getDecodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, getDecodeFormat.invoke(glide));
    }
}
