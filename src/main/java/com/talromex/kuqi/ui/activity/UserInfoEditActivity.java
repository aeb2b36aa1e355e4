/*
 * Edits the signed-in user's sex, email and head photo, starting from the sex and email passed as
 * intent extras. Edits set flags, and Save either sends a modify request through TaskController
 * or, for a photo-only change, saves the photo locally and finishes. Request progress comes back
 * as local broadcasts on ACTION_MODIFY_USER_INFO, and the handler needs SUCCEED to arrive before
 * END to close the screen. A picked or cropped photo waits in the ImageView's tag as a
 * BitmapDrawable until it is saved, and a camera shot goes camera, then crop, then result.
 */
package com.talromex.kuqi.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.talromex.kuqi.adapter.TextWatchAdapter;
import com.talromex.kuqi.controller.TaskController;
import com.talromex.kuqi.controller.response.ModifyUserInfoResponse;
import com.talromex.kuqi.ui.view.CustomDialog;
import com.talromex.kuqi.utils.DisplayUtils;
import com.talromex.kuqi.utils.HeadPhotoUtils;
import com.talromex.kuqi.utils.LogUtils;
import com.talromex.kuqi.utils.SDCardUtils;
import com.talromex.kuqi.utils.UmengUtils;
import com.talromex.xj.koznak.R;

import java.io.File;

public class UserInfoEditActivity extends BaseActivity {

    /**
     * Request codes for onActivityResult: REQUEST_CAMERA leads to a crop whose result returns
     * under PHOTO_CROPED_WITH_DATA, while gallery picks return under PHOTO_PICKED_WITH_DATA.
     */
    private static final int REQUEST_CAMERA = 0;
    private static final int PHOTO_PICKED_WITH_DATA = 3021;
    private static final int PHOTO_CROPED_WITH_DATA = 3022;

    /**
     * Camera output file, set in takePhoto and read when REQUEST_CAMERA returns; it is also
     * written in onSaveInstanceState.
     */
    private String mPhotoPath;
    /**
     * True once a picked or cropped bitmap is in image_photo's tag; savePhoto reads that tag, so
     * this flag must only be set after the tag is.
     */
    private boolean hasPhotoToSave = false;

    /**
     * 1 means male and any other value is shown as female; the value from the intent is kept
     * unchanged until the user picks in selectSex.
     */
    private int sex;
    /**
     * Set by email edits and by the sex dialog; when true, Save sends a server request instead of
     * finishing locally.
     */
    private boolean isModified = false;
    /**
     * Set on EVENT_TASK_SUCCEED and checked on EVENT_TASK_END, which then closes the screen.
     */
    private boolean isModifiedSucceed = false;
    private ImageView image_photo;
    private EditText edit_email;
    private TextView text_sex;
    private View layout_sex;
    /**
     * Progress dialog shown on EVENT_TASK_BEGIN and dismissed on EVENT_TASK_END.
     */
    private CustomDialog dialog;

    /**
     * Opens the editor with the current values; onCreate reads sex and email back under the same
     * keys.
     */
    public static void start(Context context, int sex, String email) {
        Intent intent = new Intent(context, UserInfoEditActivity.class);
        intent.putExtra("sex", sex);
        intent.putExtra("email", email);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_info_edit_activity);
        // The camera may outlive this instance; its photo path comes back with the saved state.
        if (savedInstanceState != null)
            mPhotoPath = savedInstanceState.getString("photoPath");

        layout_sex = findViewById(R.id.layout_sex);
        image_photo = (ImageView) findViewById(R.id.image_photo);
        text_sex = (TextView) findViewById(R.id.text_sex);
        edit_email = (EditText) findViewById(R.id.edit_email);

        layout_sex.setOnClickListener(onClickListener);
        findViewById(R.id.title_bar_back).setOnClickListener(onClickListener);
        findViewById(R.id.layout_photo).setOnClickListener(onClickListener);
        findViewById(R.id.button_save).setOnClickListener(onClickListener);

        Intent intent = getIntent();
        sex = intent.getIntExtra("sex", 0);
        String email = intent.getStringExtra("email");

        // Example: sex 2 from the intent shows the female text, while the field stays 2 unless the
        // sex dialog changes it.
        switch (sex) {
            case 1:
                text_sex.setText(R.string.male);
                break;
            default:
                text_sex.setText(R.string.female);
                break;
        }

        edit_email.setText(email);

