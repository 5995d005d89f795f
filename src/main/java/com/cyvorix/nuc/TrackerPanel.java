package com.cyvorix.nuc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Map;

/**
 * 「追踪同伴」覆盖页：上方启停按钮与状态（次数、上次结果、上次参数、当前配置），
 * 下方编辑 {@link TrackerService} 读取的全部设置（tracker_config）。底色由宿主给。
 * 状态经 {@link TrackerService#addListener} 刷新。
 */
public class TrackerPanel extends LinearLayout implements TrackerService.Listener {

    public interface OnClose { void onClose(); }

    private static final int INK = 0xFF001430;
    private static final int OK = 0xFF4CAF50;
    private static final int WARN = 0xFFD50000;

    /** 可选的键值参数：开关键、键名键、默认键名、值键、默认值、显示名。默认值与 TrackerService 一致。 */
    private static final String[][] PAIRS = {
        {TrackerService.K_CB_NAME, TrackerService.K_NAME_KEY, "name", TrackerService.K_NAME_VAL, "", "名称"},
        {TrackerService.K_CB_GROUP, TrackerService.K_GROUP_KEY, "group", TrackerService.K_GROUP_VAL, "NECC", "分组"},
        {TrackerService.K_CB_SYM, TrackerService.K_SYM_KEY, "sym", TrackerService.K_SYM_VAL, "2f5b", "图标"},
        {TrackerService.K_CB_SHOW, TrackerService.K_SHOW_KEY, "show", TrackerService.K_SHOW_VAL, "0", "显示"},
        {TrackerService.K_CB_MSG, TrackerService.K_MSG_KEY, "msg", TrackerService.K_MSG_VAL, "NECC联盟", "消息"},
    };

    private final SharedPreferences prefs;
    private final LinearLayout body;
    private final Button startStop;
    private final TextView state, result, params, config;
    private OnClose closeListener;

    public TrackerPanel(Context ctx) {
        super(ctx);
        prefs = ctx.getSharedPreferences(TrackerService.PREFS, Context.MODE_PRIVATE);
        setOrientation(VERTICAL);
        addView(header(), new LayoutParams(LayoutParams.MATCH_PARENT, dp(56)));

        body = new LinearLayout(ctx);
        body.setOrientation(VERTICAL);
        body.setPadding(dp(16), dp(8), dp(16), dp(20));
        ScrollView scroll = new ScrollView(ctx);
        scroll.setBackgroundColor(0xFFFFFFFF);
        scroll.addView(body, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        // ── 启停与状态 ──
        startStop = new Button(ctx);
        startStop.setAllCaps(false);
        startStop.setOnClickListener(v -> toggle());
        body.addView(startStop);
        state = text();
        result = text();
        section("上次参数");
        params = text();
        section("当前配置");
        config = text();

        // ── 设置 ──
        section("上报设置");
        body.addView(field(TrackerService.K_API, "", "API 地址（http:// 或 https://）",
                InputType.TYPE_TEXT_VARIATION_URI));
        RadioGroup method = new RadioGroup(ctx);
        method.setOrientation(HORIZONTAL);
        for (String m : new String[]{"GET", "POST"}) {
            RadioButton b = new RadioButton(ctx);
            b.setText(m);
            b.setTextColor(INK);
            method.addView(b);
            b.setChecked(m.equals(prefs.getString(TrackerService.K_METHOD, "GET")));
            b.setOnCheckedChangeListener((v, on) -> {
                if (on) prefs.edit().putString(TrackerService.K_METHOD, m).apply();
            });
        }
        body.addView(method);
        number(TrackerService.K_INTERVAL, 10, "提交间隔（秒）");
        number(TrackerService.K_DISTANCE, 5, "距离阈值（米）");
        number(TrackerService.K_ACCURACY, 50, "精度阈值（米）");

        section("上报参数");
        toggle(TrackerService.K_CB_SPEED, "速度");
        toggle(TrackerService.K_CB_BEARING, "方向");
        toggle(TrackerService.K_CB_BATTERY, "电量");
        toggle(TrackerService.K_CB_GSM, "信号");
        for (String[] p : PAIRS) {
            toggle(p[0], p[5]);
            LinearLayout row = new LinearLayout(ctx);
            row.addView(field(p[1], p[2], p[5] + "键", 0), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            row.addView(field(p[3], p[4], p[5] + "值", 0), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 2));
            body.addView(row);
        }
        toggle(TrackerService.K_AUTO_START, "打开应用时自动开始");
        refresh();
    }

    public void setOnClose(OnClose l) { closeListener = l; }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        TrackerService.addListener(this);
        refresh();
    }

