package org.lorvolin.revoltclassic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.lorvolin.revoltclassic.Launch.last;
import static org.lorvolin.revoltclassic.Launch.log;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.Surface;

import java.io.File;
import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.util.DataSource;

/** Lifecycle, accelerometer, audio focus, music and game messages, as the system and the game call them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    @Test public void pauseResumeAndDestroyReachNativeFocusAndMusic() throws Exception {
        ActivityController<Main> controller = Launch.start();
        Main main = controller.get();
        ShadowAudioManager audio = shadowOf(main.audioManager);
        ShadowLog.clear();
        controller.pause();
        assertSame(main.focusRequest, audio.getLastAbandonedAudioFocusRequest());
        controller.resume();
        assertSame(main.focusRequest, audio.getLastAudioFocusRequest().audioFocusRequest);
        assertEquals(List.of("audioFocus 0", "pause 1", "pause 0", "audioFocus 1"), log());
        assertEquals(0, Main.music(song(), 0, 0));
        idleMusic();
        CharSequence fps = main.fpsView.getText();
        controller.pause().stop().destroy();
        idleMusic();
        assertNull(Main.music.player);
        assertEquals("quit", last());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("FPS counter stopped", fps, main.fpsView.getText());
    }

    @Test public void accelerometerFollowsTheGameAndTheDisplayRotation() throws Exception {
        Main.current = new WeakReference<>(null);
        assertEquals("no activity", 1, Main.sensor(true));
        Launch.start();
        assertTrue(log().contains("sensorValues 0 0 0 0"));
        assertEquals("no accelerometer", 1, Main.sensor(true));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class)).addSensor(accelerometer);
        ActivityController<Main> controller = Launch.start();
        Main main = controller.get();
        ShadowSensorManager sensors = shadowOf(main.sensorManager);
        assertTrue(log().contains("sensorValues 0 0 0 1"));
        assertFalse(sensors.hasListener(main));
        assertEquals(0, Main.sensor(true));
        assertTrue(sensors.hasListener(main));
        ShadowLog.clear();
        for (int rotation : new int[] {Surface.ROTATION_0, Surface.ROTATION_90, Surface.ROTATION_180, Surface.ROTATION_270}) {
            shadowOf(main.getWindowManager().getDefaultDisplay()).setRotation(rotation);
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {1, 2, 3}).build());
        }
        assertEquals(List.of("sensorValues -100 -200 -300 1", "sensorValues 200 -100 -300 1", "sensorValues 100 200 -300 1",
            "sensorValues -200 100 -300 1"), log());
        controller.pause();
        assertFalse("paused", sensors.hasListener(main));
        controller.resume();
        assertTrue(sensors.hasListener(main));
        Main.sensor(false);
        assertFalse(sensors.hasListener(main));
    }

    @Test public void musicPlaysOnlyWhileResumedAndFocused() throws Exception {
        ActivityController<Main> controller = Launch.start();
        ShadowAudioManager audio = shadowOf(controller.get().audioManager);
        Main.music(song(), 0, 0);
        idleMusic();
        MediaPlayer player = Main.music.player;
        assertTrue(player.isPlaying());
        AudioManager.OnAudioFocusChangeListener focus = audio.getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        idleMusic();
        assertFalse("ducking counts as lost", player.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idleMusic();
        assertTrue(player.isPlaying());
        controller.pause();
        idleMusic();
        assertFalse("paused", player.isPlaying());
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        controller.resume();
        idleMusic();
        assertFalse("focus refused", player.isPlaying());
        assertEquals(List.of("audioFocus 0", "audioFocus 1", "audioFocus 0", "pause 1", "pause 0", "audioFocus 0"),
            log().subList(log().size() - 6, log().size()));
    }

    @Test public void musicCommandsPlayPauseResumeSetVolumeAndRelease() throws Exception {
        Launch.start();
        assertEquals("missing file", 1, Main.music(new File(RuntimeEnvironment.getApplication().getFilesDir(), "none.ogg").getPath(), 0, 0));
        assertEquals(0, Main.music(song(), 0, 2));
        idleMusic();
        MediaPlayer player = Main.music.player;
        assertFalse(player.isLooping());
        shadowOf(Main.music.handler.getLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue("second of two plays", player.isPlaying());
        shadowOf(Main.music.handler.getLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse("two plays done", player.isPlaying());
        Main.music(null, 2, 0);
        idleMusic();
        assertTrue(player.isPlaying());
        Main.music(null, 1, 0);
        idleMusic();
        assertFalse(player.isPlaying());
        Main.music(null, 3, 512);
        idleMusic();
        assertEquals(1f, shadowOf(player).getLeftVolume(), 0);
        Main.music(null, 3, -5);
        idleMusic();
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0);
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertNull("an error releases the player", Main.music.player);
    }

    @Test public void gameMessageReportsCompletionOnEveryDismissal() throws Exception {
        ActivityController<Main> controller = Launch.start();
        ShadowLog.clear();
        Thread game = new Thread(() -> Main.showMessage("Title", "Text"));
        game.start();
        game.join();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Title", shadowOf(dialog).getTitle());
        assertEquals("Text", shadowOf(dialog).getMessage());
        assertEquals(0, completed());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("OK", 1, completed());
        Main.showMessage("Title", "Text");
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("back", 2, completed());
        controller.get().finish();
        Main.showMessage("Title", "Text");
        assertEquals("finishing", 3, completed());
        controller.pause().stop().destroy();
        Main.showMessage("Title", "Text");
        assertEquals("destroyed", 4, completed());
        Main.current = new WeakReference<>(null);
        Main.showMessage("Title", "Text");
        assertEquals("no activity", 5, completed());
    }

    static long completed() { return log().stream().filter("messageComplete"::equals).count(); }

    /** A music file the player knows, one second long. */
    static String song() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "song.ogg");
        assertTrue(file.isFile() || file.createNewFile());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        return file.getPath();
    }

    static void idleMusic() { shadowOf(Main.music.handler.getLooper()).idle(); }
}
