/*
 * Hosts a Unity player as the whole content view, forwards lifecycle, focus, touch and key events
 * to it, and exposes public methods that mostly delegate to the helper classes initialised in
 * onCreate. onCreate must run first: it captures the UI thread, initialises every helper with this
 * activity, registers the battery receiver and fills PlatformInterfaceManager with named handlers
 * that CallPlatformFunc later dispatches by name. Permission requests go through
 * X3DPermissionHelper, which calls back into showPermissionDialog; the PermissionDialog buttons
 * then call back requestPermission, startAppSetting, cancel or exitGame. Screen brightness is
 * driven by three shared fields (sysLigt, lowlight, defaultLight) that SetLight, ResetLight and
 * SetDefaultLigt read and write. Quitting relaunches this activity with a "quitGame" extra, and
 * onNewIntent then kills the process.
 */
package com.telvotec.x3dgame;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.telvotec.x3dgame.lib.BatteryReceiver;
import com.telvotec.x3dgame.lib.CommonDialog;
import com.telvotec.x3dgame.lib.DoNetRequest;
import com.telvotec.x3dgame.lib.ImagePickerHelper;
import com.telvotec.x3dgame.lib.LocationHelper;
import com.telvotec.x3dgame.lib.LogHelper;
import com.telvotec.x3dgame.lib.NotchScreenAdjustHelper;
import com.telvotec.x3dgame.lib.PermissionDialog;
import com.telvotec.x3dgame.lib.PlatformHelper;
import com.telvotec.x3dgame.lib.PlatformInterface;
import com.telvotec.x3dgame.lib.PlatformInterfaceManager;
import com.telvotec.x3dgame.lib.SoundRecorderHelper;
import com.telvotec.x3dgame.lib.SplashHelper;
import com.telvotec.x3dgame.lib.Unity3DHelper;
import com.telvotec.x3dgame.lib.UnitySplashSDK;
import com.telvotec.x3dgame.lib.WebViewHelper;
import com.telvotec.x3dgame.lib.X3DPermissionHelper;
import com.telvotec.x3dgame.lib.X3dDeviceUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the permission helper's dialog and result callbacks and the dialog's retry, settings
 * and cancel callbacks, so that initPermissionCallBack can register this one instance for all of
 * them.
 */
