/*
 * Drives FMODService from system properties: wav, user, out, actions, effect, position and title.
 * It copies wav into record.wav when play is among the actions, prints each broadcast and
 * notification, and copies each posted MP3 into out. Each action is sent with all extras, followed
 * by 300 ms of looper time. It then polls for up to 200 more such rounds and destroys the service
 * only if it stopped itself.
 */
package com.tallevel.voicechanger.services;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.tallevel.voicechanger.TempFileManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;

/**
 * Starts the app as Android does (Robolectric creates ApplicationLoader from the manifest), then
 * sends FMODService the actions given with -Dactions, printing every broadcast and notification.
 * Not part of the plain test run: see README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceChangerStart {
    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // All three are optional: without wav, play uses whatever record.wav holds and save gets a
        // null selected extra.
        String wav = System.getProperty("wav");
        String user = System.getProperty("user");
        String out = System.getProperty("out");
        if (user != null) {
            UserConfig.User signedIn = new UserConfig.User();
            signedIn.first_name = user;
            UserConfig.getInstance(UserConfig.selectedAccount).setCurrentUser(signedIn);
        }
        // Comma-separated and sent in order, so -Dactions=play,stop plays and then stops; the
        // default is play.
        String[] actions = System.getProperty("actions", "play").split(",");
        // Only play reads record.wav; a save receives the wav path directly as its selected extra.
        if (wav != null && Arrays.asList(actions).contains("play")) {
            Files.copy(new File(wav).toPath(), new File(TempFileManager.recordWavPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        IntentFilter filter = new IntentFilter("broadcast.FMODService.getStatus");
        filter.addAction("broadcast.FMODService.getSoundLength");
        filter.addAction("broadcast.FMODService.getPlayPosition");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                StringBuilder extras = new StringBuilder();
                for (String key : intent.getExtras().keySet()) {
                    extras.append(' ').append(key).append('=').append(intent.getExtras().get(key));
                }
                // Each line is the action followed by its key=value pairs.
                System.out.println(intent.getAction() + extras);
            }
        }, filter);
        NotificationCenter.getInstance(UserConfig.selectedAccount).addObserver((id, account, args) -> {
            System.out.println("NotificationCenter " + id + " " + Arrays.toString(args));
            if (out != null) {
                File mp3 = new File((String) args[0]);
                try {
                    // Copied under its own name into out; a failure is printed, not thrown.
                    Files.copy(mp3.toPath(), new File(out, mp3.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (Exception e) {
                    System.out.println("can't copy to " + out + ": " + e);
                }
            }
        }, NotificationCenter.chillingIstEssentchill);

        ServiceController<FMODService> controller = Robolectric.buildService(FMODService.class).create();
        int startId = 0;
        for (String action : actions) {
            // Every intent carries all four extras whatever the action: effect and position
            // default to 0 and the title to empty.
            Intent intent = new Intent("action.FMODService." + action)
                    .putExtra("extra.FMODService.effect", Integer.getInteger("effect", 0))
                    .putExtra("extra.FMODService.position", Integer.getInteger("position", 0))
                    .putExtra("extra.FMODService.selected", wav)
                    .putExtra("extra.FMODService.mp3Title", System.getProperty("title", ""));
            // startId counts up, so each start has its own id.
            controller.withIntent(intent).startCommand(0, ++startId);
            // Gives each action 300 ms of real and looper time before the next is sent.
            runLooper(300);
        }
        // Then until the work is done or the service stops itself, for at most a minute.
        FMODService service = controller.get();
        // Stops after 200 rounds of 300 ms, about a minute, or sooner once the service stopped
        // itself, no play task was made, or that task finished.
        for (int i = 0; i < 200 && !shadowOf(service).isStoppedBySelf() && service.playTask != null
                && service.playTask.getStatus() != AsyncTask.Status.FINISHED; i++) {
            runLooper(300);
        }
        if (shadowOf(service).isStoppedBySelf()) {
            // A service that didn't stop itself is left undestroyed.
            controller.destroy();
        }
    }

    /** Runs the main looper, its clock following real time, for ms milliseconds. */
    private static void runLooper(int ms) throws InterruptedException {
        // A deadline in nanoseconds; at 300 ms it stays well under runUntil's 20 s cap.
        long end = System.nanoTime() + ms * 1_000_000L;
        // Reuses runUntil's looper stepping, with a condition that only waits for the clock.
        FMODServiceTest.runUntil(() -> System.nanoTime() >= end);
    }
}
