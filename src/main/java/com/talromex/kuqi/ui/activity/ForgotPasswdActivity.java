/*
 * Asks for a phone number, requests a valid code for it through TaskController, and opens
 * ForgotPasswdValidValidCodeActivity once the request succeeds. The request reports its progress
 * as local broadcasts on ACTION_SEND_VALIDCODE. taskEventReceiver hands these to
 * handleSendValidCodeAction, which shows a progress dialog at the start, a toast on failure or
 * error, and dismisses the dialog at the end. The receiver is registered in onCreate and
 * unregistered in onDestroy.
 */
package com.talromex.kuqi.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.talromex.kuqi.controller.TaskController;
import com.talromex.kuqi.controller.response.SendValidCodeResponse;
import com.talromex.kuqi.ui.view.CustomDialog;
import com.talromex.kuqi.utils.UmengUtils;
import com.talromex.xj.koznak.R;

public class ForgotPasswdActivity extends BaseActivity {

	private CustomDialog progressDialog;

	private EditText edit_userPhone;

	/**
	 * Opens the screen from any context; no extras are needed.
	 */
	public static void start(Context context) {
		Intent intent = new Intent(context, ForgotPasswdActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.forgot_passwd_activity);

		edit_userPhone = (EditText) findViewById(R.id.edit_userPhone);

		findViewById(R.id.title_bar_back).setOnClickListener(onClickListener);
		findViewById(R.id.button_ok).setOnClickListener(onClickListener);

		IntentFilter filter = new IntentFilter();
		filter.addAction(TaskController.ACTION_SEND_VALIDCODE);
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
		// Registered before the OK button can send a request, so no event of that request is
		// missed while the screen exists.
		lbm.registerReceiver(taskEventReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
		// Unregistered before super.onDestroy so no event reaches a destroyed activity.
		lbm.unregisterReceiver(taskEventReceiver);
		super.onDestroy();
	}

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

	private BroadcastReceiver taskEventReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (TaskController.ACTION_SEND_VALIDCODE.equals(action)) {
				handleSendValidCodeAction(intent);
			}
		}
	};

	// events: 0 start, 2 success, 3 response code, 4 error, 5 end
	private void handleSendValidCodeAction(Intent intent) {
		// A missing event extra defaults to -1, which matches no case and is ignored.
		int event = intent.getIntExtra(TaskController.EXTRA_EVENT, -1);

		switch (event) {
		case TaskController.EVENT_TASK_BEGIN:
			// The dialog is created only while the activity is visible and not finishing, so it is
			// never attached to a closing window.
			if (isShowing && !isFinishing()) {
				progressDialog = CustomDialog.progress(this, false, null);
			}
			break;
		case TaskController.EVENT_TASK_SUCCEED:
			if (isShowing) {
				// Reads the number still in the field and passes it to the next screen, which
				// needs it to check the code. This screen stays open behind it.
				String userPhone = edit_userPhone.getText().toString();
				ForgotPasswdValidValidCodeActivity
						.start(this, userPhone);
			}
			break;
		case TaskController.EVENT_TASK_FAILED:
			if (isShowing) {
				// The failed event carries the server's response. Its response code is mapped to a
				// string resource for the toast.
				SendValidCodeResponse response = (SendValidCodeResponse) intent
						.getSerializableExtra(TaskController.EXTRA_RESPONSE);
				String respCode = response.getRespCode();
				int resId = TaskController.getResIdByRespCode(respCode);
				toast(resId);
			}
			break;
		case TaskController.EVENT_TASK_ERROR:
			if (isShowing) {
				int errorCode = intent.getIntExtra(TaskController.EXTRA_ERROR_CODE, TaskController.ERROR_CODE_UNKNOWN);
				int resId = TaskController.getResIdByErrorCode(errorCode);
				toast(resId);
			}
			break;
		case TaskController.EVENT_TASK_END:
			// Dismissed without checking isShowing, so a dialog opened at the start still closes
			// if the activity went to the background meanwhile. The null check covers a dialog
			// that was never created.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			break;
		default:
			break;
		}
	}

	private void checkInputAndGetValidCode() {
		// check user input
		String userPhone = edit_userPhone.getText().toString();
		// An empty number only shows the hint as a toast and sends nothing. Any non-empty text is
		// sent without further checks.
		if (TextUtils.isEmpty(userPhone)) {
			toast(R.string.user_phone_hint);
		} else {
			TaskController taskController = TaskController.getInstance();
			taskController.sendValidCode(this, userPhone);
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
