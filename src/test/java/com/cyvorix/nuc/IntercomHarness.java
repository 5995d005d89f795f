package com.cyvorix.nuc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvorix.nuc.quanemex.QuanemexClient;
import com.cyvorix.nuc.quanemex.QuanemexServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** What the intercom tests share: the stand-in server, amy logged in through the app, bob as a second client. */
abstract class IntercomHarness {

    QuanemexServer server;
    ServiceController<IntercomService> svc;
    QuanemexClient bob;
    /** Every callback bob's client made: the method name, then its arguments. */
    final List<Object[]> heard = new CopyOnWriteArrayList<>();
    IntercomPage page;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system choose a free port, so every test reads the real one back through
        // getPort().
        server = QuanemexServer.start("127.0.0.1", 0);
    }

    @After
    public void stop() throws Exception {
        // Bob goes first, while the server is still up. The service is destroyed only if still
        // running, because a test may already have destroyed it.
        if (bob != null) bob.stop();
        if (svc != null && IntercomService.running()) svc.destroy();
        server.stop(1000);
    }

    /** Amy opens the intercom from the main screen's settings, logs in, and the service the page started runs. */
    void amyLogsIn() {
        SystemClock.setCurrentTimeMillis(1_750_000_000_000L); // a wall clock of our time, as a phone has
        MainActivity a = TestUi.start();
        // The recording permission is granted before login, because the service records as soon as
        // it runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        TestUi.fromSettings(a, R.string.set_intercom);
        page = TestUi.first(TestUi.root(a), IntercomPage.class);
        edit("账号").setText("amy");
        edit("密码").setText("secret");
        edit("服务器").setText("127.0.0.1:" + server.getPort());
        button("登录").performClick();
        // The login click only asks for the service. The test builds it from that started intent,
        // otherwise nothing would run it.
        serviceStarts();
        await(() -> shown("已连接") && IntercomService.connected());
    }

    /** The service that the page's login asked for starts, as the system would start it. */
    void serviceStarts() {
        svc = Robolectric.buildService(IntercomService.class, TestUi.startedService(IntercomService.class))
                .create().startCommand(0, 1);
    }

    /** Bob: a second client of the app's code, as another phone runs it. */
    void bobLogsIn() {
        bob = new QuanemexClient("bob", "pw");
        bob.setServer("127.0.0.1", server.getPort());
        bob.setListener(recorder(heard, null));
        bob.start();
        // The user id stays 0 until the server has answered bob's login.
        await(() -> bob.getUserId() != 0);
    }

    /** A listener that notes each call (the method name, then its arguments) and hands it on. */
    static QuanemexClient.Listener recorder(List<Object[]> calls, QuanemexClient.Listener next) {
        // A dynamic proxy records every Listener method without implementing each one. Each entry
        // is the method name, then the arguments in order.
        return (QuanemexClient.Listener) Proxy.newProxyInstance(IntercomHarness.class.getClassLoader(),
                new Class<?>[]{QuanemexClient.Listener.class}, (p, m, args) -> {
                    List<Object> call = new ArrayList<>();
                    call.add(m.getName());
                    for (Object o : args) call.add(o);
                    calls.add(call.toArray());
                    return next == null ? null : m.invoke(next, args);
                });
    }

    /**
     * Polls up to 500 times, 20 ms apart, which is about 10 s. The main looper is idled each round
     * so that posted callbacks run. If the condition still fails, the final assert fails.
     */
    static void await(BooleanSupplier ok) {
        for (int i = 0; i < 500 && !ok.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ok.getAsBoolean());
    }

    boolean shown(String text) {
        for (TextView t : TestUi.all(page, TextView.class)) {
            // Fields are skipped so that typed text never counts as shown.
            if (t.isShown() && !(t instanceof EditText) && t.getText().toString().contains(text)) return true;
        }
        return false;
    }

    EditText edit(String hint) {
        for (EditText e : TestUi.all(page, EditText.class)) {
            // Matches on the start of the hint, so a hint may carry more text after the label.
            if (e.getHint().toString().startsWith(hint)) return e;
        }
        throw new AssertionError("no field " + hint);
    }

    Button button(String text) {
        for (Button b : TestUi.all(page, Button.class)) {
            if (b.getText().toString().startsWith(text)) return b;
        }
        throw new AssertionError("no button " + text);
    }

    List<Object[]> calls(String method) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] c : heard) if (c[0].equals(method)) out.add(c);
        return out;
    }
}
