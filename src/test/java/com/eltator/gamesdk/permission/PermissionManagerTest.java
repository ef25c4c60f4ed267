/*
 * Drives PermissionManager through a Robolectric Activity and checks what it asks for and when it
 * reports. Each test inits the manager on a fresh Activity, then plays the player with answer,
 * which forwards a grant or a denial as request code 1. The tests inspect the requests the shadow
 * recorded, the TwCommomDialog shown on denial, the settings intent and the number of
 * onAllPermissionGranted calls counted in granted. tearDown calls the manager's onDestroy before
 * the Activity is destroyed.
 */
package com.eltator.gamesdk.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.eltator.gamesdk.dialog.TwCommomDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {
    /**
     * The manager is expected to request these in this order, one per request.
     */
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
    private static final String PHONE = Manifest.permission.READ_PHONE_STATE;

    private ActivityController<Activity> controller;
    private Activity activity;
    private ShadowActivity shadowActivity;
    private PermissionManager manager;
    /**
     * Counts onAllPermissionGranted calls, so a test can tell one report from none or several.
     */
    private int granted;
    private final PermissionListener listener = new PermissionListener() {
        @Override
        public void onAllPermissionGranted() {
            granted++;
        }
    };

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        shadowActivity = shadowOf(activity);
        manager = PermissionManager.getDefault();
        manager.init(activity);
    }

    @After
    public void tearDown() {
        manager.onDestroy();
        controller.pause().stop().destroy();
    }

    /** The player answers the last request; the Activity forwards the answer. */
    private void answer(boolean allow) {
        String permission = shadowActivity.getLastRequestedPermission().requestedPermissions[0];
        if (allow) {
            // A granted answer is first granted in the shadow application, so a later permission
            // check by the manager sees it.
            shadowOf(activity.getApplication()).grantPermissions(permission);
        }
        manager.onRequestPermissionsResult(activity, 1, new String[]{permission},
                new int[]{allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}, listener);
        // Runs fragment transactions at once, so a dialog shown or removed after the answer is
        // there to inspect.
        activity.getFragmentManager().executePendingTransactions();
    }

    private void assertRequested(String permission) {
        ShadowActivity.PermissionsRequest request = shadowActivity.getLastRequestedPermission();
        assertArrayEquals(new String[]{permission}, request.requestedPermissions);
        assertEquals(1, request.requestCode);
    }

    private View dialogButton(String text) {
        ArrayList<View> found = new ArrayList<>();
        TwCommomDialog.getDefault().getDialog().getWindow().getDecorView()
                .findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            // findViewsWithText matches any view whose text contains the search text, ignoring
            // case. The content text contains 【确定】 and would match as well, so only the Button is
            // returned.
            if (view instanceof Button) {
                return view;
            }
        }
        throw new AssertionError("no button " + text);
    }

    @Test
    public void grantsEachPermissionInTurnThenReportsOnce() {
        assertTrue(manager.isNeedrequestPermissons(activity));
        assertRequested(WRITE);
        answer(true);
        assertRequested(READ);
        answer(true);
        assertRequested(PHONE);
        assertEquals(0, granted);
        answer(true);
        assertEquals(1, granted);
        assertNull(TwCommomDialog.getDefault().getDialog());
        // With all three permissions granted, asking again needs no request and returns false.
        assertFalse(manager.isNeedrequestPermissons(activity));
    }

    @Test
    public void denialShowsDialogThatAsksThreeTimesThenOpensSettings() {
        manager.isNeedrequestPermissons(activity);
        answer(false);
        TwCommomDialog dialog = TwCommomDialog.getDefault();
        assertTrue(dialog.getDialog().isShowing());
        assertFalse(dialog.isCancelable());
        View decor = dialog.getDialog().getWindow().getDecorView();
        ArrayList<View> found = new ArrayList<>();
        decor.findViewsWithText(found, "权限设置", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        decor.findViewsWithText(found, "读取储存卡权限", View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText appends to found, so after the title at index 0 the content's match
        // lands at index 1.
        TextView content = (TextView) found.get(1);
        assertEquals("当前游戏缺少必要的读取储存卡权限,请您允许所需要的权限才能正常游戏，请点击【确定】按钮进行权限授权",
                content.getText().toString());
        // getTextSize is in pixels; dividing by scaledDensity gives sp, so the content is 16 sp.
        assertEquals(16f, content.getTextSize() / activity.getResources().getDisplayMetrics().scaledDensity, 0.01f);

        // The first three 确定 presses each send a new WRITE request. After those three further
        // denials, the fourth press sends none and opens the app's settings page for result
        // instead.
        for (int press = 0; press < 3; press++) {
            ShadowActivity.PermissionsRequest before = shadowActivity.getLastRequestedPermission();
            dialogButton("确定").performClick();
            assertNotSame(before, shadowActivity.getLastRequestedPermission());
            assertRequested(WRITE);
            answer(false);
        }
        ShadowActivity.PermissionsRequest before = shadowActivity.getLastRequestedPermission();
        dialogButton("确定").performClick();
        assertSame(before, shadowActivity.getLastRequestedPermission());
        // The newest started activity comes first.
        ShadowActivity.IntentForResult settings = shadowActivity.getNextStartedActivityForResult();
        assertEquals(PermissionManager.PERMISSIONREQUEST, settings.requestCode);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.intent.getDataString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void cancelInDialogFinishesActivity() {
        manager.isNeedrequestPermissons(activity);
        answer(false);
        // 取消 ends the game by finishing the Activity instead of asking again.
        dialogButton("取消").performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backFromSettingsRequestsWhatIsMissingThenReportsToKeptListener() {
        manager.isNeedrequestPermissons(activity);
        answer(false);
        // Granting WRITE in settings and returning, even with RESULT_CANCELED, makes the manager
        // ask for the next missing permission, READ.
        shadowOf(activity.getApplication()).grantPermissions(WRITE);
        manager.onActivityForResult(activity, PermissionManager.PERMISSIONREQUEST, Activity.RESULT_CANCELED, null);
        assertRequested(READ);
        assertEquals(0, granted);
        // The listener given with the earlier denial is still used: the second return from
        // settings reports to it once.
        shadowOf(activity.getApplication()).grantPermissions(READ, PHONE);
        manager.onActivityForResult(activity, PermissionManager.PERMISSIONREQUEST, Activity.RESULT_CANCELED, null);
        assertEquals(1, granted);
    }

    @Test
    public void emptyOrOtherResultsChangeNothing() {
        manager.isNeedrequestPermissons(activity);
        ShadowActivity.PermissionsRequest before = shadowActivity.getLastRequestedPermission();
        // An empty result and a request code other than 1 are ignored, giving no new request and
        // no dialog.
        manager.onRequestPermissionsResult(activity, 1, new String[0], new int[0], listener);
        manager.onRequestPermissionsResult(activity, 2, new String[]{WRITE},
                new int[]{PackageManager.PERMISSION_DENIED}, listener);
        activity.getFragmentManager().executePendingTransactions();
        assertSame(before, shadowActivity.getLastRequestedPermission());
        assertNull(activity.getFragmentManager().findFragmentByTag("showRequestDialog"));
        // No listener was kept, so completion after settings reaches no one.
        shadowOf(activity.getApplication()).grantPermissions(WRITE, READ, PHONE);
        manager.onActivityForResult(activity, PermissionManager.PERMISSIONREQUEST, Activity.RESULT_OK, null);
        assertEquals(0, granted);
    }
}
