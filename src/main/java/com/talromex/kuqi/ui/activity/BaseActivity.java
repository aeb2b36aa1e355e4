/*
 * Gives every screen shared handling of session-wide events. Each instance registers a local
 * receiver for TaskController's relogin-needed and default-password broadcasts in onCreate and
 * removes it in onDestroy. On relogin, only the top activity reacts visibly: it shows a
 * non-cancelable dialog, or, when paused, posts a notification and sets the static shouldRestart
 * flag for the next resumed activity. Other activities simply finish. isShowing, toggled in
 * onResume and onPause, tells the two top-activity cases apart.
 */
package com.talromex.kuqi.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Toast;

import com.talromex.kuqi.controller.TaskController;
import com.talromex.kuqi.receiver.ForceLogoutReceiver;
import com.talromex.kuqi.ui.view.CustomDialog;
import com.talromex.kuqi.utils.NotificationUtil;
import com.talromex.kuqi.utils.SystemUtils;
import com.talromex.kuqi.utils.ToastUtils;
import com.talromex.kuqi.utils.TypefaceUtils;
import com.talromex.xj.koznak.R;

public abstract class BaseActivity extends FragmentActivity {

    protected Context context;
    protected boolean isShowing = false;
    public boolean isForceLogoutDialogShown = false;
    /**
     * The flag is static, so all activities in the process share it. It is set when a forced
     * logout reaches a top activity that is not showing, and it is checked by whichever
     * BaseActivity resumes next.
     */
    static boolean shouldRestart = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        LocalBroadcastManager localBroadcastMan = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(TaskController.ACTION_RELOGIN_NEEDED);
        intentFilter.addAction(TaskController.ACTION_PASSWORD_IS_DEFAULT);
        localBroadcastMan.registerReceiver(globalEventReceiver, intentFilter);

        isForceLogoutDialogShown = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isShowing = true;

        // The resumed activity clears the pending notification and closes itself. It sends the
        // force-logout broadcast system-wide through sendBroadcast, not through the local manager
        // used for incoming events.
        if (shouldRestart) {
            NotificationUtil.cancelForceLogout(context);
            finish();
            sendBroadcast(new Intent(ForceLogoutReceiver.ACTION_FORCE_LOGOUT));
        }

        View decorView = getWindow().getDecorView();
        // Fonts are reapplied to the whole view tree on every resume.
        TypefaceUtils.applyFontByLocale(this, decorView);
    }

    @Override
    protected void onPause() {
        isShowing = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager localBroadcastMan = LocalBroadcastManager.getInstance(this);
        localBroadcastMan.unregisterReceiver(globalEventReceiver);
        super.onDestroy();
    }

    private BroadcastReceiver globalEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TaskController.ACTION_RELOGIN_NEEDED.equals(action)) {
                // Every registered activity receives this broadcast. Those that are not on top
                // finish at once, which leaves only the top one to prompt or defer.
                if (SystemUtils.isTopActivity(BaseActivity.this)) {
                    if (isShowing) {
                        isForceLogoutDialogShown = true;
                        showForceLogoutDialog();
                    } else {
                        finish();
                        shouldRestart = true;
                        NotificationUtil.notifyForceLogout(context);
                    }
                } else {
                    finish();
                }
            } else if (TaskController.ACTION_PASSWORD_IS_DEFAULT.equals(action)) {
                if (SystemUtils.isTopActivity(BaseActivity.this)) {
                    // Only the top activity opens PasswordIsDefaultActivity, so one broadcast
                    // starts one screen even with several activities alive.
                    PasswordIsDefaultActivity.start(BaseActivity.this);
                }
            }
        }
    };

    private void showForceLogoutDialog() {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle(R.string.tip);
        builder.setMessage(R.string.reason_force_logout);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
                sendBroadcast(new Intent(ForceLogoutReceiver.ACTION_FORCE_LOGOUT));
            }
        });
        CustomDialog dialog = builder.create();
        // The dialog is not cancelable, so back or an outside tap cannot dismiss it. Only OK
        // closes it, which finishes this activity and sends the force-logout broadcast.
        dialog.setCancelable(false);
        dialog.show();
    }

    protected void toast(int resId) {
        ToastUtils.show(this, resId, Toast.LENGTH_LONG);
    }

    protected void toast(String text) {
        ToastUtils.show(this, text, Toast.LENGTH_LONG);
    }

}
