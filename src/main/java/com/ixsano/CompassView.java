/*
 * Measures itself to the compass drawable's own size, as far as the parent's spec allows. Each
 * draw stretches the drawable over the whole view and rotates it about the centre by the stored
 * angle.
 */
package com.ixsano;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the compass drawable turned so that its north points north, for a heading in degrees
 * given by updateAngle.
 */
public class CompassView extends View {

	private float angle = 0f;
	private Drawable rose = null;

	public CompassView(Context context, AttributeSet attrs) {
		super(context, attrs);
		rose = context.getResources().getDrawable(R.drawable.compass);
	}

	public void updateAngle(float degrees) {
		// Only stores the angle; nothing redraws until the view is invalidated.
		angle = degrees;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize(rose.getIntrinsicWidth(), widthMeasureSpec),
				resolveSize(rose.getIntrinsicHeight(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		canvas.save();
		// Rotating by the negative heading turns the rose against the device: at 90 degrees it
		// turns 90 degrees counterclockwise, so its north mark swings to the left.
		canvas.rotate(-angle, w / 2f, h / 2f);
		rose.setBounds(0, 0, w, h);
		rose.draw(canvas);
		canvas.restore();
	}
}
