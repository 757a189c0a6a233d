/*
 * Static fields shared by the vault screens: the display size used to decode images, the folder
 * paths, and the type codes that ItemAdapter compares with AppLockItem.index. Apart from the
 * constants and adsEnabled, nothing here is given a value, so other code must set the fields
 * before they are read.
 */
package com.gallery.config;

// One set of values shared by the vault screens: the display size, the vault's folders and
// the item types of the vault browser.
public class AdConfig {
    public static int screenWidth;
    public static int screenHeight;
    public static String currentFolder;
    public static String restoreFolder;
    public static String privateFolderPath;
    public static String externalFolderPath;
    public static final int typeFolder = 0;
    public static final int typeImage = 1;
    public static final int typeVideo = 2;
    public static final int typeText = 3;
    public static boolean adsEnabled = true;
}
