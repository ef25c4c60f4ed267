/*
 * Plays the player in a Robolectric run. It starts GameActivity and grants each permission the
 * game asks for. It then waits for the event info to reach the SDK's preferences and prints the
 * permissions asked for, the cached answer and mayStart.
 */
package com.eltator.gamesdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part of the example: starts GameActivity, allows each permission it asks for as a
 * player would, and prints what the game got. Run it with the command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExampleRun {

    @Test
    public void run() throws InterruptedException {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        ShadowActivity shadowGame = shadowOf(game);
        List<String> asked = new ArrayList<>();
        ShadowActivity.PermissionsRequest answered = null;
        ShadowActivity.PermissionsRequest request;
        // getLastRequestedPermission returns the same object until the game asks again, so the
        // loop ends once answering a request makes no new one. Each request is taken to hold one
        // permission and is answered with a one-element grant array.
        while ((request = shadowGame.getLastRequestedPermission()) != answered) {
            answered = request;
            asked.add(request.requestedPermissions[0]);
            shadowOf(game.getApplication()).grantPermissions(request.requestedPermissions);
            game.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
        }

        SharedPreferences prefs = game.getSharedPreferences("eltator_sdk", Context.MODE_PRIVATE);
        // Polls for at most 300 rounds of 10 ms, about 3 s, idling the main looper each round so
        // the HTTP reply posted there gets handled.
        for (int i = 0; i < 300 && !prefs.contains("event_info"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Permissions asked for: " + asked);
        System.out.println("Cached event_info: " + prefs.getString("event_info", null));
        System.out.println("The game may start: " + game.mayStart);
    }
}
