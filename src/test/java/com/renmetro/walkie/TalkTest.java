package com.renmetro.walkie;

import static com.renmetro.walkie.Clinic.click;
import static com.renmetro.walkie.Clinic.dialog;
import static clinic.ClinicServer.json;
import static com.renmetro.walkie.Clinic.press;
import static com.renmetro.walkie.Clinic.toast;
import static com.renmetro.walkie.Clinic.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

import okio.ByteString;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class TalkTest {
    @Rule
    public final Clinic clinic = new Clinic();

    /**
     * Sends one touch at (10, 10) to the talk button; in these tests a down starts sending and an
     * up stops it.
     */
    private static void touch(MainActivity activity, int action) {
        activity.pttButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
    }

    @Test
    public void holdingTheButtonOrTheVolumeKeySendsTheMicrophone() {
        shadowOf(clinic.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The microphone hears a steady 1000 in 20 ms frames.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                Arrays.fill(buffer, offset, offset + size, (short) 1000);
                try {
                    Thread.sleep(20);
                } catch (InterruptedException ignored) {
                }
                return size;
            }
        });
        MainActivity activity = clinic.login(clinic.server.managerInvite);
        // The team code and the manager invite both point at the first team, so the two phones
        // share a channel; the server passes talk messages and voice frames only to other phones
        // on the sender's channel.
        Clinic.Phone desk = clinic.phone(clinic.server.teamCode);
        touch(activity, MotionEvent.ACTION_DOWN);
        JSONObject talk = desk.expect("talk");
        assertTrue(talk.optBoolean("on"));
        assertEquals("Manager", talk.optString("name"));
        // 641 bytes is one leading byte plus 320 little-endian 16-bit samples (640 bytes), which
        // is 20 ms at 16 kHz; the leading byte must be 1 and the first sample must arrive
        // unchanged as 1000.
        byte[] frame = ((ByteString) desk.next("binary")).toByteArray();
        assertEquals(641, frame.length);
        assertEquals(1, frame[0]);
        assertEquals(1000, ByteBuffer.wrap(frame, 1, 2).order(ByteOrder.LITTLE_ENDIAN).getShort());
        // The fake microphone's 1000 gives about 1000 / 32768 ≈ 0.0305, just over the 0.03 the
        // input level must pass; the button must reach state 3 while this phone sends.
        until(() -> activity.pttButton.state == 3 && clinic.service.inputLevel > 0.03f);
        touch(activity, MotionEvent.ACTION_UP);
        assertFalse(desk.expect("talk").optBoolean("on"));
        until(() -> activity.pttButton.state == 1);

        // While the volkey setting is off, the activity returns false for volume-down, which
        // leaves the key unhandled, and no talk starts.
        KeyEvent volumeDown = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, volumeDown));
        assertFalse(clinic.service.talking);
        // Once the preference is true, the same key is consumed and starts talking; reading one
        // binary frame shows that voice also flows when talking is started from the key.
        clinic.prefs().edit().putBoolean("volkey", true).apply();
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, volumeDown));
        assertTrue(desk.expect("talk").optBoolean("on"));
        desk.next("binary");
        activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertFalse(desk.expect("talk").optBoolean("on"));
    }

    @Test
    public void deniedMicrophonePromptsThenPointsToSettings() {
        // This test grants no microphone permission, so pressing the button opens the prompt
        // instead of talking.
        MainActivity activity = clinic.login(clinic.server.managerInvite);
        touch(activity, MotionEvent.ACTION_DOWN);
        touch(activity, MotionEvent.ACTION_UP);
        assertEquals("Allow the microphone", shadowOf(dialog()).getTitle());
        press(AlertDialog.BUTTON_POSITIVE);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // The prompt asks for the microphone and for notifications in one request, in that order.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS}, asked);
        assertFalse(clinic.service.talking);

        // Reporting both permissions as denied, with request code 1, must leave a "Microphone
        // blocked" notice whose tap opens this app's page in system settings.
        activity.onRequestPermissionsResult(1, asked,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        click(activity, "Microphone blocked");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // The notice is rechecked on resume: it stays while the permission is still missing and
        // goes away once it is granted.
        clinic.controller.pause().resume();
        assertTrue(Clinic.texts(activity).contains("Microphone blocked"));
        shadowOf(activity).grantPermissions(Manifest.permission.RECORD_AUDIO);
        clinic.controller.pause().resume();
        assertFalse(Clinic.texts(activity).contains("Microphone blocked"));

        // Cancelling the service's socket drops the connection; once the service reports it is not
        // alive, pressing the button only shows a toast starting "Not connected yet".
        clinic.service.connection.socket.cancel();
        until(() -> !clinic.service.alive);
        touch(activity, MotionEvent.ACTION_DOWN);
        assertTrue(toast().startsWith("Not connected yet"));
    }

    @Test
    public void anotherPhonesVoiceIsPlayedAndNamesTheSpeaker() {
        MainActivity activity = clinic.login(clinic.server.managerInvite);
        LinkedBlockingQueue<short[]> played = new LinkedBlockingQueue<>();
        // Each buffer AudioTrack receives is read back as little-endian 16-bit samples and queued,
        // so each write the app makes becomes one entry in played.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            short[] pcm = new short[data.length / 2];
            ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
            played.add(pcm);
        });
        Clinic.Phone desk = clinic.phone(clinic.server.teamCode);
        desk.send(json("t", "talk", "on", true));
        until(() -> activity.pttButton.state == 2);
        // The server names a phone that joined by team code after its team, plus " phone " and its
        // id; for example, with id p4 the label reads "Front desk phone p4\nis talking".
        assertEquals("Front desk phone " + desk.id + "\nis talking", activity.pttButton.label);

        // 960 samples at 48 kHz, through the passthrough codec, are played as 320 at 16 kHz.
        ByteBuffer opus = ByteBuffer.allocate(1 + 1920).order(ByteOrder.LITTLE_ENDIAN);
        // The samples follow the pattern 2000, 3500, 3500, so each group of three has the mean
        // (2000 + 3500 + 3500) / 3 = 3000, which is the value the first played sample must have
        // after going from 48 kHz to 16 kHz.
        opus.put((byte) 1);
        for (int i = 0; i < 960; i++) {
            opus.putShort((short) (i % 3 == 0 ? 2000 : 3500));
        }
        desk.socket.send(ByteString.of(opus.array()));
        until(() -> played.size() == 1);
        short[] pcm = played.poll();
        assertEquals(320, pcm.length);
        assertEquals(3000, pcm[0]);
        // The peak level is expected on the same scale as the input level: 3000 / 32768 ≈ 0.0916.
        assertEquals(3000 / 32768f, clinic.service.peakLevel, 0.0001f);

        // A frame with a leading 0 carries one byte per sample: the two bytes 0xFF and 0x00 must
        // play as exactly the two samples 0 and -32124.
        desk.socket.send(ByteString.of((byte) 0, (byte) 0xFF, (byte) 0x00));
        until(() -> played.size() == 1);
        assertArrayEquals(new short[]{0, -32124}, played.poll());

        // When the speaker stops, the button must return to state 1 and the service's decoder map
        // must be empty.
        desk.send(json("t", "talk", "on", false));
        until(() -> activity.pttButton.state == 1);
        assertTrue(clinic.service.decoders.isEmpty());
    }
}
