/*
 * A dialog explaining a permission, set up with chained setters that look up the icon and reason
 * by resource name through ResourceUtils. Button actions go to three static callbacks shared by
 * every instance, so they must be set with the static setters before a button is pressed, and the
 * latest setter wins for all dialogs. Button one re-requests the permission or opens the app
 * settings, depending on which setup method ran, and button two runs the cancel callback. None of
 * the handlers dismisses the dialog itself.
 */
package com.telvotec.x3dgame.lib;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvotec.x3dgame.R;

/**
 * Explains a refused permission: its icon, its reason (the string "reason.<permission>") and the
 * tips when there are any. The two-button form asks again or cancels; the never-remind form opens
 * the settings or cancels, and its checkbox stores "isSelect_<permission>" in the preferences file
 * of that name.
 */
public class PermissionDialog extends Dialog {

    /**
     * This is the callback for the two-button form's first button, and it is given the permission
     * to ask for again.
     */
    public interface restartRequestPermission {
        void requestPermission(String permission);
    }

    public interface startAppSettingInterface {
        void startAppSetting();
    }

    public interface cancelInterface {
        void cancel();
    }

    /**
     * These are static, so one registration serves every dialog; each stays null until its setter
     * runs.
     */
    private static restartRequestPermission sRestartRequestPermission;
    private static startAppSettingInterface sStartAppSettingInterface;
    private static cancelInterface sCancelInterface;

    private final ImageView iconView;
    private final TextView contentView;
    private final TextView tipsView;
    private final CheckBox neverRemindBox;
    private final Button btnOneView;
    private final Button btnTwoView;

    public PermissionDialog(Activity activity, String permission) {
        super(activity, R.style.dialog);
        setContentView(R.layout.dialog_permission);
        // Blocks only outside touches; the back key still cancels through Dialog's default
        // behaviour.
        setCanceledOnTouchOutside(false);
        iconView = findViewById(R.id.permission_icon);
        contentView = findViewById(R.id.permission_content);
        tipsView = findViewById(R.id.permission_tips);
        neverRemindBox = findViewById(R.id.permission_never_remind);
        btnOneView = findViewById(R.id.permission_btn_one);
        btnTwoView = findViewById(R.id.permission_btn_two);
    }

    public static void setRestartRequestPermission(restartRequestPermission callBack) {
        sRestartRequestPermission = callBack;
    }

    public static void setStartAppSettingInterface(startAppSettingInterface callBack) {
        sStartAppSettingInterface = callBack;
    }

    public static void setCancelInterface(cancelInterface callBack) {
        sCancelInterface = callBack;
    }

    /**
     * The icon is the drawable "ic_permission_" plus the permission's last name part in lower case.
     */
    public PermissionDialog setPermissionIcon(String permission, String tips) {
        // For example, android.permission.CAMERA gives "camera", which selects the drawable
        // ic_permission_camera.
        String name = permission.substring(permission.lastIndexOf('.') + 1).toLowerCase();
        iconView.setImageResource(ResourceUtils.getDrawableId(getContext(), "ic_permission_" + name));
        return this;
    }

    public PermissionDialog setPermissionContent(String permission, boolean neverAsk, String tips) {
        // For example, "reason.android.permission.CAMERA" is looked up as a string resource. With
        // neverAsk, the never-ask note follows on a new line.
        String reason = getContext().getString(ResourceUtils.getStringId(getContext(), "reason." + permission));
        if (neverAsk) {
            reason += "\n" + getContext().getString(R.string.x3d_permission_never_ask);
        }
        contentView.setText(reason);
        // Tips are shown only when non-empty; otherwise the tips view keeps whatever state it
        // already had.
        if (!TextUtils.isEmpty(tips)) {
            tipsView.setText(tips);
            tipsView.setVisibility(View.VISIBLE);
        }
        return this;
    }

    public PermissionDialog setNormalDialogTwoBtn(final String permission, String btnOne, String btnTwo) {
        setButtons(btnOne, btnTwo, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sRestartRequestPermission.requestPermission(permission);
            }
        });
        return this;
    }

    public PermissionDialog setNeverRemindCbDialog(final String permission, String btnOne, String btnTwo, String btnCb) {
        setButtons(btnOne, btnTwo, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sStartAppSettingInterface.startAppSetting();
            }
        });
        // The key names both the preferences file and the boolean inside it, for example
        // isSelect_android.permission.CAMERA in a file of that same name.
        final String key = "isSelect_" + permission;
        neverRemindBox.setText(btnCb);
        neverRemindBox.setVisibility(View.VISIBLE);
        // The choice is written on every toggle, so unticking stores false.
        neverRemindBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getContext().getSharedPreferences(key, Context.MODE_PRIVATE).edit().putBoolean(key, isChecked).apply();
            }
        });
        return this;
    }

    /**
     * Replaces any earlier listeners, so if both setup methods are called, the first button keeps
     * the later one's action.
     */
    private void setButtons(String btnOne, String btnTwo, View.OnClickListener onOne) {
        btnOneView.setText(btnOne);
        btnOneView.setOnClickListener(onOne);
        btnTwoView.setText(btnTwo);
        btnTwoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sCancelInterface.cancel();
            }
        });
    }
}
