/*
 * Receives key events system-wide through the accessibility key filter. While BtKeys is learning,
 * the first press of any key but BACK is captured and every other event is swallowed; otherwise
 * the event goes to IntercomService.onBtKey, whose return decides whether the key is consumed.
 */
package com.cyvorix.nuc;

import android.accessibilityservice.AccessibilityService;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import com.cyvorix.nuc.quanemex.BtKeys;

/**
 * 无障碍按键过滤：把按键转给 {@link IntercomService#onBtKey}，让 PTT 在后台/熄屏也能用；
 * {@link BtKeys} 学习模式下改为录下按下的键。不读窗口内容。
 */
public class KeyAccessibilityService extends AccessibilityService {

    @Override public boolean onKeyEvent(KeyEvent event) {
        if (event == null) return false;
        int code = event.getKeyCode();
        int action = event.getAction();
        boolean supported = BtKeys.isPttKey(this, code);
        // DOWN（首发）+ UP 记日志；长按 repeat 不记，免得刷屏。
        if ((action == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) || action == KeyEvent.ACTION_UP) {
            NeccLog.write("[key] acc code=" + code + " (" + KeyEvent.keyCodeToString(code)
                    + ") action=" + action + " supported=" + supported
                    + (BtKeys.isLearning() ? " learning" : ""));
        }
        if (BtKeys.isLearning()) {
            if (code == KeyEvent.KEYCODE_BACK) return false; // BACK 交给系统
            // Only the first DOWN of a press is captured; BtKeys.capture's result decides whether
            // it is consumed.
            if (action == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) return BtKeys.capture(this, code);
            return true; // 录制期其余事件（含 UP）吞掉
        }
        // Returning true hides the key from apps and the system; false lets it pass on.
        return IntercomService.onBtKey(code, action, event.getRepeatCount());
    }

    @Override public void onAccessibilityEvent(AccessibilityEvent event) {} // 不读内容：纯按键过滤
    @Override public void onInterrupt() {}
}
