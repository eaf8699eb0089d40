/*
 * Runs at app start, where it sets up the temporary files and then clears stale ones. It also
 * passes opening and closing the FMOD engine on to FMOD with this application as the context, and
 * reports the device's output sample rate.
 */
package org.telegram.messenger;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;

import com.tallevel.voicechanger.TempFileManager;

import org.fmod.FMOD;

public class ApplicationLoader extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        TempFileManager.initTempFiles(this);
        TempFileManager.clearTempFiles(this);
    }

    public void initFmod() {
        FMOD.init(this);
    }

    public void closeFmod() {
        FMOD.close();
    }

    /**
     * The output sample rate of the device, or 44100 when it is unknown.
     */
    public static int getNativeSampleRate(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        String rate = audioManager == null ? null : audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        try {
            // A missing audio service, an unreported rate or a non-numeric one all give 44100, so
            // this never throws.
            return rate == null ? 44100 : Integer.parseInt(rate);
        } catch (NumberFormatException e) {
            return 44100;
        }
    }
}
