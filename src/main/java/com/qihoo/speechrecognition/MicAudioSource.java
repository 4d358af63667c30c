/*
 * Captures microphone PCM audio on its own handler thread and passes it to an AudioDataConsumer in
 * fixed 3200-byte blocks. isReady must run first, because it sizes the buffers and starts the
 * thread that begin posts the capture task to. begin builds the AudioRecord from the configured
 * settings, stamps timings into the ConfigHolder's CostStatister, and starts capture. stop and
 * cancel clear the volatile recording flag that the capture loop polls. The loop then delivers a
 * final block, or reports an audio error, and releases the recorder on its own thread.
 */
package com.qihoo.speechrecognition;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.HandlerThread;
import android.speech.SpeechRecognizer;

import java.util.Date;
import java.util.UUID;

/**
 * 麦克风录音源
 */
final class MicAudioSource implements RecognitionPipeline {
    private static final String TAG = "MicAudioSource";

    private AudioDataConsumer dataSink;
    private QihooRecognitionService.RecognitionServiceListener listener;
    private AudioRecord audioRecord;
    private Handler handler;
    private HandlerThread captureThread;
    /**
     * Volatile because the caller's thread writes it while the capture loop reads it on the
     * capture thread.
     */
    private volatile boolean recording;
    /**
     * One array is reused for every block, so the consumer receives the same array on each call
     * and later reads overwrite it.
     */
    private byte[] buffer;
    private int bufferSize;
    private int blockSize;
    private UUID sessionId;
    private ConfigHolder configHolder;

