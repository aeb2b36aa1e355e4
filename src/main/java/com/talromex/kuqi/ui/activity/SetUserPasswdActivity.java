/*
 * Sets a new password for the phone number passed to start. It checks the two entered fields,
 * sends the request through TaskController, and reacts to ACTION_SET_USER_PASSWD broadcasts. On
 * success, a first-login flow closes the earlier login screens and opens the home tabs; any other
 * flow goes back to LoginActivity.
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
import com.talromex.kuqi.ui.view.CustomDialog;
import com.talromex.kuqi.utils.UmengUtils;
import com.talromex.xj.koznak.R;

public class SetUserPasswdActivity extends BaseActivity {
	public static void start(Context context, String userPhone) {
		Intent intent = new Intent(context, SetUserPasswdActivity.class);
		intent.putExtra("user_phone", userPhone);

		context.startActivity(intent);
	}

	private EditText edit_newPassword;
	private EditText edit_confirmPassword;

	private String userPhone;

	private CustomDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.set_user_passwd_activity);

		userPhone = getIntent().getStringExtra("user_phone");

		edit_newPassword = (EditText) findViewById(R.id.edit_newPassword);
		edit_confirmPassword = (EditText) findViewById(R.id.edit_confirmPassword);

		findViewById(R.id.title_bar_back).setOnClickListener(onClickListener);
		findViewById(R.id.button_ok).setOnClickListener(onClickListener);

		// The length filter only caps input at the fixed length. checkInputAndSet still requires
		// exactly that length: with a length of 6, typing 4 characters passes the filter but is
		// rejected on submit.
		int fixedPasswordLength = RegisterConfig.getFixedPasswordLength();
		InputFilter[] filters = new InputFilter[] { new InputFilter.LengthFilter(fixedPasswordLength) };

		edit_newPassword.setFilters(filters);
		edit_confirmPassword.setFilters(filters);

		IntentFilter filter = new IntentFilter();
		filter.addAction(TaskController.ACTION_SET_USER_PASSWD);
		LocalBroadcastManager broadcastManager = LocalBroadcastManager
				.getInstance(this);
		broadcastManager.registerReceiver(taskEventReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager broadcastManager = LocalBroadcastManager
				.getInstance(this);
		broadcastManager.unregisterReceiver(taskEventReceiver);

		super.onDestroy();
	}

	private BroadcastReceiver taskEventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (TaskController.ACTION_SET_USER_PASSWD.equals(action)) {
				handleSetUserPasswdAction(intent);
			}
		}

	};

	private void handleSetUserPasswdAction(Intent intent) {
		int event = intent.getIntExtra(TaskController.EXTRA_EVENT, -1);

		switch (event) {
		case TaskController.EVENT_TASK_BEGIN: { // task started
			// The dialog is kept in a field so that the end event can dismiss it.
			progressDialog = CustomDialog.progress(this, false, null);
			break;
		}

		case TaskController.EVENT_TASK_SUCCEED: { // task succeeded
			toast(R.string.process_succeed);

			// startAction and the activity references are static fields of other screens. Each
			// reference is null-checked because those screens may already be gone.
			if (LoginActivity.startAction != null
					&& LoginActivity.startAction.equals("android.intent.action.fristtologin")) {
				if (GetValidCodeActivity.getValidCodeActivity != null)
					GetValidCodeActivity.getValidCodeActivity.finish();

				if (LoginActivity.loginActivity != null)
					LoginActivity.loginActivity.finish();

				Intent intent_basichome = new Intent(this,
						BasicTabHomeActivity.class);
				startActivity(intent_basichome);

				finish();
			} else {
				// CLEAR_TOP reuses an existing LoginActivity in the task and closes the activities
				// above it, this one included.
				Intent intent_login = new Intent(this, LoginActivity.class);
				intent_login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent_login);
			}
			break;
		}

		case TaskController.EVENT_TASK_FAILED: // task failed
		// Both failure events fall through to the same message.
		case TaskController.EVENT_TASK_ERROR: { // task threw an exception
			toast(R.string.process_failed);
			break;
		}

		case TaskController.EVENT_TASK_END: { // task stopped
			if (progressDialog != null && progressDialog.isShowing() == true) {
				progressDialog.dismiss();
			}
			break;
		}

		default:
			break;
		}
	}

	/**
	 * Checks run in order and stop at the first failure. A missing phone, an empty field or a
	 * mismatch all show the generic failure message, and only a wrong length gets its own message.
	 * The request is sent only when every check passes.
	 */
	private void checkInputAndSet() {
		String newPassword = edit_newPassword.getText().toString();
		String confirmPassword = edit_confirmPassword.getText().toString();

		if (TextUtils.isEmpty(userPhone)) {
			toast(R.string.process_failed);
			return;
		}

		if (TextUtils.isEmpty(newPassword)) {
			toast(R.string.process_failed);
			return;
		}

		if (TextUtils.isEmpty(confirmPassword)) {
			toast(R.string.process_failed);
			return;
		}

		if (newPassword.equals(confirmPassword) == false) {
			toast(R.string.process_failed);
			return;
		}

		int fixedPasswordLength = RegisterConfig.getFixedPasswordLength();
		if (newPassword.length() != fixedPasswordLength) {
			toast(getString(R.string.password_length_wrong,
					fixedPasswordLength));
			return;
		}

		TaskController controller = TaskController.getInstance();
		controller.setUserPasswd(this, userPhone, newPassword);
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.title_bar_back: {
				finish();
				break;
			}

			case R.id.button_ok: {
				checkInputAndSet();
				break;
			}

			default:
				break;
			}
		}
	};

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
