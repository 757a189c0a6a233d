/*
 * The image is decoded for the lock screen's size and handed to CropView. CropView keeps a
 * fixed-size frame in bitmap pixels and maps it to the screen with one scale and offset. Dragging
 * shifts the frame within the bitmap. Done cuts the frame's rounded rectangle out of the same
 * bitmap, writes it as full-quality JPEG and finishes, whether or not the write succeeded.
 */
package com.cyneto.hide_photo_videos_lock;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import calculator.applock.AppUtils;

/**
 * Shows the gallery image given in extra "path" with a frame of the lock screen's shape over it.
 * The user drags the frame onto the part to keep; Done writes that part as files/lock_bg.jpg and
 * returns RESULT_OK.
 */
public class CropBgActivity extends Activity {

	Bitmap bitmap;

	CropView cropView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crop_bg);
		AppUtils.applyNightMode(findViewById(R.id.viewNightMode));
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The lock screen shows the background at screen width by screen height less 100 pixels,
		// as BackGroundsActivity decodes it.
		int width = metrics.widthPixels;
		int height = metrics.heightPixels - 100;
		bitmap = AppUtils.decodeFileBitmap(getIntent().getStringExtra("path"), width, height);
		// With no bitmap the screen closes without setting a result, so the caller gets
		// RESULT_CANCELED.
		if (bitmap == null) {
			Toast.makeText(this, getString(R.string.error_setting_gallery_background), Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		// The frame uses the screen's width-to-height ratio: on a 1080 x 1920 screen the height is
		// 1820, giving an aspect of about 0.593.
		cropView = new CropView(this, bitmap, (float) width / height);
		((FrameLayout) findViewById(R.id.cropFrame)).addView(cropView);
		findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveCrop();
			}
		});
		findViewById(R.id.rlBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	void saveCrop() {
		Rect r = cropView.getCropRect();
		// createBitmap takes x, y, width and height, and getCropRect has already clipped the
		// rectangle to the bitmap.
		Bitmap part = Bitmap.createBitmap(bitmap, r.left, r.top, r.width(), r.height());
		try {
			FileOutputStream out = new FileOutputStream(new File(getFilesDir(), "lock_bg.jpg"));
			part.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
			// Set only after the file is closed, so a failed write keeps the default canceled
			// result.
			setResult(RESULT_OK);
		} catch (IOException e) {
			Toast.makeText(this, getString(R.string.error_setting_gallery_background), Toast.LENGTH_LONG).show();
		}
		// Also runs after the error toast, so the screen closes either way.
		finish();
	}

	/**
	 * Draws the bitmap fitted into the view and a frame of the given aspect ratio (width/height),
	 * as large as the bitmap allows, that follows the finger. The frame is kept in bitmap pixels.
	 */
	static class CropView extends View {

		Bitmap bitmap;

		RectF crop;

		/**
		 * scale and the offsets map bitmap pixels to view pixels and are set in onSizeChanged;
		 * lastX and lastY hold the previous touch point in view pixels.
		 */
		float scale, offsetX, offsetY, lastX, lastY;

		Paint dimPaint = new Paint();

		Paint framePaint = new Paint();

		CropView(Context context, Bitmap bitmap, float aspect) {
			super(context);
			this.bitmap = bitmap;
			float w = bitmap.getWidth(), h = bitmap.getHeight();
			// A bitmap wider than the aspect keeps its full height and has its width cut;
			// otherwise it keeps its width. For example, 1000 x 1000 with aspect 0.5 gives a 500 x
			// 1000 frame.
			if (w / h > aspect) {
				w = h * aspect;
			} else {
				h = w / aspect;
			}
			// Centres the frame: in that example left is (1000 - 500) / 2 = 250 and top is 0.
			float left = (bitmap.getWidth() - w) / 2, top = (bitmap.getHeight() - h) / 2;
			crop = new RectF(left, top, left + w, top + h);
			dimPaint.setColor(0x99000000);
			framePaint.setColor(Color.WHITE);
			framePaint.setStyle(Paint.Style.STROKE);
			framePaint.setStrokeWidth(4);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			// The smaller ratio fits the whole bitmap in the view: a 500 x 1000 bitmap in a 1000 x
			// 1000 view gets scale min(2, 1) = 1 and offsetX 250.
			scale = Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
			offsetX = (w - bitmap.getWidth() * scale) / 2;
			offsetY = (h - bitmap.getHeight() * scale) / 2;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			RectF image = new RectF(offsetX, offsetY, offsetX + bitmap.getWidth() * scale,
					offsetY + bitmap.getHeight() * scale);
			RectF frame = new RectF(offsetX + crop.left * scale, offsetY + crop.top * scale,
					offsetX + crop.right * scale, offsetY + crop.bottom * scale);
			// A null source rectangle draws the whole bitmap, scaled into image.
			canvas.drawBitmap(bitmap, null, image, null);
			// Four rectangles dim everything outside the frame: full-width bands above and below
			// it, then the two sides between those bands.
			canvas.drawRect(image.left, image.top, image.right, frame.top, dimPaint);
			canvas.drawRect(image.left, frame.bottom, image.right, image.bottom, dimPaint);
			canvas.drawRect(image.left, frame.top, frame.left, frame.bottom, dimPaint);
			canvas.drawRect(frame.right, frame.top, image.right, frame.bottom, dimPaint);
			canvas.drawRect(frame, framePaint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// scale stays 0 until the view has a size, and dividing by it would give infinite
			// moves.
			if (event.getAction() == MotionEvent.ACTION_MOVE && scale > 0) {
				// The finger's movement in view pixels is divided by scale to get bitmap pixels.
				float dx = (event.getX() - lastX) / scale, dy = (event.getY() - lastY) / scale;
				// Clamps the move so the frame stays inside the bitmap: at most back to the left
				// edge, at most forward to the right edge, and the same vertically below.
				dx = Math.max(-crop.left, Math.min(bitmap.getWidth() - crop.right, dx));
				dy = Math.max(-crop.top, Math.min(bitmap.getHeight() - crop.bottom, dy));
				crop.offset(dx, dy);
				invalidate();
			}
			// Recorded on every event, including ACTION_DOWN, so a drag starts where the finger
			// lands rather than where it last lifted.
			lastX = event.getX();
			lastY = event.getY();
			return true;
		}

		Rect getCropRect() {
			Rect r = new Rect();
			// Rounding can push an edge just past the bitmap, and intersect trims it so
			// createBitmap stays in range.
			crop.round(r);
			r.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			return r;
		}
	}
}
