/*
 * Turns MediaStore cursors into MediaRecord lists dated by each file's last-modified time, and
 * formats a video's duration metadata as a clock string. Both methods are static. The caller
 * supplies the cursor and the MediaMetadataRetriever; queryMedia closes the cursor, but nothing
 * here releases the retriever.
 */
package test.multiImage;

import android.annotation.TargetApi;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
public class MediaUtils {

    public static String currentPath;
    
    /**
     * One record per row, with column 0 as the id and column 1 as the file path. The date is the
     * file's last-modified time. A null or empty cursor gives an empty list, and a non-null cursor
     * is always closed.
     */
    public static List<MediaRecord> queryMedia(Cursor cursor, MediaType mediaType) {
        List<MediaRecord> records = new ArrayList<MediaRecord>();

        if (cursor != null && cursor.moveToFirst()) {
            do {
                // Column 1 must hold the file path and column 0 an int id, so the caller's
                // projection order matters.
                String file = cursor.getString(1);

                records.add(new MediaRecord(
                                cursor.getInt(0),
                                file,
                                mediaType,
                                getFileModified(file),
                                false
                ));
            } while (cursor.moveToNext());
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }

        return records;
    }

 

    private static long getFileModified(String file) {
        return new File(file).lastModified();
    }

    public static String formatDuration(String videoPath,MediaMetadataRetriever retriever) {

        try {
        	String dur ="";
            // A bad path makes setDataSource throw, and the outer catch returns "?:??".
            retriever.setDataSource(videoPath);
 
            try{
            	Log.e("file", videoPath);
               dur= retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        	}catch(Exception e){
    			Log.e("getDurationMark", e.toString());
        	}

        	// Missing or empty metadata counts as zero and gives "00:00". A non-numeric value
        	// makes parseInt throw, which returns "?:??".
        	if(dur==null) dur="0";
        	else if(dur.isEmpty()) dur="0";
            // Duration in whole seconds
            int duration = (Integer.parseInt(dur) / 1000);

            int hours=0, minutes=0, seconds;
            int remainder;

            // A duration of 3725 s gives 1 hour, then 3725 % 3600 = 125 leaves 2 minutes, and 3725
            // % 60 = 5 seconds.
            hours = duration / (60 * 60);
            remainder = duration % (60 * 60);
            minutes = remainder / 60;
            remainder = duration % 60;
            seconds = remainder;

            StringBuilder sb = new StringBuilder();
            // Hours appear only when nonzero and are not padded, while minutes and seconds always
            // take two digits. So 3725 s gives "1:02:05" and 65 s gives "01:05".
            if (hours > 0) {
                sb.append(hours);
                sb.append(":");
            }
            if (minutes < 10) {
                sb.append("0");
                sb.append(minutes);
            } else {
                sb.append(minutes);
            }
            sb.append(":");
            if (seconds < 10) {
                sb.append("0");
                sb.append(seconds);
            } else {
                sb.append(seconds);
            }

            return sb.toString();
        } catch (Exception e){
    		Log.e("getDurationMark", e.toString());
            return "?:??";
        }
    }
}