public class X3DGameActivity extends Activity implements X3DPermissionHelper.dialogCallBack,
        X3DPermissionHelper.permissionCallBack, PermissionDialog.restartRequestPermission,
        PermissionDialog.startAppSettingInterface, PermissionDialog.cancelInterface {

    /**
     * Created in onCreate and used by nearly every lifecycle and input override, so none of those
     * may run before onCreate has set it.
     */
    protected UnityPlayer mUnityPlayer;
    /**
     * Set to this in onCreate; the posted runnables and the registered handlers reach the activity
     * through it.
     */
    protected Context mContext = null;
    /**
     * Static, so it outlives a single activity instance; onDestroy unregisters it and sets it back
     * to null.
     */
    protected static BatteryReceiver batteryReceiver;

    /**
     * Holds the app's targetSdkVersion, not the device's API level, so the WRITE_SETTINGS checks
     * against it depend on the manifest target; getOsVersion returns the device level instead.
     */
    public static int sdkVersion;
    /**
     * Brightness threshold: ResetLight treats a stored system brightness below this value as too
     * dark. onCreate sets it to 30.
     */
    protected int lowlight = 0;
    /**
     * Last system brightness read by onCreate or SetLight, on the 0–255 scale the system setting
     * uses.
     */
    protected int sysLigt = 0;
    /**
     * Brightness that ResetLight applies to the window; onCreate sets it to 200, which gives a
     * window value of 200/255 ≈ 0.78.
     */
    protected int defaultLight = 0;
    private SplashHelper splashHelper = null;

    private PermissionDialog permissionDialog;
    private String mCurrentRequestPermission;
    private String isGrant_prefix = "isGrant_";
    private String isGrantSp_editor_key;
    private SharedPreferences permissionGrant_sp;
    private SharedPreferences.Editor permissionGrant_editor;

    protected static final int REQUEST_CODE_SETTINGS = 104;
    /**
     * Request code that startAppSettings passes when it opens the write-settings screen, so its
     * result arrives in onActivityResult under this code.
     */
    protected static final int REQUEST_CODE_WRITE_SETTINGS = 103;
    protected static final int REQUEST_RECORD_AUDIO = 102;

    private IfPauseMusicListener mMusicListener = null;
    private String TAG = getClass().getName();

    /**
     * Builds and shows a confirm dialog, so it has to run on the UI thread; exitDialog and
     * exitCommonDialog either run it directly or post it, depending on isInUIThread.
     */
    private Runnable exitDialogHandler = new Runnable() {
        @Override
        public void run() {
            new CommonDialog(X3DGameActivity.this.mContext, R.style.dialog,
                    new CommonDialog.OnCloseListener() {
                        @Override
                        public void onClick(Dialog dialog, boolean confirm) {
                            dialog.dismiss();
                            if (confirm) {
                                dialog.dismiss();
                                // Does not end the process itself; it relaunches this activity
                                // with the quitGame extra, and onNewIntent kills the process.
                                quitGame();
                            } else {
                                dialog.dismiss();
                            }
                        }
                    }).setMessage(getString(R.string.title_exit))
                    .setTitle(getString(R.string.tips))
                    .setPositiveButton(getString(R.string.ok))
                    .setNegativeButton(getString(R.string.cancel)).show();
        }
    };

    /**
     * Same confirm dialog as exitDialogHandler, except that confirming first calls
     * PlatformHelper.GameDialogToDoSdk and only then quitGame, so the SDK step runs before the
     * process is killed.
     */
    private Runnable gameDialogDoSdkOperation = new Runnable() {
        @Override
        public void run() {
            new CommonDialog(X3DGameActivity.this.mContext, R.style.dialog,
                    new CommonDialog.OnCloseListener() {
                        @Override
                        public void onClick(Dialog dialog, boolean confirm) {
                            dialog.dismiss();
                            if (confirm) {
                                dialog.dismiss();
                                PlatformHelper.GameDialogToDoSdk();
                                quitGame();
                            } else {
                                dialog.dismiss();
                            }
                        }
                    }).setMessage(getString(R.string.title_exit))
                    .setTitle(getString(R.string.tips))
                    .setPositiveButton(getString(R.string.ok))
                    .setNegativeButton(getString(R.string.cancel)).show();
        }
    };

    /**
     * Captured in onCreate, which runs on the main thread; isInUIThread compares the current
     * thread with it to decide whether dialog work may run inline.
     */
    protected Thread m_uiThread;
    /**
     * Mirrors the last value passed to onWindowFocusChanged, including the forced true from
     * onResume.
     */
    private boolean m_hasFocus = false;
    private int clear = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Runs before setContentView because requestWindowFeature is rejected once content has
        // been added.
        openFullScreenModel();
        super.onCreate(savedInstanceState);

        mContext = this;

        // Every helper receives the activity here, before any delegating method below can reach
        // it; calling those methods before onCreate would use helpers that have not been
        // initialised.
        Unity3DHelper.init(this);
        LogHelper.init();
        // Uses an opaque 32-bit surface with no alpha for the window that the player renders into.
        getWindow().setFormat(PixelFormat.RGBX_8888);
        mUnityPlayer = new UnityPlayer(this);
        // The player view becomes the whole content view, and requestFocus lets key events reach
        // it.
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();

        sdkVersion = getApplicationInfo().targetSdkVersion;
        // onCreate always runs on the main thread, so this records the UI thread for isInUIThread.
        m_uiThread = Thread.currentThread();
        ImagePickerHelper.init(this);
        SoundRecorderHelper.init(this);
        LocationHelper.init(this);
        DoNetRequest.init(this);
        // Posts the splash to the UI queue; showProgress hides it later and needs splashHelper,
        // which that posted runnable assigns.
        showSplash(mUnityPlayer);

        // Reads the current system brightness before SetDefaultLigt and setScrennManualMode change
        // any state.
        sysLigt = getSystemBrightness();
        // Default threshold of 30 and restore value of 200; the script side can replace both
        // through the SetDefaultLigt handler.
        SetDefaultLigt(30, 200);
        setScrennManualMode();

        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver also gets the current
        // battery state as soon as it is registered.
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        batteryReceiver = new BatteryReceiver();
        registerReceiver(batteryReceiver, filter);
        // Handlers are registered during onCreate, so any CallPlatformFunc made after creation
        // finds its name in the table.
        RegisterUnityMethod();

        initPermissionCallBack();
    }

    /**
     * Registers this activity as the single target for all five callback interfaces; the "1"
     * argument is passed through unchanged.
     */
    private void initPermissionCallBack() {
        X3DPermissionHelper.init(this, "1");
        X3DPermissionHelper.setDialogCallBack(this);
        X3DPermissionHelper.setPermissionCallBack(this);

        PermissionDialog.setRestartRequestPermission(this);
        PermissionDialog.setStartAppSettingInterface(this);
        PermissionDialog.setCancelInterface(this);

    }

    /**
     * On API 26 and later this uses a one-shot effect at the default amplitude; earlier versions
     * use the older duration-only call. Any failure, such as a SecurityException when the vibrate
     * permission is missing, is only logged.
     */
    public void vibrate(int ms) {
        try {
            Vibrator vibrator = (Vibrator) mContext
                    .getSystemService(Context.VIBRATOR_SERVICE);
            boolean hasVibrator = vibrator.hasVibrator();
            if (hasVibrator) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    VibrationEffect vf = VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE);
                    vibrator.vibrate(vf);
                } else {
                    vibrator.vibrate(ms);
                }

            }
        } catch (Exception e) {
            Log.d("vibrator", "ex: " + e.getMessage());
        }

    }

    /**
     * Only acts on API 28 and later: short-edges cutout mode lets the layout extend into a notch,
     * and the flags hide the status and navigation bars. On older versions the window keeps its
     * default bars.
     */
    public void openFullScreenModel() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { //>= android 9.0
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);

            int flag = getWindow().getDecorView().getSystemUiVisibility();
            flag |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            flag |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            flag |= View.SYSTEM_UI_FLAG_FULLSCREEN;

            getWindow().getDecorView().setSystemUiVisibility(flag);
        }
    }

    public static final int REQUEST_STORAGE = 101;
    /**
     * onActivityResult compares the request code with this value and INTENT_GET_PHOTO to decide
     * whether to hand the result to ImagePickerHelper.
     */
    public static final int INTENT_TAKE_PICTURE = 1001;
    public static final int INTENT_GET_PHOTO = 1002;

    private static boolean isCameraCanUse = false;

    /**
     * Only the first permission and the first state are used. State 0 shows a confirm/cancel
     * dialog; state 1 shows a settings/cancel dialog with a never-remind checkbox; any other state
     * shows nothing. Button labels are looked up by resource name at run time, and a missing name
     * makes getString throw Resources.NotFoundException.
     */
    @Override
    public void showPermissionDialog(List<String> permissions, List<Integer> state, String tips) {
        String permission = permissions.get(0);
        // Each permission has its own preferences file whose name equals the key, e.g.
        // "isSelect_android.permission.CAMERA", holding a flag that defaults to false.
        String is_permission_permanent_reject_sp_key = "isSelect_" + permission;
        SharedPreferences sp = mContext.getSharedPreferences(is_permission_permanent_reject_sp_key, Context.MODE_PRIVATE);
        boolean isSelect = sp.getBoolean(is_permission_permanent_reject_sp_key, false);

        // Dismisses any previous dialog, so at most one permission dialog is on screen.
        if (permissionDialog != null) {
            permissionDialog.dismiss();
        }

        int permissionResult = state.get(0).intValue();

        if (permissionResult == 0) {
            String btnOne = getString(getResources().getIdentifier("x3d_confirm", "string", getPackageName()));
            String btnTwo = getString(getResources().getIdentifier("x3d_cancel", "string", getPackageName()));

                    permissionDialog = new PermissionDialog(this, permission);
        permissionDialog.setPermissionIcon(permission, tips)
                                    .setPermissionContent(permission, false, tips)
                                    .setNormalDialogTwoBtn(permission, btnOne, btnTwo)
                                    .show();
        } else if (permissionResult == 1) {
            String btnOne = getString(getResources().getIdentifier("x3d_setting", "string", getPackageName()));
            String btnTwo = getString(getResources().getIdentifier("x3d_cancel", "string", getPackageName()));
            String btnCb = getString(getResources().getIdentifier("x3d_never_speak", "string", getPackageName()));

                    permissionDialog = new PermissionDialog(this, permission);
                        permissionDialog.setPermissionIcon(permission, tips)
                                .setPermissionContent(permission, true, tips)
                                .setNeverRemindCbDialog(permission, btnOne, btnTwo, btnCb);
                                // When the never-remind flag is stored for this permission, the
                                // dialog is still built but dismissed instead of shown, so the
                                // user sees nothing.
                                if (isSelect) {
                                    permissionDialog.dismiss();
                                }else{
                                    permissionDialog.show();
                                }
        }

    }

    /**
     * Retry path from the dialog: closes it and runs the helper's check again for this single
     * permission.
     */
    @Override
    public void requestPermission(String permission) {

        if (permissionDialog != null) {
            permissionDialog.dismiss();
        }

        String[] permissons = new String[]{permission};
        X3DPermissionHelper.checkPermission(permissons);
    }


    /**
     * Opens the system list of all applications, not this app's details page; startAppSettings
     * below opens the details page instead.
     */
    @Override
    public void startAppSetting() {

        if (permissionDialog != null) {
            permissionDialog.dismiss();
        }

        Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS);
        startActivity(intent);

    }

    @Override
    public void cancel() {

        if (permissionDialog != null) {
            permissionDialog.dismiss();
        }
    }

    /**
     * finish followed by System.exit(0) ends the whole process, so lifecycle callbacks after this
     * point cannot be relied on.
     */
    @Override
    public void exitGame() {

        if (permissionDialog != null) {
            permissionDialog.dismiss();
        }

        finish();
        System.exit(0);

    }

    @Override
    public void permissionAllGrant(String[] permission, String tip) {

    }
    /**
     * Sends a JSON string such as {"callback":"saveRequestWritePermission","data":true} to the
     * CallScriptFunc method of the GameMain object.
     */
    private void X3dSaveRequestWritePermission(boolean result)
    {
        try {
            JSONObject obj = new JSONObject();
            obj.put("callback", "saveRequestWritePermission");
            obj.put("data", result);
            UnityPlayer.UnitySendMessage("GameMain","CallScriptFunc",obj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each registration maps a name to a handler that CallPlatformFunc invokes with the caller's
     * params and callback name; the returned string, which may be null or empty, goes back to the
     * caller.
     */
    private void RegisterUnityMethod() {

        PlatformInterfaceManager.Instance().RegistPlatformFunc("savePhoto",new PlatformInterface() {
            @Override
            public String PlatformFunc(String params, String callbackName) {
                savePhoto(params);
                return "";
            }
        });


        // On API 33 and later the image-read permission is checked, otherwise the external-storage
        // write permission. Here the true reply is sent only when the permission is already held;
        // when it is missing, this method only starts the request.
        PlatformInterfaceManager.Instance().RegistPlatformFunc("saveRequestWritePermission",new PlatformInterface() {
            @Override
            public String PlatformFunc(String params, String callbackName) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (mContext.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                        String[] requestPermissions = new String[]{ Manifest.permission.READ_MEDIA_IMAGES};
                        X3DPermissionHelper.checkPermission(requestPermissions);
                    }else {
                        if (mContext.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED) {
                            X3dSaveRequestWritePermission(true);
                        }
                    }
                } else {
                    //获取写sd卡权限
                    if (mContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        String[] requestPermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        X3DPermissionHelper.checkPermission(requestPermissions);
                    }else {
                        if (mContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            X3dSaveRequestWritePermission(true);
                        }
                    }
                }


                return "";
            }
        });

        // Requests external-storage write permission when it is missing; when it is held, passes
        // the image name to the overridable twSavePhoneImage hook. Returns null in both cases.
        PlatformInterfaceManager.Instance().RegistPlatformFunc("twSavePhoneImage",
                new PlatformInterface() {
                    @Override
                    public String PlatformFunc(String params, String callbackName) {
                        Log.e("Share", "PlatformFunc: imageName:" + params + "callback:" + callbackName);

                        if (mContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            String[] requestPermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                            X3DPermissionHelper.checkPermission(requestPermissions);
                        } else if (mContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            twSavePhoneImage(params);
                        }
                        return null;
                    }
                });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("twSavePhoneImage",
                new PlatformInterface() {
                    @Override
                    public String PlatformFunc(String params, String callbackName) {
                        Log.e("Share", "PlatformFunc: imageName:" + params + "callback:" + callbackName);

                        if (mContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            String[] requestPermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                            X3DPermissionHelper.checkPermission(requestPermissions);
                        } else if (mContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            twTest(params);
                        }
                        return null;
                    }
                });


        // Returns whatever string Unity3DHelper reports for the current network type.
        PlatformInterfaceManager.Instance().RegistPlatformFunc("GetNetWorkType",new PlatformInterface() {
            @Override
            public String PlatformFunc(String params, String callbackName) {
                return  Unity3DHelper.GetNetWorkType();
            }
        });
        // Returns the installed versionName; returns null when the name is unset or the package
        // lookup throws.
        PlatformInterfaceManager.Instance().RegistPlatformFunc("getPackageName",new PlatformInterface() {

            @Override
            public String PlatformFunc(String params, String callbackName) {
                PackageManager packageManager = X3DGameActivity.this.mContext.getPackageManager();
                PackageInfo packInfo = null;
                try {
                    packInfo = packageManager.getPackageInfo(X3DGameActivity.this.mContext.getPackageName(),0);
                    String version = packInfo.versionName;
                    if (version != null) {
                        return  version;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                return null;
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("post_loading",new PlatformInterface() {
            @Override
            public String PlatformFunc(String params, String callbackName) {
                post_loading();
                return null;
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("pre_loading",new PlatformInterface() {
            @Override
            public String PlatformFunc(String params, String callbackName) {
                pre_loading();
                return null;
            }
        });

        // Returns the same value as the public getChannelId method.
        PlatformInterfaceManager.Instance().RegistPlatformFunc("getChannelId",new PlatformInterface() {

            @Override
            public String PlatformFunc(String params, String callbackName) {

                return PlatformHelper.getChannelId();
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("DoResUpdate",new PlatformInterface() {
            @Override
            public String PlatformFunc(String params, String callbackName) {
                PlatformHelper.DoResUpdate(params);
                return null;
            }
        });

        // Passes both the params and the caller's callback name to PlatformHelper unchanged.
        PlatformInterfaceManager.Instance().RegistPlatformFunc("SetLuaCallback",new PlatformInterface() {
            @Override
            public String PlatformFunc(String params, String callbackName) {
                PlatformHelper.SetLuaCallback(params,callbackName);
                return null;
            }
        });

        // Reads startHour, startMin, endHour and endMin from the JSON params; a missing or
        // non-integer field throws a JSONException, which is printed, and null is returned either
        // way.
        PlatformInterfaceManager.Instance().RegistPlatformFunc("MipushSetTime",new PlatformInterface() {
            @Override
            public String PlatformFunc(String params, String callbackName) {
                try {
                    JSONObject jsonObject = new JSONObject(params);
                    int startHour=jsonObject.getInt("startHour");
                    int startMin=jsonObject.getInt("startMin");
                    int endHour=jsonObject.getInt("endHour");
                    int endMin=jsonObject.getInt("endMin");
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }
                return null;
            }
        });

        // params must be a plain integer string; anything else throws NumberFormatException out of
        // this handler.
        PlatformInterfaceManager.Instance().RegistPlatformFunc("SetLight",new PlatformInterface() {
            @Override
            public String PlatformFunc(String params, String callbackName) {
                SetLight(Integer.parseInt(params));
                return null;
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("ResetLight",new PlatformInterface() {
            @Override
            public String PlatformFunc(String params, String callbackName) {
                ResetLight();
                return null;
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("ResetLight",new PlatformInterface() {
            @Override
            public String PlatformFunc(String params, String callbackName) {
                ResetLight();
                return null;
            }
        });

        // Expects JSON such as {"lowl":30,"defaultl":200} and returns "yes" on success or "false"
        // on a parse failure. The fields are assigned as they are read, so when "lowl" parses but
        // "defaultl" is missing, lowlight has already changed while defaultLight keeps its old
        // value.
        PlatformInterfaceManager.Instance().RegistPlatformFunc("SetDefaultLigt",new PlatformInterface() {
            @Override
            public String PlatformFunc(String params, String callbackName) {
                try {
                    JSONObject jsonObject = new JSONObject(params);
                    lowlight= jsonObject.getInt("lowl");
                    defaultLight= jsonObject.getInt("defaultl");

                    SetDefaultLigt(lowlight,defaultLight);
                } catch (JSONException jsonException) {
                   return  "false";
                }
                return "yes";
            }
        });

        // Replies with the string "yes" or "false", not a boolean.
        PlatformInterfaceManager.Instance().RegistPlatformFunc("IsNotchScreen",new PlatformInterface() {
            @Override
            public String PlatformFunc(String params, String callbackName) {
               if(NotchScreenAdjustHelper.hasNotchScreen(((Activity) mContext))){
                   return  "yes";
               }
               return  "false";
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("GetNotchSize",new PlatformInterface() {
            @Override
            public String PlatformFunc(String params, String callbackName) {
                // The notch size is returned as its decimal string form.
                return NotchScreenAdjustHelper.getNotchSize(((Activity) mContext))+"";
            }
        });

        PlatformInterfaceManager.Instance().RegistPlatformFunc("OpenExitDialog",new PlatformInterface() {
            @Override
            public String PlatformFunc(String params, String callbackName) {
                exitDialog();
                return null;
            }
        });

        // Sets the static flag that onKeyDown checks: from then on, Back goes to the script's
        // DoBackPress instead of the exit dialog.
        PlatformInterfaceManager.Instance().RegistPlatformFunc("LuaInitDone",new PlatformInterface() {
            @Override
            public String PlatformFunc(String params, String callbackName) {
                lua_init_done=true;
                return null;
            }
        });

    }

	/**
	 * The splash is created and shown inside the posted runnable, so splashHelper stays null until
	 * the UI thread has run it.
	 */
	public void showSplash(UnityPlayer unityPlayer) {
		try {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					splashHelper = SplashHelper.getInstance();
					splashHelper.show(mUnityPlayer, mContext);
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Hides the splash on the UI thread; it relies on showSplash's runnable having already
	 * assigned splashHelper.
	 */
	public void showProgress(String msg) {
		try {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					splashHelper.hide(mUnityPlayer, mContext);
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void post_loading() {
		PlatformHelper.post_loading();
	}

	public void pre_loading() {
		PlatformHelper.pre_loading();
	}

	/**
	 * When the target is API 23 or later, this returns without changes unless the app has been
	 * granted WRITE_SETTINGS. Otherwise it switches automatic brightness to manual, so
	 * SCREEN_BRIGHTNESS values written later take effect. A missing setting is only printed.
	 */
	public void setScrennManualMode(){
        if(sdkVersion>=Build.VERSION_CODES.M){
            if(!Settings.System.canWrite(this)){
                return;
            }
		}
        final ContentResolver contentResolver=getContentResolver();
		try {
			if(Settings.System.getInt(contentResolver,Settings.System.SCREEN_BRIGHTNESS_MODE)==Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC){
				Settings.System.putInt(contentResolver,Settings.System.SCREEN_BRIGHTNESS_MODE,Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
			}
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * If the stored system brightness is below the threshold, it is replaced by defaultLight; the
	 * window is always set to defaultLight. Example: lowlight 30, defaultLight 200, sysLigt 10
	 * gives sysLigt 200 and a window brightness of 200/255.
	 */
	public void ResetLight(){
		if(sysLigt<lowlight){
			sysLigt=defaultLight;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setBrightnesss(defaultLight);
			}
		});
	}

	/**
	 * True only on the thread that ran onCreate.
	 */
	public boolean isInUIThread() {
		return m_uiThread == Thread.currentThread();
	}

	public String getOsType() {
		return Unity3DHelper.getDeviceId(this);
	}

	public String getDeviceModel() {
		return Unity3DHelper.getDeviceModelWithManu();
	}

	/**
	 * Only stores the two values; nothing changes on screen until ResetLight runs.
	 */
	public void SetDefaultLigt(int lowlight,int defaultl){
		this.lowlight=lowlight;
		this.defaultLight=defaultl;
	}
	/**
	 * Returns early unless settings may be written, which also guarantees that setBrightnesss
	 * writes the global value. Example: system 150 gives (int)(150 × 0.2) = 30; system 0 is
	 * treated as 200 and gives 40. Because the result is written back, repeated calls compound:
	 * 150, then 30, then 6, and the next result, 1, is ignored by setBrightnesss.
	 */
	public  void SetLight(final int light){
		if(sdkVersion>=Build.VERSION_CODES.M){
			if(!Settings.System.canWrite(this)){
				return;
			}
		}
		setScrennManualMode();
		sysLigt = getSystemBrightness();

		if (sysLigt == 0) {
			sysLigt  = 200;
		}
		final  int brightness = (int)(sysLigt * 0.2);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setBrightnesss(brightness);
			}
		});
	}

	/**
	 * Returns 0 when the setting is missing, which SetLight treats as 200.
	 */
	public int  getSystemBrightness(){
		ContentResolver contentResolver= this.getContentResolver();
		try {
			return Settings.System.getInt(contentResolver,Settings.System.SCREEN_BRIGHTNESS);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		return 0;
	}
	/**
	 * Values of 0 and 1 are ignored. Others are scaled to the window's 0–1 range, e.g. 200 gives
	 * 200/255 ≈ 0.78. They are also written to the global setting when a target of API 23+ may
	 * write system settings. Window attributes must change on the UI thread, which is why callers
	 * post this.
	 */
	public void setBrightnesss(final int brightness){
		WindowManager.LayoutParams attributes = this.getWindow().getAttributes();
		if(brightness<=1){
			return;
		}
		attributes.screenBrightness = brightness / 255.0f;
		this.getWindow().setAttributes(attributes);
		final ContentResolver contentResolver=getContentResolver();
		if(sdkVersion<Build.VERSION_CODES.M || Settings.System.canWrite(this)){
			Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, brightness);
		}
	}

	public void DoGetRequest(String url) {
		DoNetRequest.DoGetRequest(url);
	}

	public void OpenLogin() {
		PlatformHelper.openLogin();
	}

	public void OpenYYBLogin(int channelType) {
		PlatformHelper.openYYBLogin(channelType);
	}

	public void Logout(String msg) {
		PlatformHelper.logout(msg);
	}

	public void SendStatistic(int statictisType, String productIds) {
		PlatformHelper.sendSDKStatistic(statictisType, productIds);
	}

	public void OpenUserPanel() {
		PlatformHelper.openUserPanel();
	}

	/**
	 * All sixteen arguments are forwarded to PlatformHelper unchanged and in the same order.
	 */
	public void OpenPay(String orderId, int subChannel, int serverId, int roleGradeType, int productCount,
			int productPrice, String productName, String productId, String roleId, String roleName, float amount,
			String sign, String productDetail, String callBackUrl, String noticeUrl, String roleLevel) {
		PlatformHelper.openPay(orderId, subChannel, serverId, roleGradeType, productCount, productPrice, productName, productId, roleId, roleName, amount, sign, productDetail, callBackUrl, noticeUrl, roleLevel);
	}

	public void setUserInfo(int serverId, final int subChannel, int userLevel, String vipLevel, String roleName,
			String userId, String serverName, int roleGradeType, String roleId) {
		PlatformHelper.setUserInfo(serverId, subChannel, userLevel, vipLevel, roleName, userId, serverName,
				roleGradeType, roleId);
	}

	public String getChannelId() {
		return PlatformHelper.getChannelId();
	}

	/**
	 * Starts the launcher activity with CLEAR_TOP, then System.exit(0) ends this process; the
	 * start request has already been handed to the system before the exit.
	 */
	public void RebootApplication() {
		Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(
				getBaseContext().getPackageName());
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		System.exit(0);
	}

	/**
	 * Runs the SDK-aware exit dialog inline on the UI thread, or posts it there from any other
	 * thread.
	 */
	public void exitGameDialogDoSdkOperation(){
		if (isInUIThread()) {
			gameDialogDoSdkOperation.run();
		} else {
			runOnUiThread(gameDialogDoSdkOperation);
		}
	}

	/**
	 * When PlatformHelper reports that the SDK handles exit, the SDK's quit flow runs, and its
	 * runnable sends QuitGame to GameMain; otherwise the local confirm dialog is shown.
	 */
	public void exitDialog() {
		if (PlatformHelper.isSdkExit()) {
			PlatformHelper.doSdkQuit(new Runnable() {
				@Override
				public void run() {
					UnityPlayer.UnitySendMessage("GameMain","QuitGame","quit");
				}

			});
		} else {
			if (isInUIThread()) {
				exitDialogHandler.run();
			} else {
				runOnUiThread(exitDialogHandler);
			}
		}

	}

	/**
	 * Always shows the local exit dialog, without consulting PlatformHelper.isSdkExit.
	 */
	public void exitCommonDialog() {
		if (isInUIThread()) {
			exitDialogHandler.run();
		} else {
			runOnUiThread(exitDialogHandler);
		}
	}

	/**
	 * Relaunches this same activity class with CLEAR_TOP and SINGLE_TOP, so an existing instance
	 * receives the intent in onNewIntent instead of a new one starting; the quitGame extra makes
	 * onNewIntent kill the process.
	 */
	public void quitGame() {
		Class<? extends Context> cls = X3DGameActivity.this.mContext.getClass();
		Intent intent = new Intent(mContext, cls);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("quitGame", true);
		X3DGameActivity.this.mContext.startActivity(intent);
	}

    /**
     * The callBackFunc string selects the action: "takePhoto" opens the camera once CAMERA is
     * granted, "openPhotoAlbum" opens the library, and any other value does nothing. When
     * permission is missing, only the request is made here.
     */
    public void takePhoto(String callBackFunc) {

		if ("takePhoto".equals(callBackFunc)) {

            if (mContext.checkSelfPermission(
                    Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                String[] requestPermissions = new String[] { Manifest.permission.CAMERA };
				X3DPermissionHelper.checkPermission(requestPermissions);
            }
            else{
                if(mContext.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED){
                    openCamera();
                }
            }
		} else if ("openPhotoAlbum".equals(callBackFunc)) {

			openPhotoLibrary();
		}

    }

	/**
	 * On API 30 and later the helper's openCamera30 variant is used, otherwise openCamera.
	 */
	public void openCamera() {

        if (mContext.checkSelfPermission(
				Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
            String[] requestPermissions = new String[] { Manifest.permission.CAMERA };
			X3DPermissionHelper.checkPermission(requestPermissions);
        }
        else if (mContext.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                ImagePickerHelper.openCamera30();
            } else {
                ImagePickerHelper.openCamera();
            }
        }


	}

	/**
	 * On API 33 and later the library opens with no permission check here; below that,
	 * external-storage write permission is requested first and the library opens only when it is
	 * already held.
	 */
	public void openPhotoLibrary() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { //android 13.0
            ImagePickerHelper.openPhotoLibrary33();
        }
        else{
			if (mContext.checkSelfPermission(
					Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				String[] requestPermissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
				X3DPermissionHelper.checkPermission(requestPermissions);
			} else {
                if (mContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    ImagePickerHelper.openPhotoLibrary();
                }
            }
        }
	}

	public boolean resizeJpegImage(String filePath, String outputFilePath, int maxWidth, int maxHeigth, int quality) {
		return ImagePickerHelper.resizeJpegImage(filePath, outputFilePath, maxWidth, maxHeigth, quality);
	}

	/**
	 * When RECORD_AUDIO is missing, the path is stored with setPath before the request is made;
	 * when it is already held, recording starts at the given path right away.
	 */
	public void startRecord(String path) {

        if (mContext.checkSelfPermission(
                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            SoundRecorderHelper.setPath(path);
            String[] requestPermissions = new String[] { Manifest.permission.RECORD_AUDIO };
			X3DPermissionHelper.checkPermission(requestPermissions);
        }
        else
        {
            if (mContext.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED){
                SoundRecorderHelper.startRecord(path);
            }
        }
	}

	public void stopRecord() {
		SoundRecorderHelper.stopRecord();
	}

	public void playRecord(String filePath, String callBackFuncName) {
		SoundRecorderHelper.playRecord(filePath, callBackFuncName);
	}

	public void endRecord() {
		SoundRecorderHelper.endRecord();
	}

	public void startUpdatingLocation() {
		LocationHelper.startUpdatingLocation();
	}

	public void stopUpdatingLocation() {
		LocationHelper.stopUpdatingLocation();
	}

	public double getLatitude() {
		return LocationHelper.getLatitude();
	}

	public double getLongitude() {
		return LocationHelper.getLongitude();
	}

	public boolean isPendingUpdate() {
		return LocationHelper.isPendingUpdate();
	}

	public void setPendingUpdate(boolean isPendingUpdate) {
		LocationHelper.setPendingUpdate(isPendingUpdate);
	}

	public double calcGPSDistance(float lat1, float lng1, float lat2,
			float lng2) {
		return LocationHelper.calcGPSDistance(lat1, lng1, lat2, lng2);
	}

	public int getNumberOfCPUCores() {
		return Unity3DHelper.getNumberOfCPUCores();
	}

	public int getCPUMaxFreqKHz() {
		return Unity3DHelper.getCPUMaxFreqKHz();
	}

	public long getNativeHeapAllocateSize() {
		return Unity3DHelper.getNativeHeapAllocateSize();
	}

	public long getNativeHeapSize() {
		return Unity3DHelper.getNativeHeapSize();
	}

	public long getNativeHeapFreeSize() {
		return Unity3DHelper.getNativeHeapFreeSize();
	}

	public String getSdcardRootPath() {
		return Unity3DHelper.getSdcardRootPath();
	}

	public byte[] readBytesFromAssets(String filePath) {
		Log.e("chetch", "readBytesFromAssets: " + filePath);
		return Unity3DHelper.readBytesFromAssets(filePath);
	}

	public long getSDCardAvailaleSize() {
		return Unity3DHelper.getSDCardAvailaleSize();
	}

	public boolean checkSDCardUsable() {
		return Unity3DHelper.checkSDCardUsable();
	}

	public long getVailMemory() {
		return Unity3DHelper.getVailMemory();
	}

	public float getScreenWidth() {
		return Unity3DHelper.getScreenWidth();
	}

	public float getScreenHeight() {
		return Unity3DHelper.getScreenHeight();
	}

	public float getScreenMetricsWidth() {
		return Unity3DHelper.getScreenMetricsWidth();
	}

	public float getScreenMetricsHeight() {
		return Unity3DHelper.getScreenMetricsHeight();
	}

	public float getScreenInches() {
		return Unity3DHelper.getScreenInches();
	}

	public int getDPI() {
		return Unity3DHelper.getDPI();
	}

	public String getLocalIpAddress() {
		return Unity3DHelper.getLocalIpAddress();
	}

	/**
	 * Returns "" when both the device and the app target are API 30 or later, when X3dDeviceUtil
	 * throws, or when it returns null.
	 */
	public String getMacAddress() {
		String macAddress = "";
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && mContext.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.R)
			return macAddress;
		try {
			macAddress = X3dDeviceUtil.getMac(mContext);
		} catch (Exception e) {
			Log.e("x3dDevice","getMacAddress: " + e.getMessage());
		}
		if (macAddress != null)
			return macAddress;
		return "";
	}

	public void openLink(String url) {
		Unity3DHelper.openLink(url);
	}

	public boolean isWifiConnected() {
		return Unity3DHelper.isWifiConnected();
	}

	// 3G
	public boolean is3GConnected() {
		return Unity3DHelper.is3GConnected();
	}

	// 2G
	public boolean is2GConnected() {
		return Unity3DHelper.is2GConnected();
	}

	// 4G
	public boolean is4GConnected() {
		return Unity3DHelper.is4GConnected();
	}

	// 5G
	public boolean is5GConnected() {
		return Unity3DHelper.is5GConnected();
	}

	public boolean isInternetConnected() {
		return Unity3DHelper.isInternetConnected();
	}

	public String getSdkVersion() {
		return Unity3DHelper.getSdkVersion();
	}

	public String getAndroidVersion() {
		return Unity3DHelper.getAndroidVersion();
	}

	/**
	 * Any exception while checking, e.g. a SecurityException, is reported as false.
	 */
	public boolean IsFileExist(String fileName) {
		 boolean fileExists;
         try
         {
             File file = new File(fileName);
             fileExists = file.exists();
         }
         catch (Exception e)
         {
             return false;
         }
         if (!fileExists)
         {
             return false;
         }
         return true;
	}

	/**
	 * Entry point into the handler table built by RegisterUnityMethod; the function name selects
	 * the handler, and data and callbackFuncName become its arguments.
	 */
	public String CallPlatformFunc(String function_name,String data,String callbackFuncName) {
		return PlatformInterfaceManager.Instance().CallPlatformFunc(function_name, data, callbackFuncName);
	}

	/**
	 * Returns this app's package name, or null if the package lookup throws.
	 */
	public String getPkgName() {
		PackageInfo pack = null;
        try {
            pack = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            return pack.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
		return null;
	}

	public void closeProgress() {
		Log.e("test progress", "closeProgress: ");
	}

	/**
	 * Static, so it keeps its value for the life of the process, across activity instances; only
	 * the LuaInitDone handler sets it.
	 */
	public static boolean lua_init_done;

	public String getManufacturer(){
		return Build.MANUFACTURER;
	}

	@Override
	protected void onStart() {
		super.onStart();

		PlatformHelper.onStart();
	}

	/**
	 * After the framework pause, the player is told it lost focus and is paused, then the SDK is
	 * notified, and finally GameMain receives an onPause message.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mUnityPlayer.windowFocusChanged(false);
		mUnityPlayer.pause();
		PlatformHelper.onPause();
		UnityPlayer.UnitySendMessage("GameMain","onPause","");
	}

	/**
	 * Callback type that setIfPauseMusicListener stores, receiving the player instance.
	 */
	public static interface IfPauseMusicListener {

		public void IfPauseMusic(UnityPlayer unityPlayer);
	}

	public void setIfPauseMusicListener(IfPauseMusicListener listener) {
		this.mMusicListener = listener;
	}

	@Override
	protected void onStop() {
		super.onStop();
		PlatformHelper.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		PlatformHelper.onRestart();
	}

	/**
	 * Forwards every focus change to the player and mirrors it in m_hasFocus.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		mUnityPlayer.windowFocusChanged(hasFocus);
		m_hasFocus = hasFocus;
	}

	/**
	 * Passing true applies immersive-sticky fullscreen with the navigation bar hidden; false
	 * resets the flags to SYSTEM_UI_FLAG_VISIBLE.
	 */
	public static void setNavigationBarVisible(Activity activity, boolean visible) {
		activity.getWindow().getDecorView()
				.setSystemUiVisibility(visible
						? (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
						: View.SYSTEM_UI_FLAG_VISIBLE);
	}

	@Override
	protected void onResume() {
		// Resumes the player and forces focus to true before the framework's onResume, so the
		// player runs even if no focus change event follows.
		mUnityPlayer.resume();
		onWindowFocusChanged(true);
		super.onResume();
		PlatformHelper.onResume();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mUnityPlayer.configurationChanged(newConfig);
	}

	/**
	 * All touch events go to the player, which decides whether they were consumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mUnityPlayer.injectEvent(event);
	}

	/* API12 */
	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		return mUnityPlayer.injectEvent(event);
	}

	/**
	 * Posted to the UI thread, so the copy happens after this method has returned.
	 */
	public void copyToClipBoard(final String str) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// copy to Clipboard
				ClipboardManager cmb = (ClipboardManager) mContext
						.getSystemService(Context.CLIPBOARD_SERVICE);
				cmb.setText(str);
			}
		});
	}

	/**
	 * With no primary clip this shows a short toast and returns null. Otherwise the text of every
	 * item is joined with no separator, e.g. items "ab" and "cd" give "abcd".
	 */
	public String getTextFormClipBoard() {
		String text = "";
		// 从系统剪切板获取内容
		ClipboardManager clip = (ClipboardManager) mContext
				.getSystemService(Context.CLIPBOARD_SERVICE);
		if (!(clip.hasPrimaryClip())) {// 看看有没有内容
			Toast.makeText(mContext, "剪贴板为空", Toast.LENGTH_SHORT).show();
			return null;
		}

		ClipData cd = clip.getPrimaryClip();
		int count = cd.getItemCount();
		for (int i = 0; i < count; i++) {
			text += cd.getItemAt(i).coerceToText(mContext);
		}
		return text;
	}

	public int GetBatteryLevel() {
		return Unity3DHelper.getLevel();
	}

	/**
	 * Shows the update alert inline on the UI thread, or posts it there with the same five
	 * arguments from any other thread.
	 */
	public void popUpdateAlertView(final String title, final String message,
			final String okStr, final String cancelStr, final String url) {
		if (isInUIThread()) {
			Unity3DHelper.popUpdateAlertView(title, message, okStr, cancelStr,
					url);
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Unity3DHelper.popUpdateAlertView(title, message, okStr,
							cancelStr, url);
				}
			});
		}
	}

	/**
	 * Only ACTION_MULTIPLE events go straight to the player; single key events take the normal
	 * path to onKeyDown and onKeyUp.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_MULTIPLE) {
			return mUnityPlayer.injectEvent(event);
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return mUnityPlayer.injectEvent(event);
	}

	/**
	 * Back is always consumed: before LuaInitDone it opens the exit flow, afterwards the script's
	 * DoBackPress handles it. Every other key goes to the player.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if(!lua_init_done){
				exitDialog();
			}else{
				PlatformInterfaceManager.Instance().CallScriptFunc("DoBackPress","");
			}
			return true;
		} else {
			return mUnityPlayer.injectEvent(event);
		}
	}

	/**
	 * The player quits before the framework teardown; the static receiver is unregistered only
	 * once because it is set to null afterwards.
	 */
	@Override
	protected void onDestroy() {
		mUnityPlayer.quit();
		super.onDestroy();
		if (batteryReceiver != null) {
			unregisterReceiver(batteryReceiver);
			batteryReceiver = null;
		}
		PlatformHelper.onDestory();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Set by quitGame; kills the process instead of delivering the intent as usual.
		if (intent.getBooleanExtra("quitGame", false)) {
			killGame();
		}

		PlatformHelper.onNewIntent(intent);
	}

	private void killGame() {
		Process.killProcess(Process.myPid());
		finish();
	}

	public void savePhoto(final String path) {
		updatePhoto(path);
	}

    /**
     * Empty here; a subclass can override it to handle the twSavePhoneImage request once write
     * permission is held.
     */
    protected void twSavePhoneImage(String params)
    {

    }

    protected void twTest(String params)
    {

    }

	/**
	 * On the UI thread, decodes the file, inserts it into the media store titled "myPhoto",
	 * broadcasts a media scan of the returned URI and shows a toast. If decoding yields no bitmap,
	 * nothing is inserted, and the file has already been deleted by getDiskBitmap.
	 */
	public void updatePhoto(final String path) {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				Bitmap bitmap = getDiskBitmap(path);

				if (bitmap != null) {

					String insertPhotoUrl = MediaStore.Images.Media.insertImage(
							X3DGameActivity.this.mContext.getContentResolver(), bitmap,
							"myPhoto", "");

					Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					intent.setData(Uri.parse(insertPhotoUrl));
					X3DGameActivity.this.mContext.sendBroadcast(intent);

					Toast.makeText(mContext, getString(R.string.tips_photo),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Returns null for a null URI, throws IllegalArgumentException when the query returns no
	 * cursor, and returns null unless exactly one row exists; otherwise it returns that row's DATA
	 * column. The cursor is closed in every case.
	 */
	private String getFilePathByContentResolver(Context context, Uri uri) {
		if (null == uri) {
			return null;
		}
		Cursor c = context.getContentResolver().query(uri, null, null, null, null);
		String filePath = null;
		if (null == c) {
			throw new IllegalArgumentException("Query on " + uri + " returns null result.");
		}
		try {
			if ((c.getCount() != 1) || !c.moveToFirst()) {
			} else {
				filePath = c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
			}
		} finally {
			c.close();
		}
		return filePath;
	}

	/**
	 * The source file is deleted whenever it exists, even when decodeFile returns null, so a
	 * failed decode loses the file. A missing file or any exception gives null.
	 */
	private Bitmap getDiskBitmap(String pathString) {
		Bitmap bitmap = null;
		try {
			File file = new File(pathString);
			if (file.exists()) {
				bitmap = BitmapFactory.decodeFile(pathString);
				file.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Opens WebViewHelper with the address under the "url" extra.
	 */
	public void OpenBowser(String url) {
		Intent intent = new Intent(this, WebViewHelper.class);
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Returns quietly if the package has no launch intent. NEW_TASK with CLEAR_TASK starts a fresh
	 * task, then the process kills itself.
	 */
	public  void restartApp(){

		Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
		if (intent == null) {
			return;
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		mContext.startActivity(intent);
		Process.killProcess(Process.myPid());
		System.exit(0);
	}

	/**
	 * Returns 1 when the path does not exist, 0 when delete returns true and 2 when it returns
	 * false. delete reports false only on an exception, so files that File.delete fails to remove
	 * still give 0.
	 */
	public int clearCache(String path){

		Log.e("clear", "clearCache: "+ path);
		File dir=new File(path);
		if (!dir.exists())
			return 1;
		if (delete(dir))
			return 0;
		else
			return 2;
	}

	/**
	 * Depth-first: children are deleted before their directory, because File.delete cannot remove
	 * a non-empty directory. If listFiles returns null, e.g. for an unreadable directory, the loop
	 * throws and the exception becomes false.
	 */
	private boolean delete(File file) {
		try {
			if (file.exists()) {
				if (file.isFile()) {
					file.delete();
				} else if (file.isDirectory()) {
					// If it's a nonempty directory, delete all have their
					// contents recursively.
					File[] files = file.listFiles();
					for (int i = 0; i < files.length; i++) {
						delete(files[i]);
					}
					file.delete();
				}
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	public UnityPlayer getUnityPlayer(){
		return this.mUnityPlayer;
	}

	public void hideSplash(){
		UnitySplashSDK.getInstance().onHideSplash();
	}
	/**
	 * The message resource name is built from the permission, e.g.
	 * "reason.android.permission.CAMERA"; confirming opens the matching settings page through
	 * startAppSettings. The "showNeedPermissionDialog" key is passed to showNeverRemind.
	 */
	public void showNeedPermissionDialog(final String permission) {
		new CommonDialog(this.mContext, R.style.dialog,
				new CommonDialog.OnCloseListener() {
					@Override
					public void onClick(Dialog dialog, boolean confirm) {
						dialog.dismiss();
						if (confirm) {
							startAppSettings(permission);
						}
					}
				})
				.setMessage(getString(getResources().getIdentifier("reason."+permission,"string",getPackageName())))
				.setTitle(getString(getResources().getIdentifier("app_name","string",getPackageName())))
				.setPositiveButton(getString(getResources().getIdentifier("go","string",getPackageName())))
				.setNegativeButton(getString(getResources().getIdentifier("skip","string",getPackageName())))
				.showNeverRemind("showNeedPermissionDialog")
				.show();
	}


	/**
	 * Prefixing the package name with this scheme makes the settings screens open this app's own
	 * entry.
	 */
	private static final String PACKAGE_URL_SCHEME = "package:";

	/**
	 * WRITE_SETTINGS has its own special-access screen, opened for a result under request code
	 * 103; every other permission opens the app-details page with no result expected.
	 */
	private void startAppSettings(String permission) {
		if(Manifest.permission.WRITE_SETTINGS.equals(permission))
		{
			Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			intent.setData(Uri.parse(PACKAGE_URL_SCHEME + getPackageName()));
			startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
		}else{
			Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.setData(Uri.parse(PACKAGE_URL_SCHEME + getPackageName()));
			startActivity(intent);
		}

	}

	/**
	 * The framework result is forwarded unchanged to X3DPermissionHelper, which decides what to do
	 * next.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode,permissions,grantResults);
		X3DPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Every result goes to PlatformHelper; only the camera and photo request codes are also passed
	 * to ImagePickerHelper.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		PlatformHelper.onActivityResult(requestCode,resultCode,data);

		if (requestCode == INTENT_TAKE_PICTURE || requestCode == INTENT_GET_PHOTO) {
			ImagePickerHelper.onPickFinish(requestCode, resultCode, data);
		}

	}

	/**
	 * Returns "" if the application info cannot be read. A string value is returned as it is;
	 * otherwise the int lookup is used, which gives 0 for a missing key, so an absent name returns
	 * "0".
	 */
	public String getMetaData(String name){
		String target="";
		ApplicationInfo appInfo;
		try {
			appInfo = mContext.getPackageManager()
					.getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return  "";
		}
		target = appInfo.metaData.getString(name);
		if (target==null){
			target = String.valueOf(appInfo.metaData.getInt(name));
		}

		if (target==null){
			target = String.valueOf(appInfo.metaData.getBoolean(name));
		}
		return  target;
	}

	/**
	 * The device's API level, unlike sdkVersion, which holds the app's target level.
	 */
	public int getOsVersion(){
		return Build.VERSION.SDK_INT;
	}

	public void preload(){
		Log.e("chetch","preload: ");
	}

	/**
	 * Calls the hidden getMobileDataEnabled method by reflection. A null arg looks up and calls
	 * the no-argument form; otherwise the parameter type searched for is arg's own array class.
	 * Any failure, such as a missing method, returns false.
	 */
	public static boolean getMobileDataState(Context context, Object[] arg) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			Method method;
			method = cm.getClass().getMethod("getMobileDataEnabled", arg == null ? null : new Class[] { arg.getClass() });
			return (Boolean) method.invoke(cm, arg);
		} catch (Exception e) {
			return false;
		}
	}

    public String getOaid(){
	    return "";
    }
    public String getVaid(){

        return "";
	}

    public String getAaid(){

        return "";
	}

    public void ClearLocalNotification(){

	}

    public void CreateJPushLocalNotification(long delay,String message,String extra,long id,long interval){

	}

    public void checkNotifySetting(String title,String pkgname){

	}

    public void RemoveLocalNotificationById(long id){

	}

    public String Jpush_GetRegistationID(){
		return "";
	}

    public void Jpush_Init(){

	}

    public void Jpush_Resume(){

	}

    public void Jpush_SetAlias(String alias){

	}

    public void Jpush_SetPushTime(String weekdays,String start_time,String end_time){

	}

    public void Jpush_SetTag(String tag){

	}

    public void Jpush_Stop(){

	}

    public void MiPush_Close(){

	}

    public String MiPush_GetRegID(){

		return "";
	}

    public void MiPush_Init(){

	}

    public void MiPush_Pause(){

	}

    public void MiPush_Resume(){

	}

    public void MiPush_SetAlias(String alias){

	}

    public void MiPush_SetUserAccount(String account){

	}

    public void MiPush_UnSetAlias(String alias){

	}

    public void MiPush_UnSetUserAccount(String account){

	}

    public void VoiceCancel(){

	}

    public void VoiceSetPath(String path){

	}

    public void VoiceStart(){

	}

    public void VoiceStop(){

	}

    public void openCrashReport(){

	}

    public void readyForNotificationService(){

	}

    public void scheduleNotification(int notificationIcon, int notificationID, String notificationTitle, String notificationMessage, int hoursFromNow){

	}

    public void setWXKey(String wxAppId){

	}

    public void unscheduleAllNotifications(){

	}

    public void unscheduleNotification(int notificationID){

	}

}
