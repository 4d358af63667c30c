/*
 * Runs one recognition session at a time. onStartListening tags a session with a fresh UUID,
 * stores its callback and ConfigHolder, and starts the consumer chain built in onCreate and then
 * the capture pipeline that feeds it. The pipeline and the chain report through the shared
 * listener with the session id, and a report reaches the client only while that id is still
 * current, so reports from an ended session are dropped. An error or a result ends the session
 * through end, which cancels capture and resets the chain. Stopping only halts capture and leaves
 * the session open for the chain's results or error.
 */
package com.qihoo.speechrecognition;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.RemoteException;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

/**
 * Records the microphone and runs one recognition session at a time through the consumer chain
 * AsyncAudioDataConsumer -> AudioDataProcessConsumer -> BufferReceivingConsumer ->
 * AudioDataUploader, forwarding what the chain reports to the current session's callback.
 */
public class QihooRecognitionService extends RecognitionService {
    private static final String TAG = "QihooRecognitionService";

    /**
     * What the capture source and the consumers report, each call tagged with its session id.
     */
    public interface RecognitionServiceListener {
        void onBeginningOfSpeech(UUID sessionId);

        void onEndOfSpeech(UUID sessionId);

        void onError(UUID sessionId, int error);

        void onBufferReceived(UUID sessionId, byte[] buffer);

        void onPartialResults(UUID sessionId, Bundle partialResults);

        void onResults(UUID sessionId, Bundle results);
    }

    private RecognitionPipeline pipeline;
    private AudioDataConsumer root;
    private UUID sessionId;
    private Callback callback;
    private ConfigHolder holder;
    /**
     * Set on the first end-of-speech report of a session, so later reports for the same session
     * neither reach the client nor stop the pipeline again; cleared when a session starts.
     */
    private boolean endOfSpeechSent;

    private final RecognitionServiceListener listener = new RecognitionServiceListener() {
        @Override
        public void onBeginningOfSpeech(UUID id) {
            Callback cb = current(id);
            try {
                if (null != cb) {
                    cb.beginningOfSpeech();
                }
            } catch (RemoteException e) {
                LogUtil.warn(TAG, "beginningOfSpeech: " + e);
            }
        }

        @Override
        public void onEndOfSpeech(UUID id) {
            Callback cb;
            // The check and the flag are set in one locked step so two threads reporting the end
            // at once cannot both pass; the client call runs after the lock is released.
            synchronized (QihooRecognitionService.this) {
                cb = current(id);
                if (null == cb || endOfSpeechSent) {
                    return;
                }
                endOfSpeechSent = true;
                // Halts capture as onStopListening does; the session stays current, so its results
                // or error still reach the client.
                pipeline.stop();
            }
            try {
                cb.endOfSpeech();
            } catch (RemoteException e) {
                LogUtil.warn(TAG, "endOfSpeech: " + e);
            }
        }

        @Override
        public void onError(UUID id, int error) {
            // Ending first makes current return null for this id, so any later report of this
            // session, including a second error, is dropped.
            Callback cb = end(id);
            try {
                if (null != cb) {
                    cb.error(error);
                }
            } catch (RemoteException e) {
                LogUtil.warn(TAG, "error: " + e);
            }
        }

        @Override
        public void onBufferReceived(UUID id, byte[] buffer) {
            Callback cb = current(id);
            try {
                if (null != cb) {
                    cb.bufferReceived(buffer);
                }
            } catch (RemoteException e) {
                LogUtil.warn(TAG, "bufferReceived: " + e);
            }
        }

        @Override
        public void onPartialResults(UUID id, Bundle partialResults) {
            Callback cb = current(id);
            try {
                if (null != cb) {
                    cb.partialResults(partialResults);
                }
            } catch (RemoteException e) {
                LogUtil.warn(TAG, "partialResults: " + e);
            }
        }

        @Override
        public void onResults(UUID id, Bundle results) {
            ConfigHolder session;
            Callback cb;
            // The holder is read in the same locked step that ends the session, because end sets
            // it to null; read afterwards it would be gone or belong to a newer session.
            synchronized (QihooRecognitionService.this) {
                session = holder;
                cb = end(id);
            }
            if (null == cb) {
                return;
            }
            // The result time is stamped and the cost record written before the client hears the
            // result; RecognitionServiceTest finds this record in cost.data and expects it with
            // the next session's first frame.
            CostStatister costStatister = session.getCostStatister();
            costStatister.setResultTime(new Date().getTime());
            CostStatister.writeCostData(QihooRecognitionService.this, costStatister);
            try {
                cb.results(results);
            } catch (RemoteException e) {
                LogUtil.warn(TAG, "results: " + e);
            }
        }
    };

