/*
 * Builds dialogs from a shared frame. Builder collects a title, a message, items, a custom view
 * and two buttons; create then inflates the frame, hides what was not set and stacks the rest into
 * the content area. Every button and list item runs its listener first and then dismisses, so a
 * listener never needs to close the dialog itself. The static progress method instead shows a
 * separate progress layout at once.
 */
package com.talromex.kuqi.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.talromex.kuqi.utils.TypefaceUtils;
import com.talromex.xj.koznak.R;

/**
 * The app's dialog on R.layout.custom_dialog: a title, then a message, a list of items or a view,
 * then up to two buttons. A button or an item tapped calls its listener, then closes the dialog.
 */
public class CustomDialog extends Dialog {

    /**
     * Private, so dialogs come only from progress or Builder.create, each with its own theme.
     */
    private CustomDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Shows a "processing" dialog at once and returns it; the caller dismisses it.
     */
    public static CustomDialog progress(Context context, boolean cancelable,
            DialogInterface.OnCancelListener cancelListener) {
        CustomDialog dialog = new CustomDialog(context, R.style.MyDailog);
        // Inflated without a parent, so the root's layout_ attributes are not applied.
        View view = LayoutInflater.from(context).inflate(R.layout.view_custom_dialog_progress, null);
        TypefaceUtils.applyFontByLocale(context, view);
        dialog.setContentView(view);
        dialog.setCancelable(cancelable);
        // A null listener is allowed; cancelling then just closes the dialog.
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
        return dialog;
    }

    public static class Builder {

        /**
         * Used for text lookups in the setters and for inflating in create.
         */
        private Context context;
        private CharSequence title;
        private CharSequence message;
        /**
         * Message, items and view are independent, and any mix of them is stacked in the content
         * area.
         */
        private CharSequence[] items;
        private View view;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnClickListener itemsListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(int titleId) {
            // getText keeps any styling in the resource string.
            return setTitle(context.getText(titleId));
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(int messageId) {
            return setMessage(context.getText(messageId));
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        /**
         * A null listener only closes the dialog.
         */
        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            return setPositiveButton(context.getText(textId), listener);
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            // A null text hides the button in create, whatever listener is set.
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            return setNegativeButton(context.getText(textId), listener);
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        /**
         * The listener gets the index of the tapped item.
         */
        public Builder setItems(int itemsId, DialogInterface.OnClickListener listener) {
            // Reads a text array resource; the item order is the index order the listener
            // receives.
            return setItems(context.getResources().getTextArray(itemsId), listener);
        }

        public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
            this.items = items;
            this.itemsListener = listener;
            return this;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        /**
         * Each call builds a new dialog from the current fields; it is not shown here.
         */
        public CustomDialog create() {
            final CustomDialog dialog = new CustomDialog(context, R.style.Dialog);
            LayoutInflater inflater = LayoutInflater.from(context);
            View layout = inflater.inflate(R.layout.custom_dialog, null);

            TextView titleView = (TextView) layout.findViewById(R.id.title);
            // A null title hides the view, so its space collapses.
            if (title != null) {
                titleView.setText(title);
            } else {
                titleView.setVisibility(View.GONE);
            }

            // Content is added in a fixed order: message, then list, then custom view.
            ViewGroup content = (ViewGroup) layout.findViewById(R.id.contentLayout);
            if (message != null) {
                // Inflated against content without attaching, so its layout_ attributes apply when
                // it is added.
                View messageView = inflater.inflate(R.layout.view_custom_dialog_message, content, false);
                ((TextView) messageView.findViewById(R.id.text_message)).setText(message);
                content.addView(messageView);
            }
            if (items != null) {
                ListView list = (ListView) inflater.inflate(R.layout.view_custom_dialog_items, content, false);
                list.setAdapter(new ArrayAdapter<CharSequence>(context, R.layout.view_custom_dialog_list_item, items) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View row = super.getView(position, convertView, parent);
                        // The font is applied only when a row is newly inflated; recycled rows
                        // already carry it.
                        if (convertView == null) {
                            TypefaceUtils.applyFontByLocale(context, row);
                        }
                        return row;
                    }
                });
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        // The listener runs before dismiss, so the dialog is still showing while
                        // it runs.
                        if (itemsListener != null) {
                            itemsListener.onClick(dialog, position);
                        }
                        dialog.dismiss();
                    }
                });
                content.addView(list);
            }
            if (view != null) {
                // The view must not already have a parent; addView throws if it does.
                content.addView(view);
            }

            // which is BUTTON_POSITIVE or BUTTON_NEGATIVE, the same values a standard dialog
            // passes to its listeners.
            bindButton(dialog, (Button) layout.findViewById(R.id.positiveButton), positiveText,
                    positiveListener, DialogInterface.BUTTON_POSITIVE);
            bindButton(dialog, (Button) layout.findViewById(R.id.negativeButton), negativeText,
                    negativeListener, DialogInterface.BUTTON_NEGATIVE);

            // Runs after all content is added, so the message, list and custom view get the font
            // too; list rows get it in getView.
            TypefaceUtils.applyFontByLocale(context, layout);
            dialog.setContentView(layout);
            return dialog;
        }

        private void bindButton(final CustomDialog dialog, Button button, CharSequence text,
                final DialogInterface.OnClickListener listener, final int which) {
            // No text means no button; a listener alone does not show it.
            if (text == null) {
                button.setVisibility(View.GONE);
                return;
            }
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    }
                    // Dismisses even with a null listener, and only after the listener returns.
                    dialog.dismiss();
                }
            });
        }
    }
}
