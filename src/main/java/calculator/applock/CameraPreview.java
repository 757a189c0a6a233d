/*
 * Starts the preview on a SurfaceView's holder once both a camera and a valid surface exist,
 * whichever arrives last. setCamera starts it when the surface is already valid, and the surface
 * callbacks start it when a camera is already set. As a ViewGroup it lays out nothing and only
 * acts as the holder callback.
 */
package calculator.applock;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Runs the camera preview on the given SurfaceView, which the intruder photo is taken through.
 * The preview starts once both the camera and the surface are there.
 */
public class CameraPreview extends ViewGroup implements SurfaceHolder.Callback {
    private final SurfaceHolder holder;
    private Camera camera;

    public CameraPreview(Context context, SurfaceView surfaceView) {
        super(context);
        holder = surfaceView.getHolder();
        holder.addCallback(this);
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
        if (camera != null && holder.getSurface() != null && holder.getSurface().isValid())
            startPreview();
    }

    private void startPreview() {
        try {
            // setPreviewDisplay has to come before startPreview; an IOException is only logged and
            // leaves no preview running.
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        if (camera != null)
            startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // A size or format change restarts the preview on the same holder.
        if (camera != null)
            startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Only the preview stops; the camera object stays set and is not released here.
        if (camera != null)
            camera.stopPreview();
    }
}
