/*
 * Runs the rest of the consumer chain on its own HandlerThread. Each lifecycle call and each data
 * buffer is wrapped in a Runnable and posted to that thread's looper, so the inherited forwarding
 * and every consumer after this one run there in the order the calls were posted. consumeData also
 * works on the caller's thread: it stamps the record time once per session and raises the
 * beginning- and end-of-speech callbacks before it queues the audio. start must come before
 * consumeData, because consumeData reads the session that start stores.
 */
package com.qihoo.speechrecognition;

import android.os.Handler;
import android.os.HandlerThread;

import com.qihoo.speech.proccess.DataProccessor;

import java.util.Date;
import java.util.UUID;

final class AsyncAudioDataConsumer extends AudioDataConsumer {
    private QihooRecognitionService.RecognitionServiceListener listener = null;
    private Handler processHandler = null;
    private HandlerThread processThread = null;
    /**
     * Set on the caller's thread in start, while the inherited sessionId is only assigned when the
     * posted start task runs.
     */
    private ConfigHolder session = null;
    /**
     * Cleared by start so the first buffer of each session records the time.
     */
    private boolean timestampRecorded = false;

    public AsyncAudioDataConsumer(QihooRecognitionService.RecognitionServiceListener listener_) {
        super();
        this.listener = listener_;
        processThread = new HandlerThread("process Thread");
        processThread.start();
        processHandler = new Handler(processThread.getLooper());
    }

    @Override
    public final void flush() {
        Runnable task = new Runnable() {

            @Override
            public void run() {
                AsyncAudioDataConsumer.super.flush();
            }
        };
        processHandler.post(task);
    }

    @Override
    public final void start(final UUID sessionId, final ConfigHolder session) {
        this.session = session;
        timestampRecorded = false;
        Runnable task = new Runnable() {
            @Override
            public void run() {
                AsyncAudioDataConsumer.super.start(sessionId, session);
            }
        };
        processHandler.post(task);
    }

    @Override
    final void consumeData(final byte[] buffer, final int length, final int sequence) {
        if (false == timestampRecorded) {
            CostStatister cs = session.getCostStatister();
            cs.setRecordTime(new Date().getTime());
            timestampRecorded = true;
        }

        // Sequence 1, or -1 when the first frame is also the last, marks the start of speech.
        if (1 == Math.abs(sequence)) {
            listener.onBeginningOfSpeech(sessionId);
        }

        DataProccessor.DataProccessorConfiger pc = session.getConfiger()
                .getmProcessorConfiger();
        // With auto end off, a negative (last) sequence is where end of speech is reported from
        // this class.
        if (sequence < 0 && false == pc.vaderConfiger.bAutoEnd) {
            listener.onEndOfSpeech(sessionId);
        }

        // The task runs later on the process thread, so it gets its own copy of the first length
        // bytes rather than the caller's buffer, which the caller may reuse by then.
        final byte[] copy = new byte[length];
        System.arraycopy(buffer, 0, copy, 0, length);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                AsyncAudioDataConsumer.super.consumeData(copy, length, sequence);
            }
        };
        processHandler.post(task);
    }

    @Override
    final void reset() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                AsyncAudioDataConsumer.super.reset();
            }
        };
        processHandler.post(task);
    }

    @Override
    final void release() {
        // Kept in a local variable because the field is set to null right after the task is
        // posted.
        final HandlerThread thread = processThread;
        Runnable task = new Runnable() {
            @Override
            public void run() {
                AsyncAudioDataConsumer.super.release();
                // 释放完成后再结束线程，避免丢弃尚未执行的释放任务
                if (null != thread) {
                    thread.quit();
                }
            }
        };
        processHandler.post(task);
        processThread = null;
    }
}