    /** The current session's callback, or null when id is not the current session. */
    private synchronized Callback current(UUID id) {
        // A null id, which onCancel passes when no session is running, never matches.
        return (null != id && id.equals(sessionId)) ? callback : null;
    }

    /** Ends the session id if it is the current one, and returns its callback. */
    private synchronized Callback end(UUID id) {
        Callback cb = current(id);
        if (null != cb) {
            // Capture is cancelled and the chain reset for the next session; clearing the three
            // fields makes current return null for this id from now on.
            pipeline.cancel();
            root.reset();
            sessionId = null;
            callback = null;
            holder = null;
        }
        return cb;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The capture source and the chain are built once and serve every session; sessions differ
        // only in the id and ConfigHolder handed to start and begin.
        pipeline = new MicAudioSource(listener);
        pipeline.isReady();
        root = new AsyncAudioDataConsumer(listener);
        AudioDataConsumer processConsumer = new AudioDataProcessConsumer(listener);
        AudioDataConsumer bufferConsumer = new BufferReceivingConsumer(listener);
        // Each setNext links one stage to the next, so blocks go from root to processing, to the
        // buffer stage and then to the uploader.
        root.setNext(processConsumer);
        processConsumer.setNext(bufferConsumer);
        bufferConsumer.setNext(new AudioDataUploader(this, listener));
    }

    @Override
    protected void onStartListening(Intent recognizerIntent, Callback listener) {
        // The intent must carry a Configer under "CONFIGER"; this method has no path for a missing
        // extra.
        Configer configer = (Configer) recognizerIntent.getSerializableExtra("CONFIGER");
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = (null == cm) ? null : cm.getActiveNetworkInfo();
        // 2 for Wi-Fi, 1 for any other network or none; the Configer picks its timeouts and frame
        // length by this, as ConfigTest shows with 1600-byte frames at state 1 and 3200 at state
        // 2.
        configer.setmNetState(null != network && ConnectivityManager.TYPE_WIFI == network.getType() ? 2 : 1);
        UUID id = UUID.randomUUID();
        CostStatister costStatister = new CostStatister();
        // Each session gets its own cost record, whose request id is the session id.
        costStatister.setConnStatisters(new ArrayList<CostStatister.ConnCostStatister>());
        costStatister.setRequestId(id.toString());
        costStatister.setStartTime(new Date().getTime());
        ConfigHolder session = new ConfigHolder();
        session.setConfiger(configer);
        session.setCostStatister(costStatister);
        // The session becomes current before anything starts, so the first reports from the chain
        // or capture already match current(id).
        synchronized (this) {
            sessionId = id;
            callback = listener;
            holder = session;
            endOfSpeechSent = false;
        }
        // The chain is started before capture, so it is set up for this session before the first
        // block arrives.
        root.start(id, session);
        int ret = pipeline.begin(id, root, session);
        try {
            // A non-zero return from begin means capture did not start: the session is ended and
            // the client gets ERROR_AUDIO instead of readyForSpeech.
            if (0 != ret) {
                end(id);
                listener.error(SpeechRecognizer.ERROR_AUDIO);
            } else {
                listener.readyForSpeech(new Bundle());
            }
        } catch (RemoteException e) {
            LogUtil.warn(TAG, "onStartListening: " + e);
        }
    }

    @Override
    protected void onStopListening(Callback listener) {
        // Only halts capture; the session stays open until the chain reports results or an error,
        // so a stopped session still delivers its results.
        pipeline.stop();
    }

    @Override
    protected synchronized void onCancel(Callback listener) {
        // Ends whatever session is current without calling its callback; with no session,
        // sessionId is null and end does nothing.
        end(sessionId);
    }

    @Override
    public void onDestroy() {
        // Releases the capture source and then the chain; RecognitionServiceTest waits for the
        // capture and processing threads to end after this.
        pipeline.release();
        root.release();
        super.onDestroy();
    }
}
