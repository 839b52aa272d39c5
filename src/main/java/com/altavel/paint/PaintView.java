/*
 * Records each touch stroke as a Path with its own Paint, kept in two parallel lists that grow and
 * shrink together, and redraws every stroke in order. It can also render the strokes on white and
 * export the PNG both as a file and as an inline HTML image.
 */
package com.altavel.paint;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.altavel.common.RemwordApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Freehand drawing: one path per stroke, each with its own colour and width. SaveBitMap writes a
 * PNG on white to the launch Intent's "path" extra (default cachePath/paint.png) and returns it in
 * mainApp.PAINTRETURN as an HTML image for a note.
 */
public class PaintView extends View {
	private static final int[] COLORS = { Color.BLACK, Color.RED, Color.GREEN, Color.BLUE,
			Color.YELLOW, Color.CYAN, Color.MAGENTA };
	public int BarHeight;
	private RemwordApp mainApp;
	private int color = Color.BLACK;
	private int width = 40;
	/**
	 * The same index in paths and paints is one stroke, and undo and clear change both lists so
	 * the indexes stay aligned.
	 */
	private final ArrayList<Path> paths = new ArrayList<Path>();
	private final ArrayList<Paint> paints = new ArrayList<Paint>();

	public PaintView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setApplication(RemwordApp mainApp) {
		this.mainApp = mainApp;
	}

	public void setFontSize(int size) {
		// Widths below 1 are raised to 1, so 0 gives 1.
		width = Math.max(1, size);
	}

	/** Preset colours 1 to 7, as the colour bar shows them. */
	public void SetPaintColor(int index) {
		// The index must be 1 to 7, because 0 or 8 throws ArrayIndexOutOfBoundsException.
		color = COLORS[index - 1];
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void CleanALLAction() {
		paths.clear();
		paints.clear();
		invalidate();
	}

	public void BackAcionOne() {
		if (!paths.isEmpty()) {
			paths.remove(paths.size() - 1);
			paints.remove(paints.size() - 1);
			invalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// A new Paint per stroke captures the current colour and width, so later changes leave
			// earlier strokes as they were drawn.
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setColor(color);
			paint.setStrokeWidth(width);
			Path path = new Path();
			path.moveTo(event.getX(), event.getY());
			paths.add(path);
			paints.add(paint);
		} else if (event.getAction() == MotionEvent.ACTION_MOVE && !paths.isEmpty()) {
			paths.get(paths.size() - 1).lineTo(event.getX(), event.getY());
		}
		invalidate();
		// Returning true makes this view keep receiving the rest of the gesture.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (int i = 0; i < paths.size(); i++) {
			canvas.drawPath(paths.get(i), paints.get(i));
		}
	}

	/** Posts 3 (saved toast) and 2 (return RESULT_OK) once the file is written. */
	public void SaveBitMap(Handler handler, Intent launch) {
		String file = launch.getStringExtra("path");
		if (file == null) {
			file = mainApp.cachePath + "/paint.png";
		}
		// The bitmap takes the view's current size, so a view with zero width or height makes
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// The white fill goes first; without it, everything outside the strokes would be
		// transparent.
		canvas.drawColor(Color.WHITE);
		onDraw(canvas);
		new File(file).getParentFile().mkdirs();
		// The PNG is compressed once into memory, so the same bytes go to the file and to the
		// base64 string.
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		try (FileOutputStream out = new FileOutputStream(file)) {
			png.writeTo(out);
			mainApp.PAINTRETURN = "<img src=\"data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP) + "\"/>";
			handler.sendEmptyMessage(3);
			handler.sendEmptyMessage(2);
		} catch (IOException e) {
			mainApp.mainLog(Log.WARN, "PaintView", e.toString());
		}
	}
}
