/*
 * Robolectric tests drive RulerActivity through its options menu, dialogs, key and touch input and
 * lifecycle, then check RulerView's radius and unit, the stored preferences, the window brightness
 * and what onDraw draws. The @Before method builds a fresh activity for each test, and one test
 * calls it again to relaunch over the preferences the earlier activity wrote. The select helper
 * clicks a menu item and drains the main looper, and open reuses it to fetch the dialog that the
 * click showed. The draw helper lays the view out at a chosen size and records the drawing calls,
 * and menu reaches the window's options panel by reflection to read titles and icons.
 */
package com.dalnenix.android.ruler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RulerActivityTest {
	/**
	 * The tests click these ids, and clicking an id the activity does not know throws, so they
	 * must stay equal to the ids of the activity's menu items.
	 */
	private static final int ENTER_DIAMETER = 101, UNIT = 102, RECALIBRATE = 103, MODE = 104, BACKLIT = 105;
	/**
	 * The scale for the default unit and a calibration factor of 1; the expected tick positions
	 * and radiusInPixels multiply by it.
	 */
	private static final float PIXELS_PER_MM = 7.21144f;

	/**
	 * Kept so tests can pause, resume, destroy and recreate the same activity.
	 */
	private ActivityController<RulerActivity> controller;
	private RulerActivity activity;
	private RulerView view;

	@Before
	public void launch() {
		// setup runs create, start and resume, so the menu and the stored settings are already
		// applied.
		controller = Robolectric.buildActivity(RulerActivity.class).setup();
		activity = controller.get();
		view = activity.findViewById(R.id.rulerView);
	}

	/** Records what onDraw draws. */
	static class Recorder extends Canvas {
		final List<float[]> lines = new ArrayList<>();
		final List<String> texts = new ArrayList<>();
		float[] circle;

		@Override
		public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
			lines.add(new float[] {startX, startY, stopX, stopY});
		}

		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			texts.add(text);
		}

		@Override
		public void drawCircle(float cx, float cy, float radius, Paint paint) {
			circle = new float[] {cx, cy, radius};
		}
	}

	private Recorder draw(int width, int height) {
		// onDraw is called directly on the recording canvas, so the view needs its size from
		// layout first.
		view.layout(0, 0, width, height);
		final Recorder canvas = new Recorder();
		view.onDraw(canvas);
		return canvas;
	}

	private void select(int itemId) {
		shadowOf(activity).clickMenuItem(itemId);
		// Drains the main looper so anything the click posted has run before the test looks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The options menu that the window holds for the action bar. */
	private Menu menu() throws Exception {
		final Window window = activity.getWindow();
		// The method is not public; true asks for the panel to be created if it does not exist
		// yet.
		final Method getPanelState = window.getClass().getDeclaredMethod("getPanelState", int.class, boolean.class);
		getPanelState.setAccessible(true);
		final Object panel = getPanelState.invoke(window, Window.FEATURE_OPTIONS_PANEL, true);
		final Field menu = panel.getClass().getDeclaredField("menu");
		menu.setAccessible(true);
		return (Menu) menu.get(panel);
	}

	private String title(int itemId) throws Exception {
		return menu().findItem(itemId).getTitle().toString();
	}

	private Dialog open(int itemId) {
		select(itemId);
		// Only meaningful for items that show a dialog.
		return ShadowDialog.getLatestDialog();
	}

	private SharedPreferences preferences() {
		return activity.getPreferences(Context.MODE_PRIVATE);
	}

	private float radiusInPixels() {
		// Valid only while the unit is millimetres and the calibration factor is 1.
		return view.getRadiusInUnit() * PIXELS_PER_MM;
	}

	private float brightness() {
		// -1 is the window default, which leaves the system brightness in control.
		return activity.getWindow().getAttributes().screenBrightness;
	}

	private int background() {
		return ((ColorDrawable) view.getBackground()).getColor();
	}

	@Test
	public void startsWithFirstRunDefaults() throws Exception {
		assertEquals("mm", view.getUnit());
		assertEquals(5.0f, view.getRadiusInUnit(), 1e-4);
		assertEquals(Color.BLACK, background());
		assertEquals(-1.0f, brightness(), 0);
		assertEquals("Use imperial", title(UNIT));
		assertEquals("Measuring tool", title(MODE));
		// the 10 mm tick of a static ruler at factor 1.0
		final Recorder canvas = draw(480, 800);
		// The tenth tick after the four border lines; its start y is the 2-pixel margin plus 10
		// mm, 2 + 72.11 = 74.11, which rounds to 74 within the tolerance of 1.
		assertEquals(Math.round(2 + 10 * PIXELS_PER_MM), canvas.lines.get(4 + 9)[1], 1);
	}

	@Test
	public void staticRulerTicksEveryMillimetreOrSixteenthInch() {
		Recorder canvas = draw(480, 800);
		// four border lines, then 795 pixels hold 110 ticks of a millimetre
		assertEquals(4 + 110, canvas.lines.size());
		// One label every ten ticks, then the unit name last.
		assertEquals(List.of("10", "20", "30", "40", "50", "60", "70", "80", "90", "100", "110", "mm"), canvas.texts);

		select(UNIT);
		canvas = draw(480, 800);
		// A sixteenth inch is 1.5875 mm, or 11.45 pixels, and 795 / 11.45 = 69.4 gives 69 ticks,
		// labelled at each 16th.
		assertEquals(4 + 69, canvas.lines.size());
		assertEquals(List.of("1", "2", "3", "4", "inch"), canvas.texts);
	}

	@Test
	public void backlitRulerDrawsOnlyHalfUnitTicks() {
		select(BACKLIT);
		final Recorder canvas = draw(480, 800);
		// 787 pixels between the thicker margins hold 21 half-centimetre ticks
		assertEquals(4 + 21, canvas.lines.size());
		// The texts end with the unit name, so the one before it is the last number.
		assertEquals("100", canvas.texts.get(canvas.texts.size() - 2));
	}

	@Test
	public void landscapeRulerRunsAlongTheLongSide() {
		final Recorder canvas = draw(800, 480);
		assertEquals(4 + 110, canvas.lines.size());
		final float[] lastTick = canvas.lines.get(canvas.lines.size() - 1);
		// Equal x at both ends makes the tick vertical; an x past 480 shows the ticks run along
		// the 800-pixel width, and the end y of 478 is the height less the 2-pixel margin.
		assertEquals(lastTick[0], lastTick[2], 0);
		assertTrue(lastTick[0] > 480);
		assertEquals(478, lastTick[3], 0);
	}

	@Test
	public void measuringToolDrawsCircleWithTangentsAndDiameter() {
		select(MODE);
		final Recorder canvas = draw(480, 800);
		final float radius = 5 * PIXELS_PER_MM;
		// The centre sits at half the width and half the height.
		assertEquals(240, canvas.circle[0], 0);
		assertEquals(400, canvas.circle[1], 0);
		assertEquals(radius, canvas.circle[2], 1e-3);
		// Four tangent lines and no border lines; the first touches the top of the circle and the
		// fourth touches its right side.
		assertEquals(4, canvas.lines.size());
		assertEquals(400 - radius, canvas.lines.get(0)[1], 1e-3);
		assertEquals(240 + radius, canvas.lines.get(3)[0], 1e-3);
		assertEquals(List.of("10.0 mm"), canvas.texts);
	}

	@Test
	public void touchSetsRadiusToDistanceFromCentre() {
		view.layout(0, 0, 480, 800);
		// The touch is 30 right and 40 below the centre, so the radius is hypot(30, 40) = 50
		// pixels.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 240 + 30, 400 + 40, 0));
		assertEquals(50, radiusInPixels(), 1e-3);
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 240, 400 - 20, 0));
		assertEquals(20, radiusInPixels(), 1e-3);
	}

	@Test
	public void dpadGrowsAndShrinksRadiusByQuarterPixelNeverBelowZero() {
		final float radius = radiusInPixels();
		// A true result means the activity consumed the key.
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
		assertEquals(radius + 0.25f, radiusInPixels(), 1e-3);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
		assertEquals(radius, radiusInPixels(), 1e-3);

		view.layout(0, 0, 480, 800);
		// A touch on the centre sets the radius to 0, and a shrinking key then leaves it at 0
		// rather than -0.25.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 240, 400, 0));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		assertEquals(0, radiusInPixels(), 0);
	}

	@Test
	public void enterDiameterInCurrentUnit() {
		// Switching to inches first makes the dialog read its value in inches, so a diameter of 2
		// gives a radius of 1.
		select(UNIT);
		final Dialog dialog = open(ENTER_DIAMETER);
		assertEquals("inch", ((TextView) dialog.findViewById(R.id.enterDiameterUnitTextView)).getText().toString());
		final EditText diameter = dialog.findViewById(R.id.enterDiameterValueEditText);
		// an empty field is rejected and the dialog stays
		dialog.findViewById(R.id.enterDiameterOkButton).performClick();
		assertTrue(dialog.isShowing());
		diameter.setText("2");
		dialog.findViewById(R.id.enterDiameterOkButton).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(1.0f, view.getRadiusInUnit(), 1e-4);
	}

	@Test
	public void dialogFieldsTakeEnterAsOkAndCancelLeavesValues() {
		final Dialog diameter = open(ENTER_DIAMETER);
		final EditText diameterText = diameter.findViewById(R.id.enterDiameterValueEditText);
		diameterText.requestFocus();
		// a digit is not consumed by the listener and reaches the field
		diameterText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_4));
		assertEquals("4", diameterText.getText().toString());
		// Enter is consumed and acts as OK, so the typed diameter of 4 becomes a radius of 2.
		assertTrue(diameterText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
		assertFalse(diameter.isShowing());
		assertEquals(2.0f, view.getRadiusInUnit(), 1e-4);

		// The same dialog object comes back, so diameterText still points at its field.
		assertSame(diameter, open(ENTER_DIAMETER));
		diameterText.setText("50");
		diameter.findViewById(R.id.enterDiameterCancelButton).performClick();
		assertFalse(diameter.isShowing());
		assertEquals(2.0f, view.getRadiusInUnit(), 1e-4);

		final Dialog recalibrate = open(RECALIBRATE);
		((EditText) recalibrate.findViewById(R.id.recalibrateValueEditText)).setText("3");
		recalibrate.findViewById(R.id.recalibrateCancelButton).performClick();
		assertFalse(recalibrate.isShowing());
		assertFalse(preferences().contains("calibrationFactor"));
		assertEquals(2.0f, view.getRadiusInUnit(), 1e-4);
	}

	@Test
	public void recalibrateStoresFactorAndKeepsPixelRadius() {
		final Dialog dialog = open(RECALIBRATE);
		final EditText factor = dialog.findViewById(R.id.recalibrateValueEditText);
		// The field is prefilled with the current factor.
		assertEquals("1", factor.getText().toString());
		factor.setText("");
		dialog.findViewById(R.id.recalibrateOkButton).performClick();
		assertTrue(dialog.isShowing());
		assertFalse(preferences().contains("calibrationFactor"));
		factor.setText("2");
		dialog.findViewById(R.id.recalibrateOkButton).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(2.0f, preferences().getFloat("calibrationFactor", 0), 0);
		// The pixel radius stays fixed, so doubling the factor halves the radius in millimetres,
		// from 5 to 2.5.
		assertEquals(2.5f, view.getRadiusInUnit(), 1e-4);
	}

	@Test
	public void unitToggleIsStoredAndKeepsCircleSize() throws Exception {
		select(MODE);
		select(UNIT);
		assertFalse(preferences().getBoolean("isMetric", true));
		// The 10 mm diameter shown in inches is 10 / 25.4 = 0.3937, printed to three decimals.
		assertEquals(List.of("0.394 inch"), draw(480, 800).texts);
		assertEquals("Use metric", title(UNIT));
	}

	@Test
	public void modeToggleIsStored() throws Exception {
		select(MODE);
		assertFalse(preferences().getBoolean("isStatic", true));
		assertEquals("Static ruler", title(MODE));
	}

	@Test
	public void backlitToggleIsStoredWithBrightnessAndIcon() throws Exception {
		select(BACKLIT);
		assertTrue(preferences().getBoolean("isInverted", false));
		assertEquals(Color.WHITE, background());
		assertEquals(1.0f, brightness(), 0);
		// Drawables are compared by constant state, since each getDrawable call can return a new
		// object.
		assertSame(activity.getDrawable(android.R.drawable.button_onoff_indicator_on).getConstantState(),
				menu().findItem(BACKLIT).getIcon().getConstantState());
		// Pausing gives the screen brightness back, and resuming applies the full brightness
		// again.
		controller.pause();
		assertEquals(-1.0f, brightness(), 0);
		controller.resume();
		assertEquals(1.0f, brightness(), 0);
	}

	@Test
	public void nextLaunchReadsSettingsAndRecreationKeepsRadius() throws Exception {
		final Dialog dialog = open(RECALIBRATE);
		((EditText) dialog.findViewById(R.id.recalibrateValueEditText)).setText("2.5");
		dialog.findViewById(R.id.recalibrateOkButton).performClick();
		select(UNIT);
		select(MODE);
		select(BACKLIT);
		// The first activity is fully torn down; the next launch must read every setting from
		// preferences.
		controller.pause().stop().destroy();

		// a decimal-comma locale confirms its prefill unchanged
		Locale.setDefault(Locale.GERMANY);
		launch();
		assertEquals("inch", view.getUnit());
		assertEquals("Use metric", title(UNIT));
		assertEquals("Static ruler", title(MODE));
		assertEquals(Color.WHITE, background());
		assertEquals(1.0f, brightness(), 0);
		final Dialog recalibrate = open(RECALIBRATE);
		recalibrate.findViewById(R.id.recalibrateOkButton).performClick();
		assertFalse(recalibrate.isShowing());
		// The prefill was parsed back to the same factor and stored again unchanged.
		assertEquals(2.5f, preferences().getFloat("calibrationFactor", 0), 0);

		view.layout(0, 0, 480, 800);
		// The touch is 100 pixels below the centre, giving a radius that differs from the
		// first-run default.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 240, 400 + 100, 0));
		final float radius = view.getRadiusInUnit();
		// recreate builds a new activity and view, so both fields are reassigned and the radius
		// must come through the state carried across recreation.
		activity = controller.recreate().get();
		view = activity.findViewById(R.id.rulerView);
		assertEquals(radius, view.getRadiusInUnit(), 1e-6);
	}

	@Test
	public void unknownMenuItemAndDialogThrow() {
		// Both the menu handler and the dialog factory reject ids they do not know.
		assertThrows(IllegalStateException.class, () -> shadowOf(activity).clickMenuItem(999));
		assertThrows(IllegalStateException.class, () -> activity.showDialog(999));
	}
}
