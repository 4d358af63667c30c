/*
 * Checks how QihooSpeechRecognizer loads config.xml and applies a QihooSpeechConfig. sent starts
 * listening and reads back the Configer the recognizer put in the intent under "CONFIGER", the
 * extra the service reads. The tests cover the appid, key and URL set at creation, that setConfig
 * changes only the options the app set, that a new recognizer starts from config.xml again, and
 * how XmlParser reads colon-separated paths.
 */
package com.qihoo.speechrecognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    /** The configer that startListening hands to the service. */
    private static Configer sent(QihooSpeechRecognizer recognizer) {
        recognizer.startListening();
        // Robolectric's shadow keeps the last intent handed to the platform recognizer, so this is
        // the Configer of the call just made.
        return (Configer) shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent()
                .getSerializableExtra("CONFIGER");
    }

    @Test
    public void createLoadsConfigAndSetsAppidAndKey() {
        QihooSpeechRecognizer recognizer = QihooSpeechRecognizer.createSpeechRecognizer(
                RuntimeEnvironment.getApplication(), "id", "key");
        assertEquals("1.0.0", recognizer.getSDKVersion());
        Configer configer = sent(recognizer);
        assertEquals("id", configer.getmAppid());
        assertEquals("key", configer.getmSecuretKey());
        assertEquals("http://localhost:18080/voice?method=vr&nocheckmd5=1", configer.getmUrl());
        recognizer.destroy();
    }

    @Test
    public void setConfigMergesOnlyWhatWasSet() {
        QihooSpeechRecognizer recognizer = QihooSpeechRecognizer.createSpeechRecognizer(
                RuntimeEnvironment.getApplication(), "id", "key");
        // A null config leaves the loaded values in place, here a 10-second connect timeout.
        recognizer.setConfig(null);
        Configer loaded = sent(recognizer);
        // The net state chooses between the Wi-Fi and non-Wi-Fi values; the service sets 2 for
        // Wi-Fi and 1 otherwise.
        loaded.setmNetState(1);
        assertEquals(10, loaded.getmUploadConfiger().getmConnectTimeout());
        QihooSpeechConfig config = new QihooSpeechConfig();
        config.setmConnTimeout(7);
        config.setmReadTimeout(8);
        config.setmNonWifiConnTimeout(20);
        // Setting false still counts: the flag is raised, so the loaded true is overridden.
        config.setmBAutoEnd(false);
        recognizer.setConfig(config);
        Configer configer = sent(recognizer);
        configer.setmNetState(2);
        assertEquals(7, configer.getmUploadConfiger().getmConnectTimeout());
        assertEquals(8, configer.getmUploadConfiger().getmReadTimeout());
        // The data length was never set, so it keeps the loaded values: 3200 bytes at state 2 and
        // 1600 at state 1.
        assertEquals(3200, configer.getmUploadConfiger().getmDataLen());
        assertFalse(configer.getmProcessorConfiger().vaderConfiger.bAutoEnd);
        configer.setmNetState(1);
        // At state 1 the non-Wi-Fi connect timeout of 20 applies, while state 2 gave the general
        // 7.
        assertEquals(20, configer.getmUploadConfiger().getmConnectTimeout());
        assertEquals(8, configer.getmUploadConfiger().getmReadTimeout());
        assertEquals(1600, configer.getmUploadConfiger().getmDataLen());
        assertFalse(configer.getmProcessorConfiger().vaderConfiger.bAutoEnd);
        recognizer.destroy();

        // A new recognizer reloads config.xml.
        recognizer = QihooSpeechRecognizer.createSpeechRecognizer(RuntimeEnvironment.getApplication(), "id", "key");
        configer = sent(recognizer);
        // A fresh recognizer starts from config.xml again, so setConfig on the destroyed one
        // leaves no trace.
        assertEquals(10, configer.getmUploadConfiger().getmConnectTimeout());
        assertTrue(configer.getmProcessorConfiger().vaderConfiger.bAutoEnd);
        recognizer.destroy();
    }

    @Test
    public void xmlParserReadsPathsWithWhitespaceStripped() {
        XmlParser parser = new XmlParser("/parser.xml");
        assertTrue(parser.load());
        // A path joins element names with colons, the text comes back with whitespace removed, and
        // an element holding only child elements gives null.
        assertEquals("xy", parser.getString("a:b"));
        assertEquals("1", parser.getString("a:c:d"));
        assertNull(parser.getString("a:c"));
        assertFalse(new XmlParser("/missing.xml").load());
    }
}
