package com.cyvorix.nuc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackerTest {

    private HttpServer server;
    /** Each request as "METHOD query-or-body". */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /** When set, the server holds each reply until it is opened. */
    private volatile CountDownLatch gate;
    private MainActivity a;
    private TrackerPanel panel;

    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/report", x -> {
            String q = "GET".equals(x.getRequestMethod()) ? x.getRequestURI().getRawQuery()
                    : new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(x.getRequestMethod() + " " + q);
            try {
                if (gate != null) gate.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            byte[] ok = "ok".getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, ok.length);
            try (OutputStream o = x.getResponseBody()) {
                o.write(ok);
            }
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/report";
    }

    /** Opens the panel, sets the address, presses start, and runs the service the app started. */
    private ServiceController<TrackerService> startTracking(String api) {
        a = TestUi.start();
        TestUi.described(TestUi.root(a), a.getString(R.string.set_track)).performClick();
        panel = TestUi.first(TestUi.root(a), TrackerPanel.class);
        field("API 地址（http:// 或 https://）").setText(api);
        TestUi.startedService(TrackerService.class); // the auto start at launch
        ServiceController<TrackerService> svc = Robolectric.buildService(TrackerService.class);
        buttonText("开始追踪").performClick();
        Intent start = TestUi.startedService(TrackerService.class);
        assertEquals(TrackerService.ACTION_START, start.getAction());
        svc.withIntent(start).create().startCommand(0, 1);
        TestUi.idle(10_000); // past the first submit interval
        return svc;
    }

    private EditText field(String hint) {
        for (EditText e : TestUi.all(panel, EditText.class)) {
            if (hint.contentEquals(e.getHint())) return e;
        }
        throw new AssertionError(hint);
    }

    private TextView buttonText(String text) {
        for (TextView t : TestUi.all(panel, TextView.class)) {
            if (text.contentEquals(t.getText())) return t;
        }
        throw new AssertionError(text);
    }

    /** Feeds a fix, then waits for the HTTP thread and its callback on the main looper. */
    private void report(double lat, int expectedRequests) throws Exception {
        TestUi.feed(lat, 121.4700, 10, 1f);
        long end = System.currentTimeMillis() + 5000;
        TrackerService s = TrackerService.get();
        while (System.currentTimeMillis() < end
                && (requests.size() < expectedRequests || s.getSuccessCount() < expectedRequests)) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void fixIsReportedToTheApiAndThePanelShowsSuccess() throws Exception {
        ServiceController<TrackerService> svc = startTracking(url());
        report(31.2300, 1);
        assertEquals(1, requests.size());
        String q = requests.get(0);
        assertTrue(q, q.startsWith("GET "));
        assertTrue(q, q.contains("lat=31.230000") && q.contains("lon=121.470000"));
        assertTrue(q, q.contains("group=NECC") && q.contains("battery="));
        TrackerService s = TrackerService.get();
        assertEquals("成功", s.getLastStatus());
        String status = TestUi.all(panel, TextView.class).stream()
                .map(t -> t.getText().toString()).reduce("", (x, y) -> x + "\n" + y);
        assertTrue(status, status.contains("成功/提交：1/1"));
        assertTrue(status, status.contains("成功：ok"));
        assertTrue(status, status.contains("lat = 31.230000"));
        assertTrue(status, status.contains("api = " + url()));

        buttonText("停止追踪").performClick();
        Intent stop = TestUi.startedService(TrackerService.class);
        assertEquals(TrackerService.ACTION_STOP, stop.getAction());
        svc.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(svc.get()).isStoppedBySelf());
        svc.destroy();
        TestUi.idle(0);
        assertEquals("开始追踪", buttonText("开始追踪").getText().toString());
    }

    @Test
    public void badAddressReportsTheError() throws Exception {
        startTracking("ftp://127.0.0.1/report");
        TestUi.feed(31.2300, 121.4700, 10, 1f);
        assertEquals("失败", TrackerService.get().getLastStatus());
        assertEquals("API地址格式错误", TrackerService.get().getLastMessage());
        assertTrue(requests.isEmpty());
    }

    @Test
    public void fixesTooCloseOrTooSoonAreDropped() throws Exception {
        startTracking(url());
        report(31.2300, 1);
        report(31.2302, 1); // 22 m, but 3 s after the last submit
        TestUi.idle(5_000);
        report(31.23002, 1); // 11 s later, but about 2 m from the last submitted fix
        assertEquals(1, TrackerService.get().getSubmitCount());
        report(31.2304, 2);
        assertEquals(2, requests.size());
    }

    @Test
    public void postSendsTheFormBody() throws Exception {
        a = TestUi.start();
        TestUi.described(TestUi.root(a), a.getString(R.string.set_track)).performClick();
        panel = TestUi.first(TestUi.root(a), TrackerPanel.class);
        for (RadioButton b : TestUi.all(panel, RadioButton.class)) {
            if (b.getText().toString().equals("POST")) b.performClick();
        }
        a.onBackPressed();
        startTracking(url());
        report(31.2300, 1);
        String q = requests.get(0);
        assertTrue(q, q.startsWith("POST ") && q.contains("lat=31.230000"));
    }

    /** Waits for the held reply to be answered and its callback to run. */
    private void waitForReply(int successes) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end && TrackerService.get() != null
                && TrackerService.get().getSuccessCount() < successes) {
            Thread.sleep(20);
        }
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void replyAfterStopPostsNoNotification() throws Exception {
        gate = new CountDownLatch(1);
        ServiceController<TrackerService> svc = startTracking(url());
        TestUi.feed(31.2300, 121.4700, 10, 1f);
        while (requests.isEmpty()) Thread.sleep(20);
        svc.destroy();
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
        gate.countDown();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void theFixSentIsTheDistanceBaseline() throws Exception {
        gate = new CountDownLatch(1);
        startTracking(url());
        TestUi.feed(31.2300, 121.4700, 10, 1f); // A is sent and its reply held
        TestUi.feed(31.2310, 121.4700, 10, 1f); // B, 111 m on, arrives in flight, held by the interval
        gate.countDown();
        waitForReply(1);
        TestUi.idle(10_000);
        report(31.2310, 2); // a later fix at B is sent
        assertEquals(2, requests.size());
        assertTrue(requests.get(1), requests.get(1).contains("lat=31.231000"));
    }
}
