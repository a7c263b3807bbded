/*
 * Checks that the resource ids compiled into the app match the constants of R, one nested class
 * per resource type.
 */
package de.telrotra.mv.tcmv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /** Each resource that the app ships has the id that the committed R.java gives it. */
    @Test
    public void compiledIdsAreTheIdsOfRJava() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        int shipped = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                // getIdentifier returns 0 for a name the app does not ship, so such fields are
                // skipped rather than compared.
                int compiled = resources.getIdentifier(field.getName(), type.getSimpleName(), "de.telrotra.mv");
                if (compiled != 0) {
                    assertEquals(type.getSimpleName() + "/" + field.getName(), field.getInt(null), compiled);
                    shipped++;
                }
            }
        }
        // Requires at least 59 matches, so the test cannot pass by finding no resources at all.
        assertTrue("resources shipped: " + shipped, shipped >= 59);
    }
}
