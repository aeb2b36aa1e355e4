/*
 * Signs a user in with phone and password through TaskController and handles the login events it
 * broadcasts locally. onCreate fills the fields from the saved LoginInfo and shows the stored head
 * photo for whatever phone is typed. When launched with the "android.intent.action.fristtologin"
 * action, the screen has no back button and offers a guest entry. On success the login info is
 * saved, with the password only if "remember" is checked, and the screen either opens the home
 * screen or returns RESULT_OK. onDestroy removes a saved password when the box is unchecked.
 */
package com.talromex.kuqi.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talromex.kuqi.adapter.TextWatchAdapter;
import com.talromex.kuqi.controller.TaskController;
import com.talromex.kuqi.controller.model.LoginInfo;
import com.talromex.kuqi.controller.response.LoginResponse;
import com.talromex.kuqi.ui.view.CustomDialog;
import com.talromex.kuqi.utils.HeadPhotoUtils;
import com.talromex.kuqi.utils.SettingUtil;
import com.talromex.kuqi.utils.UmengUtils;
import com.talromex.xj.koznak.R;

import java.io.File;

public class LoginActivity extends BaseActivity {
    
    private EditText edit_userPhone;
    private EditText edit_password;
    private CheckBox check_rememberPassword;
    private ImageView image_photo;
    private ImageButton backbt;
    private RelativeLayout tourists;
    private Intent intent;
    /**
     * Both static fields are overwritten by each onCreate. startAction therefore reflects the intent
     * of the most recently created instance.
     */
    public static LoginActivity loginActivity = null;
    /**
     * Null when the launching intent has no action; handleLoginAction treats that like any launch
     * other than the first-screen one.
     */
    public static String startAction = "";
    
    private CustomDialog dialog;
    
