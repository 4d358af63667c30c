/*
 * Runs each buffer through a DataProccessor built for the session and forwards its output down the
 * chain, renumbered from 1. The processor state after each call decides the outcome: forward a
 * frame, end the speech with a negated number, report a speech timeout or client error, or forward
 * nothing. reset and release free the processor, after which every buffer is dropped.
 */
package com.qihoo.speechrecognition;

import android.speech.SpeechRecognizer;

import com.qihoo.speech.proccess.DataProccessor;

import java.util.UUID;

final class AudioDataProcessConsumer extends AudioDataConsumer {
    private DataProccessor processor = null; // 语音数据处理器
    private DataProccessor.DataProccessorConfiger processorConfiger = null;
    private QihooRecognitionService.RecognitionServiceListener listener = null;
    /**
     * Count of frames forwarded since the last reset; it ignores the incoming sequence numbers.
     */
    private int sequence = 0;

    AudioDataProcessConsumer(QihooRecognitionService.RecognitionServiceListener listener) {
        this.listener = listener;
    }

    @Override
    final void start(UUID sessionId,ConfigHolder session) {
        processorConfiger = session.getConfiger().getmProcessorConfiger();
        // A new processor is built on every start from the session's processor settings.
        processor = new DataProccessor(processorConfiger);
        if (processor != null && DataProccessor.STATE_IDLE == processor.GetState()) {
            processor.Reset();
        }
        super.start(sessionId, session);
    }

    @Override
    final void consumeData( final byte[] buffer, final int length, final int sequence) {
        // Frames are dropped after reset or release, and whenever GetState is not STATE_IDLE.
        if (processor == null || (DataProccessor.STATE_IDLE != processor.GetState())) {
            return;
        }
        byte[] data = processor.Proccess(buffer, length, sequence);
        int ret = processor.GetProccessState();
        LogUtil.debug("AudioDataProccesor", "seq:" + sequence + " proc state:" + ret);
        switch (ret) {
            case DataProccessor.SUCCESS://成功
                this.sequence++;
                super.consumeData(data, data == null ? 0 : data.length, this.sequence);
                break;
            case DataProccessor.ENDOFSPEECH:
                listener.onEndOfSpeech(sessionId);
                // The last frame takes the negated count: after frames 1 to 3, it is forwarded as
                // -4.
                this.sequence++;
                this.sequence = -this.sequence;
                super.consumeData(data, data == null ? 0 : data.length, this.sequence);
                break;
            case DataProccessor.NOSPEECH:
                listener.onError(sessionId, SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
                break;
            // Nothing is forwarded or reported for this state.
            case DataProccessor.OUTOFSPEECH:
                break;
            default:
                listener.onError(sessionId, SpeechRecognizer.ERROR_CLIENT);
                break;
        }
    }

    @Override
    final void reset(){
        // Numbering restarts at 1 only after reset; start leaves the count as it is.
        sequence = 0;
        if (null != processor) {
            processor.Free();
            processor = null;
        }
        super.reset();
    }

    @Override
    final void release(){
        if(null != processor){
            processor.Free();
            processor = null;
        }
        super.release();
    }
}
