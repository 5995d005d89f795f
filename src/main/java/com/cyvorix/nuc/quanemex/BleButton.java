/*
 * Runs one Bluetooth remote button from discovery to key delivery: it finds nearby devices,
 * connects over GATT, subscribes to key notifications and hands decoded keys to
 * IntercomService.onBleKey. All state is static and shared across three groups: a scan session
 * (scanListener, leScanner, btReceiver, scanTimeout), one GATT connection (gatt, gattAddr,
 * gattReady) and a reconnect loop (pendingReconnect, reconScanner, reconTimeout). Every timer runs
 * on the main-looper Handler. The usual path is scan, then pair, then connect, then
 * onServicesDiscovered, then enableNotify, then ready; ready saves the address, starts RSSI
 * polling and sends the handshake. When a saved device drops or times out, a scan filtered to its
 * address reconnects it after a backoff delay, and unpair stops that by removing the address.
 */
package com.cyvorix.nuc.quanemex;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.cyvorix.nuc.IntercomService;
import com.cyvorix.nuc.NeccLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 微喇蓝牙呼叫按键。
 *
 * <p>协议服务：</p>
 * <pre>
 *   Service  0x4100
 *   通知     0x4101   notify
 *   写入     0x4102   write / write-no-response
 *   帧格式   [cmd][len][val0][val1]…
 *   按键上报：[0xFF][len][keycode][state]
 *   需订阅通知（CCCD 0x2902）后设备才发按键事件。
 * </pre>
 * 收到的 keycode 由 {@link #keyId} 解析成按键 ID，交给
 * {@link com.cyvorix.nuc.IntercomService#onBleKey} 处理。
 */
@SuppressWarnings("deprecation")
public final class BleButton {

    /**
     * SharedPreferences file for this class; PREF_SET holds the string set of saved addresses and
     * PREF_NAME plus an address is the key of that device's display name.
     */
    private static final String PREF = "necc_quanemex";
    private static final String PREF_SET = "ble_paired";
    private static final String PREF_NAME = "ble_name_";

    /**
     * Receives found devices and status text from the scan callbacks, the broadcast receiver and
     * the GATT callbacks; the status calls arrive through notifyState only while a scan session
     * has a listener.
     */
    public interface Listener {
        void onDevice(String name, String address, boolean paired);
        void onState(String text);
    }

    /**
     * Immutable device row; both bonded() and paired() set the bonded flag to true.
     */
    public static final class Dev {
        public final String name;
        public final String address;
        public final boolean bonded;
        public Dev(String n, String a, boolean p) { name = n; address = a; bonded = p; }
    }

    private BleButton() {}

    /**
     * Uses BluetoothManager when the service exists and falls back to the default adapter. Any
     * throwable yields null, so every caller checks for null.
     */
    private static BluetoothAdapter adapter(Context ctx) {
        try {
            BluetoothManager bm = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
            return bm != null ? bm.getAdapter() : BluetoothAdapter.getDefaultAdapter();
        } catch (Throwable t) { return null; }
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /**
     * True only when an adapter exists and reports itself enabled; any exception counts as
     * disabled.
     */
    public static boolean enabled(Context ctx) {
        try { BluetoothAdapter a = adapter(ctx); return a != null && a.isEnabled(); }
        catch (Throwable t) { return false; }
    }

    /** 系统已配对的蓝牙设备。 */
    public static List<Dev> bonded(Context ctx) {
        // Returns an empty list when there is no adapter; if getBondedDevices or a device call
        // throws, rows added before the throw are still returned.
        ArrayList<Dev> out = new ArrayList<>();
        BluetoothAdapter a = adapter(ctx);
        if (a == null) return out;
        try {
            Set<BluetoothDevice> set = a.getBondedDevices();
            if (set != null) for (BluetoothDevice d : set) {
                String name = d.getName();
                if (name == null || name.isEmpty()) name = "未命名设备";
                out.add(new Dev(name, d.getAddress(), true));
            }
        } catch (Throwable t) {}
        return out;
    }

    /** 已配对（保存）的遥控器——持久化，跨重启在。 */
    public static List<Dev> paired(Context ctx) {
        // Reads only the saved set, not system bonding; a device with no stored name shows its
        // address as the name, and row order follows the set's iteration order.
        ArrayList<Dev> out = new ArrayList<>();
        Set<String> set = prefs(ctx).getStringSet(PREF_SET, null);
        if (set != null) for (String a : set) {
            out.add(new Dev(prefs(ctx).getString(PREF_NAME + a, a), a, true));
        }
        return out;
    }

    /**
     * Exact string match against the saved set, so an address that differs only in letter case
     * counts as not paired.
     */
    public static boolean isPaired(Context ctx, String address) {
        Set<String> set = prefs(ctx).getStringSet(PREF_SET, null);
        return set != null && set.contains(address);
    }

    /** 该地址的遥控器是否已连上并就绪。 */
    public static boolean isConnected(String address) {
        // gattReady is set only in ready(), so this stays false until notifications are subscribed
        // or the subscription step is skipped.
        return gatt != null && gattReady && gattAddr != null && gattAddr.equals(address);
    }

    /** 是否有遥控器已连上并就绪。 */
    public static boolean isAnyConnected() { return gatt != null && gattReady; }

    /**
     * 扫描：同时进行经典发现与 BLE 扫描，发现的设备回报给监听器。
     * 要「搜新设备」请先在按键行点「解绑」清掉所有遥控器，再点「搜索」。
     */
    public static void scan(Context ctx, Listener l) {
        // stop() ends any earlier session and may post a reconnect through
        // resumeReconnectIfNeeded; cancelReconnect below then removes it, so this order keeps a
        // reconnect scan from running next to this search.
        stop(ctx);
        BluetoothAdapter a = adapter(ctx);
        if (a == null) { l.onState("这台设备没有蓝牙"); return; }
        try { if (!a.isEnabled()) { l.onState("请先打开蓝牙"); return; } }
        catch (Throwable t) { l.onState("请先打开蓝牙"); return; }
        // The application context is kept because later callbacks, reconnects and receiver
        // unregistration all use appCtx.
        appCtx = ctx.getApplicationContext();
        cancelReconnect();
        // 已连接：先解绑才能搜新设备（不能边连边搜）。
        if (gattReady) { l.onState("按键已连接（要搜新设备请先解绑）"); return; }
        // The listener is set before the receiver is registered so the first broadcasts reach it;
        // leAddrs is cleared so pair() decides LE versus classic from this session's results only.
        scanListener = l;
        leAddrs.clear();
        registerReceiver(appCtx);
        l.onState("正在搜索…");
        // Removes a timeout left from an earlier scan before the new 30-second one is posted at
        // the end.
        main.removeCallbacks(scanTimeout);
        // 经典发现：结果经广播接收器回报。
        try {
            // Classic discovery results do not come back here; they arrive as ACTION_FOUND
            // broadcasts handled by btReceiver.
            a.startDiscovery();
            NeccLog.write("[ble] discovery start");
        } catch (Throwable t) {
            NeccLog.write("[ble] discovery start fail: " + t);
        }
        // BLE 扫描：记录 LE 地址与 RSSI。
        try {
            leScanner = a.getBluetoothLeScanner();
            if (leScanner != null) {
                // Each result records the address in leAddrs and its RSSI in rssiMap before
                // report; a null result or device is skipped by both.
                leCallback = new ScanCallback() {
                    @Override public void onScanResult(int t, ScanResult r) {
                        if (r != null && r.getDevice() != null) {
                            leAddrs.add(r.getDevice().getAddress());
                            rssiMap.put(r.getDevice().getAddress(), r.getRssi());
                        }
                        report(r == null ? null : r.getDevice(), l);
                    }
                    @Override public void onBatchScanResults(List<ScanResult> rs) {
                        for (ScanResult r : rs) {
                            if (r != null && r.getDevice() != null) {
                                leAddrs.add(r.getDevice().getAddress());
                                rssiMap.put(r.getDevice().getAddress(), r.getRssi());
                            }
                            report(r == null ? null : r.getDevice(), l);
                        }
                    }
                    @Override public void onScanFailed(int code) {
                        NeccLog.write("[ble] le scan failed " + code);
                        l.onState("搜索失败（" + code + "）");
                    }
                };
                ScanSettings st = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                // A null filter list reports every advertising device; low-latency mode scans most
                // aggressively.
                leScanner.startScan(null, st, leCallback);
                NeccLog.write("[ble] le scan start");
            } else {
                NeccLog.write("[ble] le scanner null");
            }
        } catch (Throwable t) {
            NeccLog.write("[ble] le scan start fail: " + t);
        }
        // After 30 s scanTimeout stops the scanning but keeps the receiver and listener, so bond
        // and connection states still reach the UI.
        main.postDelayed(scanTimeout, 30_000L);
    }

    /** 只停 BLE 扫描和经典发现，不注销广播、不触发重连（区别于 stop()）。 */
    private static void stopLeScanOnly() {
        // Unlike stop(), this keeps btReceiver and scanListener, so pair() can still receive
        // bond-state broadcasts and connection status.
        try {
            if (leScanner != null && leCallback != null) leScanner.stopScan(leCallback);
        } catch (Throwable t) {}
        leScanner = null;
        leCallback = null;
        // There is no context parameter here, so discovery is cancelled only when appCtx has been
        // set.
        try { BluetoothAdapter a = appCtx != null ? adapter(appCtx) : null;
              if (a != null && a.isDiscovering()) a.cancelDiscovery(); } catch (Throwable t) {}
    }

    /**
     * Registers at most once; btReceiver stays non-null until stop() unregisters it or
     * registration fails.
     */
    private static void registerReceiver(Context ctx) {
        if (btReceiver != null) return;
        btReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) {
                if (intent == null || intent.getAction() == null) return;
                // The listener is read once into a local, so the whole handling of one broadcast
                // uses the same value even if stop() clears the field.
                final Listener l = scanListener;
                final String act = intent.getAction();
                if (BluetoothDevice.ACTION_FOUND.equals(act)) {
                    BluetoothDevice d = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    report(d, l);
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(act)) {
                    NeccLog.write("[ble] discovery finished");
                    if (l != null) l.onState("搜索完成，点设备配对");
                } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(act)) {
                    BluetoothDevice d = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    int bs = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                    NeccLog.write("[ble] bond state " + bs + " "
                            + (d == null ? "?" : d.getAddress()));
                    if (d != null && l != null) {
                        // A completed bond is reported to the UI as paired but is not added to the
                        // saved set; only ready() saves addresses.
                        if (bs == BluetoothDevice.BOND_BONDED) {
                            String name = null;
                            try { name = d.getName(); } catch (Throwable t) {}
                            if (name == null || name.isEmpty()) name = label(d);
                            l.onDevice(name, d.getAddress(), true);
                            l.onState("已配对：" + name);
                        } else if (bs == BluetoothDevice.BOND_NONE) {
                            l.onState("配对未完成");
                        }
                    }
                }
            }
        };
        IntentFilter f = new IntentFilter();
        f.addAction(BluetoothDevice.ACTION_FOUND);
        f.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        f.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        try {
            // On API 33 and later, registerReceiver requires an explicit export flag.
            if (Build.VERSION.SDK_INT >= 33) {
                ctx.registerReceiver(btReceiver, f, Context.RECEIVER_EXPORTED);
            } else {
                ctx.registerReceiver(btReceiver, f);
            }
        } catch (Throwable t) {
            NeccLog.write("[ble] receiver register fail: " + t);
            // Cleared on failure so the next scan tries to register again.
            btReceiver = null;
        }
    }

    /** 无名设备的展示名（GATT 连上后会报告真名）。 */
    private static String label(BluetoothDevice d) {
        // Uses the last five characters of the address without colons; an address ending in
        // "E1:F2" gives a label ending in "E1F2". A null device or an address shorter than five
        // characters gives the bare label.
        String addr = d == null ? "" : d.getAddress();
        if (addr != null && addr.length() >= 5)
            return "未知设备 " + addr.substring(addr.length() - 5).replace(":", "");
        return "未知设备";
    }

    /**
     * The same device can be reported many times, once per LE result and once per classic
     * broadcast, so the listener has to handle repeats by address. A device counts as paired if
     * the system bonded it or the saved set has it.
     */
    private static void report(BluetoothDevice d, Listener l) {
        if (d == null || l == null) return;
        try {
            String address = d.getAddress();
            if (address == null || address.isEmpty()) return;
            String broadcastName = d.getName();
            boolean named = broadcastName != null && !broadcastName.isEmpty();
            String display = named ? broadcastName : label(d);
            boolean paired = d.getBondState() == BluetoothDevice.BOND_BONDED
                    || (appCtx != null && isPaired(appCtx, address));
            l.onDevice(display, address, paired);
            NeccLog.write("[ble] found " + address + " "
                    + (named ? broadcastName : "(无名)"));
        } catch (Throwable t) {
            NeccLog.write("[ble] report fail: " + t);
        }
    }

    /**
     * Safe to call with no scan running: each step checks its own state, and the receiver is
     * unregistered through appCtx because it was registered there.
     */
    public static void stop(Context ctx) {
        main.removeCallbacks(scanTimeout);
        BluetoothAdapter a = adapter(ctx);
        if (a != null) {
            try { if (a.isDiscovering()) a.cancelDiscovery(); } catch (Throwable t) {}
        }
        try { if (leScanner != null && leCallback != null) leScanner.stopScan(leCallback); }
        catch (Throwable t) {}
        leScanner = null;
        leCallback = null;
        if (btReceiver != null && appCtx != null) {
            try { appCtx.unregisterReceiver(btReceiver); } catch (Throwable t) {}
        }
        btReceiver = null;
        scanListener = null;
        // 扫描结束，若有保存配对未连则补连。
        resumeReconnectIfNeeded();
    }

    /**
     * Stops discovery, scanning, the scan timeout and any reconnect first, so the pairing attempt
     * is the only Bluetooth activity this class starts.
     */
    public static boolean pair(Context ctx, String address) {
        BluetoothAdapter a = adapter(ctx);
        if (a == null) return false;
        appCtx = ctx.getApplicationContext();
        try { if (a.isDiscovering()) a.cancelDiscovery(); } catch (Throwable t) {}
        stopLeScanOnly();
        main.removeCallbacks(scanTimeout);
        cancelReconnect();
        final BluetoothDevice d;
        try { d = a.getRemoteDevice(address); }
        catch (Throwable t) { NeccLog.write("[ble] getRemoteDevice fail " + address + ": " + t); return false; }
        // If getType throws, type stays DEVICE_TYPE_UNKNOWN, which is not CLASSIC, so the device
        // takes the LE path.
        int type = BluetoothDevice.DEVICE_TYPE_UNKNOWN;
        try { type = d.getType(); } catch (Throwable t) {}
        // 扫到过 LE 广播或不是纯经典设备：直接 GATT 连；否则走系统 bond。
        boolean useLe = leAddrs.contains(address)
                || type != BluetoothDevice.DEVICE_TYPE_CLASSIC;
        NeccLog.write("[ble] pair " + address + " type=" + type + " le=" + useLe);
        // The LE path connects with remember=true, so the address is saved once ready() runs. The
        // classic path only reports whether bonding started; the outcome arrives later as
        // ACTION_BOND_STATE_CHANGED.
        if (useLe) return connect(d, true);
        try {
            boolean ok = d.createBond();
            NeccLog.write("[ble] createBond " + address + " -> " + ok);
            return ok;
        } catch (Throwable t) {
            NeccLog.write("[ble] createBond fail " + address + ": " + t);
            return false;
        }
    }

    // ---- 微喇 BLE 按键协议 ----
    // 服务 0x4100；0x4101 通知（来自遥控器的按键 / 应答）；0x4102 写入（下发命令）。
    private static final UUID SVC = UUID.fromString("00004100-0000-1000-8000-00805F9B34FB");
    private static final UUID CH_NOTIFY = UUID.fromString("00004101-0000-1000-8000-00805F9B34FB");
    private static final UUID CH_WRITE  = UUID.fromString("00004102-0000-1000-8000-00805F9B34FB");
    /**
     * Client configuration descriptor; enableNotify writes ENABLE_NOTIFICATION_VALUE to it on
     * CH_NOTIFY.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    // 电量：标准 Battery Service 0x180F / Battery Level 0x2A19（可读，0-100%）
    private static final UUID SVC_BATTERY = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    private static final UUID CH_BATTERY  = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    // 设备 → RSSI 缓存（由扫描结果和 GATT readRemoteRssi 填充）。
    private static final Map<String, Integer> rssiMap =
            new ConcurrentHashMap<>();
    /** 设备当前 RSSI；未连 / 未测 返回 0。 */
    public static int rssiOf(String address) {
        // Returns the last value cached for this exact address string, or 0 when none is cached or
        // the address is null.
        Integer v = address == null ? null : rssiMap.get(address);
        return v == null ? 0 : v;
    }
    private static final Map<String, Integer> battMap =
            new ConcurrentHashMap<>();
    /** 设备电量 0-100；未连/未知 返回 -1。 */
    public static int batteryOf(String address) {
        // -1 means unknown, so a real 0 % reading stays distinguishable.
        Integer v = address == null ? null : battMap.get(address);
        return v == null ? -1 : v;
    }
    /** 周期读 RSSI（15s）。 */
    private static final Runnable rssiPoll = new Runnable() { @Override public void run() {
        // Reschedules itself only while a connection is ready, so the chain ends by itself after a
        // disconnect; ready() and closeGatt() also remove it, which keeps at most one chain
        // running.
        BluetoothGatt g = gatt;
        if (g != null && gattReady) {
            try { g.readRemoteRssi(); } catch (Throwable t) {}
            main.postDelayed(this, 15_000L);
        }
    } };
    private static ScanCallback leCallback;
    /**
     * Addresses seen in LE advertisements during the current scan; scan() clears it and pair()
     * reads it.
     */
    private static final Set<String> leAddrs = new HashSet<>();
    /**
     * Main-looper handler used for every timeout, reconnect, poll and handshake write in this
     * class.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Stops only the scanning so a bond or connection started from the results can still report to
     * the listener.
     */
    private static final Runnable scanTimeout = new Runnable() {
        @Override public void run() {
            stopLeScanOnly();
            NeccLog.write("[ble] scan timeout");
            Listener l = scanListener;
            if (l != null) l.onState("搜索结束，可再点一次「搜索」");
        }
    };

    /**
     * The one current connection or null; the GATT callbacks compare against it to ignore events
     * from older connections.
     */
    private static BluetoothGatt gatt;

    /**
     * 与遥控器建立 GATT 连接（remember 时断线自动重连）。已连则只报告。
     * 连上后探 0x4100，有则订阅 0x4101 通知——遥控器按键靠这个收。
     */
    private static boolean connect(BluetoothDevice d, boolean remember) {
        // Returns early without side effects for a null device.
        if (d == null) return false;
        final String addr = d.getAddress();
        // Same address and already ready: only report. Same address but not ready: drop the
        // stalled attempt and start over.
        if (gatt != null && addr.equals(gattAddr)) {
            if (gattReady) { notifyState("已连接"); return true; }
            closeGatt();
        }
        closeGatt();
        gattAddr = addr;
        gattReady = false;
        // Every new connect call restarts the retry count at 0.
        retry = 0;
        notifyState("正在连接…");
        NeccLog.write("[ble] gatt connect " + addr);
        try {
            BluetoothGattCallback cb = new BluetoothGattCallback() {
                @Override public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                    NeccLog.write("[ble] gatt state " + newState + " status=" + status);
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        // The link is up, so the 12-second watchdog is cancelled before service
                        // discovery starts.
                        main.removeCallbacks(connectTimeout);
                        // 立刻读一次 RSSI（之后 15s 一次由 rssiPoll 维持）
                        try { g.readRemoteRssi(); } catch (Throwable t) {}
                        try { g.discoverServices(); }
                        catch (Throwable t) { NeccLog.write("[ble] discoverServices fail: " + t); }
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // A disconnect from an older connection while a newer one exists only
                        // closes that old handle, so it cannot clear the new state or start a
                        // reconnect.
                        if (g != gatt && gatt != null) { closeGattSilently(g); return; }
                        main.removeCallbacks(connectTimeout);
                        main.removeCallbacks(rssiPoll);
                        gattReady = false;
                        IntercomService.refreshFloatingIcon();
                        // When gatt is already null, closeGatt() or unpair has cleared the state,
                        // so only the handle needs closing.
                        if (g == gatt) {
                            // 只有当前连接断开时才清空连接状态。
                            gatt = null;
                            gattAddr = null;
                            closeGattSilently(g);
                        } else {
                            closeGattSilently(g);
                        }
                        // Only a connection made with remember=true reconnects on its own;
                        // pairing and scanAndConnect's reconnects of a saved device both pass
                        // true.
                        boolean wantReconnect = remember
                                && appCtx != null && isPaired(appCtx, addr);
                        notifyState(wantReconnect ? "按键已断开，正在重连…" : "连接失败，请重试");
                        if (wantReconnect) {
                            // The current count picks the delay and the stored count grows, capped
                            // at 5: retry 0 gives attempt 0 and a 2000 ms delay, then retry
                            // becomes 1.
                            int attempt = retry;
                            retry = Math.min(retry + 1, 5);
                            scheduleReconnect(addr, attempt, backoff(attempt));
                        }
                    }
                }

                @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
                    // A failed discovery only reports the status code; the notification step is
                    // not attempted.
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        NeccLog.write("[ble] services status=" + status);
                        notifyState("连接失败（服务发现 " + status + "）"); return;
                    }
                    BluetoothGattCharacteristic notifyCh = null;
                    try {
                        // A device is accepted only if it has service 0x4100 with characteristic
                        // 0x4101; otherwise the UI is told it is not the expected button.
                        BluetoothGattService svc = g.getService(SVC);
                        if (svc != null) notifyCh = svc.getCharacteristic(CH_NOTIFY);
                    } catch (Throwable t) { NeccLog.write("[ble] find service fail: " + t); }
                    if (notifyCh == null) {
                        NeccLog.write("[ble] not a quanemex ble button, no 4100/4101");
                        notifyState("不是微喇蓝牙按键"); return;
                    }
                    NeccLog.write("[ble] service ok, enable notify");
                    // 读一次电量
                    try {
                        // The battery read is issued before the notification subscription; its
                        // result arrives in onCharacteristicRead and then readBattery.
                        BluetoothGattService bsvc = g.getService(SVC_BATTERY);
                        BluetoothGattCharacteristic bCh = bsvc != null
                                ? bsvc.getCharacteristic(CH_BATTERY) : null;
                        if (bCh != null) g.readCharacteristic(bCh);
                    } catch (Throwable t) {}
                    enableNotify(g, notifyCh);
                }

                // Only a successful CCCD write reaches ready(), and it carries this connection's
                // remember flag.
                @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor desc, int status) {
                    NeccLog.write("[ble] descriptor write status=" + status);
                    if (status == BluetoothGatt.GATT_SUCCESS) ready(g, remember);
                    else notifyState("连接失败（订阅 " + status + "）");
                }

                // The older callback carries the value on the characteristic, while the API 33
                // overload passes it directly; both end in onNotify.
                @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
                    onNotify(ch == null ? null : ch.getValue());
                }
                @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value) {
                    onNotify(value);
                }
                @Override public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
                    // The RSSI is stored under the current gattAddr, not the callback's device.
                    if (status == BluetoothGatt.GATT_SUCCESS && gattAddr != null) rssiMap.put(gattAddr, rssi);
                }
                @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
                    readBattery(ch, ch == null ? null : ch.getValue(), status);
                }
                @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value, int status) {
                    readBattery(ch, value, status);
                }
            };
            // TRANSPORT_LE on API 23 and later makes a dual-mode device connect over LE;
            // autoConnect false asks for a direct connection now.
            gatt = Build.VERSION.SDK_INT >= 23
                    ? d.connectGatt(appCtx, false, cb, BluetoothDevice.TRANSPORT_LE)
                    : d.connectGatt(appCtx, false, cb);
            // Watchdog: if ready() has not run within 12 s, connectTimeout closes the attempt.
            main.removeCallbacks(connectTimeout);
            main.postDelayed(connectTimeout, 12_000L);
            // True means the connect request was accepted, not that the device is connected;
            // success shows later through ready().
            return gatt != null;
        } catch (Throwable t) {
            NeccLog.write("[ble] connectGatt fail: " + t);
            // gattAddr keeps the target address even though the connect call failed.
            gatt = null;
            return false;
        }
    }

    /** 连接无进展时的看门狗：关掉连接，已保存的设备稍后重连。 */
    private static final Runnable connectTimeout = new Runnable() { @Override public void run() {
        // Does nothing once ready. Otherwise it closes the attempt and, for a saved address,
        // schedules a fresh reconnect in 2 s starting again at attempt 0.
        if (gattReady) return;
        final String addr = gattAddr;
        NeccLog.write("[ble] connect timeout " + addr);
        closeGatt();
        if (addr != null && appCtx != null && isPaired(appCtx, addr))
            scheduleReconnect(addr, 0, 2000L);
    } };

    /** 订阅遥控器通知（0x2902）—— 这之后 0x4101 的事件/应答才会推送。 */
    private static void enableNotify(BluetoothGatt g, BluetoothGattCharacteristic ch) {
        // setCharacteristicNotification only turns on local delivery; writing the CCCD is what
        // tells the device to send. API 33 and later use the writeDescriptor overload that takes
        // the value.
        try {
            g.setCharacteristicNotification(ch, true);
            BluetoothGattDescriptor cccd = ch.getDescriptor(CCCD);
            // A missing descriptor or any exception goes straight to ready() with remember=true,
            // whatever flag the connection was made with.
            if (cccd == null) { ready(g, true); return; }  // 没描述符就跳过，直接视为就绪
            if (Build.VERSION.SDK_INT >= 33) {
                g.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            } else {
                cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                g.writeDescriptor(cccd);
            }
        } catch (Throwable t) {
            NeccLog.write("[ble] enable notify fail: " + t);
            ready(g, true);
        }
    }

    /**
     * The connection is marked ready first, then the watchdog and reconnect scan are stopped, RSSI
     * polling restarts, and the retry count resets.
     */
    private static void ready(BluetoothGatt g, boolean remember) {
        gattReady = true;
        main.removeCallbacks(connectTimeout);
        // 启动 RSSI 周期轮询（15s 一次）
        main.removeCallbacks(rssiPoll);
        main.postDelayed(rssiPoll, 15_000L);
        stopReconScan();
        IntercomService.refreshFloatingIcon();
        retry = 0;
        final String addr = gattAddr;
        String name = addr;
        try { BluetoothDevice d = g.getDevice();
              if (d != null) { String n = d.getName();
                  if (n != null && !n.isEmpty()) name = n; } } catch (Throwable t) {}
        if (remember && addr != null && appCtx != null) {
            SharedPreferences p = prefs(appCtx);
            // The stored set is copied before adding to it, and the copy is written back, so the
            // change is persisted.
            Set<String> set = new HashSet<>(p.getStringSet(PREF_SET, new HashSet<String>()));
            set.add(addr);
            // The display name falls back to the address when the device reports no name.
            p.edit().putStringSet(PREF_SET, set).putString(PREF_NAME + addr, name).apply();
        }
        NeccLog.write("[ble] ready " + addr + " " + name);
        // Sends the three spaced setup commands now that notifications are on.
        handshake();
        // Only a scan session's listener hears about it; a background reconnect updates just the
        // floating icon.
        Listener l = scanListener;
        if (l != null) {
            l.onDevice(name, addr, true);
            l.onState("已配对：" + name);
        }
    }

    /** 电量 read 完成：解析 Battery Level (char 0x2A19)，0-100。 */
    private static void readBattery(BluetoothGattCharacteristic ch, byte[] v, int status) {
        // Reads only results for the battery characteristic with a non-empty value. The first byte
        // is read unsigned: 0x64 gives 100, and any value above 100 is dropped.
        try {
            if (status != BluetoothGatt.GATT_SUCCESS || ch == null || v == null || v.length == 0) return;
            if (!CH_BATTERY.equals(ch.getUuid())) return;
            int pct = v[0] & 0xFF;
            if (pct <= 100 && gattAddr != null) battMap.put(gattAddr, pct);
        } catch (Throwable t) {}
    }

    /**
     * Frames have the form [cmd][len][data...], and frames shorter than two bytes are ignored. For
     * example FF 02 41 01 gives cmd 0xFF, code 0x41, state 1 and key ID 3. The length byte is not
     * checked; code and state are read from indexes 2 and 3.
     */
    private static void onNotify(byte[] v) {
        if (v == null || v.length < 2) return;
        StringBuilder hex = new StringBuilder();
        for (byte b : v) hex.append(String.format("%02X ", b));
        NeccLog.write("[ble] data " + hex.toString().trim());
        int cmd = v[0] & 0xFF;
        // 只有 0xFF 是按键事件，其余命令只记录。
        if (cmd != 0xFF) {
            NeccLog.write("[ble] rsp cmd=0x" + Integer.toHexString(cmd));
            return;
        }
        if (v.length < 4) return;
        int code = v[2] & 0xFF, state = v[3] & 0xFF;
        int keyId = keyId(code);
        NeccLog.write("[ble] key code=0x" + Integer.toHexString(code)
                + " state=" + state + " id=" + keyId);
        // The ack echoes the code and state back as a 0xFF frame, and it is sent even when the key
        // ID is 0, which is not forwarded.
        writeKeyAck(code, state);
        if (keyId != 0) IntercomService.onBleKey(keyId, state);
    }

    private static void writeKeyAck(int keyCode, int state) {
        writeCommand(0xFF, new byte[]{(byte) keyCode, (byte) state});
    }

    /**
     * Builds [cmd][len][val...]: writeCommand(0x21, null) sends 21 00, and writeKeyAck(0x41, 1)
     * sends FF 02 41 01. It uses write-with-response when the characteristic supports it,
     * otherwise write-without-response. It returns silently with no connection, service or
     * characteristic.
     */
    private static void writeCommand(int cmd, byte[] val) {
        BluetoothGatt g = gatt;
        if (g == null) return;
        try {
            BluetoothGattService svc = g.getService(SVC);
            BluetoothGattCharacteristic wch = svc == null ? null : svc.getCharacteristic(CH_WRITE);
            if (wch == null) return;
            int len = val == null ? 0 : val.length;
            byte[] f = new byte[len + 2];
            f[0] = (byte) cmd; f[1] = (byte) len;
            if (len > 0) System.arraycopy(val, 0, f, 2, len);
            if ((wch.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0)
                wch.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            else wch.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            wch.setValue(f);
            g.writeCharacteristic(wch);
        } catch (Throwable t) {
            NeccLog.write("[ble] cmd 0x" + Integer.toHexString(cmd) + " fail: " + t);
        }
    }

    /** 分步握手（0x21 → 0x23 → 0x2A）；在连上 ready 后调用。 */
    private static void handshake() {
        // The three commands are posted 200 ms apart so their writes do not overlap, each running
        // on the main looper.
        main.postDelayed(() -> writeCommand(0x21, null), 150);
        main.postDelayed(() -> writeCommand(0x23, null), 350);
        main.postDelayed(() -> writeCommand(0x2A, null), 550);
    }

    // ---- 保存配对的 GATT 连接 + 断线重连 ----
    // 一次只连一个遥控器（取配对集合第一个）。
    private static String gattAddr;
    /**
     * True only between ready() and a disconnect or closeGatt().
     */
    private static boolean gattReady;
    /**
     * Consecutive reconnect attempts for the current connection, capped at 5.
     */
    private static int retry;

    /**
     * The only posted reconnect; scheduleReconnect replaces it, so at most one is waiting.
     */
    private static Runnable pendingReconnect;

    /** 退避：2s → 4s → 8s → 15s → 30s。 */
    private static long backoff(int n) {
        // Attempt 0 gives 2000 ms, 1 gives 4000, 2 gives 8000, 3 gives 15000, and 4 or any other
        // value gives 30000.
        switch (n) { case 0: return 2000; case 1: return 4000; case 2: return 8000; case 3: return 15000; default: return 30000; }
    }

    // ---- 应用级 context（连接/重连用）----
    private static Context appCtx;

    /**
     * Records the target for reconTimeout and replaces any pending reconnect; the delay is at
     * least 500 ms. When it runs, it stops if the device is connected again or no longer saved.
     */
    private static void scheduleReconnect(final String addr, final int attempt, long delayMs) {
        if (appCtx == null || addr == null) return;
        reconAddr = addr;
        reconAttempt = attempt;
        if (pendingReconnect != null) main.removeCallbacks(pendingReconnect);
        final Runnable r = new Runnable() { @Override public void run() {
            pendingReconnect = null;
            if (appCtx == null) return;
            if (gattReady && addr.equals(gattAddr)) return;   // 已连上
            if (!isPaired(appCtx, addr)) return;              // 已解绑
            scanAndConnect(addr, attempt);
        } };
        pendingReconnect = r;
        main.postDelayed(r, Math.max(500, delayMs));
    }

    /**
     * Cancels both the waiting reconnect and any reconnect scan in progress, including its
     * timeout.
     */
    private static void cancelReconnect() {
        if (pendingReconnect != null) { main.removeCallbacks(pendingReconnect); pendingReconnect = null; }
        stopReconScan();
    }

    // 重连目标地址与当前重试次数
    private static String reconAddr;
    private static int reconAttempt;

    /** 主动扫描结束 → 若有保存配对未连，2s 后补一次重连。 */
    private static void resumeReconnectIfNeeded() {
        // Nothing to do without a context or while connected; with several saved addresses, only
        // the first in set iteration order is tried.
        if (appCtx == null || gattReady) return;
        Set<String> set = prefs(appCtx).getStringSet(PREF_SET, null);
        if (set == null || set.isEmpty()) return;
        final String addr = set.iterator().next();
        scheduleReconnect(addr, 0, 2000L);
    }

    /**
     * Returns without rescheduling when Bluetooth is off; the adapter receiver calls
     * reconnectSaved again once it turns on.
     */
    private static void scanAndConnect(final String addr, final int attempt) {
        BluetoothAdapter a = appCtx == null ? null : adapter(appCtx);
        if (a == null || !a.isEnabled()) return;
        if (gattReady && addr.equals(gattAddr)) return;   // 已连
        stopReconScan();
        BluetoothLeScanner sc = a.getBluetoothLeScanner();
        // Without a scanner it retries later with a higher attempt: attempt 1 waits backoff(1) =
        // 4000 ms and comes back as attempt 2.
        if (sc == null) { scheduleReconnect(addr, attempt + 1, backoff(attempt)); return; }
        reconScanner = sc;
        reconCallback = new ScanCallback() {
            @Override public void onScanResult(int t, ScanResult r) {
                if (r == null || r.getDevice() == null) return;
                // The filter already limits results to this address; the case-insensitive check
                // also ignores any other result that reaches the callback.
                if (!addr.equalsIgnoreCase(r.getDevice().getAddress())) return;
                // 找到了：停扫，建连。
                stopReconScan();
                NeccLog.write("[ble] saved device seen, connect " + addr);
                try {
                    // Reconnects with remember=true so a later drop reconnects again.
                    connect(a.getRemoteDevice(addr), true);
                } catch (Throwable th) {
                    NeccLog.write("[ble] reconnect connect fail: " + th);
                    scheduleReconnect(addr, attempt + 1, backoff(attempt));
                }
            }
            @Override public void onScanFailed(int code) {
                NeccLog.write("[ble] reconnect scan failed " + code);
                stopReconScan();
                scheduleReconnect(addr, attempt + 1, backoff(attempt));
            }
        };
        try {
            // Filtering by address means only the saved device triggers the callback.
            ScanFilter f = new ScanFilter.Builder().setDeviceAddress(addr).build();
            ScanSettings st = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            sc.startScan(Collections.singletonList(f), st, reconCallback);
            NeccLog.write("[ble] reconnect scan " + addr);
        } catch (Throwable t) {
            NeccLog.write("[ble] reconnect scan start fail: " + t);
            stopReconScan();
            scheduleReconnect(addr, attempt + 1, backoff(attempt));
            return;
        }
        // 扫描本身也加个超时：20s 找不到就退避再扫。
        main.postDelayed(reconTimeout, 20_000L);
    }

    /**
     * The timeout reads the target from reconAddr and reconAttempt, which scheduleReconnect and
     * reconnectSaved record, and not from the scan's own arguments.
     */
    private static final Runnable reconTimeout = new Runnable() { @Override public void run() {
        // A null target means unpair cleared it, so the loop ends here.
        if (reconAddr == null) return;
        if (gattReady && reconAddr.equals(gattAddr)) return;   // 已连上
        stopReconScan();
        scheduleReconnect(reconAddr, reconAttempt + 1, backoff(reconAttempt));
    } };

    private static ScanCallback reconCallback;
    private static BluetoothLeScanner reconScanner;

    /**
     * Also removes reconTimeout, so every path that stops the reconnect scan cancels its 20-second
     * timeout too.
     */
    private static void stopReconScan() {
        main.removeCallbacks(reconTimeout);
        try { if (reconScanner != null && reconCallback != null) reconScanner.stopScan(reconCallback); }
        catch (Throwable t) {}
        reconScanner = null;
        reconCallback = null;
    }

    /** 自动重连已保存配对，并监听蓝牙开关变化。 */
    public static void reconnectSaved(Context ctx) {
        // Sets the target fields directly, since this path skips scheduleReconnect and
        // reconTimeout reads them.
        appCtx = ctx.getApplicationContext();
        registerAdapterReceiver(appCtx);
        Set<String> set = prefs(ctx).getStringSet(PREF_SET, null);
        if (set == null || set.isEmpty()) return;
        final String addr = set.iterator().next();
        if (gattReady && addr.equals(gattAddr)) return;
        NeccLog.write("[ble] reconnect saved " + addr);
        reconAddr = addr;
        reconAttempt = 0;
        scanAndConnect(addr, 0);
    }

    // ---- 蓝牙适配器开关变化：打开时重连，关闭时提示 ----
    private static BroadcastReceiver adapterReceiver;
    /**
     * Registers once; on STATE_ON it starts reconnectSaved, and on STATE_OFF it only reports
     * status to a scan listener.
     */
    private static void registerAdapterReceiver(Context ctx) {
        if (adapterReceiver != null || ctx == null) return;
        adapterReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                if (i == null || !BluetoothAdapter.ACTION_STATE_CHANGED.equals(i.getAction())) return;
                int st = i.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                NeccLog.write("[ble] adapter state " + st);
                if (st == BluetoothAdapter.STATE_ON) reconnectSaved(c);
                else if (st == BluetoothAdapter.STATE_OFF) notifyState("蓝牙已关闭");
            }
        };
        try {
            IntentFilter f = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            if (Build.VERSION.SDK_INT >= 33)
                ctx.registerReceiver(adapterReceiver, f, Context.RECEIVER_NOT_EXPORTED);
            else ctx.registerReceiver(adapterReceiver, f);
        } catch (Throwable t) {
            NeccLog.write("[ble] adapter receiver fail: " + t);
            adapterReceiver = null;
        }
    }

    /** 解绑：已保存的遥控器从集合移除并断开 GATT（不再重连）；否则尝试解除系统配对。 */
    public static boolean unpair(Context ctx, String address) {
        // The address is removed from prefs before the GATT is closed, so any later disconnect
        // callback finds it unsaved and does not reconnect.
        if (isPaired(ctx, address)) {
            SharedPreferences p = prefs(ctx);
            Set<String> set = new HashSet<>(p.getStringSet(PREF_SET, new HashSet<String>()));
            set.remove(address);
            p.edit().putStringSet(PREF_SET, set).remove(PREF_NAME + address).apply();
            if (address.equals(gattAddr)) closeGatt();   // 解绑 → 不再重连
            if (address.equals(reconAddr)) { stopReconScan(); reconAddr = null; }
            NeccLog.write("[ble] unpair " + address);
            return true;
        }
        BluetoothAdapter a = adapter(ctx);
        if (a == null) return false;
        try {
            // For a device that is not saved, this calls the non-public removeBond by reflection;
            // any failure returns false.
            BluetoothDevice d = a.getRemoteDevice(address);
            Method m = d.getClass().getMethod("removeBond");
            m.setAccessible(true);
            return (Boolean) m.invoke(d);
        } catch (Throwable t) { return false; }
    }

    /**
     * Non-null only from scan() until stop(); notifyState and ready() report through it.
     */
    private static Listener scanListener;

    /** 向当前扫描监听器报告状态。 */
    private static void notifyState(String text) {
        // Messages are dropped when no scan session is active.
        Listener l = scanListener;
        if (l != null) l.onState(text);
    }

    private static BluetoothLeScanner leScanner;
    private static BroadcastReceiver btReceiver;

    /**
     * Clears the fields before closing the handle, so its disconnect callback sees it is no longer
     * current and does not clear a newer connection.
     */
    private static void closeGatt() {
        main.removeCallbacks(connectTimeout);
        main.removeCallbacks(rssiPoll);
        BluetoothGatt g = gatt;
        gatt = null;
        gattAddr = null;
        gattReady = false;
        if (g != null) closeGattSilently(g);
        IntercomService.refreshFloatingIcon();
    }

    /**
     * Disconnect and close are guarded separately, so close still runs if disconnect throws.
     */
    private static void closeGattSilently(BluetoothGatt g) {
        try { g.disconnect(); } catch (Throwable t) {}
        try { g.close(); } catch (Throwable t) {}
    }

    /** 停止重连、扫描超时，并断开连接。 */
    public static void shutdown() {
        // Leaves both broadcast receivers and scanListener in place; it only stops timers,
        // reconnects and the connection.
        cancelReconnect();
        main.removeCallbacks(connectTimeout);
        main.removeCallbacks(scanTimeout);
        closeGatt();
    }


    // keycode → 按键 ID；0 = 未知，忽略。
    private static int keyId(int code) {
        // Codes 0x40 to 0x50 map through the table below, and 0x60 maps to 24. Every other code
        // gives 0, which onNotify does not forward. The IDs do not follow code order: 0x47 gives
        // 15 while 0x48 gives 14.
        if (code >= 0x40 && code <= 0x50) {
            switch (code) {
                case 0x40: return 1;
                case 0x41: return 3;
                case 0x42: return 4;
                case 0x43: return 8;
                case 0x44: return 9;
                case 0x45: return 12;
                case 0x46: return 13;
                case 0x47: return 15;
                case 0x48: return 14;
                case 0x49: return 11;
                case 0x4A: return 16;
                case 0x4B: return 18;
                case 0x4C: return 19;
                case 0x4D: return 20;
                case 0x4E: return 17;
                case 0x4F: return 21;
                case 0x50: return 22;
                default: return 0;
            }
        } else if (code == 0x60) {
            return 24;
        }
        return 0;
    }
}
