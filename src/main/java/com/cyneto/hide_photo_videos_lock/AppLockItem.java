/*
 * Plain data holder for one entry in an app-lock list: its title, package name, whether it is
 * locked or a system app, and its position, plus a checked flag that is set separately.
 */
package com.cyneto.hide_photo_videos_lock;

public class AppLockItem {
    /**
     * The constructor does not set this, so it starts false until setChecked is called.
     */
    public boolean checked;
    public String title;
    public boolean locked;
    public String packageName;
    public boolean system;
    public int index;

    public AppLockItem(String title, boolean locked, String packageName, boolean system, int index) {
        this.title = title;
        this.locked = locked;
        this.packageName = packageName;
        this.system = system;
        this.index = index;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isChecked() {
        return checked;
    }
}
