/*
 * Shows the account screen. The username comes straight from TaskController, and sex, email and
 * subscription state come from an async user-info request. Results of the get-info, modify-info,
 * order and destroy requests all arrive as local broadcasts on one receiver, each routed to its
 * own handler. Each handler switches on the "EXTRA_EVENT" integer: one event shows a shared
 * progress dialog, another dismisses it, and the others apply a result or show a toast. The
 * order/destroy button either prompts for a verification code first, with the outcome routed back
 * through onActivityResult by request code, or acts at once. Order and destroy successes update
 * both `orderType` and TaskController. The head photo is read from a file on every resume.
 */
package com.talromex.kuqi.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.talromex.kuqi.config.PriceConfig;
import com.talromex.kuqi.controller.TaskController;
import com.talromex.kuqi.controller.response.DestroyResponse;
import com.talromex.kuqi.controller.response.GetUserInfoResponse;
import com.talromex.kuqi.controller.response.OrderResponse;
import com.talromex.kuqi.ui.view.CustomDialog;
import com.talromex.kuqi.ui.view.SongMenuDialog;
import com.talromex.kuqi.utils.HeadPhotoUtils;
import com.talromex.kuqi.utils.UmengUtils;
import com.talromex.xj.koznak.R;

import java.io.File;

public class UserInfoActivity extends BaseActivity {

    /**
     * The two request codes tell onActivityResult whether the verification prompt was opened to
     * order or to cancel an order.
     */
    private static final int REQUEST_CODE_ORDER = 0;

    private static final int REQUEST_CODE_DESTROY = 1;

    private ImageView image_photo;
    private TextView text_username;
    private TextView text_sex;
    private EditText edit_email;
    private TextView text_modifyPassword;
    private Button button_orderDestroy;

    private CustomDialog dialog;

    /**
     * `sex`, `email` and `orderType` are copied from the last successful user-info response. Until
     * one arrives they keep their defaults: 0, null and 0. The button then offers to order, and
     * the edit screen would receive a null email.
     */
    private int sex;
    private String email;
    private int orderType;

