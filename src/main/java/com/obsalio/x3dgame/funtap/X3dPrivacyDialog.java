/*
 * Shows a full-screen, non-cancellable dialog that downloads a user agreement and a privacy policy
 * as HTML text and lets the user switch between them before agreeing or refusing. onCreate binds
 * the views, starts the user-agreement fetch and wires the buttons, in that order. Each tab click
 * either shows the cached text again or, when nothing is cached or the cache holds the error
 * marker, shows the spinner and starts an AsyncTask whose result is cached and rendered. Confirm
 * and refuse only forward to the listener given to the constructor.
 */
package com.obsalio.x3dgame.funtap;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sky.mbdzz.R;

public class X3dPrivacyDialog extends Dialog {
    private Context mContext;

    private ScrollView x3d_scrollview;
    private TextView tv_x3d_user;
    private TextView tv_x3d_privacy;
    private TextView tv_x3d_confirm;
    private TextView tv_x3d_refuse;
    private TextView tv_watch_tips;
    private TextView tv_protocol_content;
    private ProgressBar pgb_x3d_loading;
    private X3dPrivacyDialogEventListener x3dPrivacyDialogEventListener = null;

    /**
     * Set to USER or PRIVACY when a download of that document starts.
     */
    private WatchingStatus watchingStatus= WatchingStatus.NONE;
    /**
     * Downloaded texts, empty until the first fetch finishes; a null response is stored as the
     * marker "加载异常" (loading error), which makes the next tab click fetch again.
     */
    private String user_content="";
    private String privacy_content="";


