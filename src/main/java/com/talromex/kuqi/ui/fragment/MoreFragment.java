/*
 * Builds the "more" menu screen and carries out its actions: account, sharing, update check, cache
 * clearing, language, about, and logout or exit. The local broadcast receiver is registered in
 * onCreate and removed in onDestroy. It sends TaskController logout, update-check and head-photo
 * events to handler methods, which may run before or after the view exists. Logout and exit first
 * set shouldRestart, then start an asynchronous logout and keep its serial id. Only broadcasts
 * carrying that id are acted on, and the end event either restarts or exits the app. The dialog
 * field holds the progress dialog opened on a begin event until the matching end event dismisses
 * it.
 */
package com.talromex.kuqi.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.talromex.kuqi.controller.TaskController;
import com.talromex.kuqi.controller.response.CheckUpdateResponse;
import com.talromex.kuqi.database.TempSongListDao;
import com.talromex.kuqi.ui.activity.AboutActivity;
import com.talromex.kuqi.ui.activity.AddCommentActivity;
import com.talromex.kuqi.ui.activity.LanguageActivity;
import com.talromex.kuqi.ui.activity.LoginActivity;
import com.talromex.kuqi.ui.activity.UserInfoActivity;
import com.talromex.kuqi.ui.view.CustomDialog;
import com.talromex.kuqi.utils.HeadPhotoUtils;
import com.talromex.kuqi.utils.LogUtils;
import com.talromex.kuqi.utils.SettingUtil;
import com.talromex.kuqi.utils.SystemUtils;
import com.talromex.kuqi.utils.ToastUtils;
import com.talromex.xj.koznak.R;

import java.io.File;
import java.util.List;

/**
 * Application's more fragment, and it contains some menu of
 * application functions.
 */
public class MoreFragment extends BaseFragment {
    /**
     * Links the login screen's result in onActivityResult to opening the comment screen
     * afterwards.
     */
    private static final int REQUEST_CODE_LOGIN_THEN_ADD_COMMENT = 0;

    private View mRootView;

    private ImageView image_photo;
    private TextView text_account;

    /**
     * Returned by controller.logout. It stays null until a logout starts, so logout broadcasts
     * that arrive earlier are ignored.
     */
    private String logoutTaskSerialId;
    /**
     * logout() sets this to true and shutdown() sets it to false before the task starts. It is
     * read when the task-end event arrives.
     */
    private boolean shouldRestart = false;
    /**
     * Shared by the logout and update-check flows. A second begin event replaces the reference, so
     * only the newest progress dialog gets dismissed.
     */
    private CustomDialog dialog;

