/*
 * Checks that a CustomDialog built with a list of items reports the tapped item's index through
 * its OnClickListener and then closes.
 */
package com.talromex.kuqi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;

import com.talromex.kuqi.ui.view.CustomDialog;
import com.talromex.xj.koznak.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomDialogTest {

    @Test
    public void tappedItemCallsBackWithItsIndexAndCloses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The anonymous listener records into this one-slot array; the starting -1 shows that it
        // was never called.
        final int[] tapped = {-1};
        CustomDialog.Builder builder = new CustomDialog.Builder(activity);
        builder.setTitle(R.string.sex);
        builder.setItems(R.array.gender, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                tapped[0] = which;
            }
        });
        CustomDialog dialog = builder.create();
        dialog.show();
        // Running the main looper lets show finish, so the item list exists before it is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = (ListView) dialog.findViewById(R.id.list_items);
        assertEquals("Male", list.getAdapter().getItem(1).toString());
        // Clicking item 1, "Male", must pass 1 as which and dismiss the dialog.
        list.performItemClick(list.getChildAt(1), 1, 1);

        assertEquals(1, tapped[0]);
        assertFalse(dialog.isShowing());
    }
}
