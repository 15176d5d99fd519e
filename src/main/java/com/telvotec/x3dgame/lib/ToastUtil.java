package com.telvotec.x3dgame.lib;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/**
 * 复用同一个Toast的提示工具类
 */
public class ToastUtil {

    private static Toast toast;
    /**
     * 吐司提示
     */
    public static Toast makeText(Context mContext, String text, int duration) {
        // With a null context, this returns the previously created Toast unchanged, or null if
        // none exists yet. A reused Toast keeps its position and duration; only the text changes.
        if (mContext != null) {
            if (toast == null) {
                toast = Toast.makeText(mContext, text, duration);
            }else {
                toast.setText(text);
            }
        }
        return toast;
    }


    /**
     * 创建居中显示的Toast
     */
    public static Toast makeTextCenter(Context mContext, String text, int duration){
        if (mContext != null) {
             if( null==toast ){
                 toast = Toast.makeText(mContext, text, duration);
            }else {
                 toast.setText(text);
                 toast.setDuration(duration);
             }
             toast.setGravity(Gravity.CENTER,0,0);
        }
        return toast;
    }

    /**
     * 创建顶部显示的Toast
     */
    public static Toast makeTextTop(Context mContext, String text, int duration){
        if (mContext != null) {
            if( null==toast ){
                toast = Toast.makeText(mContext, text, duration);
            }else {
                toast.setText(text);
                toast.setDuration(duration);
            }
            toast.setGravity(Gravity.TOP,0,0);
        }
        return toast;
    }


}
