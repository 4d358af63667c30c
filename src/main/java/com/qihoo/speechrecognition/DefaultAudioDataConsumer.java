/*
 * Adds no work of its own: every call only forwards to the next consumer, if one is set.
 */
package com.qihoo.speechrecognition;

final class DefaultAudioDataConsumer extends AudioDataConsumer {
    public DefaultAudioDataConsumer() {
    }
}
