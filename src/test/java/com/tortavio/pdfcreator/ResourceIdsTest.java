package com.tortavio.pdfcreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The code uses the committed R.java: each resource the project defines must sit at R.java's id. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
    /**
     * Group 1 is the tag and group 2 the name. An id item matches only when type="id" follows
     * "item" directly.
     */
    private static final Pattern VALUE = Pattern.compile(
            "<(string|color|dimen|integer|plurals|style|string-array|integer-array|array|item type=\"id\")\\s+name=\"([^\"]+)\"");

    @Test
    public void everyDefinedResourceHasItsRJavaId() throws Exception {
        Resources resources = ApplicationProvider.getApplicationContext().getResources();
        // The relative path needs the module root as the working directory.
        Set<String> defined = definedResources(new File("src/main/res"));
        int checked = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getFields()) {
                String key = type.getSimpleName() + "/" + field.getName();
                // Skips int[] fields such as styleables, and anything the project does not define
                // itself, such as resources from libraries.
                if (field.getType() != int.class || !defined.contains(key)) continue;
                // getIdentifier gives 0 for an unknown name, so a resource missing from the build
                // fails too.
                assertEquals(key, field.getInt(null),
                        resources.getIdentifier(field.getName(), type.getSimpleName(), "com.tortavio.pdfcreator"));
                checked++;
            }
        }
        // Keeps the test from passing when nothing matched at all.
        assertTrue(checked > 0);
    }

    private static Set<String> definedResources(File res) throws Exception {
        Set<String> defined = new HashSet<>();
        for (File folder : res.listFiles()) {
            // "drawable-hdpi" becomes "drawable", and "values-de" becomes "values".
            String kind = folder.getName().split("-")[0];
            for (File file : folder.listFiles()) {
                if (!kind.equals("values")) {
                    // The name is everything before the first dot: "frame.9.png" becomes "frame".
                    defined.add(kind + "/" + file.getName().split("\\.")[0]);
                    continue;
                }
                Matcher m = VALUE.matcher(new String(Files.readAllBytes(file.toPath())));
                while (m.find()) {
                    String tag = m.group(1);
                    // item becomes id, and every *array tag becomes array, as in R. Other tags
                    // keep their own name.
                    String type = tag.startsWith("item") ? "id" : tag.endsWith("array") ? "array" : tag;
                    // Dotted names such as style "Theme.App" appear in R with underscores.
                    defined.add(type + "/" + m.group(2).replace('.', '_'));
                }
            }
        }
        return defined;
    }
}
