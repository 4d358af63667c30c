/*
 * Runs a whole recognition end to end. It extracts the samples from a WAV file named by a system
 * property and plays them as the microphone. It starts a QihooSpeechRecognizer through AndroidHost
 * and prints each callback. It polls the main looper until onResults or onError sets done, or the
 * wait runs out, then tears everything down.
 */
package com.qihoo.speechrecognition.example;

import android.os.Bundle;
import android.speech.RecognitionListener;

import com.qihoo.speechrecognition.QihooSpeechRecognizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Recognizes a 16 kHz mono 16-bit WAV file (-Dwav=...) with the recognition server stand-in
 * (stubs/RecognitionServer.java, app id demo-app, key demo-secret), printing every callback.
 */
@RunWith(RobolectricTestRunner.class)
public class RecognizeWavExample {
    /**
     * Volatile because the callbacks that set it may run on a thread other than the polling
     * loop's.
     */
    private volatile boolean done = false;

    @Test
    public void recognize() throws Exception {
        AndroidHost.microphone(samples(Files.readAllBytes(Paths.get(System.getProperty("wav")))));
        QihooSpeechRecognizer recognizer = QihooSpeechRecognizer.createSpeechRecognizer(
                RuntimeEnvironment.getApplication(), "demo-app", "demo-secret");
        RecognitionListener listener = new RecognitionListener() {
            public void onReadyForSpeech(Bundle params) {
                System.out.println("readyForSpeech");
            }

            public void onBeginningOfSpeech() {
                System.out.println("beginningOfSpeech");
            }

            public void onRmsChanged(float rmsdB) {
            }

            public void onBufferReceived(byte[] buffer) {
                System.out.println("bufferReceived " + (null == buffer ? 0 : buffer.length) + " bytes");
            }

            public void onEndOfSpeech() {
                System.out.println("endOfSpeech");
            }

            public void onError(int error) {
                System.out.println("error " + error);
                done = true;
            }

            public void onResults(Bundle results) {
                System.out.println("results " + results.getStringArrayList(QihooSpeechRecognizer.RESULTS_RECOGNITION)
                        + " request id " + results.getString(QihooSpeechRecognizer.RESULTS_REQUESTID));
                done = true;
            }

            public void onPartialResults(Bundle partialResults) {
                System.out.println("partialResults " + partialResults.getStringArrayList(QihooSpeechRecognizer.RESULTS_RECOGNITION));
            }

            public void onEvent(int eventType, Bundle params) {
            }
        };
        recognizer.setRecognitionListener(listener);
        AndroidHost host = new AndroidHost(listener);
        // Order matters: the app's call records the intent that host.startListening then reads
        // from the recognizer's shadow.
        recognizer.startListening();
        host.startListening();
        // At most 6000 rounds of idling plus a 10 ms sleep, so the wait gives up after at least 60
        // seconds.
        for (int i = 0; i < 6000 && !done; i++) {
            AndroidHost.idle();
            Thread.sleep(10);
        }
        // The recognizer must be destroyed first, because host.destroy only destroys the service
        // once the recognizer is destroyed.
        recognizer.destroy();
        host.destroy();
        // Clears the audio source so later tests in the same process do not read this audio.
        ShadowAudioRecord.clearSource();
    }

    /** The samples of the WAV's data chunk. */
    private static byte[] samples(byte[] wav) {
        ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        // Chunks start after the 12-byte RIFF/WAVE header; each has a 4-byte id and a
        // little-endian 4-byte size.
        int pos = 12;
        while (pos + 8 <= wav.length) {
            int size = b.getInt(pos + 4);
            if ('d' == wav[pos] && 'a' == wav[pos + 1] && 't' == wav[pos + 2] && 'a' == wav[pos + 3]) {
                // Takes bytes after the 8-byte header, cut short at the end of the file when the
                // declared size runs past it.
                return Arrays.copyOfRange(wav, pos + 8, Math.min(wav.length, pos + 8 + size));
            }
            // Odd sizes are padded to even: a 16-byte fmt chunk at 12 moves pos to 36, and a data
            // chunk there returns bytes from 44.
            pos += 8 + size + (size & 1);
        }
        throw new IllegalArgumentException("no data chunk");
    }
}
