/*
 * Tests RTMP publishing end to end against a real nginx process with the rtmp module, which
 * records each stream as rec/<key>.flv; the tests parse that file and check the exact video tags
 * that arrived. Robolectric's MediaCodec, AudioRecord, camera and USB shadows are given fake
 * encoders, a timed microphone, two cameras and a video-class USB device, so StreamActivity and
 * StreamSession run their own push code. Encoding and publishing run on the app's threads, so
 * tests poll with waitFor, which also runs the main looper so that results posted from those
 * threads are delivered. nginx starts once per class, and before each test the encoders, stream
 * preferences and permissions are set up again.
 */
package com.cyvorix.nuc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cyvorix.nuc.rtmp.RtmpClient;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Streaming against a local nginx-rtmp (started here on a free port, recording to target/). */
@RunWith(RobolectricTestRunner.class)
public class StreamTest {

    /**
     * Parameter sets with 4-byte start codes; the fake video encoder reports them as csd-0 and
     * csd-1, and rtmpClientPushIsRecordedByNginx checks the config tag built from them.
     */
    private static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42, (byte) 0xC0, 0x1E, 0x11, 0x22};
    private static final byte[] PPS = {0, 0, 0, 1, 0x68, (byte) 0xCE, 0x3C, (byte) 0x80};
    private static Process nginx;
    private static int port;
    /**
     * nginx's record_path; it is emptied at class start, so the tags read from it come from this
     * run only.
     */
    private static File rec;
    /**
     * Counts the fake video encoder's process calls, which run on the app's threads; the USB test
     * resets it before pushing.
     */
    private static final AtomicInteger videoFrames = new AtomicInteger();

    @BeforeClass
    public static void startNginx() throws Exception {
        // Made absolute because nginx gets it as its prefix and the config embeds paths under it.
        File dir = new File("target/nginx").getAbsoluteFile();
        rec = new File(dir, "rec");
        rec.mkdirs();
        for (File f : rec.listFiles()) f.delete();
        // Binding port 0 and closing the socket yields a port that was free a moment ago, which
        // nginx then listens on.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        File conf = new File(dir, "nginx.conf");
        // daemon off and master_process off keep nginx as one foreground process, so destroy() on
        // this Process stops the server; record all writes every published stream to rec.
        Files.writeString(conf.toPath(), "load_module /usr/lib/nginx/modules/ngx_rtmp_module.so;\n"
                + "daemon off; master_process off; pid " + dir + "/nginx.pid; error_log " + dir + "/error.log info;\n"
                + "events {}\n"
                + "rtmp { server { listen 127.0.0.1:" + port + "; application live {\n"
                + "live on; record all; record_path " + rec + "; } } }\n");
        // Output goes to out.log and is not piped back, so the child never blocks on a full pipe.
        nginx = new ProcessBuilder("/usr/sbin/nginx", "-p", dir.getPath(), "-c", conf.getPath(), "-e", dir + "/error.log")
                .redirectErrorStream(true).redirectOutput(new File(dir, "out.log")).start();
        // Polls every 50 ms until a TCP connect succeeds, and rethrows the last connect error once
        // 10 s have passed.
        for (long end = System.currentTimeMillis() + 10_000; ; Thread.sleep(50)) {
            try (Socket s = new Socket("127.0.0.1", port)) { break; } catch (IOException e) {
                if (System.currentTimeMillis() > end) throw e;
            }
        }
    }

    @AfterClass
    public static void stopNginx() { nginx.destroy(); }

    @Before
    public void encoders() {
        // Fake H.264 encoder: each input buffer yields one output with two units, after a 4-byte
        // and then a 3-byte start code, the first unit carrying the input's first byte.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1 << 21, 64, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override public void process(ByteBuffer in, ByteBuffer out) {
                videoFrames.incrementAndGet();
                out.put(new byte[]{0, 0, 0, 1, 0x65, in.get(0), 0, 0, 1, 0x06, 0x05});
                // Moving the position to the limit marks the whole input as consumed.
                in.position(in.limit());
            }
            @Override public void onConfigured(MediaFormat f, android.view.Surface s, android.media.MediaCrypto c, int flags) {
                // The parameter sets are stored on the configured format as csd-0 and csd-1.
                f.setByteBuffer("csd-0", ByteBuffer.wrap(SPS));
                f.setByteBuffer("csd-1", ByteBuffer.wrap(PPS));
            }
        }));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(16384, 64, new ShadowMediaCodec.CodecConfig.Codec() {
            // Fake AAC encoder: three fixed bytes for each input, and a two-byte csd-0 on the
            // configured format.
            @Override public void process(ByteBuffer in, ByteBuffer out) { out.put(new byte[]{0x21, 0x10, 0x04}); in.position(in.limit()); }
            @Override public void onConfigured(MediaFormat f, android.view.Surface s, android.media.MediaCrypto c, int flags) {
                f.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{0x12, 0x10}));
            }
        }));
        // A microphone delivers its PCM in real time.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] b, int off, int n, boolean blocking) {
                try { Thread.sleep(20); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                // Returning n reports every requested byte as read; the buffer contents are left
                // as they are.
                return n;
            }
        });
        // Clearing the stream preferences makes each test start from defaults, and the grant lets
        // camera and audio start without a permission prompt.
        app().getSharedPreferences(StreamActivity.PREFS, Context.MODE_PRIVATE).edit().clear().commit();
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    @Test
    public void rtmpClientPushIsRecordedByNginx() throws Exception {
        RtmpClient c = new RtmpClient();
        c.connect(url("probe"));
        c.sendMetaData(320, 240);
        c.sendVideoConfig(SPS, PPS);
        // avcc replaces start codes with 4-byte lengths: the 4-byte and 3-byte start codes here
        // yield units of 3 and 2 bytes, as the second tag's assertion shows.
        c.sendVideo(0, true, StreamSession.avcc(new byte[]{0, 0, 0, 1, 0x65, 7, 8, 0, 0, 1, 0x06, 9}));
        c.sendVideo(33, false, StreamSession.avcc(new byte[]{0, 0, 1, 0x41, 5}));
        // Past 4.66 hours the timestamp no longer fits the header, and the frame spans two chunks.
        byte[] late = new byte[5000];
        // Bytes 0 to 2 form a 3-byte start code, so the frame is one unit of 4997 bytes that
        // begins with 0x41.
        late[2] = 1;
        late[3] = 0x41;
        // 0x1000000 ms is one more than the largest 24-bit timestamp.
        c.sendVideo(0x1000000, false, StreamSession.avcc(late));
        c.close();
        // nginx writes the recording after the client has sent, so the test waits for the config
        // tag plus the three frames.
        waitFor(() -> videoTags("probe").size() >= 4);
        List<byte[]> v = videoTags("probe");
        // Config tag: 0x17, packet type 0 and three zero composition-time bytes, then a record
        // with version 1, the three SPS bytes that follow its first unit byte, 0xFF for 4-byte
        // lengths, 0xE1 for one SPS, length 6 (the SPS without its start code), the SPS, then one
        // PPS of length 4.
        assertArrayEquals(new byte[]{0x17, 0, 0, 0, 0, 1, 0x42, (byte) 0xC0, 0x1E, (byte) 0xFF, (byte) 0xE1, 0, 6,
                0x67, 0x42, (byte) 0xC0, 0x1E, 0x11, 0x22, 1, 0, 4, 0x68, (byte) 0xCE, 0x3C, (byte) 0x80}, v.get(0));
        // Keyframe tag: 0x17, packet type 1 and composition time 0, then each unit after its
        // 4-byte length, 3 and then 2.
        assertArrayEquals(new byte[]{0x17, 1, 0, 0, 0, 0, 0, 0, 3, 0x65, 7, 8, 0, 0, 0, 2, 0x06, 9}, v.get(1));
        // 0x27 marks a frame that is not a keyframe.
        assertArrayEquals(new byte[]{0x27, 1, 0, 0, 0, 0, 0, 0, 2, 0x41, 5}, v.get(2));
        // A 5-byte tag header, a 4-byte length and the 4997-byte unit; index 9 is the unit's first
        // byte.
        assertEquals(5 + 4 + 4997, v.get(3).length);
        assertEquals(0x41, v.get(3)[9]);
    }

    @Test
    public void aConnectTheServerAnswersWithAnErrorFails() throws Exception {
        // A one-shot fake server that completes the RTMP handshake and answers the connect with an
        // _error command.
        try (ServerSocket ss = new ServerSocket(0)) {
            new Thread(() -> {
                try (Socket s = ss.accept()) {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    // C0 and C1: one version byte plus 1536 handshake bytes.
                    in.readFully(new byte[1537]);
                    DataOutputStream o = new DataOutputStream(s.getOutputStream());
                    // S0 with version 3, then S1 and S2 as zeros; after that the client's
                    // 1536-byte C2 is read.
                    o.write(3);
                    o.write(new byte[2 * 1536]);
                    in.readFully(new byte[1536]);
                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                    DataOutputStream amf = new DataOutputStream(b);
                    // AMF0 written by hand: writeUTF's 2-byte length prefix matches AMF0 strings
                    // and object keys; the values are the name _error, transaction id 1, a null,
                    // and an object whose code is the rejection, closed by the 0, 0, 9 end marker.
                    amf.writeByte(2); amf.writeUTF("_error"); amf.writeByte(0); amf.writeDouble(1); amf.writeByte(5);
                    amf.writeByte(3); amf.writeUTF("code"); amf.writeByte(2); amf.writeUTF("NetConnection.Connect.Rejected");
                    amf.write(new byte[]{0, 0, 9});
                    // A type-0 chunk header on chunk stream 3: zero timestamp, a 3-byte length
                    // with only the low byte set (so the body must stay under 256 bytes), message
                    // type 20 for an AMF0 command, and stream id 0.
                    o.write(new byte[]{3, 0, 0, 0, 0, 0, (byte) b.size(), 20, 0, 0, 0, 0});
                    o.write(b.toByteArray());
                    // Reads until the client closes, so the socket stays open while the client
                    // parses the reply.
                    while (in.read() >= 0) { }
                } catch (IOException ignored) { }
            }).start();
            RtmpClient c = new RtmpClient();
            try {
                c.connect("rtmp://127.0.0.1:" + ss.getLocalPort() + "/live/x");
                fail();
            } catch (IOException e) {
                // The client puts the error's code into its exception message.
                assertEquals("connect failed: error:NetConnection.Connect.Rejected", e.getMessage());
            } finally {
                c.close();
            }
        }
    }

    @Test
    public void cameraPushStartsAndStopsWithLocalMp4() throws Exception {
        ActivityController<StreamActivity> c = cameraScreen(url("cam"));
        StreamActivity a = c.get();
        // Clicking the switch moves the session to the front camera, which cameraScreen registers
        // as id 1.
        View flip = (View) TestUi.field(a, "camSwitchWrap");
        flip.performClick();
        waitFor(() -> session(a).isPreviewReady() && "1".equals(((CameraDevice) TestUi.field(session(a), "camera")).getId()));

        record(a);
        // The push is running once pushing is true, the status text is empty, nginx has created
        // cam.flv and the local recording file has data.
        waitFor(() -> (boolean) TestUi.field(a, "pushing") && status(a).isEmpty() && new File(rec, "cam.flv").exists()
                && ((File) TestUi.field(a, "recordFile")).length() > 0);
        // A second click ends the push; the local recording is then an .mp4 with data.
        record(a);
        TestUi.idle(0);
        assertFalse((boolean) TestUi.field(a, "pushing"));
        File mp4 = (File) TestUi.field(a, "recordFile");
        assertTrue(mp4.getName().endsWith(".mp4") && mp4.length() > 0);
        published();
        // Runs the rest of the lifecycle so the activity does not outlive the test.
        c.pause().stop().destroy();
    }

    @Test
    public void refusedConnectionEndsThePushWithAnError() throws Exception {
        int closed;
        // The socket closes when the try ends, which leaves a port with no listener, so the
        // connect is refused.
        try (ServerSocket s = new ServerSocket(0)) { closed = s.getLocalPort(); }
        StreamActivity a = cameraScreen("rtmp://127.0.0.1:" + closed + "/live/x").get();
        record(a);
        // stream_error formatted with an empty detail is the prefix of any error status, so any
        // error text matches.
        waitFor(() -> !(boolean) TestUi.field(a, "pushing") && status(a).startsWith(a.getString(R.string.stream_error, "")));
        // After the failure the push is dropped, but the preview keeps running.
        assertEquals(null, TestUi.field(session(a), "push"));
        assertTrue(session(a).isPreviewReady());
        published();
    }

    /** The stream screen on Robolectric's back and front cameras, its preview up. */
    private static ActivityController<StreamActivity> cameraScreen(String url) throws Exception {
        CameraManager cm = (CameraManager) app().getSystemService(Context.CAMERA_SERVICE);
        // The back camera gets id 0 and the front camera id 1.
        for (int f : new int[]{CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.LENS_FACING_FRONT}) {
            CameraCharacteristics ch = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(ch).set(CameraCharacteristics.LENS_FACING, f);
            shadowOf(cm).addCamera(String.valueOf(f == CameraCharacteristics.LENS_FACING_BACK ? 0 : 1), ch);
        }
        // Saved before the activity is built, so setup picks up the URL.
        prefs().putString(StreamActivity.KEY_URL, url).commit();
        ActivityController<StreamActivity> c = Robolectric.buildActivity(StreamActivity.class).setup();
        // Robolectric does not create the preview surface by itself; surfaceUp fires the
        // callbacks.
        surfaceUp(c.get());
        waitFor(() -> session(c.get()).isPreviewReady());
        return c;
    }

    private static StreamSession session(StreamActivity a) { return (StreamSession) TestUi.field(a, "session"); }

    /**
     * The click goes to the parent view of the record ring.
     */
    private static void record(StreamActivity a) { ((View) ((View) TestUi.field(a, "recordRing")).getParent()).performClick(); }

    @Test
    public void usbSourceStreamsTheStandInCamera() throws Exception {
        prefs().putString(StreamActivity.KEY_SOURCE, "usb").putString(StreamActivity.KEY_URL, url("usb")).commit();
        // One video-class interface in a single configuration is what makes the device look like a
        // USB camera.
        UsbInterface video = new UsbInterface(0, 0, "video", UsbConstants.USB_CLASS_VIDEO, 1, 0);
        UsbConfiguration conf = new UsbConfiguration(1, "c", 0, 0);
        conf.setInterfaces(new UsbInterface[]{video});
        UsbDevice dev = new UsbDevice.Builder("/dev/bus/usb/001/002", 1, 2, 0xEF, 2, 1, "m", "cam", "1.0",
                new UsbConfiguration[]{conf}, "1", false, false, false, false, true).build(new android.hardware.usb.IUsbSerialReader.Default());
        UsbManager um = (UsbManager) app().getSystemService(Context.USB_SERVICE);
        // Added without permission first, so the activity shows the attached status.
        shadowOf(um).addOrUpdateUsbDevice(dev, false);
        ActivityController<StreamActivity> c = Robolectric.buildActivity(StreamActivity.class).setup();
        StreamActivity a = c.get();
        assertEquals(a.getString(R.string.stream_usb_attached), status(a));

        // The user allows access in the system's dialog.
        shadowOf(um).addOrUpdateUsbDevice(dev, true);
        // setPackage keeps the broadcast inside the app; the extras carry the device and the
        // granted flag.
        a.sendBroadcast(new Intent(UsbCameraManager.ACTION_PERMISSION).setPackage(a.getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, dev).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        // The ready status is formatted with 1280 and 720.
        String ready = a.getString(R.string.stream_usb_ready, 1280, 720);
        waitFor(() -> ready.equals(status(a)));
        surfaceUp(a);
        waitFor(session(a)::isPreviewReady);

        // Reset so that the count covers only this push.
        videoFrames.set(0);
        record(a);
        waitFor(() -> videoTags("usb").size() >= 3);
        record(a);
        List<byte[]> v = videoTags("usb");
        // Byte 1 of a video tag is the AVC packet type: 0 for the config record, then 1 for
        // frames.
        assertEquals(0, v.get(0)[1]);
        assertEquals(1, v.get(1)[1]);
        // More than one encoder call shows that frames kept flowing from the USB source.
        assertTrue(videoFrames.get() > 1);
        published();
        c.pause().stop().destroy();
    }

    @Test
    public void switchingFromUsbToThePhoneCameraAsksForTheCamera() {
        shadowOf(app()).denyPermissions(Manifest.permission.CAMERA);
        prefs().putString(StreamActivity.KEY_SOURCE, "usb").commit();
        ActivityController<StreamActivity> c = Robolectric.buildActivity(StreamActivity.class).setup();
        // With the USB source, the activity asks for no permission when it starts.
        assertEquals(null, shadowOf(c.get()).getLastRequestedPermission());
        c.pause();
        prefs().putString(StreamActivity.KEY_SOURCE, "camera").commit();
        // On resume the activity reads the source again; now on the phone camera, it asks for
        // camera and microphone in one request.
        c.resume();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                shadowOf(c.get()).getLastRequestedPermission().requestedPermissions);
        c.pause().stop().destroy();
    }

    @Test
    public void savedSettingsShowInStreamActivity() {
        StreamSettingsActivity s = Robolectric.buildActivity(StreamSettingsActivity.class).setup().get();
        ((EditText) TestUi.field(s, "url")).setText("rtmp://127.0.0.1/live/");
        ((EditText) TestUi.field(s, "key")).setText("cam9");
        RadioGroup res = (RadioGroup) TestUi.field(s, "res");
        // Selects the third radio button of the resolution group.
        res.check(res.getChildAt(2).getId());
        // Clicks every button whose text is the save label.
        for (android.widget.Button b : TestUi.all(TestUi.root(s), android.widget.Button.class)) {
            if (b.getText().toString().equals(s.getString(R.string.stream_save))) b.performClick();
        }
        // The saved URL is the base URL and the key joined together.
        assertEquals("rtmp://127.0.0.1/live/cam9", app().getSharedPreferences(StreamActivity.PREFS, 0).getString("url", ""));

        StreamActivity a = Robolectric.buildActivity(StreamActivity.class).setup().get();
        assertEquals("cam9", ((TextView) TestUi.field(a, "streamName")).getText().toString());
        // The third resolution appears as 1920×1080 at the start of the stats text.
        assertTrue(((TextView) TestUi.field(a, "statsText")).getText().toString().startsWith("1920×1080"));
        StreamSettingsActivity again = Robolectric.buildActivity(StreamSettingsActivity.class).setup().get();
        // Reopened settings show the key again.
        assertEquals("cam9", ((EditText) TestUi.field(again, "key")).getText().toString());
    }

    private static Application app() { return RuntimeEnvironment.getApplication(); }

    private static android.content.SharedPreferences.Editor prefs() {
        return app().getSharedPreferences(StreamActivity.PREFS, Context.MODE_PRIVATE).edit();
    }

    private static String url(String key) { return "rtmp://127.0.0.1:" + port + "/live/" + key; }

    private static String status(StreamActivity a) { return ((TextView) TestUi.field(a, "statusText")).getText().toString(); }

    /** The preview surface comes up, as the window would bring it. */
    private static void surfaceUp(StreamActivity a) {
        ShadowSurfaceView.FakeSurfaceHolder h = ((ShadowSurfaceView) shadowOf((SurfaceView) TestUi.field(a, "preview"))).getFakeSurfaceHolder();
        // Iterates over a copy of the callbacks, so a callback that adds or removes callbacks does
        // not break the loop.
        for (SurfaceHolder.Callback cb : new ArrayList<>(h.getCallbacks())) cb.surfaceCreated(h);
    }

    /** Runs the main looper while the app's threads work, until the condition holds (10 s at most). */
    private static void waitFor(BooleanSupplier cond) throws InterruptedException {
        waitFor(cond, Duration.ZERO);
    }

    /** The same, the main looper's clock moving on by the step each time. */
    private static void waitFor(BooleanSupplier cond, Duration step) throws InterruptedException {
        // Checks the condition before each wait and fails with timed out after 10 s, sleeping 20
        // ms between checks; with a zero step, idleFor runs only what is already due.
        for (long end = System.currentTimeMillis() + 10_000; !cond.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(step);
        }
    }

    /** Waits until the recording's publish thread has ended and its toast has shown, so that none outlives its test. */
    private static void published() throws InterruptedException {
        // The app's clock moves on while it waits, as a phone's does.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("publish-record")),
                Duration.ofMillis(200));
        // Runs what the ended thread posted, such as its toast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Bodies of the video tags nginx has recorded so far for the stream. */
    private static List<byte[]> videoTags(String stream) {
        List<byte[]> tags = new ArrayList<>();
        // nginx names the file after the stream key.
        File f = new File(rec, stream + ".flv");
        byte[] b;
        // A file that does not exist yet counts as no tags.
        try { b = f.exists() ? Files.readAllBytes(f.toPath()) : new byte[0]; } catch (IOException e) { throw new AssertionError(e); }
        // A 9-byte FLV header plus a 4-byte previous-size field put the first tag at 13; each tag
        // has an 11-byte header whose bytes 1 to 3 hold the body size, then the body and a 4-byte
        // previous-size field, so the next tag starts 15 + size later.
        for (int p = 13; p + 11 <= b.length; p += 15 + ((b[p + 1] & 0xFF) << 16 | (b[p + 2] & 0xFF) << 8 | (b[p + 3] & 0xFF))) {
            int end = p + 11 + ((b[p + 1] & 0xFF) << 16 | (b[p + 2] & 0xFF) << 8 | (b[p + 3] & 0xFF));
            // A tag that is still being written is left out.
            if (end > b.length) break;
            // Type 9 is video, so audio and script tags are skipped.
            if (b[p] == 9) tags.add(Arrays.copyOfRange(b, p + 11, end));
        }
        return tags;
    }
}
