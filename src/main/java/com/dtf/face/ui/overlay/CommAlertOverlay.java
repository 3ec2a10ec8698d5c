/*
 * Builds a message box in code as a centred, vertical, white LinearLayout holding title, message,
 * confirm and cancel, and starts it hidden. show fills the texts, keeps one listener and makes the
 * box visible. Each button click reads that listener, hides the box, which clears the listener,
 * and only then calls onConfirm or onCancel. isShowing follows the view's visibility.
 */
package com.dtf.face.ui.overlay;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A message box drawn over the screen: title, message, a confirm and an optional cancel button.
 * A click hides the box, then tells the listener.
 */
public class CommAlertOverlay extends LinearLayout {

    public interface CommAlertOverlayListener {
        void onCancel();

        void onConfirm();
    }

    public final TextView titleView;
    public final TextView messageView;
    public final Button confirmButton;
    public final Button cancelButton;
    public CommAlertOverlayListener listener;

    public CommAlertOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.WHITE);
        // Being clickable, the box takes touches in its area instead of letting them reach views
        // below.
        setClickable(true);
        titleView = new TextView(context);
        messageView = new TextView(context);
        confirmButton = new Button(context);
        cancelButton = new Button(context);
        addView(titleView);
        addView(messageView);
        addView(confirmButton);
        addView(cancelButton);
        OnClickListener click = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read before hide(), because hide() sets the field to null and the callback would
                // be lost.
                CommAlertOverlayListener target = listener;
                hide();
                // With no listener a click only hides the box.
                if (target == null) {
                    return;
                }
                if (v == confirmButton) {
                    target.onConfirm();
                } else {
                    target.onCancel();
                }
            }
        };
        confirmButton.setOnClickListener(click);
        cancelButton.setOnClickListener(click);
        setVisibility(GONE);
    }

    public void show(String title, String msg, String confirmText, String cancelText,
                     CommAlertOverlayListener listener) {
        this.listener = listener;
        titleView.setText(title);
        messageView.setText(msg);
        confirmButton.setText(confirmText);
        cancelButton.setText(cancelText);
        // A null cancelText hides the cancel button for a one-button box; an empty string still
        // shows it.
        cancelButton.setVisibility(cancelText == null ? GONE : VISIBLE);
        setVisibility(VISIBLE);
    }

    public void hide() {
        listener = null;
        setVisibility(GONE);
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }
}
