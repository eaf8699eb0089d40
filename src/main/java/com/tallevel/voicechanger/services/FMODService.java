/*
 * Runs a native audio engine as an Android service that plays a recorded WAV with a voice effect
 * or renders it through the effect into an MP3. onStartCommand starts the engine, loads the sound
 * and then, depending on the intent action, plays, pauses, seeks, saves or reports status.
 * startProcessing runs playback or saving on an AsyncTask that holds the shared lock while it
 * polls the native position and changes pitch or frequency over time. The playing flag marks the
 * span between cBegin and cEnd, and the wrappers for most native calls do nothing while it is
 * false. Progress goes out as local broadcasts, and a finished save also goes out through
 * NotificationCenter.
 */
package com.tallevel.voicechanger.services;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.tallevel.voicechanger.LameMp3Encoder;
import com.tallevel.voicechanger.TempFileManager;
import com.tallevel.voicechanger.util.Interpolator;
import com.tallevel.voicechanger.util.Prefs;

import java.io.File;
import java.util.Calendar;

import org.b.a.d.c;
import org.b.a.d.d;
import org.b.a.e.b_2;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;

/**
 * onBind returns null, so clients cannot bind and drive the service only through intents to
 * onStartCommand; it stops itself after each finished task.
 */
public class FMODService extends Service {
    /**
     * Set after cBegin and cleared before cEnd, both under lock; wrappers check it so native calls
     * are skipped while the engine is down.
     */
    protected boolean playing = false;
    protected boolean destroying = false;
    /**
     * Rate of the loaded sound in Hz, read in loadSound; timed effects scale it to get new
     * frequencies.
     */
    protected int sampleRate = 0;
    /**
     * Current playback frequency; addEffect and loadSound reset it to sampleRate, and the save
     * loop reads it to advance its time estimate.
     */
    protected int frequency = 0;
    /**
     * Length of the loaded sound in milliseconds; the processing loop ends when the position
     * reaches it.
     */
    protected int soundLength = 0;
    /**
     * Read once after cBegin and used only to compute bufferPerSecond in the save loop.
     */
    protected int dspBufferLength = 0;
    /**
     * Last status broadcast: 1 while a task runs, 0 once it has finished, and also 0 after
     * onDestroy.
     */
    protected int status = 0;
    /**
     * Held by the background task for its whole run and by both shutdown paths, so cEnd cannot run
     * while the task is using the engine.
     */
    protected final Object lock = new Object();
    /**
     * Route (0 or 1 from getOutputRoute) in force when the engine was begun; a play intent
     * compares it with the current route to decide on a restart.
     */
    protected int outputRoute;
    protected AudioManager audioManager;
    /**
     * Created when the service is constructed, so position updates run on the main thread.
     */
    protected Handler handler = new Handler();
    protected Runnable positionUpdater = new PositionUpdater();
    /**
     * The current play or save task; cancelProcessing cancels it and PositionUpdater stops once it
     * is cancelled.
     */
    protected AsyncTask<Integer, Void, Bundle> playTask;

    /**
     * Native methods come from the libraries loaded in the static block; the Java wrappers below
     * call most of them only while playing is true.
     */
    private native void cAddEffect(int effect, int sampleRate);

    private native void cBegin(int sampleRate, int mode);

    private native boolean cCreateSound(String filePath);

    private native boolean cCreateStream(String filePath);

    private native void cEnd();

    private native int cGetDSPBufferSize();

    private native int cGetDSPNumBuffers();

    private native int cGetPosition();

    private native float cGetSoundFrequency();

    private native int cGetSoundLength();

    private native boolean cIsPlaying();

    private native void cPause(boolean paused);

    private native void cPlayPrepared();

    private native void cPrepareForPlay(int mode, int flag);

    private native void cRemoveEffects(int sampleRate);

    private native void cSetEchoDelay(int i, float f);

    private native void cSetFileOutput(String outputPath, int sampleRate);

    private native void cSetFrequency(float frequency);

    private native void cSetPitchShift(float pitchShift);

    private native void cSetPosition(int position);

    private native void cSetSpeakerOutput();

    private native void cSetVolume(float volume);

    private native void cUpdate();

