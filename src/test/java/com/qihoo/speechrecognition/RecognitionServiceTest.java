/*
 * Runs recognition end to end: QihooSpeechRecognizer on the app side, AndroidHost in the role of
 * Android, a scripted microphone through ShadowAudioRecord, and RecognitionServer on port 18080
 * checking appid and key. start builds a recognizer and a host and opens a session; session clears
 * the recorded events and outcome, then starts the recognizer and the host in that order; await
 * pumps the loopers until a condition holds or about 20 s pass. The tests check event order and
 * results for VAD-ended speech, stop and cancel, the error codes for several failures, and that
 * destroy ends the capture and processing threads.
 */
package com.qihoo.speechrecognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioRecord;
import android.os.Bundle;
import android.speech.RecognitionListener;

import com.qihoo.speech.proccess.DataProccessorTest;
import com.qihoo.speechrecognition.example.AndroidHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import stubs.RecognitionServer;

/** Recognition end to end: the app, Android (AndroidHost) and the recognition server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RecognitionServiceTest {
    private static final String APPID = "app-1";
    private static final String KEY = "secret-1";

    private final Context context = RuntimeEnvironment.getApplication();
    private RecognitionServer server;
    private QihooSpeechRecognizer recognizer;
    private AndroidHost host;
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private volatile Bundle results;
    private volatile int error;

    private final RecognitionListener listener = new RecognitionListener() {
        public void onReadyForSpeech(Bundle params) {
            events.add("ready");
        }

        public void onBeginningOfSpeech() {
            events.add("begin");
        }

        public void onRmsChanged(float rmsdB) {
        }

        public void onBufferReceived(byte[] buffer) {
            events.add("buffer");
        }

        public void onEndOfSpeech() {
            events.add("end");
        }

        public void onError(int e) {
            events.add("error");
            // Keeps the last error code; awaitEnd stops on a non-zero code, so 0 means no error
            // yet.
            error = e;
        }

        public void onResults(Bundle r) {
            events.add("results");
            results = r;
        }

        public void onPartialResults(Bundle partialResults) {
            events.add("partial");
        }

        public void onEvent(int eventType, Bundle params) {
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new RecognitionServer(18080, APPID, KEY);
    }

    /** Whether the service's capture and processing threads have ended. */
    private static boolean released() {
        // Matches threads by name, so it sees the service's threads without holding a reference to
        // them.
        return Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("MicAudioSource Thread") || t.getName().equals("process Thread"));
    }

    @After
    public void tearDown() throws Exception {
        recognizer.destroy();
        host.destroy();
        // Robolectric drops what is left in the loopers after a test: let the release run first.
        await(RecognitionServiceTest::released);
        server.stop();
        ShadowAudioRecord.clearSource();
    }

    private void start(String key, byte[] microphone) throws Exception {
        AndroidHost.microphone(microphone);
        recognizer = QihooSpeechRecognizer.createSpeechRecognizer(context, APPID, key);
        recognizer.setRecognitionListener(listener);
        host = new AndroidHost(listener);
        session();
    }

    private void session() throws Exception {
        // The capture thread sends an ended session's last block after its current read: let it
        // finish before the next session starts, or that block ends the next one.
        Thread.sleep(100);
        AndroidHost.idle();
        results = null;
        error = 0;
        events.clear();
        // The recognizer puts its Configer in the intent first and host.startListening then hands
        // that intent to the service, which is why a test can edit the Configer between the two
        // calls.
        recognizer.startListening();
        host.startListening();
    }

    private void await(BooleanSupplier condition) throws Exception {
        // 2000 rounds of a 10 ms sleep cap the wait at about 20 s; the loop returns without
        // failing, so the caller's assertions report a timeout.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            AndroidHost.idle();
            Thread.sleep(10);
        }
        AndroidHost.idle();
    }

    private void awaitEnd() throws Exception {
        await(() -> null != results || 0 != error);
    }

    private static byte[] speech(double seconds) {
        // 0.2 s of silence precedes the tone, so the speech starts after a quiet lead-in.
        return DataProccessorTest.concat(DataProccessorTest.pcm(0.2, false), DataProccessorTest.pcm(seconds, true));
    }

    @Test
    public void recognizesSpeechEndedByTheVad() throws Exception {
        start(KEY, speech(1.0));
        awaitEnd();
        assertEquals(0, error);
        assertTrue(events.toString(), events.containsAll(Arrays.asList("ready", "begin", "buffer", "partial", "end")));
        assertEquals("results", events.get(events.size() - 1));
        String text = results.getStringArrayList(QihooSpeechRecognizer.RESULTS_RECOGNITION).get(0);
        // For about 1 s of tone the text must read 1, a point, digits and " seconds".
        assertTrue(text, text.matches("1\\.[0-9]+ seconds"));
        String requestId = results.getString(QihooSpeechRecognizer.RESULTS_REQUESTID);
        // The first frame's Property header: config.xml's net2g Speex mode 1 (band) and quality 4.
        JSONObject encode = new JSONObject(server.properties.get(0)).getJSONObject("encode");
        assertEquals(1, encode.getInt("band"));
        assertEquals(4, encode.getInt("quality"));

        // Cost statistics: this session's JSON in cost.data, sent with the next session's first frame.
        String cost = CostStatister.readCostData(context);
        assertTrue(cost, cost.contains("\"rq\":\"" + requestId + "\""));
        server.costStats.clear();
        AndroidHost.microphone(speech(1.0));
        session();
        awaitEnd();
        // The server received exactly the cost record written after the previous session, and only
        // once.
        assertEquals(Collections.singletonList(cost), server.costStats);
    }

    @Test
    public void stopAndCancel() throws Exception {
        start(KEY, speech(20));
        await(() -> events.contains("partial"));
        // Cancel mid-speech: 300 ms later neither results nor an error may have arrived, since
        // onCancel ends the session without calling back.
        host.cancel();
        Thread.sleep(300);
        AndroidHost.idle();
        assertTrue(!events.contains("results") && !events.contains("error"));

        session();
        await(() -> events.contains("partial"));
        // Stopping halts capture, but the session still completes: the results arrive, and end of
        // speech is among the events.
        recognizer.stopListening();
        host.stopListening();
        awaitEnd();
        assertTrue(null != results);
        assertTrue(events.contains("end"));
    }

    @Test
    public void errors() throws Exception {
        start(KEY, DataProccessorTest.pcm(0.1, false));
        recognizer.stopListening();
        host.stopListening();
        awaitEnd();
        assertEquals("stop before speech", 6, error);

        session();
        awaitEnd();
        assertEquals("silence only", 6, error);

        server.stop();
        AndroidHost.microphone(speech(1.0));
        session();
        awaitEnd();
        assertEquals("no server", 2, error);

        // A new server on the same port, then a recognizer whose key is not the one the server
        // expects.
        server = new RecognitionServer(18080, APPID, KEY);
        recognizer.destroy();
        recognizer = QihooSpeechRecognizer.createSpeechRecognizer(context, APPID, "wrong");
        recognizer.setRecognitionListener(listener);
        AndroidHost.microphone(speech(1.0));
        session();
        awaitEnd();
        assertEquals("wrong key", 4, error);
    }

    @Test
    public void developerSignatureWithoutMetaDataIsAClientError() throws Exception {
        AndroidHost.microphone(speech(1.0));
        recognizer = QihooSpeechRecognizer.createSpeechRecognizer(context, APPID, KEY);
        recognizer.setRecognitionListener(listener);
        host = new AndroidHost(listener);
        recognizer.startListening();
        Configer configer = (Configer) shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
                .getLastRecognizerIntent().getSerializableExtra("CONFIGER");
        // Editing the Configer between the recognizer's and the host's startListening switches
        // this session to applicator 2, which without manifest meta-data gives no auth URL, as
        // SignatureTest shows.
        configer.setmApplicator(2);
        host.startListening();
        awaitEnd();
        assertEquals(5, error);
    }

    @Test
    public void destroyEndsTheServiceThreads() throws Exception {
        start(KEY, speech(1.0));
        awaitEnd();
        recognizer.destroy();
        host.destroy();
        await(RecognitionServiceTest::released);
        assertTrue(released());
    }

    @Test
    public void destroyWhileReadingLeavesTheRecorderToTheCaptureThread() throws Exception {
        start(KEY, speech(20));
        CountDownLatch reading = new CountDownLatch(1);
        CountDownLatch destroyed = new CountDownLatch(1);
        int[] stateAfterRead = {-1};
        // Each read blocks until destroy has run, so destroy happens while the capture thread is
        // inside a read; the state recorded after the wait shows whether the recorder was still
        // initialized when the read returned.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                reading.countDown();
                try {
                    destroyed.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                stateAfterRead[0] = record.getState();
                return size;
            }
        });
        // Destroys only once the capture thread is inside its read.
        assertTrue(reading.await(5, TimeUnit.SECONDS));
        recognizer.destroy();
        host.destroy();
        // Only now may the pending read return.
        destroyed.countDown();
        await(RecognitionServiceTest::released);
        assertEquals(AudioRecord.STATE_INITIALIZED, stateAfterRead[0]);
    }
}
