/*
 * Collects a phone number, asks TaskController to send a verification code to it, and reacts to
 * the results the controller broadcasts locally. In register mode the user types the number.
 * Otherwise the number comes from the "phone" extra or the current account, the field is locked
 * and the request is sent straight from onCreate. A successful send opens ValidValidCodeActivity,
 * and the code check and registration results come back through the same receiver, which moves on
 * to RegisterStep2Activity, returns RESULT_OK or closes.
 */
package com.talromex.kuqi.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talromex.kuqi.controller.TaskController;
import com.talromex.kuqi.controller.response.SendValidCodeResponse;
import com.talromex.kuqi.ui.view.CustomDialog;
import com.talromex.kuqi.utils.UmengUtils;
import com.talromex.xj.koznak.R;

public class GetValidCodeActivity extends BaseActivity {
    
    private EditText edit_userPhone;
    /**
     * Set to the newest instance in onCreate and cleared in onDestroy only while it still points
     * at that instance, so destroying an older instance cannot null out a newer one.
     */
    public static GetValidCodeActivity getValidCodeActivity = null;
    
    private CustomDialog progressDialog;
    
    /**
     * Read once from the "isRegister" extra; it decides the title, whether the phone field is
     * editable and sent automatically, and where a successful code check leads.
     */
    private boolean isRegister = false;
    
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.title_bar_back:
                finish();
                break;
            case R.id.button_ok:
                checkInputAndGetValidCode();
                break;
            default:
                break;
            }
        }
    };
    
    /**
     * Handles three controller actions: sending the code, checking the code and registering. For
     * registration only a succeeded event matters, and it closes this screen.
     */
    private BroadcastReceiver taskEventReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TaskController.ACTION_SEND_VALIDCODE.equals(action)) {
                handleSendValidCodeAction(intent);
            } else if (TaskController.ACTION_VALID_VALIDCODE.equals(action)) {
                handleValidValidCodeAction(intent);
            } else if (TaskController.ACTION_REGISTER.equals(action)) {
                // With no event extra the default is EVENT_TASK_BEGIN, which falls to the default
                // branch and does nothing.
                int event = intent.getIntExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_BEGIN);
                switch (event) {
                case TaskController.EVENT_TASK_SUCCEED:
                    finish();
                    break;
                default:
                    break;
                }
            }
        }
    };
    
    /**
     * Register-mode entry; the flag travels as the "isRegister" extra that onCreate reads.
     */
    public static void start(Context context, boolean isRegister) {
        Intent intent = new Intent(context, GetValidCodeActivity.class);
        intent.putExtra("isRegister", isRegister);
        context.startActivity(intent);
    }
    
    /**
     * Carries no flag and no phone, so the screen runs in non-register mode and sends to the
     * controller's current username.
     */
    public static void startForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, GetValidCodeActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }
    
    /**
     * Non-register mode with an explicit target; onCreate prefers this "phone" extra over the
     * controller's username.
     */
    public static void startForResult(Activity activity, int requestCode,
            String phone) {
        Intent intent = new Intent(activity, GetValidCodeActivity.class);
        intent.putExtra("phone", phone);
        activity.startActivityForResult(intent, requestCode);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.get_valid_code_activity);
        getValidCodeActivity = this;
        edit_userPhone = (EditText) findViewById(R.id.edit_userPhone);
        
        findViewById(R.id.title_bar_back).setOnClickListener(onClickListener);
        findViewById(R.id.button_ok).setOnClickListener(onClickListener);
        
        // The receiver is registered before the automatic send further down, so the begin and end
        // events of that first request are caught.
        IntentFilter filter = new IntentFilter();
        filter.addAction(TaskController.ACTION_SEND_VALIDCODE);
        filter.addAction(TaskController.ACTION_VALID_VALIDCODE);
        filter.addAction(TaskController.ACTION_REGISTER);
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        manager.registerReceiver(taskEventReceiver, filter);
        
        isRegister = getIntent().getBooleanExtra("isRegister", false);
        
        if (isRegister) {
            ((TextView) findViewById(R.id.text_title))
                    .setText(R.string.register);
        } else {
            // The code goes to the phone passed in, else to the current account's phone
            TaskController controller = TaskController.getInstance();
            final String username = getIntent().hasExtra("phone")
                    ? getIntent().getStringExtra("phone") : controller.getUsername();
            edit_userPhone.setText(username);
            // Locking the field keeps the number read on success equal to the one the code was
            // sent to.
            edit_userPhone.setEnabled(false);
            checkInputAndGetValidCode();
        }

    }
    
    @Override
    protected void onDestroy() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        manager.unregisterReceiver(taskEventReceiver);
        if (getValidCodeActivity == this)
            getValidCodeActivity = null;
        super.onDestroy();
    }
    
    private void handleValidValidCodeAction(Intent intent) {
        int event = intent.getIntExtra(TaskController.EXTRA_EVENT, -1);
        switch (event) {
        case TaskController.EVENT_TASK_SUCCEED:
            // In register mode the typed phone is passed on to RegisterStep2Activity and this
            // screen stays open until a later ACTION_REGISTER success closes it; otherwise the
            // caller gets RESULT_OK and the screen closes.
            if (isRegister) {
                String userPhone = edit_userPhone.getText().toString();
                Intent newIntent = new Intent(GetValidCodeActivity.this,
                        RegisterStep2Activity.class);
                newIntent.putExtra("phone", userPhone);
                startActivity(newIntent);
            } else {
                setResult(RESULT_OK);
                finish();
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
            // The dialog is only created while isShowing is set and the activity is not finishing,
            // so no dialog is attached to a window that is going away; the END case dismisses
            // whatever dialog exists.
            if (isShowing && !isFinishing()) {
                progressDialog = CustomDialog.progress(this, false, null);
            }
            break;
        case TaskController.EVENT_TASK_SUCCEED:
            if (isShowing) {
                String userPhone = edit_userPhone.getText().toString();
                // Opens the code-entry screen with the number from the field; its check result
                // comes back here as ACTION_VALID_VALIDCODE.
                ValidValidCodeActivity.start(GetValidCodeActivity.this,
                        userPhone);
            }
            break;
        case TaskController.EVENT_TASK_FAILED:
            if (isShowing) {
                SendValidCodeResponse response = (SendValidCodeResponse) intent
                        .getSerializableExtra(TaskController.EXTRA_RESPONSE);
                String respCode = response.getRespCode();
                // The server's response code is turned into a string resource by the controller
                // before it is shown.
                int resId = TaskController.getResIdByRespCode(respCode);
                toast(resId);
            }
            break;
        case TaskController.EVENT_TASK_ERROR:
            if (isShowing) {
                // A missing error-code extra is treated as ERROR_CODE_UNKNOWN before it is mapped
                // to a message.
                int errorCode = intent.getIntExtra(TaskController.EXTRA_ERROR_CODE, TaskController.ERROR_CODE_UNKNOWN);
                int resId = TaskController.getResIdByErrorCode(errorCode);
                toast(resId);
            }
            break;
        case TaskController.EVENT_TASK_END:
            // Guarded because BEGIN may have skipped creating the dialog, leaving the field null
            // or holding an older one.
            if (null != progressDialog && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            break;
        default:
            break;
        }
    }
    
    /**
     * Shared by the OK button and the automatic send in non-register mode; an empty number only
     * shows the phone hint and sends nothing.
     */
    private void checkInputAndGetValidCode() {
        String userPhone = edit_userPhone.getText().toString();
        if (TextUtils.isEmpty(userPhone)) {
            toast(R.string.user_phone_hint);
        } else {
            TaskController controller = TaskController.getInstance();
            controller.sendValidCode(this, userPhone);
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
    
}
