/*
 * Checks that the hand-kept R class matches the app's resource table. Each int field of every
 * nested R class is looked up by type and name and compared with the id the table resolves. Names
 * the table doesn't define are skipped.
 */
package com.nexus.hd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ResourceIdsTest extends AppTestBase {

    /** R.java is hand-written: each resource the app defines must have the number R.java gives it. */
    @Test
    public void everyDefinedResourceHasItsNumberFromRJava() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        int defined = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() != int.class) continue;
                String typeName = type.getSimpleName();
                // Style names contain dots, which a Java field name cannot hold, so underscores
                // are turned back into dots before the lookup.
                String name = typeName.equals("style") ? field.getName().replace('_', '.') : field.getName();
                int id = resources.getIdentifier(name, typeName, "com.nexus.hd");
                // getIdentifier returns 0 for a name it doesn't know.
                if (id == 0) continue;
                assertEquals(typeName + "." + name, field.getInt(null), id);
                defined++;
            }
        }
        // The floor keeps the test from passing on an empty or mostly unmatched R class.
        assertTrue("only " + defined + " defined", defined >= 120);
    }
}
