/*
 * First registration step: collects a phone number, opens GetValidCodeActivity for a result, and
 * on RESULT_OK starts RegisterStep2Activity with the number as the "phone" extra. It also listens
 * for ACTION_REGISTER local broadcasts and closes itself when a registration task succeeds.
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
import com.talromex.kuqi.controller.response.RegisterResponse;
import com.talromex.kuqi.ui.view.CustomDialog;
import com.talromex.kuqi.utils.UmengUtils;
import com.talromex.xj.koznak.R;

public class RegisterActivity extends BaseActivity {

	/**
	 * Passed to GetValidCodeActivity; onActivityResult looks only at the result code, not at this
	 * value.
	 */
	private static final int REQUEST_VERIFY = 0;

	private EditText edit_userPhone;

	private CustomDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.register_activity);

		findViews();

		setListeners();

		/**
		 * 注册广播接收器
		 */
		IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction(TaskController.ACTION_REGISTER);

		// Unregistered in onDestroy, so events arrive only while this activity exists.
		LocalBroadcastManager.getInstance(this).registerReceiver(taskEventReceiver,
				intentFilter);

	}

	private void findViews() {

		edit_userPhone = (EditText) findViewById(R.id.edit_userPhone);

	}

	private void setListeners() {

		findViewById(R.id.button_register).setOnClickListener(onClickListener);

		findViewById(R.id.title_bar_back).setOnClickListener(onClickListener);

	}

	@Override
	protected void onDestroy() {

		LocalBroadcastManager.getInstance(this).unregisterReceiver(taskEventReceiver);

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

	/**
	 * Acts only on EVENT_TASK_SUCCEED; a broadcast without the event extra defaults to
	 * EVENT_TASK_BEGIN and is ignored.
	 */
	private BroadcastReceiver taskEventReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (TaskController.ACTION_REGISTER.equals(action)) {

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

	private void handleRegisterError(Intent intent) {

		// A missing error code falls back to ERROR_CODE_UNKNOWN before mapping to a string
		// resource.
		int errorCode = intent.getIntExtra(TaskController.EXTRA_ERROR_CODE, TaskController.ERROR_CODE_UNKNOWN);

		int resId = TaskController.getResIdByErrorCode(errorCode);

		toast(resId);

	}

	private void handleRegisterFailed(Intent intent) {

		// The response extra must be present, since getRespCode is called on it without a check.
		RegisterResponse response = (RegisterResponse) intent
				.getSerializableExtra(TaskController.EXTRA_RESPONSE);

		String respCode = response.getRespCode();

		int resId = TaskController.getResIdByRespCode(respCode);

		toast(resId);

	}

	private void checkInputAndRegister() {

		String userPhone = edit_userPhone.getText().toString();

		// An empty field only shows the hint toast; no other format check is made here.
		if (TextUtils.isEmpty(userPhone)) {

			toast(R.string.user_phone_hint);

		} else {
			GetValidCodeActivity.startForResult(this, REQUEST_VERIFY, userPhone);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only RESULT_OK acts; any other result leaves the screen as it is.
		switch (resultCode) {

			case RESULT_OK:    //验证码正确

				// The number is read again from the field, not kept from checkInputAndRegister, so
				// the text now in the field is what step two gets.
				String userPhone = edit_userPhone.getText().toString();

				Intent intent=new Intent(RegisterActivity.this,RegisterStep2Activity.class);
				intent.putExtra("phone",userPhone);
				startActivity(intent);

				break;

			default:
				break;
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