    /**
     * Broadcasts the position every 200 ms and re-posts itself only while the engine is playing
     * and the task is live, so once a chain stops, startProcessing must post it again.
     */
    class PositionUpdater implements Runnable {
        @Override
        public void run() {
            if (isPlaying() && playTask != null && !playTask.isCancelled()) {
                broadcastPosition();
                handler.postDelayed(this, 200);
            }
        }
    }

    static {
        // Loading happens once, when the class is initialized, before any native method can be
        // called.
        System.loadLibrary("fmod");
        System.loadLibrary("fmod_wrapper");
    }

    /**
     * Sorts effect ids into groups 1 to 3, or 0 for any other id; processAudio only tests for a
     * group above 0 to decide whether record2WavPath is also set.
     */
    private int effectGroup(int effect) {
        switch (effect) {
            case 200:
            case 300:
            case 600:
            case 2800:
            case 3100:
            case 3900:
            case 4000:
            case 4500:
                return 1;
            case 1200:
            case 2300:
            case 4100:
            case 4600:
                return 2;
            case 1300:
            case 1400:
            case 2100:
                return 3;
            default:
                return 0;
        }
    }

    /**
     * Mode passed to cPrepareForPlay: 2 for 4000 to 4200, 3 for 4300 to 4600, 1 for every other
     * id.
     */
    private int effectMode(int effect) {
        switch (effect) {
            case 4000:
            case 4100:
            case 4200:
                return 2;
            case 4300:
            case 4400:
            case 4500:
            case 4600:
                return 3;
            default:
                return 1;
        }
    }

