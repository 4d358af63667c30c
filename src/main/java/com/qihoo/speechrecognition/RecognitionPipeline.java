/*
 * Lifecycle of a recognition run: readiness check, begin with a root consumer, stop, cancel,
 * release.
 */
package com.qihoo.speechrecognition;

import java.util.UUID;

interface RecognitionPipeline {
    boolean isReady();

    int begin(final UUID sessionId, final AudioDataConsumer root, final ConfigHolder session);

    void stop();

    void cancel();

    void release();
}
