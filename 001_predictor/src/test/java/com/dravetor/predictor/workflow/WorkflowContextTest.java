/*
 * Checks that a PMML context's example request turns each sample line value into the type its
 * schema entry names, matched by position.
 */
package com.dravetor.predictor.workflow;

import com.dravetor.prophet.core.element.Table;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class WorkflowContextTest {

    @Test
    public void aPmmlExampleTakesItsTimeValuesFromTheSampleLine() throws Exception {
        WorkflowContext wc = new WorkflowContext();
        wc.setFramework("pmml");
        // Gson's lenient default parsing accepts the unquoted names and values.
        wc.setFeatureSchemas(new Gson().fromJson(
                "[{name: d, type: date}, {name: t, type: time}, {name: dt, type: dateTime}, {name: s, type: timeSeconds}]",
                new TypeToken<List<Table.SchemaTerm>>() { }.getType()));
        ModelInputSample sample = new ModelInputSample();
        // The four values line up with the four schema entries in order.
        sample.setSampleLine(new String[] {"2024-03-05", "13:45:10", "2024-03-05T13:45:10", "100"});
        wc.setTargetModuleInputSample(sample);

        Map<String, Object> features = wc.getExample().getRawInstances().get(0).getRawFeatures();

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        assertEquals(format.parse("2024-03-05 00:00:00"), features.get("d"));
        // A time-only value lands on the epoch day; both sides use the default time zone.
        assertEquals(format.parse("1970-01-01 13:45:10"), features.get("t"));
        assertEquals(format.parse("2024-03-05 13:45:10"), features.get("dt"));
        // Only the type of the seconds value is checked.
        assertTrue(features.get("s") instanceof Long);
    }
}
