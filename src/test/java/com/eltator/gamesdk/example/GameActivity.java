/*
 * Shows how a game wires the SDK into its Activity. onCreate sets the app id and server address,
 * calls EventInfo.eventInfo to fetch and cache the event info, and asks PermissionManager whether
 * permissions must be requested. The later lifecycle callbacks hand permission results, returns
 * from settings and teardown on to the same PermissionManager.
 */
package com.eltator.gamesdk.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.eltator.gamesdk.net.http.TwHttpUtils;
import com.eltator.gamesdk.net.model.EventInfo;
import com.eltator.gamesdk.net.status.TwBaseInfo;
import com.eltator.gamesdk.permission.PermissionListener;
import com.eltator.gamesdk.permission.PermissionManager;

/**
 * A game's Activity as a game writes it: it sets the SDK up, fetches the event info, asks for the
 * permissions and forwards their results to the SDK.
 */
public class GameActivity extends Activity {
    /**
     * Becomes true only when the listener reports all permissions granted; GameExampleRun prints
     * it.
     */
    boolean mayStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TwBaseInfo.gAppId = System.getProperty("appId", "10001");
        TwHttpUtils.BASE_URL = System.getProperty("baseUrl", "http://127.0.0.1:8765/");
        EventInfo.eventInfo(this);
        PermissionManager.getDefault().init(this);
        PermissionManager.getDefault().isNeedrequestPermissons(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionManager.getDefault().onRequestPermissionsResult(this, requestCode, permissions, grantResults,
                new PermissionListener() {
                    @Override
                    public void onAllPermissionGranted() {
                        mayStart = true;
                        Log.i("game", "all permissions granted: the game may start");
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PermissionManager.getDefault().onActivityForResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        PermissionManager.getDefault().onDestroy();
        super.onDestroy();
    }
}
