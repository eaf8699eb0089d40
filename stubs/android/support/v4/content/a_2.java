/*
 * Stand-in for the permission check of the app's support library (an obfuscated class no
 * registry serves): it answers from the context's own permission check.
 */
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public class a_2 {
    public static int b(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