    public X3dPrivacyDialog(Context context, X3dPrivacyDialogEventListener x3dPrivacyDialogEventListener) {
        super(context, R.style.x3d_dialog);
        this.mContext = context;
        this.x3dPrivacyDialogEventListener = x3dPrivacyDialogEventListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.x3dgame_protocol);
        setCanceledOnTouchOutside(false);
        initView();
        initData();
        setListener();
        // Returning true consumes the back key so it cannot close the dialog; other keys return
        // false and get the default handling.
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
                //屏蔽返回键
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }
        });
        //监听导航栏显示消失
        this.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(visibility -> {
            //重新隐藏状态栏和导航栏
            this.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        });
    }
    enum WatchingStatus{
        PRIVACY,
        USER,
        NONE,
        ERROR_USER,
        ERROR_PRIVACY
    }

    private void initView() {
        x3d_scrollview = findViewById(R.id.x3dgame_protocol_sv_protocol_content);
        tv_x3d_user = findViewById(R.id.x3dgame_protocol_tv_user);
        tv_x3d_privacy = findViewById(R.id.x3dgame_protocol_tv_privacy);
        tv_x3d_confirm = findViewById(R.id.x3dgame_protocol_tv_confirm);
        tv_x3d_refuse = findViewById(R.id.x3dgame_protocol_tv_refuse);
        tv_watch_tips = findViewById(R.id.x3dgame_protocol_tv_current_watch_tips);
        tv_protocol_content=findViewById(R.id.x3dgame_protocol_tv_protocol_content);
        pgb_x3d_loading = findViewById(R.id.x3dgame_loading_progress);
    }

    private void initData() {
        // The dialog opens on the user agreement, and since user_content starts empty the first
        // call always downloads it.
        loadUserContent();
        tv_watch_tips.setSelected(true);
    }

    /**
     * @Description: 加载用户协议
     */
    private void loadUserContent()
    {
        // Each switch scrolls back to the top so the new text does not appear part-way down.
        x3d_scrollview.smoothScrollTo(0,0);
        // Cache hit: a non-empty text that is not the error marker is rendered at once with no
        // network call.
        if (!TextUtils.isEmpty(user_content) && !user_content.equals("加载异常")) {
            //加载过一次用户协议,并且无异常状态
            Log.e("protocol","加载过一次用户协议");
            tv_protocol_content.setText(Html.fromHtml(user_content));
            tv_watch_tips.setText("您正在浏览用户协议");
        } else {
            //没加载过用户协议或并且有异常状态
            Log.e("status",(watchingStatus = WatchingStatus.USER).toString());
            // The spinner shown here is swapped back for the text by loading(false) in the task's
            // onPostExecute.
            loading(true);
            new loadUserAgreementTask().execute(new String[]{"https://privacy-host.example/api/privacy/shule/taptap/user_agreement.txt"});
        }
    }

    /**
     * @Description: 加载隐私政策
     */
    private void loadPrivacyContent()
    {
        x3d_scrollview.smoothScrollTo(0,0);
        // Same cache rule as loadUserContent, applied to privacy_content.
        if (!TextUtils.isEmpty(privacy_content) && !privacy_content.equals("加载异常")) {
            Log.e("protocol","加载过一次隐私政策,并且无异常状态");
            //加载过隐私政策，并且无异常状态
            tv_protocol_content.setText(Html.fromHtml(privacy_content));
            tv_watch_tips.setText("您正在浏览隐私政策");
        } else {
            //没加载过隐私政策或并且有异常状态
            Log.e("protocol",(watchingStatus = WatchingStatus.PRIVACY).toString());
            loading(true);
            new loadPrivacyTask().execute(new String[]{"https://privacy-host.example/api/privacy/shule/taptap/user_privacy.txt"});
        }

    }

    private void setListener() {
        // Neither button dismisses the dialog itself; closing it after a choice is left to the
        // listener, and with a null listener clicks do nothing.
        tv_x3d_refuse.setOnClickListener(view -> {
            if (x3dPrivacyDialogEventListener != null)
                x3dPrivacyDialogEventListener.refuse();
        });

        tv_x3d_confirm.setOnClickListener(view -> {
            if (x3dPrivacyDialogEventListener != null) {
                x3dPrivacyDialogEventListener.confirm();
            }
        });

        // Switching tabs goes through the same cache-or-fetch path, so a failed download is
        // retried by clicking its tab again.
        tv_x3d_user.setOnClickListener(view -> loadUserContent());

        tv_x3d_privacy.setOnClickListener(view -> loadPrivacyContent());
    }

    /**
     * true swaps the text view for the progress bar; false swaps back.
     */
    private void loading(Boolean loadingalready){
        if (loadingalready) {
            tv_protocol_content.setVisibility(View.GONE);
            pgb_x3d_loading.setVisibility(View.VISIBLE);
        } else {
            tv_protocol_content.setVisibility(View.VISIBLE);
            pgb_x3d_loading.setVisibility(View.GONE);
        }
    }

    public interface X3dPrivacyDialogEventListener {
        void refuse();

        void confirm();
    }

    /**
     * doInBackground runs the GET on a worker thread and turns a null response into the error
     * marker; onPostExecute runs on the main thread, where it can touch views, cache the text and
     * render it.
     */
    class loadUserAgreementTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(String user_agreement_content) {
            super.onPostExecute(user_agreement_content);
            loading(false);
            // Caching the marker as well is what lets loadUserContent spot the failure and fetch
            // again.
            user_content=user_agreement_content;
            tv_protocol_content.setText(Html.fromHtml(user_agreement_content));
            tv_watch_tips.setText("您正在浏览用户协议");
        }

        @Override
        protected String doInBackground(String... params) {
            String result = X3dHttpUtil.SendGetRequest(params[0]);
            if (result == null) {
                result="加载异常";
            }
            return result;
        }

    }

    /**
     * Same flow as loadUserAgreementTask, but it fills privacy_content and the privacy tips text.
     */
    class loadPrivacyTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(String user_privacy_content) {
            super.onPostExecute(user_privacy_content);
            loading(false);
            privacy_content=user_privacy_content;
            tv_protocol_content.setText(Html.fromHtml(user_privacy_content));
            tv_watch_tips.setText("您正在浏览隐私政策");
        }

        @Override
        protected String doInBackground(String... params) {
            String result = X3dHttpUtil.SendGetRequest(params[0]);
            if (result == null) {
                result="加载异常";
            }
            return result;
        }
    }
}
