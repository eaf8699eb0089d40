/*
 * Robolectric tests of FMODService, driven by start intents sent through one ServiceController per
 * test. Each test writes a WAV, sends play, stop, seek, status or save actions, and checks the
 * local broadcasts of status, sound length and play position, the service's fields, and what a
 * save posts to NotificationCenter. runUntil advances the main looper's clock in step with real
 * time, so the service's background tasks and the work it posts to the looper both progress. The
 * receiver and observer are registered before each test, and any controller left is destroyed
 * after it.
 */
package com.tallevel.voicechanger.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.tallevel.voicechanger.TempFileManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.mp3.MP3AudioHeader;
import org.jaudiotagger.tag.FieldKey;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;

@RunWith(RobolectricTestRunner.class)
public class FMODServiceTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast received, in arrival order; statuses and extra read from this list.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * The first argument of each post, which the save tests use as the path of the saved MP3.
     */
    private final List<String> posted = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Made on the first start and reused, so later actions reach the same service; a test that
     * destroys it itself sets it back to null.
     */
    private ServiceController<FMODService> controller;

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter("broadcast.FMODService.getStatus");
        filter.addAction("broadcast.FMODService.getSoundLength");
        filter.addAction("broadcast.FMODService.getPlayPosition");
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        NotificationCenter.getInstance(UserConfig.selectedAccount).addObserver(
                (id, account, args) -> posted.add((String) args[0]), NotificationCenter.chillingIstEssentchill);
        // Clears any user a previous test set, since UserConfig keeps its instances in a static
        // map.
        UserConfig.getInstance(UserConfig.selectedAccount).setCurrentUser(null);
    }

    @After
    public void end() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        if (controller != null) {
            controller.destroy();
        }
    }

    /** Writes a mono 16-bit PCM WAV of a sine tone. */
    static void writeWav(File file, int rate, int ms) throws IOException {
        // For example, 8000 Hz for 700 ms gives 5600 frames, or 11200 data bytes.
        int frames = rate * ms / 1000;
        // 44 is the size of the header written next.
        ByteBuffer wav = ByteBuffer.allocate(44 + frames * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the data.
        // The fields that follow give PCM format 1, one channel, a byte rate of rate*2, a block
        // align of 2 and 16 bits per sample.
        wav.put("RIFF".getBytes()).putInt(36 + frames * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(frames * 2);
        for (int i = 0; i < frames; i++) {
            // A 440 Hz tone at amplitude 8000, well inside the 16-bit range.
            wav.putShort((short) (8000 * Math.sin(i * 2 * Math.PI * 440 / rate)));
        }
        Files.write(file.toPath(), wav.array());
    }

    /** Runs the main looper, its clock following real time, until the condition holds. */
    static void runUntil(BooleanSupplier condition) throws InterruptedException {
        long start = System.nanoTime(), last = start;
        // Gives up after 20 s of real time.
        while (!condition.getAsBoolean() && last - start < 20_000_000_000L) {
            Thread.sleep(10);
            long now = System.nanoTime();
            // Advances the looper by the real time that passed since the last pass, so work the
            // service delays runs about when it would on a device.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private FMODService start(String action, String extra, Object value) {
        Intent intent = new Intent(action);
        // Only Integer and String extras are handled; a null value adds no extra.
        if (value instanceof Integer) {
            intent.putExtra(extra, (Integer) value);
        } else if (value != null) {
            intent.putExtra(extra, (String) value);
        }
        if (controller == null) {
            // Created with the first intent only; later calls reuse it.
            controller = Robolectric.buildService(FMODService.class, intent).create();
        }
        // withIntent replaces the intent the controller delivers; the startId is always 1.
        controller.withIntent(intent).startCommand(0, 1);
        return controller.get();
    }

    private List<Integer> statuses() {
        List<Integer> statuses = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals("broadcast.FMODService.getStatus")) {
                statuses.add(intent.getIntExtra("extra.FMODService.status", -1));
            }
        }
        return statuses;
    }

    private int extra(String action, String name) {
        int value = -1;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(action)) {
                // The last matching broadcast wins; -1 means none arrived or it lacked the extra.
                value = intent.getIntExtra(name, -1);
            }
        }
        return value;
    }

    private boolean taskDone(FMODService service) {
        return service.playTask.getStatus() == AsyncTask.Status.FINISHED;
    }

    @Test
    public void playBroadcastsLengthStatusPositionsAndEnd() throws Exception {
        writeWav(new File(TempFileManager.recordWavPath), 8000, 700);
        FMODService service = start("action.FMODService.play", "extra.FMODService.effect", 1800);
        // Status 1 is broadcast when play starts and 0 when it ends.
        runUntil(() -> statuses().contains(0));
        // Effect 1800 slows the sound to between 0.8 and 1 of its rate.
        assertTrue(service.frequency < 8000);
        // The reported length is the file's 700 ms, even though the effect lowers the playback
        // frequency.
        assertEquals(700, extra("broadcast.FMODService.getSoundLength", "extra.FMOD.Service.soundLength"));
        assertEquals(List.of(1, 0), statuses());
        assertTrue(extra("broadcast.FMODService.getPlayPosition", "extra.FMODService.position") > 0);
        // Playing posts nothing to NotificationCenter.
        assertTrue(posted.isEmpty());
    }

    @Test
    public void aNonWavRecordingEndsThePlayAtOnce() throws Exception {
        // No WAV is written here, so record.wav is the file the app start made, not a WAV.
        start("action.FMODService.play", "extra.FMODService.effect", 0);
        runUntil(() -> statuses().contains(0));
        assertEquals(0, extra("broadcast.FMODService.getSoundLength", "extra.FMOD.Service.soundLength"));
        // Even a failed play broadcasts a start and an end.
        assertEquals(List.of(1, 0), statuses());
    }

    @Test
    public void stopPausesAPlayAndWithNothingStartedStopsTheService() throws Exception {
        FMODService service = start("action.FMODService.stop", null, null);
        // With nothing started, stop makes the service stop itself.
        assertTrue(shadowOf(service).isStoppedBySelf());

        // 5 s of sound leaves time to stop partway through.
        writeWav(new File(TempFileManager.recordWavPath), 8000, 5000);
        start("action.FMODService.play", "extra.FMODService.effect", 0);
        runUntil(() -> service.getPosition() > 100);
        start("action.FMODService.stop", null, null);
        runUntil(() -> taskDone(service));
        int position = service.getPosition();
        Thread.sleep(100);
        // The position doesn't move after the task ends, so stop paused the play rather than
        // letting it run on.
        assertEquals(position, service.getPosition());
        // Only the start status was sent; a stopped play broadcasts no 0.
        assertEquals(List.of(1), statuses());
    }

    @Test
    public void seekMovesThePlayAndIsClampedToTheSound() throws Exception {
        writeWav(new File(TempFileManager.recordWavPath), 8000, 5000);
        FMODService service = start("action.FMODService.play", "extra.FMODService.effect", 0);
        runUntil(() -> service.isPlaying());
        start("action.FMODService.setPlayPosition", "extra.FMODService.position", 3000);
        // The seek is applied inside the start call, so the new position holds as soon as it
        // returns.
        assertTrue(service.getPosition() >= 3000);
        start("action.FMODService.setPlayPosition", "extra.FMODService.position", 60000);
        runUntil(() -> statuses().contains(0));
        // A seek past the end clamps to the 5000 ms length, and the play then ends with status 0.
        assertEquals(5000, service.getPosition());
    }

    @Test
    public void broadcastStatusSendsTheStatus() throws Exception {
        start("action.FMODService.broadcastStatus", null, null);
        // idle runs the broadcast the service posted to the looper.
        shadowOf(Looper.getMainLooper()).idle();
        // With nothing playing, the status is 0.
        assertEquals(List.of(0), statuses());
    }

    @Test
    public void aChangedAudioRouteRestartsTheEngineOnPlay() throws Exception {
        writeWav(new File(TempFileManager.recordWavPath), 8000, 5000);
        FMODService service = start("action.FMODService.play", "extra.FMODService.effect", 0);
        // 0 is the route before Bluetooth output is switched on; the new route then reads as 1.
        assertEquals(0, service.outputRoute);
        runUntil(() -> service.getPosition() > 0);
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setBluetoothA2dpOn(true);
        // Sent from another thread, so that a start that blocks for good fails the test.
        Thread restart = new Thread(() -> service.onStartCommand(new Intent("action.FMODService.play"), 0, 2));
        restart.start();
        // Waits for onStartCommand to return, so a start that never returns times out.
        runUntil(() -> !restart.isAlive());
        assertEquals(1, service.outputRoute);
        runUntil(() -> statuses().contains(0));
        // The restarted play reloads the sound, and the last length broadcast is still 5000.
        assertEquals(5000, extra("broadcast.FMODService.getSoundLength", "extra.FMOD.Service.soundLength"));
    }

    @Test
    public void destroyCancelsThePlayAndEndsTheEngine() throws Exception {
        writeWav(new File(TempFileManager.recordWavPath), 8000, 5000);
        FMODService service = start("action.FMODService.play", "extra.FMODService.effect", 0);
        runUntil(() -> service.getPosition() > 0);
        controller.destroy();
        // Cleared so that end does not destroy the service a second time.
        controller = null;
        assertTrue(service.playTask.isCancelled());
        assertFalse(service.playing);
        // cGetSoundLength is not accessible from here, so it is reached by reflection; 0 shows the
        // engine has no sound after destroy.
        Method length = FMODService.class.getDeclaredMethod("cGetSoundLength");
        length.setAccessible(true);
        assertEquals(0, length.invoke(service));
    }

    @Test
    public void saveAsAudioMakesATaggedMp3AndPostsIt() throws Exception {
        UserConfig.User user = new UserConfig.User();
        user.first_name = "Alice";
        // The user's first name becomes the MP3's ARTIST tag.
        UserConfig.getInstance(UserConfig.selectedAccount).setCurrentUser(user);
        File wav = new File(app.getCacheDir(), "picked.wav");
        // 16000 Hz for 3 s, so the MP3 should last 3.0 s within 0.2 s.
        writeWav(wav, 16000, 3000);
        FMODService service = start("action.FMODService.saveAsAudio", "extra.FMODService.selected", wav.getAbsolutePath());
        runUntil(() -> !posted.isEmpty());
        File mp3 = new File(posted.get(0));
        // The MP3 lands in the tmp folder with a name of the form
        // voice-changer-yyyy-MM-dd-HH-mm.mp3.
        assertEquals(TempFileManager.tempDirPath, mp3.getParent());
        assertTrue(mp3.getName().matches("voice-changer-\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d\\.mp3"));
        AudioFile audio = AudioFileIO.read(mp3);
        assertEquals(3.0, ((MP3AudioHeader) audio.getAudioHeader()).getPreciseTrackLength(), 0.2);
        assertEquals("Alice", audio.getTag().getFirst(FieldKey.ARTIST));
        assertEquals("Plus", audio.getTag().getFirst(FieldKey.ALBUM));
        // The intermediate voice.wav is removed once the MP3 is made.
        assertFalse(new File(TempFileManager.voiceWavPath).exists());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // A save broadcasts start and end statuses like a play, then the service stops itself.
        assertEquals(List.of(1, 0), statuses());
    }

    @Test
    public void saveWithNoCurrentUserLeavesTheMp3Untagged() throws Exception {
        File wav = new File(app.getCacheDir(), "picked.wav");
        writeWav(wav, 8000, 1000);
        start("action.FMODService.saveAsAudio", "extra.FMODService.selected", wav.getAbsolutePath());
        runUntil(() -> !posted.isEmpty());
        AudioFile audio = AudioFileIO.read(new File(posted.get(0)));
        // Either no tag at all or a tag with an empty artist passes.
        assertTrue(audio.getTag() == null || audio.getTag().getFirst(FieldKey.ARTIST).isEmpty());
    }

    @Test
    public void aCancelledSaveLeavesNoPartialFiles() throws Exception {
        File wav = new File(app.getCacheDir(), "picked.wav");
        writeWav(wav, 8000, 1000);
        // Created without an intent so that its lock can be taken before the save starts.
        controller = Robolectric.buildService(FMODService.class).create();
        FMODService service = controller.get();
        // Holding the service's lock keeps the save task blocked in processAudio, so the destroy
        // lands mid-save.
        synchronized (service.lock) {
            start("action.FMODService.saveAsAudio", "extra.FMODService.selected", wav.getAbsolutePath());
            // The save is under way once its task waits for the lock.
            runUntil(() -> Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getState() == Thread.State.BLOCKED
                    && Arrays.toString(thread.getStackTrace()).contains("processAudio")));
            // Destroyed while the task waits; once the lock is released, the task finds the save
            // cancelled.
            controller.destroy();
        }
        controller = null;
        // Both intermediates, voice.mp3 and voice.wav, must be gone.
        runUntil(() -> !new File(TempFileManager.voiceMp3Path).exists() && !new File(TempFileManager.voiceWavPath).exists());
        runUntil(() -> taskDone(service));
        // A cancelled save posts no file.
        assertTrue(posted.isEmpty());
    }

    @Test
    public void aTakenNameGetsANumber() throws Exception {
        File dir = app.getCacheDir();
        new File(dir, "a.mp3").createNewFile();
        // The number goes before the extension: a.mp3 taken gives a_1.mp3, then a_2.mp3 once
        // a_1.mp3 exists too. A name without an extension gets the number at its end, and a free
        // name comes back unchanged.
        assertEquals("a_1.mp3", FMODService.resolveUniqueFileIn(dir.getPath(), "a.mp3").getName());
        new File(dir, "a_1.mp3").createNewFile();
        assertEquals("a_2.mp3", FMODService.resolveUniqueFileIn(dir.getPath(), "a.mp3").getName());
        new File(dir, "b").createNewFile();
        assertEquals("b_1", FMODService.resolveUniqueFileIn(dir.getPath(), "b").getName());
        assertEquals("c", FMODService.resolveUniqueFileIn(dir.getPath(), "c").getName());
    }
}
