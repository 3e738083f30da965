/*
 * Checks the ids that aapt wrote to target/aapt-r/R.txt against the compiled R classes of the app
 * and of kankan.wheel. Each is read into a map keyed "type/name", such as "id/row2". Every entry
 * of R.txt must exist in the app's R, and every field of both classes must exist in R.txt with the
 * same value.
 */
package com.mirevex.melanoom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/**
 * Checks that aapt gives every resource the id the committed R classes hold (res/values/public.xml
 * pins them), and that the resources hold nothing those classes lack.
 */
public class RPinningTest {
    @Test
    public void resourceIdsMatchCommittedR() throws Exception {
        Map<String, Integer> aapt = new HashMap<String, Integer>();
        // The path is relative to the working directory, so R.txt must be generated by the build
        // before this test runs.
        for (String line : Files.readAllLines(new File("target/aapt-r/R.txt").toPath(), StandardCharsets.UTF_8)) {
            String[] parts = line.trim().split(" ");
            // Only lines of four tokens that start with "int" are kept, such as "int id row2
            // <hex>". Styleable entries and "int[]" lines are skipped, and Integer.decode reads
            // the 0x hex value.
            if (parts.length == 4 && parts[0].equals("int") && !parts[1].equals("styleable")) {
                aapt.put(parts[1] + "/" + parts[2], Integer.decode(parts[3]));
            }
        }

        Map<String, Integer> appR = fields(R.class);
        Set<String> extra = new HashSet<String>(aapt.keySet());
        extra.removeAll(appR.keySet());
        assertTrue("in R.txt but not in R: " + extra, extra.isEmpty());
        for (Map<String, Integer> committed : Arrays.asList(appR, fields(kankan.wheel.R.class))) {
            for (Map.Entry<String, Integer> e : committed.entrySet()) {
                assertTrue("missing in R.txt: " + e.getKey(), aapt.containsKey(e.getKey()));
                assertEquals(e.getKey(), e.getValue(), aapt.get(e.getKey()));
            }
        }
    }

    /**
     * Each nested class, such as R.id, adds an entry "id/<field>" for each of its public fields;
     * getInt(null) reads the static value.
     */
    private static Map<String, Integer> fields(Class<?> r) throws IllegalAccessException {
        Map<String, Integer> result = new HashMap<String, Integer>();
        for (Class<?> type : r.getClasses()) {
            for (Field field : type.getFields()) {
                result.put(type.getSimpleName() + "/" + field.getName(), field.getInt(null));
            }
        }
        return result;
    }
}
