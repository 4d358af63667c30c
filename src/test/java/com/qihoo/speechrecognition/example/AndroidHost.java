/*
 * Builds QihooRecognitionService in-process and drives it through its IRecognitionService binder,
 * playing the platform's part between the app's SpeechRecognizer shadow and the service. Each call
 * forwards through the binder with one listener stub that relays every callback to the app's
 * RecognitionListener unchanged. After each call it drains the main looper, so that anything the
 * service posted there has run before the call returns. The static microphone method sets the
 * audio every AudioRecord in the process reads.
 */
package com.qihoo.speechrecognition.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.AttributionSourceState;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;
import android.permission.IPermissionChecker;
import android.speech.IRecognitionListener;
import android.speech.IRecognitionService;
import android.speech.RecognitionListener;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

import com.qihoo.speechrecognition.QihooRecognitionService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/**
 * Android's part, for the example and the tests: the microphone, and the recognition service that
 * the app's SpeechRecognizer is bound to. It runs QihooRecognitionService through its binder,
 * hands it what the app's recognizer was given and passes the service's callbacks to the app's
 * listener.
 */
public final class AndroidHost {
    public final QihooRecognitionService service;
    private final IRecognitionService binder;
    private final IRecognitionListener forward;

    public AndroidHost(final RecognitionListener app) {
        // A permission checker answering 0, which the platform reads as granted and allowed, so
        // the service's permission and app-op checks on the caller pass.
        ShadowServiceManager.addBinderService("permission_checker", IPermissionChecker.class, new IPermissionChecker.Stub() {
            public int checkPermission(String p, AttributionSourceState s, String m, boolean a, boolean b, boolean c, int o) {
                return 0;
            }

            public void finishDataDelivery(int op, AttributionSourceState s, boolean b) {
            }

            public int checkOp(int op, AttributionSourceState s, String m, boolean a, boolean b) {
                return 0;
            }
        });
        // setupService creates the service and runs onCreate; binding with the recognition
        // interface action yields the binder the platform would hand out.
        service = Robolectric.setupService(QihooRecognitionService.class);
        binder = IRecognitionService.Stub.asInterface(service.onBind(new Intent(RecognitionService.SERVICE_INTERFACE)));
        // One relay object for the whole session, so start, stop and cancel all name the same
        // listener to the service.
        forward = new IRecognitionListener.Stub() {
            public void onReadyForSpeech(Bundle params) {
                app.onReadyForSpeech(params);
            }

            public void onBeginningOfSpeech() {
                app.onBeginningOfSpeech();
            }

            public void onRmsChanged(float rmsdB) {
                app.onRmsChanged(rmsdB);
            }

            public void onBufferReceived(byte[] buffer) {
                app.onBufferReceived(buffer);
            }

            public void onEndOfSpeech() {
                app.onEndOfSpeech();
            }

            public void onError(int error) {
                app.onError(error);
            }

            public void onResults(Bundle results) {
                app.onResults(results);
            }

            public void onPartialResults(Bundle partialResults) {
                app.onPartialResults(partialResults);
            }

            public void onSegmentResults(Bundle segmentResults) {
                app.onSegmentResults(segmentResults);
            }

            public void onEndOfSegmentedSession() {
                app.onEndOfSegmentedSession();
            }

            public void onLanguageDetection(Bundle results) {
                app.onLanguageDetection(results);
            }

            public void onEvent(int eventType, Bundle params) {
                app.onEvent(eventType, params);
            }
        };
    }

    /**
     * Shadow of the most recently created SpeechRecognizer; the app must have created its
     * recognizer before any method that calls this.
     */
    private static ShadowSpeechRecognizer recognizer() {
        SpeechRecognizer latest = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        return shadowOf(latest);
    }

    /** The app's startListening reaches the service with the intent that the app gave. */
    public void startListening() throws RemoteException {
        Context context = RuntimeEnvironment.getApplication();
        // Uses the intent recorded by the app's startListening, so the app must call that first,
        // together with the application's attribution source.
        binder.startListening(recognizer().getLastRecognizerIntent(), forward, context.getAttributionSource());
        idle();
    }

    public void stopListening() throws RemoteException {
        binder.stopListening(forward);
        idle();
    }

    public void cancel() throws RemoteException {
        // The second argument is false.
        binder.cancel(forward, false);
        idle();
    }

    /** Once the app has destroyed its recognizer, the unbound service is destroyed. */
    public void destroy() {
        // When the app has not destroyed its recognizer, this does nothing and the service stays
        // alive.
        if (recognizer().isDestroyed()) {
            service.onDestroy();
        }
    }

    public static void idle() {
        // Runs every task due on the paused main looper on the calling thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The microphone gives pcm (16 kHz mono 16-bit little-endian), then silence, ten times faster
     * than real time.
     */
    public static void microphone(final byte[] pcm) {
        // Replaces the audio source for every AudioRecord in the process until it is cleared; pos
        // counts the bytes of pcm already delivered.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int pos = 0;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // At 32000 bytes per second, a 3200-byte read is 100 ms of audio but sleeps
                    // 3200 / 320 = 10 ms, one tenth of real time.
                    Thread.sleep(size / 320);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // n is what remains of pcm, clamped to 0..size, so once pcm runs out every read is
                // all zeros.
                int n = Math.max(0, Math.min(size, pcm.length - pos));
                System.arraycopy(pcm, pos, data, offset, n);
                java.util.Arrays.fill(data, offset + n, offset + size, (byte) 0);
                pos += n;
                // Always reports a full read, so the stream never ends by itself and recognition
                // has to stop on its own terms.
                return size;
            }
        });
    }
}
