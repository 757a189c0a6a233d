/*
 * Lists the image files of AdConfig.currentFolder once in onCreate, shows the one whose name
 * matches the "name" extra and lets the user step through the list, wrapping at both ends. Prev,
 * next and the slideshow all go through step, which wraps position and redraws with showImage. The
 * slideshow is a Runnable that posts itself again on handler, and onPause stops it so it does not
 * run while the screen is hidden.
 */
package com.cyneto.hide_photo_videos_lock;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import calculator.applock.AppUtils;
import com.gallery.config.AdConfig;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows one image of the current vault folder full screen (extra "name", the file name), steps to
 * the folder's other images with the buttons, and runs a slideshow that advances every
 * "interval" seconds (the settings' slideshow interval, default 2).
 */
public class ViewImageActivity extends Activity implements View.OnClickListener {

    ImageView imageView;
    TextView nameText;
    Button slideshowButton;
    /**
     * Absolute paths in listFiles order, which is unsorted, so which images are neighbours depends
     * on the file system.
     */
    ArrayList<String> imagePaths = new ArrayList<String>();
    /**
     * Index into imagePaths. It stays 0 if no file matches the extra, so the first listed image is
     * shown.
     */
    int position;
    /**
     * Seconds between slideshow steps, read once in onCreate; a value saved while the screen is
     * open takes effect the next time it opens.
     */
    int interval;
    boolean slideshowRunning;
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_image);
        imageView = (ImageView) findViewById(R.id.iv_image);
        nameText = (TextView) findViewById(R.id.tv_name);
        slideshowButton = (Button) findViewById(R.id.btn_slideshow);
        slideshowButton.setOnClickListener(this);
        findViewById(R.id.btn_prev).setOnClickListener(this);
        findViewById(R.id.btn_next).setOnClickListener(this);

        interval = PreferenceManager.getDefaultSharedPreferences(this).getInt("interval", 2);

        String name = getIntent().getStringExtra("name");
        File[] files = new File(AdConfig.currentFolder).listFiles();
        if (files != null) {
            for (File file : files) {
                String n = file.getName().toLowerCase();
                // Only files with these extensions count, compared without case, so "A.JPG" is
                // included. Folders and other files are left out, so position counts images only.
                if (file.isFile() && (n.endsWith(".jpg") || n.endsWith(".jpeg")
                        || n.endsWith(".png") || n.endsWith(".gif"))) {
                    if (file.getName().equals(name)) {
                        // Recorded before the add, so size() equals this file's index.
                        position = imagePaths.size();
                    }
                    imagePaths.add(file.getAbsolutePath());
                }
            }
        }
        showImage();
    }

    private void showImage() {
        // An empty or unreadable folder leaves the list empty, and both showImage and step return
        // early rather than index it.
        if (imagePaths.isEmpty()) {
            return;
        }
        File file = new File(imagePaths.get(position));
        // Shows the place counting from 1, so the third of five images reads "(3/5)".
        nameText.setText(file.getName() + "  (" + (position + 1) + "/" + imagePaths.size() + ")");
        // Decoded to the screen size held in AdConfig, which must be set before this screen opens.
        imageView.setImageBitmap(AppUtils.decodeFileBitmap(file.getAbsolutePath(),
                AdConfig.screenWidth, AdConfig.screenHeight));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_prev:
                step(-1);
                break;
            case R.id.btn_next:
                step(1);
                break;
            case R.id.btn_slideshow:
                if (slideshowRunning) {
                    stopSlideshow();
                } else {
                    slideshowRunning = true;
                    slideshowButton.setText(R.string.vault_stop_slideshow);
                    // The first step comes after one full interval, not at once.
                    handler.postDelayed(slideshowStep, interval * 1000L);
                }
                break;
        }
    }

    private void step(int by) {
        if (imagePaths.isEmpty()) {
            return;
        }
        // Adding the size before the modulo keeps the result non-negative: stepping back from 0
        // with 5 images gives (0 - 1 + 5) % 5 = 4.
        position = (position + by + imagePaths.size()) % imagePaths.size();
        showImage();
    }

    private void stopSlideshow() {
        slideshowRunning = false;
        // Removes any pending step, so a slideshow stopped between steps does not advance again.
        handler.removeCallbacks(slideshowStep);
        slideshowButton.setText(R.string.vault_slideshow);
    }

    Runnable slideshowStep = new Runnable() {
        @Override
        public void run() {
            step(1);
            // Posts itself again after each step, and only stopSlideshow breaks the chain. With an
            // interval of 2 a step happens every 2000 ms.
            handler.postDelayed(this, interval * 1000L);
        }
    };

    @Override
    protected void onPause() {
        // Breaks the slideshow chain and resets the button label when the screen leaves the
        // foreground.
        stopSlideshow();
        super.onPause();
    }
}
