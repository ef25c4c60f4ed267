/*
 * Stand-in for the support library's ContextCompat, which the registries here do not serve.
 * It hands the call on to the framework's own Context method.
 */
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
