/*
 * Hands each buffer to the listener's onBufferReceived, then passes the same buffer on unchanged,
 * so the listener sees every buffer that reaches this link.
 */
package com.qihoo.speechrecognition;

import java.util.UUID;

final class BufferReceivingConsumer extends AudioDataConsumer {
    private QihooRecognitionService.RecognitionServiceListener listener = null;

    public BufferReceivingConsumer(QihooRecognitionService.RecognitionServiceListener listener_) {
        listener = listener_;
    }

    @Override
    public final void start(final UUID sessionId, final ConfigHolder session) {
        super.start(sessionId, session);
    }

    @Override
    final void consumeData( final byte[] buffer, final int length, final int seq) {
        // The listener gets a new array of exactly length bytes; a null buffer is reported as
        // null.
        if(null != buffer){
            byte[] copy = new byte[length];
            System.arraycopy(buffer, 0, copy, 0, length);
            listener.onBufferReceived(sessionId, copy);
        } else {
            listener.onBufferReceived(sessionId, null);
        }
        
        super.consumeData(buffer, length, seq);
    }

    @Override
    final void reset() {
        super.reset();
    }

    @Override
    final void release() {
        super.release();
    }
}
