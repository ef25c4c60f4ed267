/*
 * Walks the user through granting storage and phone-state permissions one at a time on Android 6.0
 * and later. init builds a list of the permissions not yet granted, and isNeedrequestPermissons
 * asks for the first entry with request code 1. The activity forwards the outcome to
 * onRequestPermissionsResult, which drops a granted entry and asks for the next one, or shows a
 * dialog on denial. The dialog either finishes the activity or retries, and after repeated retries
 * it opens the app's system settings page, whose return must be forwarded to onActivityForResult.
 * The listener is called once the list is empty and is then cleared.
 */
package com.eltator.gamesdk.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;

import com.eltator.gamesdk.dialog.TwCommomDialog;

import java.util.ArrayList;
import java.util.List;

public class PermissionManager {
    /**
     * Shared singleton; onDestroy resets it to null, so the next getDefault builds a fresh object
     * with an empty list and a reject count of zero.
     */
    private static PermissionManager instance;
    /**
     * Permissions the flow requests, in this order. The pending list keeps this order, so writing
     * to storage is asked first.
     */
    private String[] permissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
    };
    /**
     * Entries still to request. Index 0 is always the one being asked for, and it is removed only
     * after a grant result for it.
     */
    private List<String> unGrantedPermissionList = new ArrayList<>();
    /**
     * 权限回调
     */
    PermissionListener mPermissionLinstener;
    /**
     * Request code for the settings-page round trip; onActivityForResult ignores any other code.
     * Runtime permission requests use code 1 instead.
     */
    public static final int PERMISSIONREQUEST = 10086;
    /**
     * 请求权限拒绝次数
     */
    private int mRejectTime = 0;

    /**
     * 检查所有权限是否被允许
     */
    private void checkAllpermission(Activity context) {
        // Only logs each state; it changes no fields and nothing in the flow depends on it.
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Log.i("eltator", "READ_EXTERNAL_STORAGE is GRANTED");
        } else {
            Log.i("eltator", "READ_EXTERNAL_STORAGE is denied");
        }


        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Log.i("eltator", "WRITE_EXTERNAL_STORAGE is GRANTED");
        } else {
            Log.i("eltator", "WRITE_EXTERNAL_STORAGE is denied");
        }

        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            Log.i("eltator", "READ_PHONE_STATE is GRANTED");
        } else {
            Log.i("eltator", "READ_PHONE_STATE is denied");
        }


        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
            Log.i("eltator", "READ_SMS is GRANTED");
        } else {
            Log.i("eltator", "READ_SMS is denied");
        }

        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
            Log.i("eltator", "SEND_SMS is GRANTED");
        } else {
            Log.i("eltator", "SEND_SMS is denied");
        }
    }

    /**
     * 清空回调信息
     */
    private void clear() {
        // The stored listener is the only one onActivityForResult can call, so once it is cleared
        // a later settings return notifies nobody.
        mPermissionLinstener = null;
    }

    public static PermissionManager getDefault() {
        if (instance == null) {
            synchronized (PermissionManager.class) {
                instance = new PermissionManager();
            }
        }
        return instance;
    }

    /**
     * 初始化待请求的权限信息
     *
     * @param context
     */
    private void initUnGrantedList(Context context) {
        // The list is cleared first so that repeated init calls rebuild it instead of appending
        // duplicates. For example, if only READ_PHONE_STATE is granted, the list becomes
        // [WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE].
        unGrantedPermissionList.clear();
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(context,
                    permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                unGrantedPermissionList.add(permissions[i]);
            }
        }
    }

    private void logPermissionList() {
        for (int i = 0; i < unGrantedPermissionList.size(); i++) {
            Log.i("eltator", "剩下的申请的权限是： " + unGrantedPermissionList.get(i));
        }
    }

    private String seletPermissionMsg(String permission) {
        // The text is built from a fixed prefix, a phrase for the permission and a fixed suffix;
        // an unknown permission gets only the prefix and the suffix.
        String mContent = "当前游戏缺少必要的";
        switch (permission) {
            case Manifest.permission.READ_EXTERNAL_STORAGE:
                mContent += "读取储存卡权限";
                break;
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                mContent += "读取储存卡权限";
                break;
            case Manifest.permission.READ_PHONE_STATE:
                mContent += "获取手机信息权限";
                break;
            case Manifest.permission.READ_SMS:
                mContent += "读取手机短信权限";
                break;
            case Manifest.permission.SEND_SMS:
                mContent += "发送手机短信权限";
                break;
            default:
                break;
        }
        mContent += ",请您允许所需要的权限才能正常游戏，请点击【确定】按钮进行权限授权";
        return mContent;
    }

    /**
     * 显示请求对话框
     *
     * @param activity
     * @param permission
     */
    private void showRequestDialog(final Activity activity, String permission) {
        // The dialog is made non-cancelable, which leaves its two buttons. The left one closes it
        // and finishes the activity; the right one retries or goes to settings.
        String mContent = seletPermissionMsg(permission);
        TwCommomDialog.getDefault().setContent(mContent)
                .setTitle("权限设置")
                .setTextSize(16)
                .setDiaCancelable(false)
                .setLeftClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TwCommomDialog.getDefault().dismiss();
                        activity.finish();
                    }
                })
                .setRightClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TwCommomDialog.getDefault().dismiss();
                        // mRejectTime is read before it is incremented. So the first three
                        // right-button taps (counts 0, 1, 2) ask again, and the fourth tap (count
                        // 3) and any later ones open the settings page.
                        if (mRejectTime >= 3) {
                            //1.跳转到设置界面进行权限添加
                            toSetPermission(activity);
                        } else {
                            //2.从新请求权限操作
                            isNeedrequestPermissons(activity);
                        }
                        mRejectTime++;
                    }
                })
                .show(activity.getFragmentManager(),"showRequestDialog");
    }

    /**
     * 设置权限
     */
    private void toSetPermission(Activity activity) {
        // Opens this app's details page in system settings. The result comes back to the activity
        // with PERMISSIONREQUEST, and the activity must pass it to onActivityForResult to resume
        // the flow.
        Intent mIntent = new Intent();
        mIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        mIntent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivityForResult(mIntent, PERMISSIONREQUEST);
    }

    /**
     * 在activity中初始化权限信息
     *
     * @param context
     */
    public void init(Context context) {
        //初始化检查权限列表
        initUnGrantedList(context);
        //检查所有权限是否允许的状态
        checkAllpermission((Activity) context);
    }

    /**
     * 这个方法返回是否允许当前请求的操作权限弹窗，
     * false表示不允许弹窗 true表示允许弹窗
     */
    public boolean isNeedrequestPermissons(Activity activity) {
        // Below API 23, permissions are granted at install, so nothing is asked and false is
        // returned. On 23 and above, false means the list is empty and true means a request for
        // its first entry was sent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {  // 当前系统版本大于等于M（23）
            Log.i("eltator", "Build.VERSION.SDK_INT >= Build.VERSION_CODES.M");
            if (unGrantedPermissionList.size() == 0) {
                return false;
            } else {
                //请求权限
                String unGrantedPermission = unGrantedPermissionList.get(0);
                Log.i("eltator", "requestPermissions is " + unGrantedPermission);
                // Only one permission is requested at a time, with code 1, which
                // onRequestPermissionsResult matches. The list itself is not changed here.
                ActivityCompat.requestPermissions(activity, new String[]{unGrantedPermission},
                        1);
                return true;
            }
        } else {    // 系统版本小于6.0
            return false;
        }
    }

    public boolean isPermissionResultByGranted(Activity activity) {
        // True only if all five checked permissions, including the two SMS ones, are granted right
        // now. It reads the system state directly rather than the pending list.
        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity,
                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity,
                Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity,
                Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 转发activity 页面请求权限回调
     *
     * @param activity
     * @param requestCode
     * @param resultCode
     * @param intent
     */
    public void onActivityForResult(Activity activity, int requestCode, int resultCode, Intent intent) {
        Log.i("eltator", "onActivityForResult ");
        // The list is rebuilt from the current system state, since the user may have changed
        // grants on the settings page. If entries remain, isNeedrequestPermissons has already
        // asked for the first one and the flow continues in onRequestPermissionsResult. The stored
        // listener exists only if an earlier result saved it.
        if (requestCode == PERMISSIONREQUEST) {
            //1.初始化权限集合
            init(activity);
            //2.判断是否还有权限没有处理
            if (!isNeedrequestPermissons(activity)) {  // 即未被授权的权限数量为0，表示权限已经全部被处理
                if (mPermissionLinstener != null) {
                    //授权完成回调
                    mPermissionLinstener.onAllPermissionGranted();
                    clear();
                }
            }
        }
    }

    public void onDestroy() {
        // Only the static reference is dropped; the old object's fields stay as they were, but the
        // next getDefault creates a new object.
        instance = null;
    }

    /**
     * 权限回调的处理
     *
     * @param activity
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    public void onRequestPermissionsResult(Activity activity, int requestCode,
                                           String permissions[], int[] grantResults,
                                           PermissionListener permissionListener) {
        // Only request code 1, as used by this class's own requests, is handled. Nothing happens
        // when the passed listener is null.
        switch (requestCode) {
            case 1:
                if (permissionListener != null) {
                    //仅当所有权限处理完成后才返回
                    if (unGrantedPermissionList.size() == 0) {
                        permissionListener.onAllPermissionGranted();
                        clear();
                    } else {
                        // Empty arrays are treated as a cancelled request and leave the list and
                        // the reject count unchanged.
                        if (permissions.length == 0) {
                            //被取消掉
                            return;
                        }
                        if (grantResults.length == 0) {
                            //被取消掉
                            return;
                        }
                        // Saved so that onActivityForResult, which receives no listener, can
                        // report completion after the settings page. The first listener passed is
                        // the one kept.
                        if (mPermissionLinstener == null) {
                            mPermissionLinstener = permissionListener;
                        }
                        // 权限被用户拒绝了
                        if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                            Log.i("eltator", "denied permission ");
                            logPermissionList();
                            // On denial the entry stays at the head of the list, so a retry from
                            // the dialog asks for the same permission again.
                            String unGrantedPermission = permissions[0];
                            Log.i("eltator", "requestPermissions is " + unGrantedPermission);
                            //是否提示询问过没？  询问只有true
                            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0])) {
                                showRequestDialog(activity, permissions[0]);
                            } else {
                                showRequestDialog(activity, permissions[0]);
                            }
                        } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            //权限处理完毕
                            unGrantedPermissionList.remove(0);
                            Log.i("eltator", "granted permission ");
                            logPermissionList();
                            // The granted head entry has just been removed. An empty list finishes
                            // the flow; otherwise the new head is requested, so after WRITE is
                            // granted from [WRITE, READ], READ is asked next.
                            if (unGrantedPermissionList.size() == 0) { //说明已经处理完毕
                                permissionListener.onAllPermissionGranted();
                                clear();
                                return;
                            }
                            // 请求下一个权限
                            String unGrantedPermission = unGrantedPermissionList.get(0);
                            Log.i("eltator", "requestPermissions is " + unGrantedPermission);
                            // This check only logs; the request is sent either way.
                            if (ContextCompat.checkSelfPermission(activity, unGrantedPermission) == PackageManager.PERMISSION_GRANTED) {
                                Log.i("eltator", unGrantedPermission);
                            }
                            ActivityCompat.requestPermissions(activity, new String[]{unGrantedPermission}, 1);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

}
