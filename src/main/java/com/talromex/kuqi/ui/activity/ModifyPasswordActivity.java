/*
 * Changes the signed-in user's password. Three fields are checked locally, then
 * TaskController.modifyUserPasswd is called, and its local broadcasts drive a progress dialog,
 * error toasts and, on success, closing the screen. Both new-password fields are capped at the
 * fixed length from RegisterConfig, and a submit also needs exactly that length. The receiver is
 * registered in onCreate and unregistered in onDestroy.
 */
package com.talromex.kuqi.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.talromex.kuqi.config.RegisterConfig;
import com.talromex.kuqi.controller.TaskController;
import com.talromex.kuqi.controller.response.ModifyUserPasswdResponse;
import com.talromex.kuqi.ui.view.CustomDialog;
import com.talromex.kuqi.utils.UmengUtils;
import com.talromex.xj.koznak.R;

public class ModifyPasswordActivity extends BaseActivity {
    
    private EditText edit_currentPassword;
    private EditText edit_newPassword;
    private EditText edit_confirmPassword;
    
    private CustomDialog progressDialog;
    
    private BroadcastReceiver taskEventReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TaskController.ACTION_MODIFY_USER_PASSWD.equals(action)) {
                handleModifyUserPasswordAction(intent);
            }
        }
    };
    
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.title_bar_back:
                finish();
                break;
            case R.id.button_modify:
                checkInputAndModify();
                break;
            default:
                break;
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modify_password_activity);
        
        findViews();
        setListeners();
        
        // The length filters stop typing past the fixed length; with a length of 6, a seventh
        // character is dropped. Shorter input is still possible and is caught in
        // checkInputAndModify. The current-password field has no filter.
        final int fixedPasswordLength = RegisterConfig.getFixedPasswordLength();
        edit_newPassword.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
                fixedPasswordLength) });
        edit_confirmPassword.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
                fixedPasswordLength) });
        
        IntentFilter filter = new IntentFilter();
        filter.addAction(TaskController.ACTION_MODIFY_USER_PASSWD);
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        manager.registerReceiver(taskEventReceiver, filter);
    }
    
    private void findViews() {
        edit_currentPassword = (EditText) findViewById(R.id.edit_currentPassword);
        edit_newPassword = (EditText) findViewById(R.id.edit_newPassword);
        edit_confirmPassword = (EditText) findViewById(R.id.edit_confirmPassword);
    }
    
    private void setListeners() {
        findViewById(R.id.button_modify).setOnClickListener(onClickListener);
        findViewById(R.id.title_bar_back).setOnClickListener(onClickListener);
    }
    
    @Override
    protected void onDestroy() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        manager.unregisterReceiver(taskEventReceiver);
        super.onDestroy();
    }
    
    private void handleModifyUserPasswordAction(Intent intent) {
        // With no event extra the default is BEGIN, which opens a progress dialog.
        int event = intent.getIntExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_BEGIN);
        switch (event) {
        case TaskController.EVENT_TASK_BEGIN:
            progressDialog = CustomDialog.progress(this, false, null);
            break;
        case TaskController.EVENT_TASK_SUCCEED:
            // On success the dialog is dismissed here before finish, instead of waiting for END.
            toast(R.string.process_succeed);
            if (null != progressDialog && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            finish();
            break;
        case TaskController.EVENT_TASK_FAILED:
            // A failure carries a ModifyUserPasswdResponse whose code the controller maps to a
            // message resource.
            final ModifyUserPasswdResponse response = (ModifyUserPasswdResponse) intent
                    .getSerializableExtra(TaskController.EXTRA_RESPONSE);
            final String respCode = response.getRespCode();
            final int resId = TaskController.getResIdByRespCode(respCode);
            toast(resId);
            break;
        case TaskController.EVENT_TASK_ERROR:
            // A missing error code falls back to ERROR_CODE_UNKNOWN.
            final int errorCode = intent.getIntExtra(TaskController.EXTRA_ERROR_CODE, TaskController.ERROR_CODE_UNKNOWN);
            final int resId2 = TaskController.getResIdByErrorCode(errorCode);
            toast(resId2);
            break;
        case TaskController.EVENT_TASK_END:
            // Also covers the case where SUCCEED already dismissed the dialog or BEGIN never
            // created one.
            if (null != progressDialog && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            break;
        default:
            break;
        }
    }
    
    /**
     * The checks run in order. Any empty field gives the generic failure toast, and a new and
     * confirm pair that differ gives password_not_match. A wrong length then toasts the expected
     * length. With a fixed length of 6, "1234" typed in both new fields passes the match check but
     * stops at the length check, so only input passing all checks reaches the controller.
     */
    private void checkInputAndModify() {
        final String currentPassword = edit_currentPassword.getText()
                .toString();
        final String newPassword = edit_newPassword.getText().toString();
        final String confirmPassword = edit_confirmPassword.getText()
                .toString();
        if (TextUtils.isEmpty(currentPassword)) {
            toast(R.string.process_failed);
        } else if (TextUtils.isEmpty(newPassword)) {
            toast(R.string.process_failed);
        } else if (TextUtils.isEmpty(confirmPassword)) {
            toast(R.string.process_failed);
        } else if (!newPassword.equals(confirmPassword)) {
            toast(R.string.password_not_match);
        } else {
            final int fixedPasswordLength = RegisterConfig
                    .getFixedPasswordLength();
            if (newPassword.length() != fixedPasswordLength) {
                // The fixed length is passed as the format argument of the password_length_wrong
                // string.
                toast(getString(R.string.password_length_wrong,
                        fixedPasswordLength));
            } else {
                TaskController controller = TaskController.getInstance();
                controller.modifyUserPasswd(this, currentPassword, newPassword);
            }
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
