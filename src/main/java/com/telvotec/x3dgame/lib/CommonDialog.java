/*
 * A themed dialog built from a layout and set up with chained setters before show. Both buttons go
 * through close, which first records the never-remind choice and then calls the listener with true
 * for the positive button or false for the negative one. The key from showNeverRemind serves as
 * both the name of a private preferences file and the name of the boolean inside it.
 */
package com.telvotec.x3dgame.lib;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.telvotec.x3dgame.R;

/**
 * Title, message and two buttons; each button hands the dialog and its choice to the listener.
 * With showNeverRemind(key), a ticked checkbox stores that key when a button closes the dialog,
 * and later dialogs with the same key are not shown.
 */
public class CommonDialog extends Dialog {

    public interface OnCloseListener {
        void onClick(Dialog dialog, boolean confirm);
    }

    private final OnCloseListener listener;
    private final TextView titleView;
    private final TextView messageView;
    private final CheckBox neverRemindBox;
    private final Button positiveButton;
    private final Button negativeButton;
    /**
     * Stays null until showNeverRemind is called; while it is null, show and close skip the
     * preferences entirely.
     */
    private String neverRemindKey;

    public CommonDialog(Context context, int themeResId, OnCloseListener listener) {
        super(context, themeResId);
        this.listener = listener;
        setContentView(R.layout.dialog_common);
        titleView = findViewById(R.id.common_dialog_title);
        messageView = findViewById(R.id.common_dialog_message);
        neverRemindBox = findViewById(R.id.common_dialog_never_remind);
        positiveButton = findViewById(R.id.common_dialog_positive);
        negativeButton = findViewById(R.id.common_dialog_negative);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close(true);
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close(false);
            }
        });
    }

    public CommonDialog setTitle(String title) {
        titleView.setText(title);
        return this;
    }

    public CommonDialog setMessage(String message) {
        messageView.setText(message);
        return this;
    }

    public CommonDialog setPositiveButton(String text) {
        positiveButton.setText(text);
        return this;
    }

    public CommonDialog setNegativeButton(String text) {
        negativeButton.setText(text);
        return this;
    }

    public CommonDialog showNeverRemind(String key) {
        neverRemindKey = key;
        neverRemindBox.setVisibility(View.VISIBLE);
        return this;
    }

    @Override
    public void show() {
        // A stored true skips super.show, so the dialog does not appear and the listener is not
        // called.
        if (neverRemindKey != null && preferences().getBoolean(neverRemindKey, false)) {
            return;
        }
        super.show();
    }

    private SharedPreferences preferences() {
        return getContext().getSharedPreferences(neverRemindKey, Context.MODE_PRIVATE);
    }

    /**
     * Does not dismiss the dialog itself; the listener receives the dialog and has to dismiss it.
     */
    private void close(boolean confirm) {
        if (neverRemindKey != null && neverRemindBox.isChecked()) {
            // Only a ticked box writes, so unticking on a later dialog does not clear an earlier
            // true.
            preferences().edit().putBoolean(neverRemindKey, true).apply();
        }
        if (listener != null) {
            listener.onClick(this, confirm);
        }
    }
}
