package com.cyvorix.nuc;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * 主界面：右侧一列圆形按钮，卫星/指南针页以覆盖层打开在主界面之上。
 * 定位仓库由本 Activity 持有并启停。
 */
public class MainActivity extends Activity implements GnssRepository.Listener {

    private static final int REQ_PERMS = 1;
    private static final int BUTTON_BG = 0xF2FFFFFF;
    private static final int BUTTON_EDGE = 0x33001430;

    private FrameLayout root;
    private GnssRepository repo;
    private boolean locationOn = true;
    private ImageView gpsButton;
    /** 当前打开的覆盖层（没有时为 null）。 */
    private View overlay;
    private GpsScreen gpsScreen;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        try {
            PackCatalog.setAppVersion(getPackageManager()
                    .getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        repo = new GnssRepository(this, this);

        root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.VERTICAL);
        gpsButton = roundButton(R.drawable.lc_gps_on, R.string.title_satellite, v -> openGps());
        buttons.addView(gpsButton);
        FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.END | Gravity.CENTER_VERTICAL);
        blp.rightMargin = dp(12);
        root.addView(buttons, blp);
        setContentView(root);

        if (askPermissions()) repo.start();
        updateGpsButton();
    }

    @Override
    protected void onDestroy() {
        repo.stop();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (overlay != null) closeOverlay();
        else super.onBackPressed();
    }

    /** 定位更新：刷新打开的页面与卫星按钮。 */
    @Override
    public void onGnssUpdate() {
        if (gpsScreen != null) gpsScreen.refresh();
        updateGpsButton();
    }

    // -- 卫星/指南针 ----------------------------------------------------------

    private void openGps() {
        GpsScreen s = new GpsScreen(this);
        s.bind(repo);
        s.setLocationEnabled(locationOn);
        s.setOnLocationToggle(this::toggleLocation);
        s.setOnClose(this::closeOverlay);
        showOverlay(s);
        gpsScreen = s;
    }

    private void toggleLocation() {
        locationOn = !locationOn;
        if (locationOn) {
            repo.start();
            Agps.fetch(this);
        } else {
            repo.stop();
            repo.clearSnapshot();
        }
        if (gpsScreen != null) {
            gpsScreen.setLocationEnabled(locationOn);
            gpsScreen.refresh();
        }
        updateGpsButton();
    }

    private void updateGpsButton() {
        gpsButton.setImageResource(!locationOn ? R.drawable.lc_gps_off
                : repo.fixAge() < 10_000 ? R.drawable.lc_gps_on : R.drawable.lc_gps_on_no_fix);
    }

    // -- 覆盖层 ---------------------------------------------------------------

    private void showOverlay(View v) {
        closeOverlay();
        overlay = v;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        lp.topMargin = dp(48);
        root.addView(v, lp);
    }

    private void closeOverlay() {
        if (overlay != null) root.removeView(overlay);
        overlay = null;
        gpsScreen = null;
    }

    private ImageView roundButton(int icon, int label, View.OnClickListener click) {
        ImageView b = new ImageView(this);
        b.setImageResource(icon);
        b.setScaleType(ImageView.ScaleType.FIT_CENTER);
        b.setPadding(dp(10), dp(10), dp(10), dp(10));
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(BUTTON_BG);
        bg.setStroke(dp(1), BUTTON_EDGE);
        b.setBackground(bg);
        b.setContentDescription(getString(label));
        b.setOnClickListener(click);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(52), dp(52));
        lp.topMargin = dp(6);
        lp.bottomMargin = dp(6);
        b.setLayoutParams(lp);
        return b;
    }

    // -- 运行时权限 -----------------------------------------------------------

    /** 请求缺少的定位（API 33+ 还有通知）权限；定位已授权时返回 true。 */
    private boolean askPermissions() {
        List<String> want = new ArrayList<>();
        if (!granted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            want.add(Manifest.permission.ACCESS_FINE_LOCATION);
            want.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (Build.VERSION.SDK_INT >= 33 && !granted(Manifest.permission.POST_NOTIFICATIONS)) {
            want.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        if (!want.isEmpty()) requestPermissions(want.toArray(new String[0]), REQ_PERMS);
        return granted(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private boolean granted(String perm) {
        return checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        if (code != REQ_PERMS) return;
        List<String> denied = new ArrayList<>();
        boolean forever = false;
        for (int i = 0; i < perms.length && i < results.length; i++) {
            if (results[i] == PackageManager.PERMISSION_GRANTED) {
                if (Manifest.permission.ACCESS_FINE_LOCATION.equals(perms[i]) && locationOn) {
                    // 授权前的注册已失败，重新注册一次。
                    repo.stop();
                    repo.start();
                }
                continue;
            }
            String what = getString(Manifest.permission.POST_NOTIFICATIONS.equals(perms[i])
                    ? R.string.perm_what_notify : R.string.perm_what_location);
            if (!denied.contains(what)) denied.add(what);
            // 不再弹出系统对话框时只能去设置里打开。
            if (!shouldShowRequestPermissionRationale(perms[i])) forever = true;
        }
        if (denied.isEmpty()) return;
        String what = String.join("、", denied);
        if (!forever) {
            Toast.makeText(this, getString(R.string.perm_needed, what), Toast.LENGTH_LONG).show();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.perm_denied_title)
                .setMessage(getString(R.string.perm_denied_msg, what))
                .setPositiveButton(R.string.perm_go_settings, (d, w) -> startActivity(
                        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", getPackageName(), null))))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private int dp(float v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
