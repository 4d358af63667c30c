/*
 * Unit tests for FrameManager and CostStatister. FrameManager buffers appended audio and hands it
 * out in fixed-size frames. CostStatister writes per-request timing to a file in app storage and
 * reads it back as JSON, using the Context that Robolectric supplies.
 */
package com.qihoo.speechrecognition;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UploadPartsTest {

    @Test
    public void frameManagerFillsFramesWaitsAndEndsWithTheLastFrame() {
        byte[] data = new byte[500];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        // With 320-byte frames over 500 bytes, the first fill takes bytes 0–319 and leaves 180,
        // too few for another frame.
        FrameManager frames = new FrameManager(320);
        frames.append(data, 500);
        assertEquals(FrameManager.SUCCESS, frames.fillFrame());
        assertArrayEquals(Arrays.copyOf(data, 320), frames.cloneFrame());
        assertEquals(FrameManager.WAITE_MORE_DATA, frames.fillFrame());
        frames.append(data, 200);
        // Appending bytes 0–199 again gives 380 buffered: the 180 left over, then data 0–139,
        // leaving 60.
        assertEquals(FrameManager.SUCCESS, frames.fillFrame());
        byte[] second = frames.cloneFrame();
        assertArrayEquals(Arrays.copyOfRange(data, 320, 500), Arrays.copyOf(second, 180));
        assertArrayEquals(Arrays.copyOf(data, 140), Arrays.copyOfRange(second, 180, 320));
        assertEquals(FrameManager.WAITE_MORE_DATA, frames.fillFrame());
        frames.setmIsLast(true);
        frames.append(null, 0);
        // Once the manager is marked last, the fill returns the 60 leftover bytes as a short frame
        // of exactly that length instead of waiting.
        assertEquals(FrameManager.LAST_FRAME, frames.fillFrame());
        assertArrayEquals(Arrays.copyOfRange(data, 140, 200), frames.cloneFrame());

        FrameManager empty = new FrameManager(320);
        empty.setmIsLast(true);
        empty.append(null, 0);
        assertEquals(FrameManager.LAST_FRAME, empty.fillFrame());
        assertNull(empty.cloneFrame());
    }

    @Test
    public void costDataRoundTrip() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try {
            // Reading before any write must throw FileNotFoundException; any other outcome fails.
            CostStatister.readCostData(context);
            throw new AssertionError("no cost.data yet");
        } catch (FileNotFoundException expected) {
        }
        CostStatister cost = new CostStatister();
        cost.setConnStatisters(new ArrayList<CostStatister.ConnCostStatister>());
        cost.setRequestId("r1");
        cost.setStartTime(1000);
        cost.setUploadTime(1056);
        cost.addConnStatister(3, 1, 1020, 1050, 0);
        CostStatister.writeCostData(context, cost);
        // Times come back relative to the start: 1056 − 1000 gives ud 56, and 1020 and 1050 become
        // 20 and 50; the trailing 0 and the unset sr both read as -1.
        JSONObject json = new JSONObject(CostStatister.readCostData(context));
        assertEquals("r1", json.getString("rq"));
        assertEquals(56, json.getLong("ud"));
        assertEquals(-1, json.getLong("sr"));
        assertEquals("3_1_20_50_-1", json.getJSONArray("cs").getString(0));
    }
}