    private BroadcastReceiver taskEventReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TaskController.ACTION_LOGIN.equals(action)) {
                handleLoginAction(intent);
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
            case R.id.button_login:
                checkInputAndLogin();
                break;
            case R.id.button_forgotPassword:
                ForgotPasswdActivity.start(LoginActivity.this);
                break;
            case R.id.button_register:
                startRegisterActivity();
                break;
            case R.id.tourists:
                // Guest entry: opens the home screen without logging in and closes this one.
                Intent intent = new Intent(LoginActivity.this,
                        BasicTabHomeActivity.class);
                startActivity(intent);
                finish();
                
                break;
            default:
                break;
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);
        
        loginActivity = this;
        image_photo = (ImageView) findViewById(R.id.image_photo);
        edit_userPhone = (EditText) findViewById(R.id.edit_userPhone);
        edit_password = (EditText) findViewById(R.id.edit_password);
        tourists = (RelativeLayout) findViewById(R.id.tourists);
        check_rememberPassword = (CheckBox) findViewById(R.id.check_rememberPassword);
        backbt = (ImageButton) findViewById(R.id.title_bar_back);
        
        findViewById(R.id.button_login).setOnClickListener(onClickListener);
        findViewById(R.id.button_forgotPassword).setOnClickListener(
                onClickListener);
        findViewById(R.id.button_register).setOnClickListener(onClickListener);
        backbt.setOnClickListener(onClickListener);
        
        // Opened as the first screen: hide back and offer guest entry
        intent = getIntent();
        startAction = intent.getAction();
        if (startAction != null) {
            if (startAction.equals("android.intent.action.fristtologin")) {
                backbt.setVisibility(View.GONE);
                tourists.setVisibility(View.VISIBLE);
            }
        }
        
        tourists.setOnClickListener(onClickListener);

        IntentFilter filter = new IntentFilter();
        filter.addAction(TaskController.ACTION_LOGIN);
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        // Registered here and unregistered in onDestroy, so login events reach this screen for its
        // whole lifetime.
        manager.registerReceiver(taskEventReceiver, filter);
        
        // Each change to the phone field looks up that user's saved head photo. An empty field, a
        // missing file or a file that fails to decode all fall back to the default image.
        edit_userPhone.addTextChangedListener(new TextWatchAdapter() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                String username = s.toString();
                if (TextUtils.isEmpty(username)) {
                    image_photo.setImageResource(R.drawable.ic_photo_default);
                } else {
                    final File file = HeadPhotoUtils
                            .getHeadPhotoFile(username);
                    if (file != null && file.exists()) {
                        final Bitmap photo = BitmapFactory
                                .decodeFile(file.getAbsolutePath());
                        if (photo != null) {
                            image_photo.setImageBitmap(photo);
                        } else {
                            image_photo
                                    .setImageResource(R.drawable.ic_photo_default);
                        }
                    } else {
                        image_photo
                                .setImageResource(R.drawable.ic_photo_default);
                    }
                }
            }
        });
        
        LoginInfo loginInfo = SettingUtil.getLoginInfo(context);
        final String username = loginInfo.getUsername();
        final String password = loginInfo.getPassword();
        // The watcher is already attached, so setting the saved username here also loads that
        // user's photo.
        edit_userPhone.setText(username);
        edit_password.setText(password);
        // The box starts checked only when a password was stored, which happens after a login with
        // the box checked.
        check_rememberPassword.setChecked(!TextUtils.isEmpty(password));
    }
    
    @Override
    protected void onDestroy() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        manager.unregisterReceiver(taskEventReceiver);
        
        // Leaving with the box unchecked removes the stored password, even if no new login
        // happened.
        if (!check_rememberPassword.isChecked()) {
            SettingUtil.removeLoginInfoPassword(this);
        }
        if (loginActivity == this)
            loginActivity = null;
        
        super.onDestroy();
    }
    
    private void handleLoginAction(Intent intent) {
        // With no event extra the event is treated as EVENT_TASK_ERROR, so an error toast is
        // shown.
        int event = intent.getIntExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_ERROR);
        switch (event) {
        case TaskController.EVENT_TASK_BEGIN:
            dialog = CustomDialog.progress(this, false, null);
            break;
        case TaskController.EVENT_TASK_SUCCEED:
            final String userPhone = edit_userPhone.getText().toString();
            final LoginInfo loginInfo;
            // A remembered login stores phone and password; otherwise only the phone is stored, so
            // the next onCreate shows an empty password and an unchecked box.
            if (check_rememberPassword.isChecked()) {
                final String password = edit_password.getText().toString();
                loginInfo = new LoginInfo(userPhone, password);
            } else {
                loginInfo = new LoginInfo(userPhone);
            }
            
            SettingUtil.setLoginInfo(this, loginInfo);
            
            // Launched as the first screen it moves on to the home screen; any other launch, a
            // null action included, shows a success toast and returns RESULT_OK to the caller.
            if (startAction != null) {
                if (startAction.equals("android.intent.action.fristtologin")) {
                    Intent intent2 = new Intent(LoginActivity.this,
                            BasicTabHomeActivity.class);
                    startActivity(intent2);
                    finish();
                } else {
                    toast(R.string.process_succeed);
                    setResult(RESULT_OK);
                    finish();
                }
            } else {
                toast(R.string.process_succeed);
                setResult(RESULT_OK);
                finish();
            }
            break;
        case TaskController.EVENT_TASK_FAILED:
            handleLoginFailed(intent);
            break;
        case TaskController.EVENT_TASK_ERROR:
            handleLoginError(intent);
            break;
        case TaskController.EVENT_TASK_END:
            // dialog may still be null if no BEGIN event arrived.
            if (null != dialog && dialog.isShowing()) {
                dialog.dismiss();
            }
            break;
        default:
            break;
        }
    }

    private void handleLoginFailed(Intent intent) {
        // The failure response's code is mapped by the controller to a message resource.
        final LoginResponse response = (LoginResponse) intent
                .getSerializableExtra(TaskController.EXTRA_RESPONSE);
        final String respCode = response.getRespCode();
        final int resId = TaskController.getResIdByRespCode(respCode);
        toast(resId);
    }
    
    private void handleLoginError(Intent intent) {
        // A missing error code falls back to ERROR_CODE_UNKNOWN before it is mapped to a message.
        final int errorCode = intent.getIntExtra(TaskController.EXTRA_ERROR_CODE, TaskController.ERROR_CODE_UNKNOWN);
        final int resId = TaskController.getResIdByErrorCode(errorCode);
        toast(resId);
    }
    
    /**
     * The phone is checked before the password, so with both empty only the phone hint appears.
     * Nothing is sent until both are non-empty.
     */
    private void checkInputAndLogin() {
        final String userPhone = edit_userPhone.getText().toString();
        final String password = edit_password.getText().toString();
        if (TextUtils.isEmpty(userPhone)) {
            toast(R.string.user_phone_hint);
        } else if (TextUtils.isEmpty(password)) {
            toast(R.string.password_hint);
        } else {
            final TaskController controller = TaskController.getInstance();
            controller.login(this, userPhone, password);
        }
    }
    
    private void startRegisterActivity() {
        // Opens the code screen in register mode, where the user types the number.
        GetValidCodeActivity.start(this, true);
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
