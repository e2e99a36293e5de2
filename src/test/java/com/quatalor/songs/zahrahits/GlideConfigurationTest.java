/*
 * Uses reflection to check that the Glide instance built for the test application decodes in
 * ARGB_8888 rather than Glide's own default.
 */
package com.quatalor.songs.zahrahits;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void glideReadsTheModuleFromTheManifest() throws Exception {
        // Glide 3 keeps the format private; its own default is PREFER_RGB_565.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        // The field is private, so setAccessible must come before the read.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(Glide.get(Host.context())));
    }
}