    public MicAudioSource(QihooRecognitionService.RecognitionServiceListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isReady() {
        // 计算最小buff大小  注意：buffsize不能小于最小尺寸
        int min = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // Returns false before any thread is created.
        if (AudioRecord.ERROR == min || AudioRecord.ERROR_BAD_VALUE == min) {
            LogUtil.warn(TAG, "AudioRecord.getMinBufferSize error");
            return false;
        }
        // Sets the recorder's internal buffer to at least 256000 bytes; at 16 kHz mono 16-bit
        // (32000 bytes per second) that holds 8 seconds.
        bufferSize = Math.max(min, 256000);
        // read blockSize bytes each time
        blockSize = 3200;
        buffer = new byte[blockSize];
        captureThread = new HandlerThread("MicAudioSource Thread");
        captureThread.start();
        // Posting to this handler runs the blocking reads on the capture thread rather than the
        // caller's.
        handler = new Handler(captureThread.getLooper());
        return true;
    }

    @Override
    public int begin(UUID sessionId, AudioDataConsumer dataSink, ConfigHolder configHolder) {
        this.configHolder = configHolder;
        // Source, rate, channels and encoding come from the configuration, not from the fixed
        // 16000 Hz mono 16-bit values used for the minimum size.
        AudioRecordConfiger audioRecordConfiger = configHolder.getConfiger().getmAudioRecordConfiger();
        this.dataSink = dataSink;
        try {
	        configHolder.getCostStatister().setRecordInitTime(new Date().getTime());
            audioRecord = new AudioRecord(audioRecordConfiger.getmAudioSource(),
                    audioRecordConfiger.getmSampleRate(),
                    audioRecordConfiger.getmChannels(),
                    audioRecordConfiger.getmAudioEncoding(),
                    bufferSize);
            // The constructor can yield an uninitialized recorder instead of throwing; it is then
            // released and 3 is returned, as for every other failure here.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                LogUtil.warn(TAG, "initialize audio device error");
                audioRecord.release();
                audioRecord = null;
                return 3;
            }

            // Start recording
            audioRecord.startRecording();
            // Kept so the capture task can name the session in an error report.
            this.sessionId = sessionId;
            if (AudioRecord.RECORDSTATE_RECORDING != audioRecord.getRecordingState()) {
                LogUtil.debug(TAG, "after startRecording recordState="+audioRecord.getRecordingState());
                audioRecord.release();
                audioRecord = null;
                return 3;
            } else {
                // Set before posting, so the loop's check after its first read does not end it at
                // once.
                recording = true;
                configHolder.getCostStatister().setRecordStartTime(new Date().getTime());
                if (handler != null) {
                    handler.post(captureTask);
                }
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            if (audioRecord != null) {
                audioRecord.release();
                audioRecord = null;
            }
            LogUtil.warn(TAG, "Audio recording error:"+e);
            return 3;
        } catch (IllegalArgumentException e) {
            if (audioRecord != null) {
                audioRecord.release();
                audioRecord = null;
            }
            LogUtil.warn(TAG, "illegal argument exception:"+e);
            return 3;
        }
        // 0 means recording started and the capture task was posted, if a handler existed.
        return 0;
    }

    @Override
    public void stop() {
        // The guard means only the first stop after begin records a stop time.
        if (null != audioRecord && recording) {
            recording = false;

            // stop recording
            configHolder.getCostStatister().setRecordStopTime(new Date().getTime());
            try {
                // Stopping the recorder lets a pending blocking read return, so the loop reaches
                // its recording check.
                audioRecord.stop();
            } catch (IllegalStateException e) {
                LogUtil.warn(TAG, "stopRecord throw IllegalStateException!");
            }
        }
        this.recording = false;
    }

    /**
     * Same as stop except that no stop time is recorded; the capture task still delivers a final
     * block afterwards.
     */
    @Override
    public void cancel() {
        if (null != audioRecord && recording) {
            recording = false;

            try {
                audioRecord.stop();
            } catch (IllegalStateException e) {
                LogUtil.warn(TAG, "stopRecord throw IllegalStateException!");
            }
        }
        this.recording = false;
    }

    @Override
    public void release() {
        LogUtil.info(TAG, "release");
        if (recording) {
            // Stopping first makes the capture loop exit, so that the thread quit below can
            // finish.
            stop();
        }

        // quitSafely lets a capture task that is running or posted end first, and that task
        // releases the recorder on its own thread. Only without a capture thread is it released here.
        if (null != captureThread) {
            captureThread.quitSafely();
            captureThread = null;
        } else if (null != audioRecord) {
            audioRecord.release();
            audioRecord = null;
        }
        handler = null;
    }

    private Runnable captureTask = new Runnable() {
        @Override
        public void run() {
            // Becomes false only when the recorder leaves the initialized state.
            boolean success = true;
            int noOfBytesRead = 0;
            int blockSerialNumber = 1;
	        configHolder.getCostStatister().setCaptureStartTime(new Date().getTime());
            while (null != audioRecord) {
                // A recorder that leaves the initialized state ends the loop with ERROR_AUDIO
                // instead of a final block.
                if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                    success = false;
                    break;
                }
                // Reads only into the unfilled rest of the block, so partial reads accumulate; for
                // example, a 1000-byte read leaves 2200 bytes requested next.
                int result = audioRecord.read(buffer, noOfBytesRead, blockSize - noOfBytesRead);
                // Zero or negative results are skipped and the loop goes on.
                if (result > 0) {
                    noOfBytesRead += result;
                    if (noOfBytesRead == blockSize) {
                        // Only the first full block's delivery time is recorded.
                        if (blockSerialNumber == 1) {
                            configHolder.getCostStatister().setExtraTime(blockSerialNumber, new Date().getTime());
                        }
                        dataSink.consumeData(buffer, noOfBytesRead, blockSerialNumber++);
                        noOfBytesRead = 0;
                    }
                }
                // 其他错误的处理暂时无定义
                if (!recording) {
                    break;
                }
            }
            LogUtil.debug(TAG, "Last block size = "+noOfBytesRead);

            // a negative serial number marks the last block
            if (success) {
                // For example, after two full blocks and 800 leftover bytes, the consumer gets 800
                // bytes with serial -3; the leftover may be 0 bytes.
                dataSink.consumeData(buffer, noOfBytesRead, -blockSerialNumber);
            } else {
                listener.onError(sessionId, SpeechRecognizer.ERROR_AUDIO);
            }

            // Releasing here, after the loop, is what release() relies on when it only quits the
            // thread.
            if (audioRecord != null) {
                audioRecord.release();
                audioRecord = null;
            }
        }
    };
}
