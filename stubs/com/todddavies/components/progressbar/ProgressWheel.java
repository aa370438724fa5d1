/*
 * Stand-in for the ProgressWheel view, whose library no registry serves: a View that draws a
 * turning arc from spin() until stopSpinning().
 */
package com.todddavies.components.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ProgressWheel extends View {

	private static final int STEP_DEGREES = 10;
	private static final int FRAME_MILLIS = 20;

	private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();
	private boolean spinning;
	private int startAngle;

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Colour and bar width are fixed in this stub, and attrs goes only to View, unlike the
		// library's ProgressWheel, which reads them from its own XML attributes.
		barPaint.setColor(0xFFC9A227);
		barPaint.setStyle(Paint.Style.STROKE);
		barPaint.setStrokeWidth(8 * context.getResources().getDisplayMetrics().density);
	}

	public void spin() {
		spinning = true;
		invalidate();
	}

	public void stopSpinning() {
		spinning = false;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!spinning) {
			return;
		}
		float inset = barPaint.getStrokeWidth() / 2;
		bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
		canvas.drawArc(bounds, startAngle, 90, false, barPaint);
		startAngle = (startAngle + STEP_DEGREES) % 360;
		postInvalidateDelayed(FRAME_MILLIS);
	}
}
