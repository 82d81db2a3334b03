/*
 * Wraps an AppCompat AlertDialog that uses a custom layout and puts its text in place after the
 * dialog is shown. The setters only store the title and message. onShow, hooked up in the
 * constructor, looks up the layout's views and copies the stored values in, so a setter takes
 * effect on the next show. create and createWithCancel build, configure and show the dialog in one
 * call.
 */
package com.talvavan.raltenix;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class RalteNixDialog
{
    static RalteNixDialog create(Context context, CharSequence title, CharSequence message, boolean cancelable, boolean canceledOnTouchOutside)
    {
        return RalteNixDialog.createWithCancel(context, title, message, cancelable, canceledOnTouchOutside, null);
    }

    static RalteNixDialog createWithCancel(Context context, CharSequence title, CharSequence message, boolean cancelable, boolean canceledOnTouchOutside, DialogInterface.OnCancelListener cancelListener)
    {
        final RalteNixDialog dialog = new RalteNixDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        // These calls override the non-cancelable default set on the builder.
        dialog.dialog.setCancelable(cancelable);
        dialog.dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        if (cancelListener != null)
        {
            dialog.dialog.setOnCancelListener(cancelListener);
        }
        dialog.show();
        return dialog;
    }

    void dismiss()
    {
        dialog.dismiss();
    }

    androidx.appcompat.app.AlertDialog dialog;
    TextView titleView;
    TextView messageView;
    Context context;
    int titleResId = -1;
    int messageResId = -1;
    String titleText;
    String messageText;

    RalteNixDialog(Context context)
    {
        this.context = context;

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context, R.style.CustomAlertDialog);
        builder.setCancelable(false);
        builder.setView(R.layout.alert_message);
        this.dialog = builder.create();

        Window window = this.dialog.getWindow();
        // Size and gravity are set before show, so the dialog wraps its content and appears
        // centered.
        window.setLayout(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        // Views inflated through setView exist only once the dialog is shown, so the text is
        // applied in this listener.
        this.dialog.setOnShowListener((d) ->
        {
            onShow(d);
        });
    }

    private void onShow(DialogInterface dialog)
    {
        titleView = this.dialog.findViewById(R.id.alertTitle);
        messageView = this.dialog.findViewById(R.id.message);

        // A resource id above zero takes precedence over text, and -1 marks no id. The title view
        // is made visible only when one of the two is set.
        if (this.titleResId > 0 || this.titleText != null)
        {
            if (this.titleResId > 0)
            {
                this.titleView.setText(this.titleResId);
            }
            else
            {
                this.titleView.setText(this.titleText);
            }
            this.titleView.setVisibility(View.VISIBLE);
        }

        // The message view's visibility is left as the layout defines it.
        if (this.messageResId > 0 || this.messageText != null)
        {
            if (this.messageResId > 0)
            {
                this.messageView.setText(this.messageResId);
            }
            else
            {
                this.messageView.setText(this.messageText);
            }
        }
    }

    void setMessage(CharSequence message)
    {
        // A null message throws NullPointerException from toString; the same holds for setTitle.
        this.messageText = message.toString();
    }

    void setTitleResId(int titleResId)
    {
        // Only stored here; onShow applies it on the next show.
        this.titleResId = titleResId;
    }

    void setTitle(CharSequence title)
    {
        this.titleText = title.toString();
    }

    void show()
    {
        this.dialog.show();
    }
}
