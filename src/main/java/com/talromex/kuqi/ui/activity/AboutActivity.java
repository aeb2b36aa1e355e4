/*
 * Shows the about screen. It fills in the app version from the package manager and a fixed hotline
 * number, and routes clicks from the title bar, the contact row, the user guide link and the app
 * name. Tapping the contact row dials the hotline through makeCall. Repeated taps on the app name
 * build a statistics dialog from records read through AnalysisDao, split by action. Umeng session
 * tracking is started in onResume and stopped in onPause, and getAppVersion is static so it needs
 * only a Context.
 */
package com.talromex.kuqi.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talromex.kuqi.database.AnalysisDao;
import com.talromex.kuqi.database.AnalysisDao.Analysis;
import com.talromex.kuqi.ui.view.CustomDialog;
import com.talromex.kuqi.utils.LogUtils;
import com.talromex.kuqi.utils.UmengUtils;
import com.talromex.xj.koznak.R;

import java.util.ArrayList;

public class AboutActivity extends BaseActivity {
    private static final String HOTLINE = "0000-0000000";
    /**
     * Counts taps on the app name since this activity was created. Only multiples of five open the
     * statistics dialog, so taps 5, 10 and 15 each open it.
     */
    private int clickedCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity);
        clickedCount = 0;
        findViewById(R.id.title_bar_back).setOnClickListener(onClickListener);
        findViewById(R.id.layout_appVersion).setOnClickListener(onClickListener);
        findViewById(R.id.layout_contactUs).setOnClickListener(onClickListener);
        findViewById(R.id.text_userGuide).setOnClickListener(onClickListener);
        findViewById(R.id.text_appName).setOnClickListener(onClickListener);
        TextView text_appVersion = (TextView) findViewById(R.id.text_appVersion);
        TextView text_hotline = (TextView) findViewById(R.id.text_hotline);
        String appVersion = getAppVersion(this);
        text_appVersion.setText(appVersion);
        text_hotline.setText(HOTLINE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UmengUtils.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        UmengUtils.onPause(this);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.title_bar_back:
                    finish();
                    break;
                case R.id.layout_contactUs:
                    makeCall();
                    break;
                case R.id.text_userGuide:
                    Intent intent = new Intent(AboutActivity.this, UserGuideActivity.class);
                    startActivity(intent);
                    break;
                // 每点击五次显示统计信息。
                case R.id.text_appName:
                    // The counting and dialog step is wrapped so that any exception from reading
                    // or formatting the statistics is logged and swallowed instead of escaping the
                    // click handler.
                    try {
                        clickedCount++;
                        if (clickedCount % 5 == 0) {
                            showAnalysis();
                        }
                    } catch (Exception e) {
                        LogUtils.w("", e);
                    }
                    break;
            }
        }
    };

    /**
     * Reads every stored record and groups the records by action into login, download and listen
     * lists. It then appends one numbered line per record and a per-group average to a single
     * message shown in a dialog. Records with any other action are skipped, so a non-empty store
     * holding only such records yields an empty message.
     */
    private void showAnalysis() {
        AnalysisDao dao = new AnalysisDao(this);
        ArrayList<Analysis> list = dao.get();
        ArrayList<Analysis> loginList = new ArrayList<Analysis>();
        ArrayList<Analysis> downloadList = new ArrayList<Analysis>();
        ArrayList<Analysis> listenList = new ArrayList<Analysis>();
        for (Analysis item : list) {
            if ("download".equals(item.getAction())) {
                downloadList.add(item);
            } else if ("login".equals(item.getAction())) {
                loginList.add(item);
            } else if ("listen".equals(item.getAction())) {
                listenList.add(item);
            }
        }

        String message = "";
        // The placeholder text appears only when the store holds no records at all.
        if (list.size() == 0) {
            message += "暂无统计信息";
        }

        if (loginList.size() > 0) {
            message += "登录时间：\n";
            long totalDuration = 0;
            for (int i = 0, size = loginList.size(); i < size; i++) {
                Analysis item = loginList.get(i);
                message += (i + 1) + ". " + item.getDuration() + " ms (" + item.getTime() + ", "
                        + item.getNetwork() + ")" + "\n";
                totalDuration += item.getDuration();
            }
            // The average is whole-number division of a long total. Login durations of 100 and 250
            // ms give 350 / 2 = 175 ms, and 100 and 251 also give 175. The size is above zero
            // inside this branch, so the division never divides by zero.
            message += "平均: " + (totalDuration / loginList.size()) + " ms\n";
        }

        if (downloadList.size() > 0) {
            message += "\n下载速度：\n";
            long totalSpeed = 0;
            for (int i = 0, size = downloadList.size(); i < size; i++) {
                Analysis item = downloadList.get(i);
                message += (i + 1) + ". " + item.getSpeed() + " KB/s (" + item.getTime() + ", "
                        + item.getNetwork() + ")" + "\n";
                totalSpeed += item.getSpeed();
            }
            // Speeds are averaged with the same truncation: 300 and 401 KB/s sum to 701, which is
            // shown as 350 KB/s.
            message += "平均: " + (totalSpeed / downloadList.size()) + " KB/s\n";
        }

        if (listenList.size() > 0) {
            message += "\n试听时间：\n";
            long totalDuration = 0;
            for (int i = 0, size = listenList.size(); i < size; i++) {
                Analysis item = listenList.get(i);
                message += (i + 1) + ". " + item.getDuration() + " ms (" + item.getTime() + ", "
                        + item.getNetwork() + ")" + "\n";
                totalDuration += item.getDuration();
            }
            message += "平均: " + (totalDuration / listenList.size()) + " ms\n";
        }

        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle("统计信息");
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, null);
        builder.create().show();
    }

    /**
     * Fire an intent to make phone call for contacting service center.
     */
    private void makeCall() {
        // ACTION_CALL places the call directly instead of opening the dialer. Any exception from
        // starting it, such as a SecurityException when calling is not permitted, is logged and
        // reported with a failure toast.
        try {
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + HOTLINE));
            startActivity(intent);
        } catch (Exception e) {
            LogUtils.w("Make call failed.", e);
            toast(R.string.process_failed);
        }
    }

    /**
     * Get application version.
     */
    public static String getAppVersion(Context context) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        // The version stays null if the package lookup throws, so callers receive null rather than
        // an exception.
        String version = null;
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }
}
