/*
 * Converts a WAV file to MP3 through the jump3r LAME encoder, using one shared instance whose
 * cancel flag another thread can set while encode runs. encode reads the WAV in chunks sized by
 * the encoder and writes each chunk's MP3 bytes as it goes, then flushes the frames the encoder
 * still holds. A cancel only takes effect between chunks, and encode clears the flag on entry, so
 * a cancel sent before encode starts has no effect.
 */
package com.tallevel.voicechanger;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import de.sciss.jump3r.lowlevel.LameEncoder;

public class LameMp3Encoder {
    /**
     * One instance, so a cancel call reaches the encode that is running on it.
     */
    private static final LameMp3Encoder instance = new LameMp3Encoder();

    /**
     * volatile so a cancel set on another thread is seen by the encode loop at its next check.
     */
    private volatile boolean cancelled;

    public static LameMp3Encoder getInstance() {
        return instance;
    }

    /**
     * Encodes the 16-bit PCM of a WAV, played at sampleRate, to an MP3 of the given bitrate in
     * kbit/s. Returns false when it fails or is cancelled; the MP3 may then be partly written.
     */
    public boolean encode(String wavPath, int bitrate, String mp3Path, int sampleRate) {
        cancelled = false;
        try (AudioInputStream wav = AudioSystem.getAudioInputStream(new File(wavPath));
             OutputStream mp3 = new FileOutputStream(mp3Path)) {
            // The format is rebuilt rather than taken from the file, so sampleRate replaces the
            // WAV's own rate while the channel count stays. For example, 8000 frames read from an
            // 8000 Hz file with sampleRate 6400 become 1.25 s of MP3.
            AudioFormat format = new AudioFormat(sampleRate, 16, wav.getFormat().getChannels(), true, false);
            LameEncoder encoder = new LameEncoder(format, bitrate, LameEncoder.CHANNEL_MODE_AUTO, LameEncoder.QUALITY_MIDDLE, false);
            byte[] pcm = new byte[encoder.getPCMBufferSize()];
            byte[] buffer = new byte[encoder.getMP3BufferSize()];
            int read;
            // readNBytes fills the whole buffer unless the stream ends, so only the last chunk is
            // short, and a read of 0 ends the loop.
            while (!cancelled && (read = wav.readNBytes(pcm, 0, pcm.length)) > 0) {
                // encodeBuffer returns how many MP3 bytes it put into buffer, which can be 0 while
                // LAME holds frames back.
                mp3.write(buffer, 0, encoder.encodeBuffer(pcm, 0, read, buffer));
            }
            // This also runs after a cancel, so a cancelled file still ends with the frames LAME
            // held back.
            mp3.write(buffer, 0, encoder.encodeFinish(buffer));
            encoder.close();
            // Returns false after a cancel even though the MP3 has been written up to that point.
            return !cancelled;
        } catch (IOException | UnsupportedAudioFileException | IllegalArgumentException e) {
            // The error is only logged, so callers see nothing but false.
            Log.e("LameMp3Encoder", e.toString());
            return false;
        }
    }

    public void cancel() {
        cancelled = true;
    }
}
