/*
 * Takes the valid code sent to a phone number, checks it through TaskController, and on success
 * opens SetUserPasswdActivity for the same number and closes. The number arrives as the user_phone
 * extra set by start. One receiver handles local broadcasts for two requests:
 * ACTION_VALID_VALIDCODE for checking the code and ACTION_SEND_VALIDCODE for asking for a new one.
 * A chain of GetValidCodeAgainRunnable steps on the main handler keeps the resend link disabled
 * for a countdown after opening and after each successful resend. An SMS content observer can fill
 * in the code from an incoming message.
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

public class ForgotPasswdValidValidCodeActivity extends BaseActivity {

	/**
	 * Length of the resend lock in seconds; every countdown starts from this value.
	 */
	private static final int GET_VALID_CODE_AGAIN_DELAY_SECONDS = 60;

	private CustomDialog progressDialog;

	private String userPhone;
	private EditText edit_validCode;
	private TextView text_getValidCodeAgain;

	private Handler handler;
	/**
	 * Holds the most recently created countdown step, or null once a countdown has reached zero,
	 * so onDestroy can cancel the step still queued.
	 */
	private GetValidCodeAgainRunnable getValidCodeAgainRunnable;
	
	private SMSContentObserver mSmsContentObserver; 
	
	public static void start(Context context, String userPhone) {
		Intent intent = new Intent(context,
				ForgotPasswdValidValidCodeActivity.class);
		// Read back in onCreate; the number is needed both for resending and for checking the
		// code.
		intent.putExtra("user_phone", userPhone);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.forgot_passwd_valid_valid_code_activity);

		userPhone = getIntent().getStringExtra("user_phone");

		edit_validCode = (EditText) findViewById(R.id.edit_validCode);
		text_getValidCodeAgain = (TextView) findViewById(R.id.text_getValidCodeAgain);
		text_getValidCodeAgain.setOnClickListener(onClickListener);

		findViewById(R.id.title_bar_back).setOnClickListener(onClickListener);
		findViewById(R.id.button_ok).setOnClickListener(onClickListener);

		IntentFilter filter = new IntentFilter();
		filter.addAction(TaskController.ACTION_VALID_VALIDCODE);
		filter.addAction(TaskController.ACTION_SEND_VALIDCODE);

		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
		lbm.registerReceiver(taskEventReceiver, filter);

		handler = new Handler();
		getValidCodeAgainRunnable = new GetValidCodeAgainRunnable(
				GET_VALID_CODE_AGAIN_DELAY_SECONDS);
		// Starts the first countdown at once, so the resend link is disabled as soon as the screen
		// opens.
		handler.post(getValidCodeAgainRunnable);
		
		initSMSContentObserver();
		// Watches SMS_URI_ALL and its descendants, since the second argument is true. The observer
		// reports through the handler built in initSMSContentObserver.
		getContentResolver().registerContentObserver(Uri.parse(SMSContentObserver.SMS_URI_ALL), true, mSmsContentObserver);
	}

	// fills in the valid code read from an incoming SMS
	private void initSMSContentObserver() {
		mSmsContentObserver = new SMSContentObserver(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case SMSContentObserver.HANDLER_SET_VALIDEDITTEXT:
					// msg.obj carries the code as a String, and it replaces whatever the user
					// typed.
					edit_validCode.setText((String) msg.obj);
					break;
				default:
					break;
				}
			}
		}, context);
	}
	
	@Override
	protected void onDestroy() {
		// Removes the queued countdown step so it cannot touch the views after destruction; null
		// means the countdown had already finished.
		if (getValidCodeAgainRunnable != null) {
			handler.removeCallbacks(getValidCodeAgainRunnable);
		}

		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
		lbm.unregisterReceiver(taskEventReceiver);
		// Releases the receiver and the SMS observer registered in onCreate, both before
		// super.onDestroy.
		getContentResolver().unregisterContentObserver(mSmsContentObserver);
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
				checkInputAndValidValidCode();
				break;
			case R.id.text_getValidCodeAgain:
				getValidCode();
				break;
			default:
				break;
			}
		}
	};

	private void getValidCode() {
		TaskController taskController = TaskController.getInstance();
		// Requests a new code for the same number. The outcome arrives as ACTION_SEND_VALIDCODE
		// events handled by handleSendValidCodeAction.
		taskController.sendValidCode(this, userPhone);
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

	// events: 0 start, 2 success, 3 response code, 4 error, 5 end
	private void handleValidValidCodeAction(Intent intent) {
		int event = intent.getIntExtra(TaskController.EXTRA_EVENT, -1);

		switch (event) {
		case TaskController.EVENT_TASK_BEGIN:
			// Unlike the first screen, the dialog is created here without checking visibility.
			progressDialog = CustomDialog.progress(this, false, null);
			break;
		case TaskController.EVENT_TASK_SUCCEED:
			// Passes the number on and finishes this screen, so going back does not return to code
			// entry.
			SetUserPasswdActivity.start(this, userPhone);
			finish();
			break;
		case TaskController.EVENT_TASK_FAILED:
			ValidValidCodeResponse response = (ValidValidCodeResponse) intent
					.getSerializableExtra(TaskController.EXTRA_RESPONSE);
			String respCode = response.getRespCode();
			int resId = TaskController.getResIdByRespCode(respCode);
			toast(resId);
			break;
		case TaskController.EVENT_TASK_ERROR:
			int errorCode = intent.getIntExtra(TaskController.EXTRA_ERROR_CODE, TaskController.ERROR_CODE_UNKNOWN);
			// Reuses the resId declared in the failed case, because all cases of a Java switch
			// share one scope.
			resId = TaskController.getResIdByErrorCode(errorCode);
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

	private void handleSendValidCodeAction(Intent intent) {
		int event = intent.getIntExtra(TaskController.EXTRA_EVENT, -1);

		switch (event) {
		case TaskController.EVENT_TASK_BEGIN:
			progressDialog = CustomDialog.progress(this, false, null);
			break;
		case TaskController.EVENT_TASK_SUCCEED:
			toast(R.string.process_succeed);
			// A successful resend starts a fresh countdown from the full delay, which locks the
			// link again.
			getValidCodeAgainRunnable = new GetValidCodeAgainRunnable(
					GET_VALID_CODE_AGAIN_DELAY_SECONDS);
			handler.post(getValidCodeAgainRunnable);
			break;
		case TaskController.EVENT_TASK_FAILED:
			SendValidCodeResponse response = (SendValidCodeResponse) intent
					.getSerializableExtra(TaskController.EXTRA_RESPONSE);
			String respCode = response.getRespCode();
			int resId = TaskController.getResIdByRespCode(respCode);
			toast(resId);
			break;
		case TaskController.EVENT_TASK_ERROR:
			int errorCode = intent.getIntExtra(TaskController.EXTRA_ERROR_CODE, TaskController.ERROR_CODE_UNKNOWN);
			resId = TaskController.getResIdByErrorCode(errorCode);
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

	private void checkInputAndValidValidCode() {
		String validCode = edit_validCode.getText().toString();
		// Empty input shows the hint toast and sends nothing.
		if (TextUtils.isEmpty(validCode)) {
			toast(R.string.valid_code_hint);
		} else {
			TaskController taskController = TaskController.getInstance();
			taskController.validValidCode(this, userPhone, validCode);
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

	// counts down once per second before the valid code can be requested again
	class GetValidCodeAgainRunnable implements Runnable {

		/**
		 * Seconds still to wait, shown in the link text; each step keeps its own fixed value.
		 */
		private int seconds;

		private GetValidCodeAgainRunnable(int seconds) {
			this.seconds = seconds;
		}

		@Override
		public void run() {
			// Starting from 60, the step shows 60 and disables the link, then posts a step for 59
			// a second later, and so on down to 1. The step for 0 runs about 60 seconds after the
			// first, clears the field and re-enables the link.
			if (seconds > 0) {
				getValidCodeAgainRunnable = new GetValidCodeAgainRunnable(
						seconds - 1);
				// Posting a new instance instead of reposting this one keeps each step's count
				// fixed and lets onDestroy cancel the step stored in the field.
				handler.postDelayed(getValidCodeAgainRunnable, 1 * 1000);

				text_getValidCodeAgain.setText(getString(
						R.string.get_valid_code_again_later, seconds));
				text_getValidCodeAgain.setEnabled(false);
			} else {
				getValidCodeAgainRunnable = null;

				text_getValidCodeAgain.setText(R.string.get_valid_code);
				text_getValidCodeAgain.setEnabled(true);
			}
		}
	}

}
