/*
 * Shows and hides a splash view over the Unity player through one lazily created shared instance,
 * and tells optional listeners when either happens. show inflates layout_splash and adds it to the
 * UnityPlayer; hide removes that view and clears the reference.
 */
package com.telvotec.x3dgame.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.unity3d.player.UnityPlayer;
import com.telvotec.x3dgame.R;

public class SplashHelper {
    private static SplashHelper mInstance=null;

    private View customView=null;
    private onShowSplashListener onShowSplashListener = null;
    private onHideSplashListener onHideSplashListener = null;
    public static SplashHelper getInstance(){
        if (mInstance == null) {
            synchronized (UnitySplashSDK.class) {
                if (mInstance == null) {
                    mInstance = new SplashHelper();
                }
            }
        }
        return mInstance;
    }

    public void show(UnityPlayer mUnityPlayer,Context context ){
        LayoutInflater ll = LayoutInflater.from(context);
        customView=ll.inflate( R.layout.layout_splash,null, false);
        mUnityPlayer.addView(customView);
        if( null!=onShowSplashListener ) onShowSplashListener.showSplash();
    }

    /**
     * Returns early when no view is shown, so a hide without a preceding show, or a second hide,
     * does not call the hide listener.
     */
    public void hide(UnityPlayer mUnityPlayer,Context context  ){
       if( null==customView ) return;
        mUnityPlayer.removeView(customView);
        customView=null;
        if( null!=onHideSplashListener ) onHideSplashListener.hideSplash();
    }


    public interface onShowSplashListener{
        void showSplash();
    }
    /**
     * Passing null removes the listener, so show no longer notifies anyone.
     */
    public void setOnShowSplashListener(onShowSplashListener onShowSplashListener) {
        this.onShowSplashListener = onShowSplashListener;
    }

    public interface onHideSplashListener{
        void hideSplash();
    }
    public void setonHideSplashListener(onHideSplashListener onHideSplashListener) {
        this.onHideSplashListener = onHideSplashListener;
    }


}
