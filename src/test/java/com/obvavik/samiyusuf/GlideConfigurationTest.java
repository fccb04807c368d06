/*
 * Checks, by reading Glide's private decodeFormat field through reflection, that the Glide
 * instance built for the application decodes with PREFER_ARGB_8888.
 */
package com.obvavik.samiyusuf;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void glideStartedInTheAppDecodesWithArgb8888() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // The field is looked up by its exact name; if the library has no field by that name,
        // getDeclaredField throws NoSuchFieldException and the test fails.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        // Glide 3 defaults to PREFER_RGB_565; only the manifest's GlideConfiguration changes it.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }
}