    /**
     * Actions are matched as literal strings, so they must stay identical to the strings added to
     * the filter in onCreate.
     */
    private BroadcastReceiver taskEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.talromex.mway.xjmusic.ACTION_GET_USER_INFO".equals(action)) {
                handleGetUserInfoAction(intent);
            } else if ("com.talromex.mway.xjmusic.ACTION_MODIFY_USER_INFO".equals(action)) {
                handleModifyUserInfoAction(intent);
            } else if ("com.talromex.mway.xjmusic.ACTION_ORDER".equals(action)) {
                handlerOrderAction(intent);
            } else if ("com.talromex.mway.xjmusic.ACTION_DESTROY".equals(action)) {
                handlerDestroyAction(intent);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_info_activity);

        image_photo = (ImageView) findViewById(R.id.image_photo);
        text_username = (TextView) findViewById(R.id.text_username);
        text_sex = (TextView) findViewById(R.id.text_sex);
        edit_email = (EditText) findViewById(R.id.edit_email);
        text_modifyPassword = (TextView) findViewById(R.id.text_modifyPassword);
        button_orderDestroy = (Button) findViewById(R.id.button_orderDestroy);

        // The email field only displays the address. Editing goes through UserInfoEditActivity.
        edit_email.setEnabled(false);

        TaskController taskController = TaskController.getInstance();
        String username = taskController.getUsername();
        text_username.setText(username);

        text_modifyPassword.setOnClickListener(onClickListener);
        button_orderDestroy.setOnClickListener(onClickListener);

        findViewById(R.id.title_bar_back).setOnClickListener(onClickListener);
        findViewById(R.id.button_edit).setOnClickListener(onClickListener);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.talromex.mway.xjmusic.ACTION_GET_USER_INFO");
        filter.addAction("com.talromex.mway.xjmusic.ACTION_MODIFY_USER_INFO");
        filter.addAction("com.talromex.mway.xjmusic.ACTION_ORDER");
        filter.addAction("com.talromex.mway.xjmusic.ACTION_DESTROY");
        LocalBroadcastManager localBroadcastManager =
                LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(taskEventReceiver, filter);

        TaskController taskController2 = TaskController.getInstance();
        // The receiver is registered before this request is sent, so none of the request's
        // broadcasts can arrive before something is listening.
        taskController2.getUserInfo(this);
    }

    @Override
    protected void onResume() {
        // The photo file is read again on every resume, so a photo changed on another screen shows
        // up on return.
        loadHeadPhoto();
        super.onResume();
        UmengUtils.onResume(UserInfoActivity.this);
    }

    private void loadHeadPhoto() {
        if (image_photo == null) {
            return;
        }

        TaskController taskController = TaskController.getInstance();
        String username = taskController.getUsername();
        File file = HeadPhotoUtils.getHeadPhotoFile(username);
        // If no photo file exists, the image view keeps whatever it already shows. Only a file
        // that exists but fails to decode falls back to the default drawable.
        if (file == null || !file.exists()) {
            return;
        }

        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap != null) {
            image_photo.setImageBitmap(bitmap);
        } else {
            image_photo.setImageResource(R.drawable.ic_photo_default);
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager localBroadcastManager =
                LocalBroadcastManager.getInstance(this);
        localBroadcastManager.unregisterReceiver(taskEventReceiver);
        super.onDestroy();
    }

    private void handleGetUserInfoAction(Intent intent) {
        // A missing event defaults to 4. That takes the same path as case 4: an error toast, then
        // the screen closes.
        int event = intent.getIntExtra("EXTRA_EVENT", 4);
        switch (event) {
            case 0:
                // The progress dialog is kept in the `dialog` field so that a later event 5 can
                // dismiss it. Another event 0 replaces the reference.
                dialog = CustomDialog.progress(this, false, null);
                break;
            case 2: {
                GetUserInfoResponse response = (GetUserInfoResponse) intent
                        .getSerializableExtra("EXTRA_RESPONSE");
                handleGetUserInfoSucceed(response);
                break;
            }
            case 3: {
                GetUserInfoResponse response = (GetUserInfoResponse) intent
                        .getSerializableExtra("EXTRA_RESPONSE");
                String respCode = response.getRespCode();
                int resId = TaskController.getResIdByRespCode(respCode);
                toast(resId);
                // A response failure always shows its mapped message. The screen stays open only
                // when the response code is "006".
                if (!"006".equals(respCode)) {
                    finish();
                }
                break;
            }
            case 4: {
                // A missing error code is passed on as -1 to TaskController's lookup.
                int erroCode = intent.getIntExtra("EXTRA_ERROR_CODE", -1);
                int resId = TaskController.getResIdByErrorCode(erroCode);
                toast(resId);
                finish();
                break;
            }
            case 5:
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                break;
        }
    }

    protected void handlerOrderAction(Intent intent) {
        // Here a missing event defaults to -1, which matches no case and is ignored. In
        // handleGetUserInfoAction a missing event closes the screen instead.
        int event = intent.getIntExtra("EXTRA_EVENT", -1);
        switch (event) {
            case 0:
                dialog = CustomDialog.progress(this, false, null);
                break;
            case 2:
                toast(R.string.process_succeed);
                // On success the label switches to the cancel-order text and `orderType` becomes
                // 1. The value is also stored in TaskController for other screens to read.
                button_orderDestroy.setText(R.string.destroy_order);
                orderType = 1;
                TaskController taskController = TaskController.getInstance();
                taskController.setOrderType(orderType);
                break;
            case 3: {
                OrderResponse response = (OrderResponse) intent
                        .getSerializableExtra("EXTRA_RESPONSE");
                String respCode = response.getRespCode();
                int resId = TaskController.getResIdByRespCode(respCode);
                toast(resId);
                break;
            }
            case 4: {
                int erroCode = intent.getIntExtra("EXTRA_ERROR_CODE", -1);
                int resId = TaskController.getResIdByErrorCode(erroCode);
                toast(resId);
                break;
            }
            case 5:
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                break;
        }
    }

    protected void handlerDestroyAction(Intent intent) {
        int event = intent.getIntExtra("EXTRA_EVENT", -1);
        switch (event) {
            case 0:
                dialog = CustomDialog.progress(this, false, null);
                break;
            case 2:
                toast(R.string.process_succeed);
                // This mirrors the order success: the label switches back to the order text, and
                // `orderType` becomes 0 both here and in TaskController.
                button_orderDestroy.setText(R.string.order);
                orderType = 0;
                TaskController taskController = TaskController.getInstance();
                taskController.setOrderType(orderType);
                break;
            case 3: {
                DestroyResponse response = (DestroyResponse) intent
                        .getSerializableExtra("EXTRA_RESPONSE");
                String respCode = response.getRespCode();
                int resId = TaskController.getResIdByRespCode(respCode);
                toast(resId);
                break;
            }
            case 4: {
                int erroCode = intent.getIntExtra("EXTRA_ERROR_CODE", -1);
                int resId = TaskController.getResIdByErrorCode(erroCode);
                toast(resId);
                break;
            }
            case 5:
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                break;
        }
    }

    private void handleModifyUserInfoAction(Intent intent) {
        // Only event 2 does anything: it fetches the user info again so the edited values appear.
        // Every other event, including a missing one (which defaults to 4), is ignored.
        int event = intent.getIntExtra("EXTRA_EVENT", 4);
        switch (event) {
            case 2:
                TaskController taskController = TaskController.getInstance();
                taskController.getUserInfo(this);
                break;
        }
    }

    private void handleGetUserInfoSucceed(GetUserInfoResponse response) {
        sex = response.getSex();
        email = response.getEmail();
        orderType = response.getOrderType();

        // Only the value 1 shows the male label. Any other value, including the default 0, shows
        // female.
        switch (sex) {
            case 1:
                text_sex.setText(R.string.male);
                break;
            default:
                text_sex.setText(R.string.female);

        }
        edit_email.setText(email);

        // The label names the action the button will take: cancel when the user already has an
        // order, order otherwise.
        if (isOrderUser()) {
            button_orderDestroy.setText(R.string.destroy_order);
        } else {
            button_orderDestroy.setText(R.string.order);
        }

    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.button_orderDestroy:
                    TaskController taskController = TaskController.getInstance();
                    // If verification has not yet succeeded, the user is first sent to the code
                    // prompt with the request code for the intended action. Otherwise ordering
                    // still goes through the price confirmation, while cancelling starts at once.
                    boolean butSucceed = taskController.isValidCodeSucceed();

                    if (!butSucceed) {
                        if (isOrderUser()) {
                            SongMenuDialog.askValidCode(UserInfoActivity.this, REQUEST_CODE_DESTROY);
                        } else {
                            SongMenuDialog.askValidCode(UserInfoActivity.this, REQUEST_CODE_ORDER);
                        }
                    } else {
                        if (isOrderUser()) {
                            taskController.destroy(UserInfoActivity.this);
                        } else {
                            askOrderConfirm();
                        }
                    }
                    break;

                case R.id.title_bar_back:
                    finish();
                    break;

                case R.id.button_edit:
                    modifyUserInfo();
                    break;

                case R.id.text_modifyPassword: {
                    Intent intent = new Intent(UserInfoActivity.this, ModifyPasswordActivity.class);
                    startActivity(intent);
                    break;
                }
            }
        }
    };

    private void askOrderConfirm() {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle(R.string.tip);
        // The confirmation text inserts the price from PriceConfig into the `order_confirm` format
        // string.
        String message = getString(R.string.order_confirm, PriceConfig.getOrderPrice());
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                TaskController taskController = TaskController.getInstance();
                // The order request is sent only from the positive button. The cancel button has
                // no listener, so it sends nothing.
                taskController.order(UserInfoActivity.this);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        CustomDialog dialog = builder.create();
        // Touching outside the dialog does not dismiss it, so the user must choose one of the two
        // buttons.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Any result other than RESULT_OK starts nothing, for example when the user backs out of
        // the code prompt. After the code prompt, ordering still asks to confirm the price.
        if (resultCode == Activity.RESULT_OK) {
            TaskController taskController = TaskController.getInstance();
            switch (requestCode) {
                case REQUEST_CODE_ORDER:
                    askOrderConfirm();
                    break;

                case REQUEST_CODE_DESTROY:
                    // After the code prompt, cancelling the order needs no further confirmation,
                    // just as on the button path once verification has succeeded.
                    taskController.destroy(this);
                    break;
            }
        }
    }

    private boolean isOrderUser() {
        // Only an order type of 1 counts as having an order. Any other value is treated as no
        // order.
        return orderType == 1;
    }

    private void modifyUserInfo() {
        // The edit screen receives the cached `sex` and `email`. This screen fetches the info
        // again only when an ACTION_MODIFY_USER_INFO broadcast carries event 2.
        UserInfoEditActivity.start(this, sex, email);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This matches the UmengUtils.onResume call in onResume, keeping the analytics session
        // calls paired.
        UmengUtils.onPause(UserInfoActivity.this);
    }
}
