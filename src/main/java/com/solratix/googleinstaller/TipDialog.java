/*
 * Shows a dialog built from dialog_tip on a transparent window background, with two buttons whose
 * clicks go straight to the listener passed in. show, dismiss and cancel are guarded on the
 * dialog's visibility.
 */
package com.solratix.googleinstaller;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class TipDialog extends Dialog {

    private Button btYes;
    private Button btNo;
    private myDialogButtonOnclickListener listener;
    private View mView;
    /**
     * Kept only for the non-null checks in dismiss, cancel and show.
     */
    private Context context;

    public TipDialog(Context context, myDialogButtonOnclickListener listener) {

        super(context, R.style.dialog);
        this.listener = listener;
        this.context = context;
        showViewForDialog();
    }

    /**
     * 获取view 并设置点击事件
     */
    private void showViewForDialog() {

        // attachToRoot is false, so the inflated view becomes the dialog's content only through
        // setContentView below.
        mView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_tip, findViewById(R.id.dialog_my), false);
        btNo = mView.findViewById(R.id.bt_no);
        btYes = mView.findViewById(R.id.bt_yes);
        btYes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                listener.myDialogYes();
            }
        });
        btNo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                listener.myDialogNo();
            }
        });
        super.setContentView(mView);

        /* 窗口背景色透明 */
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Each button calls exactly one of these methods.
     */
    public interface myDialogButtonOnclickListener {

        void myDialogYes();

        void myDialogNo();
    }

    @Override
    public void dismiss() {

        // Skipping when the dialog is not showing lets callers dismiss it without checking its
        // state first.
        if (context != null && isShowing()) {
            super.dismiss();
        }
    }

    @Override
    public void cancel() {

        if (context != null && isShowing()) {
            super.cancel();
        }
    }

    @Override
    public void show() {

        // If the dialog is already showing, it is dismissed and shown again rather than shown
        // twice.
        if (context != null && !isShowing()) {
            super.show();
        } else {
            dismiss();
            super.show();
        }
    }
}
