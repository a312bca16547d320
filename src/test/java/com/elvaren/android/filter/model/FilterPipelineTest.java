/*
 * Checks that the skin switch on FilterPipeline reaches the SkinToneFilter the pipeline builds on
 * demand, both as the filter's own flag and as the float later given to the shader. The switch is
 * set before the filter exists, turned off afterwards, and then the pipeline is released to see
 * that the last setting is carried into the rebuilt filter.
 */
package com.elvaren.android.filter.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.elvaren.android.engine.filter.SkinToneFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class FilterPipelineTest {

    /** The value the shader's isSkin uniform is given. */
    private static float skinUniform(SkinToneFilter filter) throws Exception {
        // The private skinFlag field is read by reflection because the test needs the number
        // handed to the shader, not the boolean getter; renaming that field makes getDeclaredField
        // throw NoSuchFieldException.
        Field field = SkinToneFilter.class.getDeclaredField("skinFlag");
        field.setAccessible(true);
        return field.getFloat(filter);
    }

    @Test
    public void theSkinFlagReachesTheSkinToneFilter() throws Exception {
        FilterPipeline pipeline = new FilterPipeline();
        // set before the filter exists, it is taken over when the filter is made
        pipeline.setSkinEnabled(true);
        SkinToneFilter skin = pipeline.getMainFilter();
        // Two calls return the same object, so the filter is built once and kept until release.
        assertSame(skin, pipeline.getMainFilter());
        assertTrue(skin.isSkinEnabled());
        assertEquals(1f, skinUniform(skin), 0f);

        pipeline.setSkinEnabled(false);
        assertEquals(0f, skinUniform(skin), 0f);

        // released filters are made again on the next use
        pipeline.release();
        // The rebuilt filter still reads 0, so the pipeline remembers the last value set (false)
        // and applies it to every new filter rather than to the old one only.
        assertNotSame(skin, pipeline.getMainFilter());
        assertEquals(0f, skinUniform(pipeline.getMainFilter()), 0f);
    }
}
