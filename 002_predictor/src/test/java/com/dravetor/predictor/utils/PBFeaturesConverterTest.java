/*
 * Checks that PBFeaturesConverter encodes features against a schema list and decodes them back,
 * both as a name-keyed map and as a list in schema order. The tests expect nulls to be left out of
 * maps and a Date to come back as its millis.
 */
package com.dravetor.predictor.utils;

import org.junit.Test;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class PBFeaturesConverterTest {
    /**
     * There are nine columns, one for each type name the converter reads; the last, "n", is a
     * double used only to carry a null. The map tests key values by column name, and the list test
     * matches them by position.
     */
    private static final List<Schema> SCHEMAS = Arrays.asList(
            new Schema("i", "int"), new Schema("l", "bigint"), new Schema("f", "float"),
            new Schema("d", "double"), new Schema("s", "smallint"), new Schema("b", "boolean"),
            new Schema("c", "char"), new Schema("t", "string"), new Schema("n", "double"));

    @Test
    public void aMapRoundTripsEveryTypeGroupAndLeavesNullsOut() {
        Map<String, Object> features = new HashMap<>();
        // These pair by index with the first eight schemas. For example, 1L << 40 goes in bigint
        // "l", 300 is a smallint beyond the byte range, and "héllo" needs multi-byte UTF-8.
        List<Object> values = Arrays.asList(-7, 1L << 40, 1.5f, -2.25, (short) 300, true, 'x', "héllo");
        for (int i = 0; i < values.size(); i++) {
            features.put(SCHEMAS.get(i).getName(), values.get(i));
        }
        features.put("n", null);

        Map<String, Object> decoded = PBFeaturesConverter.convertAsMap(SCHEMAS, PBFeaturesConverter.convert(SCHEMAS, features));

        // Encoding drops the null "n", so the expected map is the input without that key.
        features.remove("n");
        assertEquals(features, decoded);
        assertFalse(decoded.containsKey("n"));
    }

    @Test
    public void aMapEncodesADateAsItsMillis() {
        Date date = new Date(1700000000000L);
        Map<String, Object> features = new HashMap<>();
        features.put("l", date);

        Map<String, Object> decoded = PBFeaturesConverter.convertAsMap(SCHEMAS, PBFeaturesConverter.convert(SCHEMAS, features));

        // A Date put under the bigint column decodes as a Long equal to getTime(), not as a Date.
        assertEquals(date.getTime(), decoded.get("l"));
    }

    @Test
    public void aListRoundTripsInSchemaOrderWithDatesAsMillis() {
        Date date = new Date(1700000000000L);
        List<Object> features = Arrays.asList(42, date, 0.5f, 3.0, (short) -1, false, 'y', "", null);

        List<Object> decoded = PBFeaturesConverter.convertAsList(SCHEMAS, PBFeaturesConverter.convert(SCHEMAS, features));

        // In the expected list, the Date is replaced by its millis, and the empty string at "t"
        // decodes as null, just like the null at "n".
        assertEquals(Arrays.asList(42, date.getTime(), 0.5f, 3.0, (short) -1, false, 'y', null, null), decoded);
    }
}
