/*
 * Screen where the user enters an SMS verification code for the phone number passed in the intent.
 * On creation it starts a 60-second countdown that keeps the resend link disabled, and it watches
 * the SMS content provider so an SMSContentObserver can fill in the code. Send and check requests
 * go through TaskController and report back as local broadcasts, with a progress dialog shown from
 * BEGIN to END. A successful check records the result on TaskController and closes the screen.
 */
package com.talromex.kuqi.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talromex.kuqi.controller.TaskController;
import com.talromex.kuqi.controller.response.SendValidCodeResponse;
import com.talromex.kuqi.controller.response.ValidValidCodeResponse;
import com.talromex.kuqi.sms.SMSContentObserver;
import com.talromex.kuqi.ui.view.CustomDialog;
import com.talromex.kuqi.utils.UmengUtils;
import com.talromex.xj.koznak.R;

public class ValidValidCodeActivity extends BaseActivity {

    /**
     * Seconds the resend link stays disabled after a code is sent.
     */
    private static final int GET_VALID_CODE_AGAIN_DELAY_SECONDS = 60;
    /**
     * Phone number from the start intent, used for both resend and validation requests.
     */
    private String userPhone;
    private Handler handler;
    private CustomDialog progressDialog;
    /**
     * Holds the next pending countdown step, or null once the countdown has reached zero;
     * onDestroy uses it to cancel the chain.
     */
    private GetValidCodeAgainRunnable getValidCodeAgainRunnable;
    private SMSContentObserver mSmsContentObserver;
    private EditText edit_validCode;
    private TextView text_getValidCodeAgain;

    /**
     * Opens the screen for the given phone; onCreate reads the number back under the same key.
     */
    public static void start(Context context, String userPhone) {
        Intent intent = new Intent(context, ValidValidCodeActivity.class);
        intent.putExtra("user_phone", userPhone);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.valid_valid_code_activity);

        userPhone = getIntent().getStringExtra("user_phone");
        edit_validCode = (EditText) findViewById(R.id.edit_validCode);
        text_getValidCodeAgain = (TextView) findViewById(R.id.text_getValidCodeAgain);

        text_getValidCodeAgain.setOnClickListener(onClickListener);
        findViewById(R.id.title_bar_back).setOnClickListener(onClickListener);
        findViewById(R.id.button_ok).setOnClickListener(onClickListener);

        IntentFilter filter = new IntentFilter();
        filter.addAction(TaskController.ACTION_VALID_VALIDCODE);
        filter.addAction(TaskController.ACTION_SEND_VALIDCODE);
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        manager.registerReceiver(taskEventReceiver, filter);

        // The countdown starts as soon as the screen is created, so the resend link is disabled
        // for the first 60 seconds.
        handler = new Handler();
        getValidCodeAgainRunnable = new GetValidCodeAgainRunnable(GET_VALID_CODE_AGAIN_DELAY_SECONDS);
        handler.post(getValidCodeAgainRunnable);

