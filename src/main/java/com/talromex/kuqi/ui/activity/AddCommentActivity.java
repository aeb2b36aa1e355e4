/*
 * Lets the user type a comment and submit it through TaskController.addComment. It then reacts to
 * the task's progress broadcasts rather than to a return value. A LocalBroadcastManager receiver
 * for ACTION_ADD_COMMENT is registered in onCreate and removed in onDestroy, so events keep
 * arriving while the activity is paused. A begin event shows a progress dialog and an end event
 * dismisses it. Success shows a toast and finishes, while failure or error shows a mapped message.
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
import com.talromex.kuqi.controller.response.AddCommentResponse;
import com.talromex.kuqi.ui.view.CustomDialog;
import com.talromex.kuqi.utils.UmengUtils;
import com.talromex.xj.koznak.R;

public class AddCommentActivity extends BaseActivity {
    private EditText edit_commentContent;
    /**
     * The dialog is replaced at every begin event and dismissed at the end event. It stays null if
     * an end event arrives with no begin before it, which the null check in the end case allows
     * for.
     */
    private CustomDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_comment_activity);
        edit_commentContent = (EditText) findViewById(R.id.edit_commentContent);
        findViewById(R.id.title_bar_back).setOnClickListener(onClickListener);
        findViewById(R.id.button_add).setOnClickListener(onClickListener);
        registerTaskEventReceiver();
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

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy stops late task broadcasts from reaching a
        // destroyed activity.
        unregisterTaskEventReceiver();
        super.onDestroy();
    }

    private void registerTaskEventReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(TaskController.ACTION_ADD_COMMENT);
        LocalBroadcastManager localBroadcastMan = LocalBroadcastManager.getInstance(this);
        localBroadcastMan.registerReceiver(taskEventReceiver, intentFilter);
    }

    private void unregisterTaskEventReceiver() {
        LocalBroadcastManager localBroadcastMan = LocalBroadcastManager.getInstance(this);
        localBroadcastMan.unregisterReceiver(taskEventReceiver);
    }

    private BroadcastReceiver taskEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TaskController.ACTION_ADD_COMMENT.equals(action)) {
                handleAddCommentAction(intent);
            }
        }
    };

    private void handleAddCommentAction(Intent intent) {
        // Events: 0 start, 2 succeed, 3 failed, 4 error, 5 end.
        int event = intent.getIntExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_ERROR);
        // An intent without the event extra defaults to EVENT_TASK_ERROR. It then reaches
        // handleAddCommentError, which falls back to ERROR_CODE_UNKNOWN unless an error code is
        // present.
        switch (event) {
            case TaskController.EVENT_TASK_BEGIN:
                progressDialog = CustomDialog.progress(this, false, null);
                break;
            case TaskController.EVENT_TASK_END:
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                break;
            case TaskController.EVENT_TASK_SUCCEED:
                toast(R.string.process_succeed);
                // finish only schedules destruction, so a later end event still reaches this
                // receiver and dismisses the progress dialog.
                finish();
                break;
            case TaskController.EVENT_TASK_FAILED:
                handleAddCommentFailed(intent);
                break;
            case TaskController.EVENT_TASK_ERROR:
                handleAddCommentError(intent);
                break;
        }
    }

    /**
     * Handle when an error occurred while adding comment.
     */
    private void handleAddCommentError(Intent intent) {
        int error_code = intent.getIntExtra(TaskController.EXTRA_ERROR_CODE, TaskController.ERROR_CODE_UNKNOWN);
        // Error events carry an integer code, which TaskController maps to the string resource
        // shown as a toast.
        int resId = TaskController.getResIdByErrorCode(error_code);
        toast(resId);
    }

    /**
     * Handle when add comment failed.
     */
    private void handleAddCommentFailed(Intent intent) {
        // The response extra is cast and read without a null check, so failed events rely on
        // carrying an AddCommentResponse under EXTRA_RESPONSE.
        AddCommentResponse response = (AddCommentResponse) intent.getSerializableExtra(TaskController.EXTRA_RESPONSE);
        String respCode = response.getRespCode();
        int resId = TaskController.getResIdByRespCode(respCode);
        toast(resId);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.title_bar_back:
                    finish();
                    break;
                case R.id.button_add:
                    checkInputAndAddComment();
                    break;
            }
        }
    };

    private void checkInputAndAddComment() {
        String commentContent = edit_commentContent.getText().toString();
        // Only null or zero-length text is rejected with the hint toast. Text made only of spaces
        // passes and is submitted.
        if (TextUtils.isEmpty(commentContent)) {
            toast(R.string.comment_hint);
        } else {
            TaskController controller = TaskController.getInstance();
            // The call returns no result. The outcome arrives later as ACTION_ADD_COMMENT
            // broadcasts to taskEventReceiver.
            controller.addComment(this, commentContent);
        }
    }
}
