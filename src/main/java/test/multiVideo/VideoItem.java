/*
 * Plain value holder for one video entry: its MediaStore content id, file path, file name, title,
 * grid position and thumbnail, plus a selected flag that starts false and changes through
 * setSelected or direct field access.
 */
package test.multiVideo;

import android.graphics.Bitmap;

public class VideoItem {
    public long mediaId;
    public String path;
    public String fileName;
    public String title;
    public boolean selected;
    public int position;
    public Bitmap thumbnail;
    public VideoItem(long contentId, String title, String path, String fileName,
                     int position, Bitmap thumbnail) {
        this.mediaId = contentId;
        this.path = path;
        this.fileName = fileName;
        this.title = title;
        this.position = position;
        this.thumbnail = thumbnail;
    }

    public void setSelected(boolean isSelected) {
        this.selected = isSelected;
    }

    public boolean getSelected() {
        return selected;
    }
}
