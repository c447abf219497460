/*
 * Draws either a ruler bar along one screen edge in millimetres or inches, or a circle with four
 * tangent lines and a diameter label, on a black or white background. The activity sets mode,
 * colours and scale factor; the circle's radius is held in pixels and changed by touch, D-pad keys
 * or setRadiusInUnit, which converts from units through the scale factor. onLayout caches size,
 * centre and orientation for onDraw. The paints and number format are static, so every instance
 * shares them and the latest setBacklit or setScaleFactor call applies to all.
 */
package com.dalnenix.android.ruler;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.text.NumberFormat;

public class RulerView extends View {
    private static final float MM_PER_INCH = 25.4f;

	/**
	 * Screen pixels per millimetre before calibration; the activity's factor multiplies it.
	 */
	private static final float PIXELS_PER_MM = 7.21144f;
    /**
     * Backlit stroke width; onDraw tests for a non-zero stroke width to pick the thick-stroke
     * layout.
     */
    private static final float STROKE_WIDTH = 8;
	private static final NumberFormat numberFormat = NumberFormat.getNumberInstance();
	private static final Paint textPaint = new Paint();
	private static final Paint drawingPaint = new Paint();

	private boolean isMetric;
	private boolean isStatic;
	private float radius;
	private float cx, cy;
	private int width, height;
	private String unit;
	/**
	 * Pixels per displayed unit: per millimetre in metric, per inch otherwise.
	 */
	private float scaleFactor;
	private boolean landscape;

public RulerView(Context context, AttributeSet attrs) {
	super(context, attrs);
	textPaint.setTextAlign(Paint.Align.LEFT);
	drawingPaint.setStyle(Paint.Style.STROKE);
	setOnKeyListener(getOnKeyListener());
	// Focusable in touch mode so the D-pad listener can receive keys.
	setFocusableInTouchMode(true);
}

/**
 * Switch between black thick strokes on white and white hairlines on black.
 * 
 * @param isInverted
 */
void setBacklit(final boolean isInverted) {
	if (isInverted) {
		setBackgroundColor(Color.WHITE);
		textPaint.setColor(Color.BLACK);
		drawingPaint.setColor(Color.BLACK);
		drawingPaint.setStrokeWidth(STROKE_WIDTH);
	} else {
		setBackgroundColor(Color.BLACK);
		textPaint.setColor(Color.WHITE);
		drawingPaint.setColor(Color.WHITE);
		drawingPaint.setStrokeWidth(0); // hairline
	}
}

void setScaleFactor(final boolean isMetric, final float calibrationFactor) {
	this.isMetric = isMetric;
	if (isMetric) {
		unit = getContext().getString(R.string.mm);
		// Metric labels show one decimal and at least two integer digits, e.g. 5.2 as "05.2";
		// inches show three decimals, e.g. "0.394", using the default locale's separators.
		numberFormat.setMinimumFractionDigits(1);
		numberFormat.setMaximumFractionDigits(1);
		numberFormat.setMinimumIntegerDigits(2);
		scaleFactor = PIXELS_PER_MM * calibrationFactor;
	} else {
		unit = getContext().getString(R.string.inch);
		numberFormat.setMinimumFractionDigits(3);
		numberFormat.setMaximumFractionDigits(3);
		numberFormat.setMinimumIntegerDigits(1);
		// Per inch: 7.21144 × 25.4 ≈ 183.17 pixels at factor 1.
		scaleFactor = PIXELS_PER_MM * calibrationFactor * MM_PER_INCH;
	}
}

String getUnit() {
	return unit;
}

public void setStatic(final boolean isStatic) {
	this.isStatic = isStatic;
}

float getRadiusInUnit() {
	// Both conversions use the current scale factor, so they give consistent results only after
	// setScaleFactor has run.
	return radius / scaleFactor;
}

void setRadiusInUnit(final float radius) {
	this.radius = scaleFactor * radius;
}

@Override
protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
	super.onLayout(changed, left, top, right, bottom);

	refreshScreenSize();
}

void refreshScreenSize() {
	width = getWidth();
	height = getHeight();
	// Integer division, so a width of 481 puts the centre at 240.
	cx = width / 2;
	cy = height / 2;
	// A square view counts as portrait.
	if (width > height) {
		landscape = true;
	} else {
		landscape = false;
	}
}

private View.OnKeyListener getOnKeyListener() {
	return new View.OnKeyListener() {

		@Override
        public boolean onKey(final View v, final int keyCode, final KeyEvent evt) {
			boolean handled = false;
			if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				// Key steps move the radius by a quarter pixel, not a unit; only decreases are
				// clamped at zero.
				radius -= 0.25;
				if (radius < 0) {
					radius = 0;
				}
				invalidate();
				handled = true;
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				radius += 0.25;
				invalidate();
				handled = true;
			}
			return handled;
		}
	};
}

@Override
public boolean onTouchEvent(MotionEvent event) {
	if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
		// The radius becomes the touch point's distance from the centre, truncated to whole
		// pixels: 30 px right and 40 px below gives 50.
		radius = (int) Math.pow(Math.pow(event.getX() - cx, 2) + Math.pow(event.getY() - cy, 2), 0.5);
		invalidate();
	}
	// Consumes every touch so the MOVE events that follow a DOWN keep arriving.
	return true;
}

