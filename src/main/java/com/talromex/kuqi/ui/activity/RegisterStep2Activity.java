/*
 * Second registration step: takes the phone number from the "phone" extra, collects a password and
 * its confirmation capped at RegisterConfig's fixed length, and calls TaskController.register. The
 * receiver follows ACTION_REGISTER events: progress dialog on begin, an automatic login with the
 * same credentials on success, dialog dismissed plus a toast on failure or error. On login success
 * it saves LoginInfo, finishes GetValidCodeActivity and LoginActivity through their static
 * references, then opens BasicTabHomeActivity or sets RESULT_OK depending on
 * LoginActivity.startAction, and finishes.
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
import com.talromex.kuqi.controller.model.LoginInfo;
import com.talromex.kuqi.controller.response.LoginResponse;
import com.talromex.kuqi.controller.response.RegisterResponse;
import com.talromex.kuqi.controller.task.option.RegisterOptions;
import com.talromex.kuqi.ui.view.CustomDialog;
import com.talromex.kuqi.utils.SettingUtil;
import com.talromex.kuqi.utils.UmengUtils;
import com.talromex.xj.koznak.R;

public class RegisterStep2Activity extends BaseActivity {
	private EditText edit_password;

	private EditText edit_confirmPassword;

	private CustomDialog dialog;

	/**
	 * Set from the "phone" extra written by RegisterActivity; used for both register and login.
	 */
	private String userPhone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.register_step2_activity);

		userPhone = getIntent().getStringExtra("phone");

		findViews();

		setListeners();

		// The filters only cap typed length; checkInputAndRegister still requires the exact length
		// because shorter input passes them.
		int fixedPasswordLength = RegisterConfig.getFixedPasswordLength();

		edit_password.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				fixedPasswordLength) });

		edit_confirmPassword.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				fixedPasswordLength) });

		/**
		 * 注册广播接收器
		 */
		IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction(TaskController.ACTION_REGISTER);

		intentFilter.addAction(TaskController.ACTION_LOGIN);

		// Both actions share one receiver, unregistered in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(taskEventReceiver,
				intentFilter);

	}

	private void findViews() {

		edit_password = (EditText) findViewById(R.id.edit_password);

		edit_confirmPassword = (EditText) findViewById(R.id.edit_confirmPassword);

	}

	private void setListeners() {

		findViewById(R.id.button_register).setOnClickListener(onClickListener);

		findViewById(R.id.title_bar_back).setOnClickListener(onClickListener);

	}

	@Override
	protected void onDestroy() {

		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				taskEventReceiver);

		super.onDestroy();

	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {

				case R.id.title_bar_back:

					finish();

					break;

				case R.id.button_register:

					checkInputAndRegister();

					break;

				default:

					break;

			}

		}

	};

	private BroadcastReceiver taskEventReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (TaskController.ACTION_REGISTER.equals(action)) {
				// A missing event extra defaults to EVENT_TASK_BEGIN here, which opens the
				// progress dialog.
				int event = intent.getIntExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_BEGIN);

				switch (event) {

					case TaskController.EVENT_TASK_BEGIN:
						// Kept in a field so later events can dismiss it; after register success
						// it stays open through login and closes on the login EVENT_TASK_END.
						dialog = CustomDialog.progress(RegisterStep2Activity.this,
								false, null);
						break;

					case TaskController.EVENT_TASK_SUCCEED:

						// Register success chains straight into login with the typed password,
						// with no further user action.
						checkInputAndLogin();

						break;
					case TaskController.EVENT_TASK_FAILED:

						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}

						handleRegisterFailed(intent);
						break;
					case TaskController.EVENT_TASK_ERROR:

						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}

						handleRegisterError(intent);
						break;
					default:
						break;
				}

			} else if (TaskController.ACTION_LOGIN.equals(action)) {

				handleLoginAction(intent);

			}

		}

	};

	/**
	 * The password is read again from the field; the login outcome comes back as ACTION_LOGIN
	 * broadcasts.
	 */
	private void checkInputAndLogin() {
		String password = edit_password.getText().toString();

		TaskController controller = TaskController.getInstance();

		controller.login(this, userPhone, password);
	}

	private void handleLoginAction(Intent intent) {

		// Unlike the register branch, a missing event extra defaults to EVENT_TASK_ERROR.
		int event = intent.getIntExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_ERROR);

		switch (event) {

			case TaskController.EVENT_TASK_SUCCEED:

				String password = edit_password.getText().toString();

				LoginInfo loginInfo = new LoginInfo(userPhone, password);

				// Credentials are stored from the phone extra and the password field as it reads
				// now.
				SettingUtil.setLoginInfo(this, loginInfo);

				toast(R.string.process_succeed);
				// Finishing the earlier screens through their static references means back does
				// not return to them.
				if (GetValidCodeActivity.getValidCodeActivity != null) {
					GetValidCodeActivity.getValidCodeActivity.finish();
				}

				if (LoginActivity.loginActivity != null) {
					LoginActivity.loginActivity.finish();
				}
				// Null check comes first; only that exact action opens the home screen, any other
				// value returns RESULT_OK to the caller.
				if (LoginActivity.startAction != null&&LoginActivity.startAction
						.equals("android.intent.action.fristtologin")) {

					Intent mainIntent = new Intent(RegisterStep2Activity.this,
							BasicTabHomeActivity.class);
					startActivity(mainIntent);
				} else {
					setResult(RESULT_OK);
				}
				// Cleared so a later flow does not reuse the old start action.
				LoginActivity.startAction = null;
				finish();

				break;

			case TaskController.EVENT_TASK_FAILED:

				handleLoginFailed(intent);

				break;

			case TaskController.EVENT_TASK_ERROR:
				handleLoginError(intent);
				break;

			// The only place the progress dialog closes after a login.
			case TaskController.EVENT_TASK_END:
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				break;

			default:
				break;
		}
	}

	private void handleLoginFailed(Intent intent) {

		// The response extra must be present and a LoginResponse, since it is cast and used
		// without a check.
		LoginResponse response = (LoginResponse) intent
				.getSerializableExtra(TaskController.EXTRA_RESPONSE);

		String respCode = response.getRespCode();

		int resId = TaskController.getResIdByRespCode(respCode);

		toast(resId);

	}

	private void handleLoginError(Intent intent) {

		int errorCode = intent.getIntExtra(TaskController.EXTRA_ERROR_CODE, TaskController.ERROR_CODE_UNKNOWN);

		int resId = TaskController.getResIdByErrorCode(errorCode);

		toast(resId);

	}

	private void handleRegisterError(Intent intent) {

		int errorCode = intent.getIntExtra(TaskController.EXTRA_ERROR_CODE, TaskController.ERROR_CODE_UNKNOWN);

		int resId = TaskController.getResIdByErrorCode(errorCode);

		toast(resId);

	}

	private void handleRegisterFailed(Intent intent) {

		RegisterResponse response = (RegisterResponse) intent
				.getSerializableExtra(TaskController.EXTRA_RESPONSE);

		String respCode = response.getRespCode();

		int resId = TaskController.getResIdByRespCode(respCode);

		toast(resId);

	}

	/**
	 * Checks in order: empty password, empty confirmation, mismatch, exact length; the first
	 * failure toasts and stops. Example: fixed length 6 with "1234" in both fields passes the
	 * first three checks and shows password_length_wrong formatted with 6.
	 */
	private void checkInputAndRegister() {

		String password = edit_password.getText().toString();

		String confirmPassword = edit_confirmPassword.getText().toString();

		if (TextUtils.isEmpty(password)) {

			toast(R.string.password_hint);

		} else if (TextUtils.isEmpty(confirmPassword)) {

			toast(R.string.confirm_password_hint);

		} else if (!password.equals(confirmPassword)) {

			toast(R.string.password_not_match);

		} else {

			int fixedPasswordLength = RegisterConfig.getFixedPasswordLength();

			if (password.length() != fixedPasswordLength) {

				toast(getString(R.string.password_length_wrong,
						fixedPasswordLength));

			} else {

				// Only input that passes every check reaches the controller; its begin event then
				// opens the progress dialog.
				RegisterOptions options = new RegisterOptions(userPhone,
						password);

				TaskController controller = TaskController.getInstance();

				controller.register(this, options);

			}

		}

	}

	@Override
	protected void onResume() {

		super.onResume();

		// Paired with UmengUtils.onPause below.
		UmengUtils.onResume(this);

	}

	@Override
	protected void onPause() {

		super.onPause();

		UmengUtils.onPause(this);

	}

}