    /**
     * Flag passed to cPrepareForPlay; only effect 700 gets 1.
     */
    private int effectFlag(int effect) {
        switch (effect) {
            case 700:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Every case runs only while the native system is active.
     */
    private void applyTimedEffect(int effect, long time) {
        if (this.playing) {
            float value;
            float position;
            // time is the playback position in ms for playback, or the estimated render time in ms
            // for a save; ids not listed leave the sound unchanged.
            switch (effect) {
                case 1600:
                case 2100:
                    // sin(time * 0.1) changes sign about every 31.4 ms of time, so pitch flips
                    // between 0.95 and 0.85.
                    cSetPitchShift(Math.sin(time * 0.1f) >= 0.0 ? 0.95f : 0.85f);
                    break;

                case 1800:
                    value = time * 0.025f;
                    // Subtracts the largest multiple of 3 not above value, so cycle runs from 0 up
                    // to 3 and repeats; time 100 gives value 2.5 and cycle 2.5.
                    float cycle = value - (int) value / 3 * 3;
                    // Equals (cycle - 1) squared, between 0 and 4; cycle 2.5 gives 2.25.
                    position = cycle * (cycle - 2.0f) + 1.0f;
                    setFrequency(sampleRate * Interpolator.interpolate(position, 0.0f, 1.0f, 0.8f, 0.85f));
                    // Volume is 1 while position is at most 1.3 and drops above that; position
                    // 2.25 gives 1.3 / 2.25, about 0.58.
                    cSetVolume(position != 0.0f ? Math.min(1.0f, 1.3f / position) : 1.0f);
                    break;

                case 1900:
                    cSetPitchShift(Math.sin(time * 0.1f) > 0.0 ? 1.15f : 1.45f);
                    break;

                case 2000:
                    cSetPitchShift(Math.sin(time * 0.1f) > 0.0 ? 1.7f : 2.0f);
                    break;

                case 2400:
                    setFrequency(sampleRate * Interpolator.interpolate((float) Math.sin(time * 0.01f), -1.0f, 1.0f, 0.85f, 1.5f));
                    break;

                case 2800:
                    // Jumps between 0.6 and 1.4 times the base rate; at 44100 Hz that is 26460 or
                    // 61740 Hz.
                    setFrequency(sampleRate * (Math.sin(time * 0.1f) > 0.0 ? 0.6f : 1.4f));
                    break;

                case 3200:
                    // Sounds up to 1500 ms follow one falling curve; longer ones use one curve
                    // until the last 1500 ms and another after it.
                    if (this.soundLength <= 1500.0f) {
                        position = 1.0f - (float) Math.pow(Interpolator.interpolate(time, 0.0f, this.soundLength, 0.0f, (float) Math.sqrt(0.9f)), 2.0d);
                    } else if (time < this.soundLength - 1500.0f) {
                        // The upper bounds are square roots, so squaring the endpoint sqrt(0.5)
                        // gives 0.5 and the factor 1 - 0.5 = 0.5, the same value at which the last
                        // segment's curve starts.
                        position = 1.0f - (float) Math.pow(Interpolator.interpolate(time, 0.0f, this.soundLength - 1500.0f, 0.0f, (float) Math.sqrt(0.5d)), 2.0d);
                    } else {
                        position = 0.5f - (float) Math.pow(Interpolator.interpolate(time, this.soundLength - 1500.0f, this.soundLength, 0.0f, (float) Math.sqrt(0.4f)), 2.0d);
                    }
                    setFrequency(position * sampleRate);
                    break;

                case 3300:
                    // Rate factor is 1 + (1.5 * time / length) cubed: 1 at the start, about 1.42
                    // halfway (0.75 cubed is 0.42), and 4.375 at the end.
                    setFrequency(sampleRate * (1.0f + (float) Math.pow((float) time / this.soundLength * 1.5f, 3.0d)));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Returns 1 when Bluetooth A2DP or SCO audio is on, otherwise 0, including when audioManager
     * is null; cBegin's mode and restart detection both use it.
     */
    protected int getOutputRoute() {
        int audioOutput = 0;
        if (this.audioManager == null) {
            if (BuildVars.DEBUG_VERSION) {
                Log.e("VOICE_CHANGER", "audioManager is NULL");
            }
        } else if (this.audioManager.isBluetoothA2dpOn() || this.audioManager.isBluetoothScoOn()) {
            audioOutput = 1;
        }
        return audioOutput;
    }

    /**
     * Keeps the truncated value for the save loop's time estimate while the native side gets the
     * full float.
     */
    protected void setFrequency(float frequency) {
        if (this.playing) {
            this.frequency = (int) frequency;
            cSetFrequency(frequency);
        }
    }

    /**
     * Only records and broadcasts the status; it does not touch the native engine.
     */
    public void play(int status) {
        setStatus(status, null);
    }

    protected void prepareForPlay(int mode, int flag) {
        if (this.playing) {
            cPrepareForPlay(mode, flag);
        }
    }

    /**
     * Mode 0 is live playback, which has no output file and no source path.
     */
    public void startEffect(int effect, int mode, String filePath) {
        startProcessing(effect, mode, null, filePath);
    }

    /**
     * Does nothing unless the engine is running; otherwise it cancels any previous task,
     * broadcasts status 1 and starts a new task.
     */
    public void startProcessing(final int effect, final int mode, final String lameTitle, final String selected) {
        Log.d("nft", effect + "," + lameTitle + "," + mode);
        if (this.playing) {
            cancelProcessing();
            if (mode == 0) {
                broadcastSoundLength();
                // Removing before posting keeps a single updater chain, since every chain re-posts
                // itself.
                this.handler.removeCallbacks(this.positionUpdater);
                this.handler.postDelayed(this.positionUpdater, 200);
            }
            play(1);
            // execute() queues on AsyncTask's serial executor, so this task's background work
            // starts only after a cancelled predecessor has returned.
            this.playTask = new AsyncTask<Integer, Void, Bundle>() {
                @Override
                protected Bundle doInBackground(Integer... params) {
                    return processAudio(params);
                }

                @Override
                protected void onCancelled() {
                    super.onCancelled();
                    if (BuildVars.DEBUG_VERSION) {
                        Log.v("VOICE_CHANGER", "FMODService -> playTask cancelled. " + hashCode());
                    }
                }

                @Override
                protected void onPostExecute(Bundle bundle) {
                    finishProcessing(bundle);
                }

                protected Bundle processAudio(Integer... params) {
                    // The lock is held through rendering, encoding and tagging, so onDestroy and a
                    // route restart wait until this finishes or sees its cancellation.
                    synchronized (FMODService.this.lock) {
                        Bundle bundle = new Bundle();
                        if (mode == 1) {
                            Log.d("VV", playing + "sdf" + effectGroup(effect) + TempFileManager.voiceWavPath + ":" + sampleRate + ";" + TempFileManager.recordWavPath + TempFileManager.record2WavPath);
                            // The file output is set before the sound is loaded, so the native
                            // side renders into voiceWavPath instead of the speaker.
                            setFileOutput(TempFileManager.voiceWavPath, sampleRate);
                            // Both branches load the selected file; only effects outside groups 1
                            // to 3 also store it in record2WavPath.
                            if (effectGroup(effect) > 0) {
                                TempFileManager.recordWavPath = selected;
                                if (BuildVars.DEBUG_VERSION) {
                                    Log.v("VOICE_CHANGER", "FMODService -> Adding silence seconds...");
                                }
                                loadSound(TempFileManager.recordWavPath);
                            } else {
                                TempFileManager.record2WavPath = selected;
                                TempFileManager.recordWavPath = selected;
                                loadSound(TempFileManager.recordWavPath);
                            }
                        }
                        if (BuildVars.DEBUG_VERSION) {
                            Log.v("VOICE_CHANGER", "FMODService -> playing..." + hashCode());
                        }
                        update();
                        prepareForPlay(effectMode(effect), effectFlag(effect));
                        // addEffect removes earlier effects and resets frequency to sampleRate, so
                        // timed effects start from the base rate.
                        addEffect(effect);
                        playPrepared();
                        float lastFilePointerPosition = 0.0f;
                        // frequency * bufferPerSecond is the length in ms of one DSP buffer at the
                        // current rate; 1024 samples at 44100 Hz give 1024000 / 44100 squared, and
                        // times 44100 that is about 23.2 ms.
                        float bufferPerSecond = (dspBufferLength * 1000.0f) / (((float) sampleRate) * sampleRate);
                        int currentPosition = -1;
                        update();
                        cGetPosition();
                        Log.d("START", "");
                        // Poll the playback position until the end of the sound or cancellation
                        int position;
                        boolean keepPlaying = true;
                        // Busy-polls the native position; work is done only when the position has
                        // moved, and the loop ends on cancellation or once the position reaches
                        // soundLength.
                        while (!isCancelled() && keepPlaying) {
                            position = getPosition();
                            Log.d("while", position + ":" + (position - currentPosition) + ":" + lastFilePointerPosition + ":0:" + lastFilePointerPosition + "::" + bufferPerSecond + ":" + soundLength + "<<<" + frequency);
                            if (currentPosition != position) {
                                // Playback uses the real position; a save uses the estimate built
                                // from counted buffers, which grows faster while a timed effect
                                // raises the frequency.
                                applyTimedEffect(effect, mode == 0 ? (long) position : (long) lastFilePointerPosition);
                                if (mode == 1) {
                                    lastFilePointerPosition += frequency * bufferPerSecond;
                                }
                                update();
                                currentPosition = position;
                            }
                            // Checked on every pass, including ones where the position has not
                            // moved.
                            keepPlaying = position < soundLength;
                        }
                        Log.d("End", "");
                        update();
                        if (BuildVars.DEBUG_VERSION) {
                            Log.v("VOICE_CHANGER", "FMODService -> Finished playing..." + hashCode());
                        }
                        // isCancelled is checked before encoding, before tagging and again at the
                        // end, because a cancel can arrive between any of these steps.
                        if (mode == 1) {
                            if (!isCancelled()) {
                                if (BuildVars.DEBUG_VERSION) {
                                    Log.v("VOICE_CHANGER", "FMODService -> MP3 encoding...");
                                }
                                new File(TempFileManager.voiceMp3Path).delete();
                                // The old MP3 is deleted first and the intermediate WAV right
                                // after encoding, so only the MP3 remains.
                                LameMp3Encoder.getInstance().encode(TempFileManager.voiceWavPath, 69, TempFileManager.voiceMp3Path, sampleRate);
                                new File(TempFileManager.voiceWavPath).delete();
                            }
                            if (!isCancelled()) {
                                // Any failure while tagging is printed and ignored, so the encoded
                                // MP3 is kept untagged.
                                try {
                                    if (BuildVars.DEBUG_VERSION) {
                                        Log.v("VOICE_CHANGER", "FMODService -> Writing ID3 Tag...");
                                    }
                                    File fileToTag = new File(TempFileManager.voiceMp3Path);
                                    d mp3File = new b_2().a(fileToTag);
                                    c tag = (c) mp3File.a();
                                    tag.b(UserConfig.getInstance(UserConfig.selectedAccount).getCurrentUser().first_name);
                                    tag.a("Plus");
                                    new b_2().a(fileToTag, mp3File, tag);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                            if (isCancelled()) {
                                if (BuildVars.DEBUG_VERSION) {
                                    Log.v("VOICE_CHANGER", "FMODService -> Cancelled, deleting files...");
                                }
                                // A cancelled save removes both the MP3 and the WAV, whichever
                                // exist.
                                new File(TempFileManager.voiceMp3Path).delete();
                                new File(TempFileManager.voiceWavPath).delete();
                            }
                        }
                        return bundle;
                    }
                }

                // Called from onPostExecute, which AsyncTask runs on the main thread only for a
                // task that was not cancelled.
                private void finishProcessing(Bundle bundle) {
                    super.onPostExecute(bundle);
                    // Only a save (mode 1) has an MP3 to name and hand on; a playback has none.
                    if (mode == 1) {
                        File mp3File = new File(TempFileManager.voiceMp3Path);
                        Calendar calendar = Calendar.getInstance();
                        File finalMp3File = new File(TempFileManager.tempDirPath);
                        // Creates the temp directory so the rename below has a target folder; the
                        // File is then replaced by the resolved name.
                        finalMp3File.mkdirs();
                        // Calendar months start at 0, hence the + 1; the name is year, month, day,
                        // hour and minute with dashes, and resolveUniqueFileIn adds _1, _2 and so
                        // on if it is taken.
                        finalMp3File = FMODService.resolveUniqueFileIn(TempFileManager.tempDirPath, "voice-changer-" + String.format("%02d-%02d-%02d-%02d-%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)) + ".mp3");
                        mp3File.renameTo(finalMp3File);
                        // Hands the final MP3 path to NotificationCenter listeners for the
                        // selected account.
                        NotificationCenter.getInstance(UserConfig.selectedAccount).postNotificationName(NotificationCenter.chillingIstEssentchill, finalMp3File.getAbsolutePath());
                    }
                    // The service stops itself after every finished task, playback included;
                    // status 0 is broadcast only if the engine is no longer playing.
                    stopSelf();
                    if (!isCancelled() && !isPlaying()) {
                        setStatus(0, bundle);
                    }
                }
            };
            this.playTask.execute(effect);
        }
    }

    public void setStatus(int status, Bundle extras) {
        this.status = status;
        broadcastStatus(extras);
    }

    /**
     * The status extra is always present; any extras given are added to the same intent.
     */
    public void broadcastStatus(Bundle extras) {
        Intent intent = new Intent("broadcast.FMODService.getStatus");
        intent.putExtra("extra.FMODService.status", this.status);
        if (extras != null) {
            intent.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    protected void setFileOutput(String outputPath, int sampleRate) {
        if (this.playing) {
            cSetFileOutput(outputPath, sampleRate);
        }
    }

    public void broadcastStatusDefault() {
        broadcastStatus(null);
    }

    /**
     * Clears every effect before adding one, so only the given effect is active, and resets
     * frequency to sampleRate.
     */
    public void addEffect(int id) {
        if (this.playing) {
            cRemoveEffects(this.sampleRate);
            this.frequency = this.sampleRate;
            cAddEffect(id, this.sampleRate);
        }
    }

    /**
     * With the engine down it returns true without loading anything; on a failed load the rate,
     * frequency and length all become 0.
     */
    public boolean loadSound(String filePath) {
        boolean success;
        if (!this.playing) {
            return true;
        }

        Log.d("STR", "" + filePath);
        if (BuildVars.DEBUG_VERSION) {
            Log.v("VOICE_CHANGER", "Creating stream: " + filePath);
        }
        if (BuildVars.DEBUG_VERSION) {
            Log.v("VOICE_CHANGER", "Creating sound: " + filePath);
        }
        success = cCreateSound(filePath);

        if (success) {
            this.sampleRate = (int) cGetSoundFrequency();
            this.frequency = this.sampleRate;
            this.soundLength = cGetSoundLength();
            if (BuildVars.DEBUG_VERSION) {
                Log.v("VOICE_CHANGER", "Sound loaded: " + filePath + "\n" + this.sampleRate + "Hz " + this.soundLength + " ms");
            }
        } else {
            this.frequency = 0;
            this.sampleRate = 0;
            this.soundLength = 0;
            if (BuildVars.DEBUG_VERSION) {
                Log.v("VOICE_CHANGER", "Error loading: " + filePath);
            }
        }

        return success;
    }

    public void broadcastPosition() {
        Intent intent = new Intent("broadcast.FMODService.getPlayPosition");
        intent.putExtra("extra.FMODService.position", getPosition());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Seeks only while the native side reports it is playing; otherwise the request is dropped.
     */
    protected void seekTo(int position) {
        if (this.playing && cIsPlaying()) {
            cSetPosition(position);
        }
    }

    public void broadcastSoundLength() {
        Intent intent = new Intent("broadcast.FMODService.getSoundLength");
        // Receivers must read the length with this exact key, which is spelled differently from
        // the other extras.
        intent.putExtra("extra.FMOD.Service.soundLength", this.soundLength);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * cancel(false) does not interrupt the thread; the loop sees the flag on its next check, and
     * the encoder is cancelled so an encode already running can stop too.
     */
    protected void cancelProcessing() {
        if (this.playTask != null && !this.playTask.isCancelled()) {
            if (BuildVars.DEBUG_VERSION && this.playTask.getStatus() == AsyncTask.Status.RUNNING) {
                Log.v("VOICE_CHANGER", "FMODService -> Canceling playTask..." + this.playTask.hashCode());
            }
            this.playTask.cancel(false);
            LameMp3Encoder.getInstance().cancel();
        }
    }

    protected void playPrepared() {
        if (this.playing) {
            cPlayPrepared();
        }
    }

    protected boolean isPlaying() {
        return this.playing && cIsPlaying();
    }

    protected void update() {
        if (this.playing) {
            cUpdate();
        }
    }

    /**
     * The task is cancelled before the native pause, and the pause runs without taking the lock.
     */
    protected void pausePlayback() {
        if (BuildVars.DEBUG_VERSION) {
            Log.v("VOICE_CHANGER", "FMODService -> pause()");
        }
        if (this.playing) {
            cancelProcessing();
            cPause(true);
        }
    }

    /**
     * Always asks the native side, but reports 0 while the engine is down.
     */
    protected int getPosition() {
        int position = cGetPosition();
        return !this.playing ? 0 : position;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        this.audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    }

    /**
     * Order matters: the updater is removed and the task cancelled before the lock is taken, so a
     * running task can leave its loop and release the lock before cEnd.
     */
    @Override
    public void onDestroy() {
        this.destroying = true;
        if (BuildVars.DEBUG_VERSION) {
            Log.v("VOICE_CHANGER", "FMODService -> onDestroy");
        }
        this.handler.removeCallbacks(this.positionUpdater);
        cancelProcessing();
        this.status = 0;
        synchronized (this.lock) {
            if (this.playing) {
                this.playing = false;
                if (BuildVars.DEBUG_VERSION) {
                    Log.v("VOICE_CHANGER", "FMODService -> cEnd()");
                }
                cEnd();
                ((ApplicationLoader) getApplication()).closeFmod();
            }
        }
        super.onDestroy();
    }

    public static File resolveUniqueFileIn(String dir, String name) {
        return resolveUniqueFile(new File(dir, name));
    }

    /**
     * Tries name_1, name_2 and so on until a name is free; with a.mp3 and a_1.mp3 taken, the
     * result is a_2.mp3, and no dot is added when the extension is empty.
     */
    public static File resolveUniqueFile(File file) {
        if (file.exists()) {
            String name = stripExtension(file.getName());
            String extension = TempFileManager.getFileExtension(file.getName());
            int count = 1;
            while (file.exists()) {
                file = new File(file.getParentFile(), name + "_" + count + (extension.length() > 0 ? "." + extension : ""));
                count++;
            }
        }
        return file;
    }

    /**
     * Cuts at the last dot: "a.b.mp3" becomes "a.b", a name with no dot is returned as is, and
     * ".hidden" becomes "".
     */
    public static String stripExtension(String fileName) {
        return fileName.lastIndexOf(".") != -1 ? fileName.substring(0, fileName.lastIndexOf(".")) : fileName;
    }

    /**
     * A null intent does nothing; otherwise the engine is restarted if needed, started if down,
     * and then each matching action runs in the order below.
     */
    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        this.destroying = false;
        if (startIntent != null) {
            if (BuildVars.DEBUG_VERSION) {
                Log.v("VOICE_CHANGER", "FMODService -> onStartCommand: " + startIntent.getAction());
            }
            String intentAction = startIntent.getAction();
            String selected = startIntent.getStringExtra("extra.FMODService.selected");
            // A stop with the engine down ends the service without starting the engine.
            if ("action.FMODService.stop".equals(intentAction) && !this.playing) {
                stopSelf();
            } else {
                if (this.playing && "action.FMODService.play".equals(startIntent.getAction()) && this.outputRoute != getOutputRoute()) {
                    if (BuildVars.DEBUG_VERSION) {
                        Log.v("VOICE_CHANGER", "FMODService -> Restarting FMOD due to system output change");
                    }
                    // As in onDestroy: cancel first, so that a running task leaves its loop and
                    // releases the lock before the native system is ended under it.
                    cancelProcessing();
                    synchronized (this.lock) {
                        this.playing = false;
                        cEnd();
                        ((ApplicationLoader) getApplication()).closeFmod();
                    }
                }
                // Engine start: the preference "ltm" selects the device's native sample rate
                // instead of 0, and either it or a Bluetooth route selects mode 1.
                if (!this.playing) {
                    synchronized (this.lock) {
                        this.outputRoute = getOutputRoute();
                        ApplicationLoader app = (ApplicationLoader) getApplication();
                        app.initFmod();
                        boolean ltm = Prefs.getBoolean(this, "ltm", false);
                        cBegin(ltm ? ApplicationLoader.getNativeSampleRate(this) : 0, ltm || this.outputRoute == 1 ? 1 : 0);
                        this.dspBufferLength = cGetDSPBufferSize();
                        int totalBuffers = cGetDSPNumBuffers();
                        this.playing = true;
                        if (BuildVars.DEBUG_VERSION) {
                            Log.v("VOICE_CHANGER", "FMODService -> cBegin(). DSPBufferLength = " + this.dspBufferLength + ", DSPNumBuffers = " + totalBuffers);
                        }
                        // A save sets the source path before the load below, so the sound loaded
                        // is the one to be saved.
                        if ("action.FMODService.saveAsAudio".equals(intentAction)) {
                            TempFileManager.recordWavPath = selected;
                        }
                        try {
                            // A null recordWavPath makes the File constructor throw
                            // NullPointerException, which is caught and logged here, so the
                            // service goes on without a loaded sound.
                            if (new File(TempFileManager.recordWavPath).exists()) {
                                loadSound(TempFileManager.recordWavPath);
                            }
                        } catch (Exception e) {
                            Log.e("VOICE_CHANGER", e.toString());
                        }
                    }
                }
                if ("action.FMODService.play".equals(intentAction)) {
                    // Effect 0 is used when the intent has no effect extra.
                    startEffect(startIntent.getIntExtra("extra.FMODService.effect", 0), 0, null);
                }
                if ("action.FMODService.stop".equals(intentAction) && isPlaying()) {
                    pausePlayback();
                }
                if ("action.FMODService.saveAsAudio".equals(intentAction)) {
                    startProcessing(startIntent.getIntExtra("extra.FMODService.effect", 0), 1, startIntent.getStringExtra("extra.FMODService.mp3Title"), selected);
                }
                if ("action.FMODService.broadcastStatus".equals(intentAction)) {
                    broadcastStatusDefault();
                }
                if ("action.FMODService.setPlayPosition".equals(intentAction) && this.soundLength > 0) {
                    // Seeks are clamped to the last millisecond: length 5000 and a request of 9000
                    // give 4999; nothing happens while no sound length is known.
                    seekTo(Math.min(startIntent.getIntExtra("extra.FMODService.position", 0), this.soundLength - 1));
                }
            }
        }
        // Once killed by the system, the service is not recreated until a new intent arrives.
        return START_NOT_STICKY;
    }
}