@Override
protected void onDraw(final Canvas canvas) {
	// Half the stroke width, 0 for hairlines and 4 for backlit strokes.
	final int hw = (int) (drawingPaint.getStrokeWidth() / 2);
	if (isStatic) {
		int margin = 2;
		if (drawingPaint.getStrokeWidth() > 0) {
			margin += hw;
		}
		final int border = 1;
		final int measuringBarWidth = 80;

		// draw the border
		int xLeft;
		int xRight;
		int yTop;
		int yBottom;
		// Landscape builds portrait-style coordinates with width and height swapped, and drawLine
		// and drawText swap the axes back, so the bar runs along the bottom edge.
		if (landscape) {
			xRight = height - 2;
			xLeft = xRight - measuringBarWidth;
			yTop = margin;
			yBottom = width - margin;
		} else {
			xRight = width - 2;
			xLeft = xRight - measuringBarWidth;
			yTop = margin;
			yBottom = height - margin;
		}
		drawLine(canvas, xLeft, yTop, xLeft, yBottom, drawingPaint, landscape);
		drawLine(canvas, xRight, yTop, xRight, yBottom, drawingPaint, landscape);
		drawLine(canvas, xLeft, yTop, xRight, yTop, drawingPaint, landscape);
		drawLine(canvas, xLeft, yBottom, xRight, yBottom, drawingPaint, landscape);
		final int largeUnit;
		int subUnitFactor;
		if (isMetric) {
			largeUnit = 10;
			subUnitFactor = 10;
		} else {
			largeUnit = 1;
			subUnitFactor = 16;
		}
		// Backlit strokes are too wide for fine ticks, so each tick is half a large unit.
		if (drawingPaint.getStrokeWidth() > 0) { // thick strokes: only half-unit ticks
			subUnitFactor = 2;
		}
		// Ticks that fit the bar: bar length in pixels times ticks per large unit, divided by
		// pixels per large unit. Portrait height 800 with hairlines gives 795 × 10 / 7.21144 / 10
		// ≈ 110 millimetre ticks.
		final int measurableUnits = (int) ((yBottom - yTop - border) * subUnitFactor / scaleFactor / largeUnit);
		final int bigDiv = 25;
		int smallDiv;
		textPaint.setTextAlign(Paint.Align.RIGHT);
		int y;
		for (int i = 1; i <= measurableUnits; i++) {
			// Tick i sits i / subUnitFactor large units below the top: one millimetre per tick in
			// metric hairline mode, one sixteenth in inches.
			y = (int) (yTop + (i * scaleFactor * largeUnit / subUnitFactor));

			// choose length of divider marker
			if (i % subUnitFactor == 0) { // draw divider for each unit
				smallDiv = bigDiv;
			} else if (i % (subUnitFactor / 2f) == 0) { // draw slightly smaller markers for .5 of a unit
				smallDiv = bigDiv * 3 / 4;
			} else if (i % (subUnitFactor / 4f) == 0) { // draw smallest markers for .25 of a unit
				smallDiv = bigDiv / 2;
			} else { // everything else gets tiniest
				smallDiv = bigDiv / 4;
			}
			if (drawingPaint.getStrokeWidth() > 0) {
				// Thick ticks are shifted by half the stroke width, the same amount added to the
				// border margin.
				drawLine(canvas, xRight - smallDiv, y + hw, xRight, y + hw, drawingPaint, landscape);
			} else {
				drawLine(canvas, xRight - smallDiv, y, xRight, y, drawingPaint, landscape);
			}

			// draw text
			if (smallDiv == bigDiv) { // only draw measurement unit text next to full unit measurements
				// Integer label: metric hairline tick 20 gives 20 × 10 / 10 = 20, inch tick 32
				// gives 2.
				final int unitsSoFar = i * largeUnit / subUnitFactor;
				drawText(canvas, String.valueOf(unitsSoFar), xRight - smallDiv - border, y, textPaint, landscape);
			}
		}
		if (landscape) {
			textPaint.setTextAlign(Paint.Align.LEFT);
			if (isMetric) {
				// The unit label is drawn with axes swapped by hand, near the start of the bar
				// beside the tick labels.
				canvas.drawText(unit, yTop + 2, xRight - bigDiv - border, textPaint);
			} else {
				canvas.drawText(unit, yTop + 4, xRight - bigDiv - border, textPaint);
			}
		} else {
			canvas.drawText(unit, xRight - bigDiv - border, yTop + 15, textPaint);
			textPaint.setTextAlign(Paint.Align.LEFT);
		}
	} else {
		// draw the lines: top, bottom, left, right
		float r;
		if (drawingPaint.getStrokeWidth() > 0) {
			// Thick strokes are drawn half their width further out, so their inner edge lies on
			// the measured radius.
			r = radius + hw;
		} else {
			r = radius;
		}
		canvas.drawLine(0, cy - r, getWidth(), cy - r, drawingPaint);
		canvas.drawLine(0, cy + r, getWidth(), cy + r, drawingPaint);
		canvas.drawLine(cx - r, 0, cx - r, getHeight(), drawingPaint);
		canvas.drawLine(cx + r, 0, cx + r, getHeight(), drawingPaint);
		// draw a circle
		canvas.drawCircle(cx, cy, r, drawingPaint);
		// draw the text
		final float value = 2 * radius / scaleFactor; // radius * 2 = diameter
		canvas.drawText(numberFormat.format(value) + " " + unit, 0, 20, textPaint);
	}
}

/**
 * Swaps x and y in landscape, matching drawLine.
 */
private void drawText(Canvas canvas, String text, float x, float y, Paint paint, final boolean landscape) {
	if (landscape) {
		canvas.drawText(text, y, x, paint);
	} else {
		canvas.drawText(text, x, y, paint);
	}
}

private void drawLine(Canvas c, float startX, float startY, float stopX, float stopY, Paint paint, boolean landscape) {
	// swap the axes in landscape
	if(landscape) {
		c.drawLine(startY, startX, stopY, stopX, paint);
	} else {
		c.drawLine(startX, startY, stopX, stopY, paint);
	}

}

}