    @Override
    protected void onDetachedFromWindow() {
        TrackerService.removeListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void onTrackerUpdate() { refresh(); }

    private void toggle() {
        TrackerService s = TrackerService.get();
        Context c = getContext();
        if (s != null && s.isRunning()) {
            c.startService(new Intent(c, TrackerService.class).setAction(TrackerService.ACTION_STOP));
        } else {
            c.startForegroundService(new Intent(c, TrackerService.class).setAction(TrackerService.ACTION_START));
        }
    }

    /** 从服务读取状态；服务未运行时只显示未运行。 */
    public void refresh() {
        TrackerService s = TrackerService.get();
        boolean running = s != null && s.isRunning();
        startStop.setText(running ? "停止追踪" : "开始追踪");
        state.setText(running ? "运行中　成功/提交：" + s.getSuccessCount() + "/" + s.getSubmitCount() : "未运行");
        if (s == null) {
            result.setText("");
            params.setText("—");
            config.setText("—");
            return;
        }
        String st = s.getLastStatus();
        result.setText(st.isEmpty() ? "" : st + "：" + s.getLastMessage());
        result.setTextColor(s.isLastReportOk() ? OK : WARN);
        params.setText(lines(HttpSubmit.displayOrder(s.getLastParams())));
        config.setText(lines(s.snapshotConfig()));
    }

    private static String lines(Map<String, String> m) {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, String> e : m.entrySet()) {
            if (b.length() > 0) b.append('\n');
            b.append(e.getKey()).append(" = ").append(e.getValue());
        }
        return b.length() == 0 ? "—" : b.toString();
    }

    // ── 表单 ──

    private TextView text() {
        TextView t = new TextView(getContext());
        t.setTextColor(INK);
        t.setPadding(0, dp(4), 0, dp(4));
        body.addView(t);
        return t;
    }

    private void section(String title) {
        TextView t = text();
        t.setText(title);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setPadding(0, dp(14), 0, dp(2));
    }

    /** 文本设置：每次修改即写入。 */
    private EditText field(String key, String def, String hint, int variation) {
        EditText e = new EditText(getContext());
        e.setHint(hint);
        e.setSingleLine(true);
        e.setInputType(InputType.TYPE_CLASS_TEXT | variation);
        e.setText(prefs.getString(key, def));
        e.addTextChangedListener(new Watcher(s -> prefs.edit().putString(key, s).apply()));
        return e;
    }

    /** 整数设置：只写入能解析的数。 */
    private void number(String key, int def, String hint) {
        EditText e = new EditText(getContext());
        e.setHint(hint);
        e.setInputType(InputType.TYPE_CLASS_NUMBER);
        e.setText(String.valueOf(prefs.getInt(key, def)));
        e.addTextChangedListener(new Watcher(s -> {
            try {
                prefs.edit().putInt(key, Integer.parseInt(s.trim())).apply();
            } catch (NumberFormatException ignored) {
                // 输入到一半（空串）时保留原值
            }
        }));
        TextView label = text();
        label.setText(hint);
        body.addView(e);
    }

    private void toggle(String key, String label) {
        Switch s = new Switch(getContext());
        s.setText(label);
        s.setTextColor(INK);
        s.setChecked(prefs.getBoolean(key, true));
        s.setOnCheckedChangeListener((CompoundButton b, boolean on) -> prefs.edit().putBoolean(key, on).apply());
        body.addView(s);
    }

    private interface Saver { void save(String s); }

    private static final class Watcher implements TextWatcher {
        private final Saver saver;
        Watcher(Saver s) { saver = s; }
        @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
        @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
        @Override public void afterTextChanged(Editable s) { saver.save(s.toString()); }
    }

    private View header() {
        return PageHeader.create(getContext(), getContext().getString(R.string.set_track),
                () -> { if (closeListener != null) closeListener.onClose(); });
    }

    private int dp(float v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
