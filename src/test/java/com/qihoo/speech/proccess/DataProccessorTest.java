/*
 * Drives DataProccessor with synthetic 16 kHz PCM fed in 3200-byte blocks and checks the state
 * GetProccessState reports after each block and the bytes Proccess passes on. The tests cover VAD
 * ending, the silence limit, a negatively numbered last block, zero removal and Speex framing.
 * start builds a processor from four flags and fixed VAD timings and must run before feed; free
 * releases the processor after each test and checks it is uninitialised. RecognitionServiceTest
 * also uses the pcm and concat helpers to script the microphone.
 */
package com.qihoo.speech.proccess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataProccessorTest {
    private static final int BLOCK = 3200; // 0.1 s

    private DataProccessor processor;
    private final List<Integer> states = new ArrayList<Integer>();
    private final ByteArrayOutputStream passed = new ByteArrayOutputStream();

    /** 16 kHz 16-bit little-endian PCM: a voiced tone, or silence. */
    public static byte[] pcm(double seconds, boolean tone) {
        // Two bytes per sample: 0.5 s gives 8000 samples and 16000 bytes; silence is the all-zero
        // array that new leaves.
        byte[] b = new byte[(int) (seconds * 16000) * 2];
        for (int i = 0; tone && i < b.length / 2; i++) {
            double t = i / 16000.0;
            // The peak is at most 6000 * (1 + 0.5 + 0.3) = 10800, inside the short range, so the
            // cast never wraps.
            short s = (short) (6000 * (Math.sin(2 * Math.PI * 220 * t) + 0.5 * Math.sin(2 * Math.PI * 440 * t)
                    + 0.3 * Math.sin(2 * Math.PI * 880 * t)));
            // The low byte comes first, then the high byte: little-endian.
            b[2 * i] = (byte) s;
            b[2 * i + 1] = (byte) (s >> 8);
        }
        return b;
    }

    public static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    private void start(boolean rmZero, boolean vad, boolean autoEnd, boolean speex) {
        DataProccessor.DataProccessorConfiger c = new DataProccessor.DataProccessorConfiger();
        c.bRmZeroer = rmZero;
        c.bVader = vad;
        c.vaderConfiger.sampleRate = 16000;
        c.vaderConfiger.speechMinLenS = 0.2f;
        c.vaderConfiger.leaderS = 0.3f;
        c.vaderConfiger.trailerS = 0.3f;
        c.vaderConfiger.silMaxLenS = 1.0f;
        c.vaderConfiger.speechEndSilLenS = 0.5f;
        c.vaderConfiger.bAutoEnd = autoEnd;
        c.bSpeexEncoder = speex;
        c.speexConfiger.mode = 1;
        c.speexConfiger.quality = 8;
        processor = new DataProccessor(c);
        assertEquals(DataProccessor.STATE_IDLE, processor.GetState());
        assertEquals(DataProccessor.SUCCESS, processor.Reset());
        states.clear();
        passed.reset();
    }

    /** Feeds audio in blocks, the last one numbered negative when last is set. */
    private void feed(byte[] audio, boolean last) {
        // A 0.65 s clip of 20800 bytes becomes six full blocks and one of 1600 bytes, numbered 1
        // to 7, with -7 on the last when last is set.
        for (int off = 0, seq = 1; off < audio.length; off += BLOCK, seq++) {
            int len = Math.min(BLOCK, audio.length - off);
            boolean end = last && off + len == audio.length;
            // Each block is a copy of its slice, and a null return means nothing is passed on for
            // that block.
            byte[] out = processor.Proccess(Arrays.copyOfRange(audio, off, off + len), len, end ? -seq : seq);
            states.add(processor.GetProccessState());
            if (null != out) {
                passed.write(out, 0, out.length);
            }
        }
    }

    @After
    public void free() {
        processor.Free();
        assertEquals(DataProccessor.STATE_UNINIT, processor.GetState());
    }

    @Test
    public void speechThenSilenceWithAutoEndGivesSuccessThenEndThenNothing() {
        byte[] audio = concat(pcm(0.5, false), pcm(1.0, true), pcm(2.0, false));
        start(false, true, true, false);
        feed(audio, false);
        // Comparing its first and last index asserts that exactly one block reports ENDOFSPEECH.
        int end = states.indexOf(DataProccessor.ENDOFSPEECH);
        assertEquals(DataProccessor.OUTOFSPEECH, (int) states.get(0));
        assertEquals(end, states.lastIndexOf(DataProccessor.ENDOFSPEECH));
        assertEquals(true, states.subList(0, end).contains(DataProccessor.SUCCESS));
        for (int s : states.subList(end + 1, states.size())) {
            assertEquals(DataProccessor.OUTOFSPEECH, s);
        }
        int samples = passed.size() / 2;
        // The leader, the speech, the VAD's hangover of about 0.36 s and at most the trailer.
        assertEquals(true, samples >= 16000 * 1.3 && samples <= 16000 * 2.0);

        // The same audio, Speex-encoded: one length-prefixed frame per 20 ms passed on.
        processor.Free();
        start(false, true, true, true);
        feed(audio, false);
        byte[] speex = passed.toByteArray();
        int frames = 0;
        // Each frame is one length byte followed by that many bytes, so pos advances by 1 +
        // length; the check inside proves no frame runs past the end.
        for (int pos = 0; pos < speex.length; pos += 1 + (speex[pos] & 0xff)) {
            frames++;
            assertEquals(true, pos + 1 + (speex[pos] & 0xff) <= speex.length);
        }
        // 20 ms is 320 samples, so the first run's PCM samples, rounded up to whole frames, give
        // the frame count: 20800 samples would mean 65 frames.
        assertEquals((samples + 319) / 320, frames);
    }

    @Test
    public void silenceOnlyGivesNoSpeechAfterTheLimit() {
        start(true, true, true, true);
        feed(pcm(1.5, false), false);
        // Fifteen blocks of silence: the only block with a different state is the tenth, ending at
        // 1.0 s, where silMaxLenS is reached.
        assertEquals(Arrays.asList(-4, -4, -4, -4, -4, -4, -4, -4, -4, -3, -4, -4, -4, -4, -4), states);
    }

    @Test
    public void lastBlockEndsTheSession() {
        start(true, true, false, false);
        feed(pcm(0.5, false), true);
        // Five silent blocks, the fifth numbered -5: the last block ends the session even with
        // auto-end off, and nothing is passed on.
        assertEquals(DataProccessor.ENDOFSPEECH, (int) states.get(4));
        assertEquals(0, passed.size());

        assertEquals(DataProccessor.SUCCESS, processor.Reset());
        states.clear();
        // 0.6 s of tone and 0.05 s of silence make 20800 bytes, seven blocks, the last one 1600
        // bytes long and numbered -7.
        feed(concat(pcm(0.6, true), pcm(0.05, false)), true);
        assertEquals(Arrays.asList(-4, -4, 0, 0, 0, 0, -2), states);
        // At least the tone itself, 2 * 16000 * 0.6 = 19200 bytes, must come out.
        assertEquals(true, passed.size() >= 2 * 16000 * 0.6);
    }

    @Test
    public void withoutVadAndSpeexPcmComesBackWithLeadingZerosRemoved() {
        // Without VAD and Speex the block comes back unchanged; with zero removal on, an all-zero
        // block returns null and the next block loses its four leading zero bytes.
        byte[] audio = { 0, 0, 0, 0, 5, 0, 0, 0, 7, 1 };
        start(false, false, false, false);
        assertArrayEquals(audio, processor.Proccess(audio, audio.length, 1));
        assertEquals(DataProccessor.SUCCESS, processor.GetProccessState());
        processor.Free();

        start(true, false, false, false);
        assertNull(processor.Proccess(new byte[4], 4, 1));
        assertEquals(DataProccessor.OUTOFSPEECH, processor.GetProccessState());
        assertArrayEquals(Arrays.copyOfRange(audio, 4, 10), processor.Proccess(audio, audio.length, -2));
        assertEquals(DataProccessor.ENDOFSPEECH, processor.GetProccessState());
    }

    @Test
    public void unusableConfigurationIsAnInitError() {
        start(false, false, false, true);
        DataProccessor.DataProccessorConfiger c = new DataProccessor.DataProccessorConfiger();
        c.bSpeexEncoder = true;
        // Speex mode 7 cannot be used: the constructor leaves the processor STATE_INVALID and
        // Proccess returns null.
        c.speexConfiger.mode = 7;
        processor = new DataProccessor(c);
        assertEquals(DataProccessor.STATE_INVALID, processor.GetState());
        assertNull(processor.Proccess(new byte[320], 320, 1));
    }
}