    private BroadcastReceiver taskEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TaskController.ACTION_LOGOUT.equals(action)) {
                handleLogoutAction(intent);
            } else if (TaskController.ACTION_CHECK_UPDATE.equals(action)) {
                handleCheckUpdateAction(intent);
            } else if (TaskController.ACTION_HEAD_PHOTO_CHANGED.equals(action)) {
                handleHeadPhotoChangedAction(intent);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Register BroadcastReceiver
        IntentFilter filter = new IntentFilter();
        filter.addAction(TaskController.ACTION_LOGOUT);
        filter.addAction(TaskController.ACTION_CHECK_UPDATE);
        filter.addAction(TaskController.ACTION_HEAD_PHOTO_CHANGED);
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
        // The receiver stays registered for the fragment's whole lifetime, not just while its view
        // exists, so handlers can run before onViewCreated.
        manager.registerReceiver(taskEventReceiver, filter);
    }

    /**
     * handle logout broadcast
     */
    private void handleLogoutAction(Intent intent) {
        String serialId = intent.getStringExtra(TaskController.EXTRA_SERIAL_ID);
        // Logout broadcasts whose serial id differs from the one this fragment started are
        // dropped.
        if (logoutTaskSerialId != null && logoutTaskSerialId.equals(serialId)) {
            // A missing event extra defaults to the error code, which matches no case here, so
            // nothing happens.
            int event = intent.getIntExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_ERROR);
            switch (event) {
                case TaskController.EVENT_TASK_BEGIN:
                    dialog = CustomDialog.progress(getActivity(), false, null);
                    break;
                case TaskController.EVENT_TASK_END:
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    // For example, choosing logout sets this to true: the activity is finished and
                    // the app restarts. Choosing exit sets it to false and the process exits.
                    if (shouldRestart) {
                        // finish current activity
                        getActivity().finish();
                        SystemUtils.restart(getActivity());
                    } else {
                        // Exit directly.
                        SystemUtils.exit0(getActivity());
                    }
            }
        }
    }

    private void askLogout() {
        CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
        builder.setTitle(R.string.exit);
        builder.setItems(R.array.logout_types,
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 leads to shutdown and index 1 to logout, so the order of
                        // R.array.logout_types must match these cases.
                        switch (which) {
                            case 0:
                                shutdown();
                                break;
                            case 1:
                                logout();
                                break;
                        }
                    }
                });
        CustomDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * handle change headphoto action
     */
    private void handleHeadPhotoChangedAction(Intent intent) {
        loadHeadPhoto();
    }

    /**
     * load user's headphoto
     */
    private void loadHeadPhoto() {
        // image_photo is null until onViewCreated runs. A head-photo broadcast that arrives
        // earlier is ignored here, and onViewCreated loads the photo later.
        if (image_photo != null) {
            TaskController controller = TaskController.getInstance();
            String username = controller.getUsername();
            File file = HeadPhotoUtils.getHeadPhotoFile(username);
            // With no stored file the image is left as it is. A file that cannot be decoded falls
            // back to the default drawable.
            if (file != null && file.exists()) {
                Bitmap photo = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (photo != null) {
                    image_photo.setImageBitmap(photo);
                } else {
                    image_photo.setImageResource(R.drawable.ic_photo_default);
                }
            }
        }
    }

    /**
     * handle check update broadcast
     */
    private void handleCheckUpdateAction(Intent intent) {
        // A missing event extra defaults to the error code, so the failure toast is shown.
        int event = intent.getIntExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_ERROR);
        switch (event) {
            case TaskController.EVENT_TASK_BEGIN:
                dialog = CustomDialog.progress(getActivity(), false, null);
                break;
            case TaskController.EVENT_TASK_END:
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                break;
            case TaskController.EVENT_TASK_ERROR:
                toast(R.string.process_failed);
                break;
            case TaskController.EVENT_TASK_SUCCEED:
                CheckUpdateResponse response = (CheckUpdateResponse) intent
                        .getSerializableExtra(TaskController.EXTRA_RESPONSE);
                try {
                    // The file version must be a plain integer and is compared with the app's
                    // version code. For example, "12" against version code 11 opens the download
                    // dialog. "1.2", a null version or a null response throws, and the catch shows
                    // the failure toast.
                    int majorVersion = Integer.valueOf(response.getFileVersion());
                    if (majorVersion > SystemUtils.getAppVersionCode(getActivity())) {
                        showNewVersionDialog(getActivity(), response.getDownloadUrl());
                    } else {
                        toast(R.string.has_no_new_version);
                    }
                } catch (Exception e) {
                    LogUtils.w("Check update failed.", e);
                    toast(R.string.process_failed);
                }
                break;
        }
    }

    public static void showNewVersionDialog(final Activity context,
            final String uriString) {
        // Without an activity, or with one that is finishing, no dialog is built and the method
        // returns quietly.
        if (context == null || context.isFinishing()) {
            return;
        }
        CustomDialog.Builder builder = new CustomDialog.Builder(context);
        builder.setTitle(R.string.check_update);
        builder.setMessage(R.string.has_new_version);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
                // The intent is resolved before it is started, so a device with nothing that can
                // open the URI gets a toast instead of an ActivityNotFoundException.
                if (isActivityIntentAvailable(context, intent)) {
                    context.startActivity(intent);
                } else {
                    ToastUtils.show(context, R.string.process_failed,
                            Toast.LENGTH_LONG);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        CustomDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Check whether there is an application can handle the input intent on the
     * device. Return true if there is an application can handle the intent,
     * otherwise return false.
     */
    public static boolean isActivityIntentAvailable(Context context, Intent intent) {
        final PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
        // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, the same set
        // startActivity considers for an implicit intent. Any match returns true.
        return list.size() > 0;
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
        // Pairs with the registration in onCreate, so no events reach this fragment after it is
        // destroyed.
        manager.unregisterReceiver(taskEventReceiver);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.more_fragment, container, false);
        return mRootView;
    }

    @Override
    public void onResume() {
        // Runs each time the fragment returns to the foreground, so the label changes right after
        // a login elsewhere. text_account is set in onViewCreated, which comes before onResume.
        if (TaskController.getInstance().isLoggedIn()) {
            text_account.setText(R.string.user_info);
        } else {
            text_account.setText(R.string.login);
        }
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Views are looked up and wired before super.onViewCreated, which then applies the locale
        // font to the whole tree.
        image_photo = (ImageView) view.findViewById(R.id.image_photo);
        text_account = (TextView) view.findViewById(R.id.text_account);
        view.findViewById(R.id.layout_userInfo).setOnClickListener(onClickListener);
        view.findViewById(R.id.text_shareApp).setOnClickListener(onClickListener);
        view.findViewById(R.id.text_shareApp).setOnClickListener(onClickListener);
        view.findViewById(R.id.text_checkUpdate).setOnClickListener(onClickListener);
        view.findViewById(R.id.text_about).setOnClickListener(onClickListener);
        view.findViewById(R.id.text_addComment).setOnClickListener(onClickListener);
        view.findViewById(R.id.text_language).setOnClickListener(onClickListener);
        view.findViewById(R.id.button_logout).setOnClickListener(onClickListener);
        view.findViewById(R.id.text_clearCache).setOnClickListener(onClickListener);

        // Shows the stored photo at first display. Later changes come through the head-photo
        // broadcast.
        loadHeadPhoto();

        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * logout method
     */
    private void logout() {
        // The saved password is removed in both branches, before the login state is checked.
        SettingUtil.removeLoginInfoPassword(getActivity());
        TaskController controller = TaskController.getInstance();
        if (controller.isLoggedIn()) {
            shouldRestart = true;
            // When logged in, the restart waits for the logout task's end broadcast. When not
            // logged in, the app restarts at once.
            logoutTaskSerialId = controller.logout(getActivity());
        } else {
            SystemUtils.restart(getActivity());
        }
    }

    /**
     * exit method
     */
    private void shutdown() {
        // The temporary song table is dropped before any logout, whether or not the user is logged
        // in.
        TempSongListDao tsld = new TempSongListDao(getActivity());
        tsld.deleteTable();
        TaskController controller = TaskController.getInstance();
        if (controller.isLoggedIn()) {
            shouldRestart = false;
            // shouldRestart is false, so the end broadcast for this serial id exits the app
            // instead of restarting it.
            logoutTaskSerialId = controller.logout(getActivity());
        } else {
            SystemUtils.exit0(getActivity());
        }
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.layout_userInfo:
                    TaskController controller = TaskController.getInstance();
                    if (controller.isLoggedIn()) {
                        Intent intent = new Intent(getActivity(), UserInfoActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        startActivity(intent);
                    }
                    break;
                case R.id.text_shareApp:
                    // An empty receiver number gives a bare "smsto:" URI, so the user picks the
                    // recipient in the messaging app.
                    startSendSMSActivity(getActivity(), "", getActivity().getString(R.string.invite_sentence));
                    break;
                case R.id.text_checkUpdate:
                    // Progress and the result arrive as update-check broadcasts, which
                    // handleCheckUpdateAction processes.
                    TaskController.getInstance().checkUpdate(getActivity());
                    break;
                case R.id.text_clearCache:
                    askClearCache();
                    break;
                case R.id.text_addComment:
                    if (TaskController.getInstance().isLoggedIn()) {
                        Intent intent = new Intent(getActivity(), AddCommentActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        // Login is started for a result. onActivityResult opens the comment screen
                        // only if the login returns RESULT_OK.
                        startActivityForResult(intent, REQUEST_CODE_LOGIN_THEN_ADD_COMMENT);
                    }
                    break;
                case R.id.text_language:
                    Intent intent = new Intent(getActivity(), LanguageActivity.class);
                    startActivity(intent);
                    break;
                case R.id.text_about:
                    intent = new Intent(getActivity(), AboutActivity.class);
                    startActivity(intent);
                    break;
                case R.id.button_logout:
                    // A logged-in user chooses between exit and logout. Otherwise shutdown runs
                    // directly and the app exits.
                    controller = TaskController.getInstance();
                    if (controller.isLoggedIn()) {
                        askLogout();
                    } else {
                        shutdown();
                    }
                    break;
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, such as a cancelled login, does nothing.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_LOGIN_THEN_ADD_COMMENT:
                    Intent intent = new Intent(getActivity(), AddCommentActivity.class);
                    startActivity(intent);
                    break;
            }
        }
    }

    /**
     * Ask whether to clear the image disc cache
     */
    private void askClearCache() {
        CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
        builder.setTitle(R.string.tip);
        builder.setMessage(R.string.clear_cache_confirm);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The image loader's disc cache is cleared inside the click handler,
                        // before the success toast is shown.
                        ImageLoader.getInstance().getDiscCache().clear();
                        toast(R.string.process_succeed);
                    }
                });
        builder.setNegativeButton(R.string.cancel, null);
        CustomDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Start sms sender to send sms to user
     */
    public static void startSendSMSActivity(Context context, String receiverNumber, String smsText) {
        // The message text goes in the "sms_body" extra. The URI carries only the recipient
        // number.
        Uri smsToUri = Uri.parse("smsto:" + receiverNumber);
        Intent mIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);
        mIntent.putExtra("sms_body", smsText);
        // As with the update link, a device with no messaging app gets a toast, not a crash.
        if (isActivityIntentAvailable(context, mIntent)) {
            context.startActivity(mIntent);
        } else {
            ToastUtils.show(context, R.string.process_failed, Toast.LENGTH_LONG);
        }
    }

}
