/*
 * An activity with no layout of its own: it shows a CustomDialog and finishes when the dialog goes
 * away. The positive button opens ModifyPasswordActivity and the negative one only closes.
 * CustomDialog dismisses after either button, so this screen ends whichever is chosen.
 */
package com.talromex.kuqi.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.talromex.kuqi.ui.view.CustomDialog;
import com.talromex.xj.koznak.R;

/**
 * Tells the user that the password is still the default one and offers ModifyPasswordActivity.
 */
public class PasswordIsDefaultActivity extends BaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, PasswordIsDefaultActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setTitle(R.string.tip);
        builder.setMessage(R.string.password_is_default);
        builder.setPositiveButton(R.string.modify_password, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Started before CustomDialog dismisses the dialog, so the new screen opens as
                // this one finishes.
                startActivity(new Intent(PasswordIsDefaultActivity.this, ModifyPasswordActivity.class));
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        CustomDialog dialog = builder.create();
        // Either button closes the dialog, and this screen with it.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        // Back cancels the dialog, which also dismisses it, so back finishes the activity as well.
        dialog.show();
    }
}