        initSMSContentObserver();
        // notifyForDescendants is true, so changes under the SMS URI also reach the observer.
        getContentResolver().registerContentObserver(Uri.parse(SMSContentObserver.SMS_URI_ALL), true, mSmsContentObserver);
    }

    @Override
    protected void onDestroy() {
        // Removes the step still queued; without this, the chain would keep posting and updating
        // views after destroy.
        if (getValidCodeAgainRunnable != null) {
            handler.removeCallbacks(getValidCodeAgainRunnable);
        }
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        manager.unregisterReceiver(taskEventReceiver);
        getContentResolver().unregisterContentObserver(mSmsContentObserver);
        super.onDestroy();
    }

    private void initSMSContentObserver() {
        // The Handler is created on the main thread in onCreate, so the observer's message updates
        // the EditText on that thread.
        mSmsContentObserver = new SMSContentObserver(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case SMSContentObserver.HANDLER_SET_VALIDEDITTEXT:
                        edit_validCode.setText((String) msg.obj);
                        break;
                    default:
                        break;
                }
            }
        }, context);
    }

    private void getValidCode() {
        TaskController controller = TaskController.getInstance();
        controller.sendValidCode(this, userPhone);
    }

    private BroadcastReceiver taskEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TaskController.ACTION_VALID_VALIDCODE.equals(action)) {
                handleValidValidCodeAction(intent);
            } else if (TaskController.ACTION_SEND_VALIDCODE.equals(action)) {
                handleSendValidCodeAction(intent);
            }
        }
    };

    private void handleValidValidCodeAction(Intent intent) {
        int event = intent.getIntExtra(TaskController.EXTRA_EVENT, -1);
        switch (event) {
            case TaskController.EVENT_TASK_BEGIN:
                progressDialog = CustomDialog.progress(this, false, null);
                break;
            case TaskController.EVENT_TASK_SUCCEED:
                // Records the verified state on the shared TaskController before the screen
                // finishes.
                TaskController.getInstance().setValidCodeSucceed(true);
                toast(R.string.process_succeed);
                finish();
                break;
            case TaskController.EVENT_TASK_ERROR:
                int errorCode = intent.getIntExtra(TaskController.EXTRA_ERROR_CODE, TaskController.ERROR_CODE_UNKNOWN);
                int resId = TaskController.getResIdByErrorCode(errorCode);
                toast(resId);
                break;
            case TaskController.EVENT_TASK_FAILED:
                ValidValidCodeResponse response =
                        (ValidValidCodeResponse) intent
                                .getSerializableExtra(TaskController.EXTRA_RESPONSE);
                String respCode = response.getRespCode();
                resId = TaskController.getResIdByRespCode(respCode);
                toast(resId);
                break;
            case TaskController.EVENT_TASK_END:
                // Dismissed only if still showing; the same progressDialog field serves both send
                // and validate requests.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                break;
            default:
                break;
        }
    }

    private void handleSendValidCodeAction(Intent intent) {
        int event = intent.getIntExtra(TaskController.EXTRA_EVENT, -1);
        switch (event) {
            case TaskController.EVENT_TASK_BEGIN:
                progressDialog = CustomDialog.progress(this, false, null);
                break;
            case TaskController.EVENT_TASK_SUCCEED:
                toast(R.string.process_succeed);
                // Restarts the 60-second lockout after a resend; the link is enabled only after
                // the previous countdown has ended.
                getValidCodeAgainRunnable = new GetValidCodeAgainRunnable(GET_VALID_CODE_AGAIN_DELAY_SECONDS);
                handler.post(getValidCodeAgainRunnable);
                break;
            case TaskController.EVENT_TASK_ERROR:
                int errorCode = intent.getIntExtra(TaskController.EXTRA_ERROR_CODE, TaskController.ERROR_CODE_UNKNOWN);
                int resId = TaskController.getResIdByErrorCode(errorCode);
                toast(resId);
                break;
            case TaskController.EVENT_TASK_FAILED:
                SendValidCodeResponse response =
                        (SendValidCodeResponse) intent
                                .getSerializableExtra(TaskController.EXTRA_RESPONSE);
                String respCode = response.getRespCode();
                resId = TaskController.getResIdByRespCode(respCode);
                toast(resId);
                break;
            case TaskController.EVENT_TASK_END:
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                break;
            default:
                break;
        }
    }

    /**
     * An empty code only shows the hint toast; otherwise the phone and code go to TaskController
     * for checking.
     */
    private void checkInputAndValidValidCode() {
        String validCode = edit_validCode.getText().toString();
        if (TextUtils.isEmpty(validCode)) {
            toast(R.string.valid_code_hint);
        } else {
            TaskController controller = TaskController.getInstance();
            controller.validValidCode(this, userPhone, validCode);
        }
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

    /**
     * 重新获取验证码
     */
    class GetValidCodeAgainRunnable implements Runnable {

        /**
         * Seconds left to display; each instance handles a single one-second tick.
         */
        private int seconds;

        private GetValidCodeAgainRunnable(int seconds) {
            this.seconds = seconds;
        }

        @Override
        public void run() {
            // Example: starting at 60, the first run shows 60, disables the link and posts 59 a
            // second later. The instance with 0 runs after 60 seconds and re-enables the link with
            // its normal text.
            if (seconds > 0) {
                getValidCodeAgainRunnable = new GetValidCodeAgainRunnable(seconds - 1);
                handler.postDelayed(getValidCodeAgainRunnable, 1000L);
                text_getValidCodeAgain.setText(getString(R.string.get_valid_code_again_later, seconds));
                text_getValidCodeAgain.setEnabled(false);
            } else {
                getValidCodeAgainRunnable = null;
                text_getValidCodeAgain.setText(R.string.get_valid_code);
                text_getValidCodeAgain.setEnabled(true);
            }
        }
    }

    /**
     * Back closes the screen, the resend link requests a new code, and OK validates the input.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.title_bar_back:
                    finish();
                    break;
                case R.id.text_getValidCodeAgain:
                    getValidCode();
                    break;
                case R.id.button_ok:
                    checkInputAndValidValidCode();
                    break;
            }
        }
    };
}