        // The watcher is added after the initial setText, so loading the email does not mark the
        // form modified; any later keystroke does.
        TextWatchAdapter textWatcher = new TextWatchAdapter() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                isModified = true;
            }
        };
        edit_email.addTextChangedListener(textWatcher);

        IntentFilter filter = new IntentFilter();
        filter.addAction(TaskController.ACTION_MODIFY_USER_INFO);
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        // Registered here and unregistered in onDestroy, so results update the activity only while
        // it exists.
        manager.registerReceiver(taskEventReceiver, filter);

        TaskController controller = TaskController.getInstance();
        // This screen only listens for ACTION_MODIFY_USER_INFO, so it does not handle the reply to
        // this request itself.
        controller.getUserInfo(this);

        loadHeadPhoto();
        // Starts with no pending changes, so pressing Save without edits just toasts and finishes.
        hasPhotoToSave = false;
        isModified = false;
    }

    /**
     * Shows the stored head photo for the current user. If the file is missing, the layout's image
     * is left as it is; if decoding returns null, the default drawable is used.
     */
    private void loadHeadPhoto() {
        if (image_photo != null) {
            String username = TaskController.getInstance().getUsername();
            File file = HeadPhotoUtils.getHeadPhotoFile(username);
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

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("photoPath", mPhotoPath);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        manager.unregisterReceiver(taskEventReceiver);
        super.onDestroy();
    }

    private BroadcastReceiver taskEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TaskController.ACTION_MODIFY_USER_INFO.equals(action)) {
                handleModifyUserInfoAction(intent);
            }
        }
    };

    private void handleModifyUserInfoAction(Intent intent) {
        // A missing event extra is treated as an error and shows the matching toast.
        int event = intent.getIntExtra(TaskController.EXTRA_EVENT, TaskController.EVENT_TASK_ERROR);
        switch (event) {
            case TaskController.EVENT_TASK_BEGIN:
                dialog = CustomDialog.progress(this, false, null);
                break;
            case TaskController.EVENT_TASK_SUCCEED:
                toast(R.string.process_succeed);
                isModifiedSucceed = true;
                // The photo is stored only after the server has accepted the other fields; a
                // photo-only change is saved directly in modifyUserInfo.
                if (hasPhotoToSave) {
                    savePhoto();
                    toast(R.string.process_succeed);
                }
                break;
            case TaskController.EVENT_TASK_ERROR:
                int errorCode = intent.getIntExtra(TaskController.EXTRA_ERROR_CODE, TaskController.ERROR_CODE_UNKNOWN);
                int resId = TaskController.getResIdByErrorCode(errorCode);
                toast(resId);
                break;
            case TaskController.EVENT_TASK_FAILED:
                // The response object carries the server's code, which is mapped to a message
                // resource.
                ModifyUserInfoResponse response =
                        (ModifyUserInfoResponse) intent
                                .getSerializableExtra(TaskController.EXTRA_RESPONSE);
                String respCode = response.getRespCode();
                resId = TaskController.getResIdByRespCode(respCode);
                toast(resId);
                break;
            case TaskController.EVENT_TASK_END:
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                // Finishes only after a success; on error or failure the user stays on the form to
                // retry.
                if (isModifiedSucceed) {
                    finish();
                }
                break;
            default:
                break;
        }
    }

    private void savePhoto() {
        // The tag holds the latest drawable set in onActivityResult; callers check hasPhotoToSave
        // first so the tag is present.
        BitmapDrawable photo = (BitmapDrawable) image_photo.getTag();
        String username = TaskController.getInstance().getUsername();
        HeadPhotoUtils.updatePhoto(this, username, photo);
    }

    private void changePhoto() {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle(R.string.set_photo);
        builder.setItems(R.array.change_photo, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 opens the camera and 1 opens the gallery picker; other indices do
                // nothing.
                switch (which) {
                    case 0:
                        takePhoto();
                        break;
                    case 1:
                        selectPhoto();
                        break;
                }
            }
        });

        CustomDialog dialog = builder.create();
        dialog.show();
    }

    private void selectSex() {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle(R.string.sex);
        builder.setItems(R.array.gender, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                isModified = true;
                // Dialog index 1 maps to male (sex 1), and any other index maps to female (sex 0).
                switch (which) {
                    case 1:
                        sex = 1;
                        text_sex.setText(R.string.male);
                        break;
                    default:
                        sex = 0;
                        text_sex.setText(R.string.female);
                        break;
                }
            }
        });
        CustomDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Uses the gallery picker with crop extras; an ActivityNotFoundException when no app handles
     * it is logged and shown as a failure toast.
     */
    protected void selectPhoto() {
        try {
            Intent intent = getPhotoPickIntent(this);
            startActivityForResult(intent,
                    PHOTO_PICKED_WITH_DATA);
        } catch (ActivityNotFoundException e) {
            LogUtils.w("select photo failed.", e);
            toast(R.string.process_failed);
        }
    }

    private void takePhoto() {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The path is kept in a field because the camera result carries no data, and
            // REQUEST_CAMERA reopens the file for cropping. The file is created first so the camera
            // app has a target. If creation fails the camera is not started.
            mPhotoPath = SDCardUtils.getTakePhotoFilePath();
            File mPhotoFile = new File(mPhotoPath);
            // An existing file at the path is reused as the camera target without recreating it.
            if (!mPhotoFile.exists()) {
                boolean isCreateSucceed = mPhotoFile.createNewFile();
                if (isCreateSucceed) {
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mPhotoFile));
                    startActivityForResult(intent, REQUEST_CAMERA);
                } else {
                    toast(R.string.process_failed);
                }
            } else {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mPhotoFile));
                startActivityForResult(intent, REQUEST_CAMERA);
            }
        } catch (Exception e) {
            LogUtils.w("take photo failed.", e);
            toast(R.string.process_failed);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, leaving the current photo and flags unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case PHOTO_PICKED_WITH_DATA: {
                    // The bitmap comes inline in the "data" extra because the pick intent set
                    // return-data.
                    Bitmap photo = data.getParcelableExtra("data");
                    // Recycles the previous pending bitmap before replacing the tag, so only the
                    // newest picked image is held.
                    if (image_photo.getTag() != null) {
                        BitmapDrawable drawable = (BitmapDrawable) image_photo.getTag();
                        Bitmap bitmap = drawable.getBitmap();
                        if (bitmap != null) {
                            bitmap.recycle();
                        }
                    }
                    BitmapDrawable drawable = new BitmapDrawable(getResources(), photo);
                    image_photo.setTag(drawable);
                    image_photo.setImageDrawable(drawable);
                    hasPhotoToSave = true;
                }
                break;
                case PHOTO_CROPED_WITH_DATA: {
                    Bitmap photo = data.getParcelableExtra("data");
                    // Same replacement as for a gallery pick: free the old pending bitmap, store
                    // the new drawable in the tag, show it and mark it for saving.
                    if (image_photo.getTag() != null) {
                        BitmapDrawable drawable = (BitmapDrawable) image_photo.getTag();
                        Bitmap bitmap = drawable.getBitmap();
                        if (bitmap != null) {
                            bitmap.recycle();
                        }
                    }
                    BitmapDrawable drawable = new BitmapDrawable(getResources(), photo);
                    image_photo.setTag(drawable);
                    image_photo.setImageDrawable(drawable);
                    hasPhotoToSave = true;
                }
                break;
                case REQUEST_CAMERA: {
                    // Sends the photo the camera wrote to mPhotoPath to the crop activity; the
                    // cropped bitmap comes back as PHOTO_CROPED_WITH_DATA.
                    doCropPhoto(new File(mPhotoPath));
                }
                break;
            }
        }
    }

    /**
     * Builds a gallery GET_CONTENT intent asking for a square 1:1 crop, 52 dp wide and high
     * converted to pixels, returned inline under "data".
     */
    public static Intent getPhotoPickIntent(Context context) {
        int widthHeight = DisplayUtils.dip2px(context, 52.0f);
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        intent.setType("image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", widthHeight);
        intent.putExtra("outputY", widthHeight);
        intent.putExtra("return-data", true);
        return intent;
    }

    /**
     * Uses the same crop extras as getPhotoPickIntent, applied to an existing image URI through
     * the camera crop action.
     */
    private Intent getCropImageIntent(Uri photoUri) {
        int widthHeight = DisplayUtils.dip2px(context, 52.0f);
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(photoUri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", widthHeight);
        intent.putExtra("outputY", widthHeight);
        intent.putExtra("return-data", true);
        return intent;
    }

    /**
     * A failure to start the crop is reported with a toast, and the camera file is left in place.
     */
    protected void doCropPhoto(File f) {
        try {
            Intent intent = getCropImageIntent(Uri.fromFile(f));
            startActivityForResult(intent, PHOTO_CROPED_WITH_DATA);
        } catch (Exception e) {
            e.printStackTrace();
            toast(R.string.process_failed);
        }
    }

    /**
     * There are three paths. Field edits go to the server, and the screen finishes after the END
     * event. A photo-only change is saved locally and finishes at once. With nothing changed, the
     * screen just toasts and finishes.
     */
    private void modifyUserInfo() {
        if (isModified) {
            String email = edit_email.getText().toString();
            TaskController controller = TaskController.getInstance();
            controller.modifyUserInfo(this, sex, email);
        } else if (hasPhotoToSave) {
            savePhoto();
            toast(R.string.process_succeed);
            finish();
        } else {
            toast(R.string.process_succeed);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Analytics session hook, paired with the call in onPause.
        UmengUtils.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        UmengUtils.onPause(this);
    }

    /**
     * One listener is shared by the clickable views, and the view id picks the action.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.title_bar_back:
                    finish();
                    break;
                case R.id.layout_photo:
                    changePhoto();
                    break;
                case R.id.layout_sex:
                    selectSex();
                    break;
                case R.id.button_save:
                    modifyUserInfo();
                    break;
                case R.id.text_modifyPassword:
                    Intent intent = new Intent(UserInfoEditActivity.this, ModifyPasswordActivity.class);
                    startActivity(intent);
                    break;
            }
        }
    };
}
