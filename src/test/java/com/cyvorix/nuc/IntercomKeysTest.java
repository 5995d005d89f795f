/*
 * Drives each push-to-talk input of the intercom under Robolectric: hardware keys through
 * KeyAccessibilityService, a paired BLE button whose GATT callbacks the test fires by hand, and
 * the service's floating icon. Each press is checked by reading the talk group's floor inside the
 * local QuanemexServer, so a press counts only once it reaches the server. amyLogsInAndOpensKeys
 * logs amy in through the UI, feeds the microphone so the service can hold a session, and opens
 * the keys dialog that later steps click in. A separate test re-runs the app's start and feeds
 * battery values to check the lines written to the power log.
 */
package com.cyvorix.nuc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvorix.nuc.quanemex.BleButton;
import com.cyvorix.nuc.quanemex.BtKeys;
import com.cyvorix.nuc.quanemex.QuanemexServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.Set;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class IntercomKeysTest extends IntercomHarness {

    /**
     * Address of the bonded button; the second half of the BLE test finds this same device again
     * through a scan result.
     */
    private static final String BUTTON = "AA:BB:CC:DD:EE:01";
    /**
     * The keys dialog opened by amyLogsInAndOpensKeys; it stays null in tests that never open it.
     */
    private AlertDialog keys;

    @After
    public void stopLearning() {
        // Learning is switched through static BtKeys calls, so it is cleared after every test to
        // keep one test's learning mode out of the next.
        BtKeys.stopLearning();
    }

    @Test
    public void aLearnedKeyTalksThroughTheAccessibilityService() throws Exception {
        amyLogsInAndOpensKeys();
        KeyAccessibilityService acc = Robolectric.setupService(KeyAccessibilityService.class);
        // While learning, the first key down is consumed (onKeyEvent returns true) and becomes the
        // learned key; it does not talk.
        click(keys, "学习按键");
        assertTrue(key(acc, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_1, 0));
        // keyCodeToString gives "KEYCODE_BUTTON_1", so the dialog is expected to show "BUTTON_1"
        // after its label.
        String name = KeyEvent.keyCodeToString(KeyEvent.KEYCODE_BUTTON_1).replace("KEYCODE_", "");
        await(() -> shown(keys, "学会的键：" + name) && !BtKeys.isLearning());

        // Once learned, the same key down takes the floor, so floor() turns non-zero and the page
        // shows the talking line.
        assertTrue(key(acc, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_1, 0));
        await(() -> floor() != 0 && shown(page, "我正在讲话"));
        // A repeated down (repeat count 1) is consumed as well; only the up that follows releases
        // the floor back to 0.
        assertTrue(key(acc, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_1, 1));
        assertTrue(key(acc, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_1, 0));
        await(() -> floor() == 0 && !shown(page, "我正在讲话"));
    }

    @Test
    public void theBleButtonAndTheFloatingIconTalk() throws Exception {
        // Lets the service attach its floating icon as an overlay.
        ShadowSettings.setCanDrawOverlays(true);
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice button = adapter.getRemoteDevice(BUTTON);
        // Named as the button the keys dialog lists, and bonded, so click(keys, ...) below can
        // find it by that text.
        shadowOf(button).setName("微喇按键");
        shadowOf(adapter).setBondedDevices(Set.of(button));
        amyLogsInAndOpensKeys();
        // The icon is read from the service's private field; before any button connects it shows
        // the plain PTT drawable.
        ImageView icon = (ImageView) TestUi.field(svc.get(), "floating");
        assertEquals(R.drawable.ic_ptt_nor, image(icon));

        // Pairing the bonded device from the keys dialog connects to its 0x4100 service.
        click(keys, "微喇按键");
        // BleButton keeps its GATT link in a static field; the test takes it from there and
        // answers for the remote device.
        BluetoothGatt gatt = (BluetoothGatt) TestUi.getStatic(BleButton.class, "gatt");
        // uuid(0x4100) expands to 00004100-0000-1000-8000-00805f9b34fb on the Bluetooth base UUID,
        // and 0x4101 the same way.
        BluetoothGattService service = new BluetoothGattService(uuid(0x4100), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(uuid(0x4101),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        service.addCharacteristic(notify);
        shadowOf(gatt).addDiscoverableService(service);
        BluetoothGattCallback cb = shadowOf(gatt).getGattCallback();
        // Connected, then services discovered, in the order the stack reports them, so BleButton
        // can find the notify characteristic.
        cb.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        cb.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        TestUi.idle(5000);
        // A working link shows in the dialog and swaps the icon to its BLE drawable.
        await(() -> shown(keys, "已连接") && image(icon) == R.drawable.ic_ptt_ble_nor);

        // Key reports [FF][len][keycode][state] arrive on a Bluetooth thread: 0x40 down, then up.
        ble(cb, gatt, notify, 1);
        await(() -> floor() != 0 && image(icon) == R.drawable.ic_ptt_ble_press);
        ble(cb, gatt, notify, 0);
        await(() -> floor() == 0 && image(icon) == R.drawable.ic_ptt_ble_nor);

        // The floating icon is a third way to talk: touch down takes the floor and touch up gives
        // it back.
        touch(icon, MotionEvent.ACTION_DOWN);
        await(() -> floor() != 0 && shown(page, "我正在讲话"));
        touch(icon, MotionEvent.ACTION_UP);
        await(() -> floor() == 0);
        svc.destroy();
        // Destroying the service must both detach the icon and drop the BLE link.
        assertFalse(icon.isAttachedToWindow() || BleButton.isAnyConnected());

        // Started again, the service scans for the saved button, and scans again when 20 s find nothing.
        shadowOf(adapter).setEnabled(true);
        // A fresh service with the adapter enabled starts a scan for the saved button without any
        // start command.
        svc = Robolectric.buildService(IntercomService.class).create();
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        ScanCallback first = scanner.getScanCallbacks().iterator().next();
        // After 22 s of looper time there is still exactly one scan callback, but a new one: the
        // 20 s scan ended and another began.
        TestUi.idle(22_000);
        assertEquals(1, scanner.getScanCallbacks().size());
        ScanCallback again = scanner.getScanCallbacks().iterator().next();
        assertNotSame(first, again);
        // Found, it connects; when that link drops, it is looked for again.
        again.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(button, null, -50, 0));
        BluetoothGatt back = (BluetoothGatt) TestUi.getStatic(BleButton.class, "gatt");
        shadowOf(back).addDiscoverableService(service);
        shadowOf(back).getGattCallback().onConnectionStateChange(back, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        shadowOf(back).getGattCallback().onServicesDiscovered(back, BluetoothGatt.GATT_SUCCESS);
        await(BleButton::isAnyConnected);
        // When the link drops, a single new scan is running 2 s later.
        shadowOf(back).getGattCallback().onConnectionStateChange(back, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        TestUi.idle(2_000);
        assertEquals(1, scanner.getScanCallbacks().size());
    }

    @Test
    public void backIsNeverCapturedAndOtherKeysArePassedOn() {
        svc = Robolectric.buildService(IntercomService.class).create();
        KeyAccessibilityService acc = Robolectric.setupService(KeyAccessibilityService.class);
        // With nothing learned, KEYCODE_A is no PTT key and returns false, so the system passes it
        // on.
        assertFalse(key(acc, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0));
        BtKeys.startLearning(code -> { });
        // Even in learning mode Back returns false and learning stays on, so Back can neither be
        // learned nor act as a PTT key.
        assertFalse(key(acc, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        assertTrue(BtKeys.isLearning());
        assertFalse(BtKeys.isPttKey(acc, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void theAppStartWritesTheLogWithStartAndPowerLines() {
        Application app = RuntimeEnvironment.getApplication();
        // The test application is NeccApp, so calling onCreate again acts as a fresh app start.
        assertTrue(app instanceof NeccApp);
        // A fresh process: the logger and the power sampler of an earlier test are gone.
        HandlerThread old = (HandlerThread) TestUi.getStatic(PowerLog.class, "thread");
        if (old != null) old.quit();
        TestUi.setStatic(PowerLog.class, "handler", null);
        TestUi.setStatic(NeccLog.class, "installed", false);
        TestUi.setStatic(PowerLog.class, "baseLevel", -1);
        // Level 50 of scale 100, and a charge counter of 3,000,000 µAh.
        battery(app, 50, 3_000_000);
        app.onCreate();
        // The first sample, the start banner and the ws=off state all reach the log.
        await(() -> NeccLog.read().contains("[pw] lvl=50%"));
        assertTrue(NeccLog.read().contains("=== app start: "));
        assertTrue(NeccLog.read().contains("ws=off"));

        // Two points and 100 mAh in the five-minute window are 24 %/h and 1200 mA.
        battery(app, 48, 2_900_000);
        // Between samples: 50 % to 48 % in 5 min is 2 × 12 = 24 %/h; 3,000,000 − 2,900,000 µAh =
        // 100 mAh in 1/12 h, × 12 = 1200 mA.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        await(() -> NeccLog.read().contains("[pw] lvl=48%"));
        assertTrue(NeccLog.read().contains("lvl=48% -24.0%/h cur=- avg=+1200mA"));
    }

    /**
     * Sends a sticky ACTION_BATTERY_CHANGED with the level out of 100 and sets the charge counter
     * in µAh, as BatteryManager reports it.
     */
    private static void battery(Application app, int level, long microAmpHours) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf(app.getSystemService(BatteryManager.class))
                .setLongProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, microAmpHours);
    }

    // ── helpers ──

    private void amyLogsInAndOpensKeys() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // Each microphone read sleeps 20 ms and fills the whole request, so recording runs at a
        // steady pace instead of spinning.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] b, int off, int n, boolean blocking) {
                nap();
                return n;
            }
        });
        amyLogsIn();
        // Waits for a non-zero session so that later presses can reach the server.
        await(() -> svc.get().session() != 0);
        click(page, "按键");
        keys = TestUi.dialog();
    }

    private long floor() {
        // Reads the server's private groups map and the talk group's floor field; the tests treat
        // 0 as a free floor.
        Object talkGroup = ((java.util.Map<?, ?>) TestUi.field(server, "groups")).get(QuanemexServer.GROUP);
        return (Long) TestUi.field(talkGroup, "floor");
    }

    private static boolean key(KeyAccessibilityService s, int action, int code, int repeat) {
        // KeyEvent(downTime, eventTime, action, code, repeat); the result is whether the service
        // consumed the key.
        return s.onKeyEvent(new KeyEvent(0, 0, action, code, repeat));
    }

    private static void ble(BluetoothGattCallback cb, BluetoothGatt g, BluetoothGattCharacteristic ch, int state)
            throws InterruptedException {
        // Report bytes are 0xFF, length 2, keycode 0x40 and the state. Running it on its own
        // thread and joining keeps the callback off the main thread, as on a device, yet the test
        // goes on only after it returns.
        Thread t = new Thread(() -> cb.onCharacteristicChanged(g, ch, new byte[]{(byte) 0xFF, 2, 0x40, (byte) state}));
        t.start();
        t.join();
    }

    private static UUID uuid(int short16) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", short16));
    }

    private static int image(ImageView v) {
        // The resource id a drawable was created from tells which of the PTT images is showing.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    private static void touch(View v, int action) {
        // One event at (1, 1) with meta state 0; it is recycled after dispatch.
        MotionEvent e = MotionEvent.obtain(0, 0, action, 1, 1, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private static View root(Object o) {
        // A dialog is searched through its window's decor view; anything else must already be a
        // View.
        return o instanceof AlertDialog ? ((AlertDialog) o).getWindow().getDecorView() : (View) o;
    }

    private static boolean shown(Object in, String text) {
        for (TextView t : TestUi.all(root(in), TextView.class)) {
            if (t.isShown() && !(t instanceof EditText) && t.getText().toString().contains(text)) return true;
        }
        return false;
    }

    private static void click(Object in, String text) {
        for (TextView t : TestUi.all(root(in), TextView.class)) {
            // Buttons are TextViews too, so this finds dialog list rows and buttons alike; idling
            // the main looper runs what the click posted.
            if (t.isShown() && t.getText().toString().startsWith(text)) {
                t.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("nothing to click: " + text);
    }

    private static void nap() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // An interrupted sleep fails the test rather than returning early.
            throw new AssertionError(e);
        }
    }
}
