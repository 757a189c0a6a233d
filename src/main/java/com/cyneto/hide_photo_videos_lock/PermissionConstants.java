/*
 * Holds the package-scoped C2D_MESSAGE permission name as a string constant for reuse.
 */
package com.cyneto.hide_photo_videos_lock;

public final class PermissionConstants {

    public static final class C2DMessagePermission {
        public static final String c2dMessagePermission = "com.cyneto.hide_photo_videos_lock.permission.C2D_MESSAGE";
    }
}
