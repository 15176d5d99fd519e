/*
 * Game entry activity built on X3DGameActivity; after the base onCreate has run, it registers a
 * GamePlatformSdk built on this activity with PlatformHelper, which supplies the platform
 * implementation the game calls into. The other overrides only pass through to the base class.
 */
package com.obsalio.x3dgame.template;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.telvotec.x3dgame.X3DGameActivity;
import com.telvotec.x3dgame.lib.PlatformHelper;

public class MainActivity extends X3DGameActivity{
    private Context mContext=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // PlatformHelper 的实现
        PlatformHelper.init(new GamePlatformSdk(this), this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // 获取焦点的回调
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }
}
