/*
 * Base link of a singly linked chain of audio consumers. Each lifecycle call and each data buffer
 * is forwarded to the consumer set by setNext, and subclasses do their own work before or after
 * calling super.
 */
package com.qihoo.speechrecognition;

import java.util.UUID;

abstract class AudioDataConsumer {
    private AudioDataConsumer next = null;
    private boolean reset = false;
    protected UUID sessionId;

    public void flush() {
        if (null != next) {
            next.flush();
        }
    }

    public final void setNext(AudioDataConsumer next) {
        this.next = next;
    }

    void start(UUID sessionId, ConfigHolder session) {
        this.sessionId = sessionId;
        reset = false;
        if (null != next) {
            next.start(sessionId, session);
        }
    }

    void consumeData(final byte[] buffer, final int length, final int sequence) {
        // After reset, buffers are dropped here and not forwarded until start clears the flag.
        if (reset) {
            return;
        }
        reset = false;
        if (null != next) {
            next.consumeData(buffer, length, sequence);
        }
    }

    void reset() {
        LogUtil.debug("AudioDataConsumer", "reset has been called on " + sessionId);
        reset = true;
        if (null != next) {
            next.reset();
        }
    }

    void release() {
        if (null != next) {
            next.release();
        }
    }
}
