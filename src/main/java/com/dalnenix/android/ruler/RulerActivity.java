/*
 * Hosts a RulerView and drives it from an options menu and two dialogs, keeping the unit, mode,
 * backlight flag and calibration factor in the activity's private preferences. onCreate reads
 * those preferences and pushes them into the view before any radius is set, because the view
 * stores its radius in pixels derived from the scale factor. Each menu toggle flips a flag,
 * commits it, reconfigures the view and redraws, then invalidates the menu so onPrepareOptionsMenu
 * can swap titles and icons. The dialogs parse typed numbers and either recalibrate the scale or
 * set the circle's diameter; text that is not a number leaves the dialog open.
 */
package com.dalnenix.android.ruler;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Locale;

public class RulerActivity extends Activity {
/**
 * Menu item ids; onOptionsItemSelected throws IllegalStateException for any other id.
 */
private static final int MENU_ITEM_ENTER_DIAMETER = 101;
private static final int MENU_ITEM_MEASURE_UNIT = 102;
private static final int MENU_ITEM_RECALIBRATE = 103;
private static final int MENU_ITEM_STATIC = 104;
private static final int MENU_ITEM_BACKLIT = 105;
/**
 * Dialog ids passed to showDialog and dismissDialog; onCreateDialog throws for any other id.
 */
private static final int DIALOG_ENTER_DIAMETER = 201;
private static final int DIALOG_RECALIBRATE = 202;
private RulerView rulerView;
private boolean isMetric;
private boolean isStatic;
private boolean isBacklit;
/**
 * Multiplier on the view's built-in pixels-per-millimetre constant; 1.0 keeps the uncalibrated
 * scale and is also the fallback when no factor has been stored.
 */
private float calibrationFactor = 1.0f;

/**
 * The backlight flag is stored under the inverted-colour key, and the radius key is used only in
 * the saved instance Bundle, never in preferences.
 */
private static final String PREF_CALIBRATION_FACTOR = "calibrationFactor";
private static final String PREF_IS_METRIC = "isMetric";
private static final String PREF_IS_STATIC = "isStatic";
private static final String PREF_IS_INVERTED = "isInverted";
private static final String PREF_RADIUS = "radius";

/** Called when the activity is first created. */
@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	debug("Application localized to " + getString(R.string.localized_language));
	setTitle(getString(R.string.app_name));
	setContentView(R.layout.main);
	rulerView = findViewById(R.id.rulerView);

	final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
	isMetric = preferences.getBoolean(PREF_IS_METRIC, true); // default to metric
	isStatic = preferences.getBoolean(PREF_IS_STATIC, true);
	rulerView.setStatic(isStatic);
	isBacklit = preferences.getBoolean(PREF_IS_INVERTED, false); // default to dark background
	rulerView.setBacklit(isBacklit);
	// Brightness follows the backlight flag, so the white background also drives the window to
	// full brightness.
	setBright(isBacklit);
	calibrationFactor = preferences.getFloat(PREF_CALIBRATION_FACTOR, calibrationFactor);
	// Must run before setRadiusInUnit below, because the view multiplies the unit radius by the
	// scale factor set here; before this call that factor is still 0.
	rulerView.setScaleFactor(isMetric, calibrationFactor);

	// set the defaults
	float radius = isMetric ? 5.0f : 0.5f;
	// The defaults give a 10 mm or 1 inch diameter; a radius saved by onSaveInstanceState replaces
	// them and is reconverted with the restored scale.
	if(savedInstanceState != null) {
		radius = savedInstanceState.getFloat(PREF_RADIUS, radius);
	}
	// In metric at factor 1, 5 mm becomes 5 × 7.21144 ≈ 36.06 pixels, and the drawn label reads 2
	// × 36.06 / 7.21144 = 10.0 mm.
	rulerView.setRadiusInUnit(radius);
}

@Override
public void onConfigurationChanged(Configuration newConfig) {
	super.onConfigurationChanged(newConfig);

}

@Override
protected void onPause() {
	// Removes the full-brightness override while the activity is in the background; onResume
	// reapplies it when backlit.
	setBright(false);
	super.onPause();
}

@Override
protected void onStop() {
	super.onStop();
}

@Override
protected void onSaveInstanceState(Bundle outState) {
	// Saved in units rather than pixels so that recreation through setRadiusInUnit reconverts it
	// with the current scale factor.
	outState.putFloat(PREF_RADIUS, rulerView.getRadiusInUnit());
	super.onSaveInstanceState(outState);
}

@Override
protected void onResume() {
	// Only backlit mode needs restoring, since onPause already left the non-backlit value in
	// place.
	if (isBacklit) {
		// recreate the original brightness
		setBright(true);
	}
	super.onResume();
}

/**
 * Sets a per-window brightness override: 1.0 is full brightness and a negative value removes the
 * override so the system brightness applies again. The parameter carries the backlit flag.
 */
private void setBright(boolean isInverted) {
	float brightness;
	if (isInverted) {
		brightness = 1.0f;
	} else {
		brightness = -1.0f;
	}
	WindowManager.LayoutParams lp = getWindow().getAttributes();
	lp.screenBrightness = brightness;
	getWindow().setAttributes(lp);
}

@Override
public boolean onCreateOptionsMenu(Menu menu) {
	// Titles chosen here are only the first ones. onPrepareOptionsMenu refreshes them after every
	// selection, because the flags change after creation.
	menu.add(Menu.NONE, MENU_ITEM_ENTER_DIAMETER, 0, R.string.enter_diameter)
			.setIcon(android.R.drawable.ic_menu_edit);

	menu.add(Menu.NONE, MENU_ITEM_RECALIBRATE, 1, R.string.recalibrate).setIcon(
			android.R.drawable.ic_menu_edit);

	// unit toggle shows the unit it switches to
	if (isMetric) {
		// The unit toggle is titled with the unit it switches to, so in metric it offers imperial.
		menu.add(Menu.NONE, MENU_ITEM_MEASURE_UNIT, 2, R.string.use_imperial)
				.setIcon(android.R.drawable.ic_menu_set_as);
	} else {
		menu.add(Menu.NONE, MENU_ITEM_MEASURE_UNIT, 2, R.string.use_metric).setIcon(
				android.R.drawable.ic_menu_set_as);
	}
	if (isStatic) {
		// Same pattern: in static mode the item offers the circular measuring tool, otherwise the
		// static ruler.
		menu.add(Menu.NONE, MENU_ITEM_STATIC, 3, R.string.measuring_tool).setIcon(
				android.R.drawable.ic_menu_set_as);
	} else {
		menu.add(Menu.NONE, MENU_ITEM_STATIC, 3, R.string.static_ruler).setIcon(
				android.R.drawable.ic_menu_set_as);
	}
	// This item gets no icon here; onPrepareOptionsMenu supplies an on or off indicator icon.
	menu.add(Menu.NONE, MENU_ITEM_BACKLIT, 4, R.string.backlit);
	return true;
}

@Override
public boolean onPrepareOptionsMenu(Menu menu) {
	// findItem relies on onCreateOptionsMenu having added every one of these ids.
	if (isMetric) {
		menu.findItem(MENU_ITEM_MEASURE_UNIT).setTitle(R.string.use_imperial);
	} else {
		menu.findItem(MENU_ITEM_MEASURE_UNIT).setTitle(R.string.use_metric);
	}
	if (isStatic) {
		menu.findItem(MENU_ITEM_STATIC).setTitle(R.string.measuring_tool);
	} else {
		menu.findItem(MENU_ITEM_STATIC).setTitle(R.string.static_ruler);
	}
	if (isBacklit) {
		menu.findItem(MENU_ITEM_BACKLIT).setIcon(android.R.drawable.button_onoff_indicator_on);
	} else {
		menu.findItem(MENU_ITEM_BACKLIT).setIcon(android.R.drawable.button_onoff_indicator_off);
	}
	return true;
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
	switch (item.getItemId()) {
		case MENU_ITEM_ENTER_DIAMETER:
			showDialog(DIALOG_ENTER_DIAMETER);
			break;
		case MENU_ITEM_MEASURE_UNIT: // toggle metric
			// The radius in pixels is left untouched, so the circle keeps its size and only its
			// label is reconverted, e.g. a 10.0 mm circle then reads 0.394 inch.
			isMetric = !isMetric;

			// save in persistent storage
			SharedPreferences.Editor preferenceEditor = getPreferences(Context.MODE_PRIVATE).edit();
			preferenceEditor.putBoolean(PREF_IS_METRIC, isMetric);
			// commit writes synchronously; its result is not checked.
			preferenceEditor.commit();

			rulerView.setScaleFactor(isMetric, calibrationFactor);
			rulerView.invalidate();
			break;
		case MENU_ITEM_RECALIBRATE:
			showDialog(DIALOG_RECALIBRATE);
			break;

		case MENU_ITEM_STATIC:
			// toggle static ruler flag
			isStatic = !isStatic;

			// save in persistent storage
			preferenceEditor = getPreferences(Context.MODE_PRIVATE).edit();
			preferenceEditor.putBoolean(PREF_IS_STATIC, isStatic);
			preferenceEditor.commit();

			rulerView.setStatic(isStatic);
			rulerView.invalidate();
			break;

		case MENU_ITEM_BACKLIT:
			// toggle invert mode
			isBacklit = !isBacklit;
			// save in persistent storage
			preferenceEditor = getPreferences(Context.MODE_PRIVATE).edit();
			preferenceEditor.putBoolean(PREF_IS_INVERTED, isBacklit);
			preferenceEditor.commit();

			// View colours and window brightness change together, so the white background is shown
			// at full brightness.
			rulerView.setBacklit(isBacklit);
			setBright(isBacklit);
			rulerView.invalidate();
			break;
		default:
			throw new IllegalStateException("Context Menu selection of " + item.getItemId() + " not expected.");
	}
	// The menu stays in the action bar, so it is prepared again only when invalidated.
	invalidateOptionsMenu();
	return false;
}

@Override
protected Dialog onCreateDialog(int dialogId) {

	Dialog dialog;
	switch (dialogId) {
		case DIALOG_ENTER_DIAMETER:
			// Each dialog is built once per id by the managed-dialog mechanism; onPrepareDialog
			// refreshes its contents every time it is shown.
			dialog = new Dialog(this);
			dialog.setContentView(R.layout.enter_diameter_dialog);
			dialog.setTitle(R.string.manually_enter_diameter);

			Button okButton = dialog.findViewById(R.id.enterDiameterOkButton);
			okButton.setOnClickListener(getOkEnterDiameterOnClickListener());
			EditText diameterEditText = dialog.findViewById(R.id.enterDiameterValueEditText);
			// Enter in the field clicks OK, so keyboard entry goes through the same parse and
			// dismiss path.
			diameterEditText.setOnKeyListener(getOnKeyPressButtonListener(okButton));
			Button cancelButton = dialog.findViewById(R.id.enterDiameterCancelButton);
			cancelButton.setOnClickListener(getCancelDialogListener(DIALOG_ENTER_DIAMETER));
			break;
		case DIALOG_RECALIBRATE:
			dialog = new Dialog(this);
			dialog.setContentView(R.layout.recalibrate_dialog);
			dialog.setTitle(R.string.recalibrate_screen);

			okButton = dialog.findViewById(R.id.recalibrateOkButton);
			okButton.setOnClickListener(getOkRecalibrateOnClickListener());
			EditText recalibrateEditText = dialog.findViewById(R.id.recalibrateValueEditText);
			recalibrateEditText.setOnKeyListener(getOnKeyPressButtonListener(okButton));
			cancelButton = dialog.findViewById(R.id.recalibrateCancelButton);
			cancelButton.setOnClickListener(getCancelDialogListener(DIALOG_RECALIBRATE));
			break;
		default:
			throw new IllegalStateException("Creation of dialog id #" + dialogId + " not expected.");
	}
	return dialog;
}

@Override
protected void onPrepareDialog(int dialogId, Dialog dialog) {

	if (dialogId == DIALOG_RECALIBRATE) {
		EditText calibrationEditText = dialog.findViewById(R.id.recalibrateValueEditText);
		// Prefills the current factor with the '.' decimal that Float.parseFloat reads, whatever the
		// default locale. selectAll lets the first keystroke replace it.
		calibrationEditText.setText(NumberFormat.getNumberInstance(Locale.ROOT).format(calibrationFactor));
		calibrationEditText.selectAll();
	} else if (dialogId == DIALOG_ENTER_DIAMETER) {
		TextView unitTextView = dialog.findViewById(R.id.enterDiameterUnitTextView);
		// Refreshed on every show because the unit may have been toggled since the dialog was
		// built.
		unitTextView.setText(rulerView.getUnit());
	}
}

private View.OnClickListener getOkRecalibrateOnClickListener() {
	return new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Climbs two levels from the clicked button to a view that also contains the EditText,
			// so the dialog layout must keep the button exactly that deep.
			final View parent = (View) v.getParent().getParent();
			final EditText recalibrateEditText = parent.findViewById(R.id.recalibrateValueEditText);
			String calibrationString = recalibrateEditText.getText().toString();

			// Empty or non-numeric text is rejected: nothing is saved and the dialog stays open.
			try {
				// The field is assigned only when the parse succeeds, so rejected text keeps the
				// previous factor.
				calibrationFactor = Float.parseFloat(calibrationString);
			} catch (NumberFormatException e) {
				return;
			}
			// save in persistent storage
			final SharedPreferences.Editor preferenceEditor = RulerActivity.this.getPreferences(Context.MODE_PRIVATE)
					.edit();
			preferenceEditor.putFloat(PREF_CALIBRATION_FACTOR, calibrationFactor);
			preferenceEditor.commit();

			// Dismissed rather than removed; the same dialog is reused and prefilled by
			// onPrepareDialog next time.
			RulerActivity.this.dismissDialog(DIALOG_RECALIBRATE);

			// Only the scale changes, not the pixel radius, so the circle keeps its on-screen size
			// while its label and the ruler ticks use the new factor; e.g. 1.1 in metric gives
			// about 7.93 pixels per mm.
			rulerView.setScaleFactor(isMetric, calibrationFactor);
			rulerView.invalidate();
		}
	};
}

private View.OnClickListener getOkEnterDiameterOnClickListener() {
	return new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final View parent = (View) v.getParent().getParent();
			final EditText diameterEditText = parent.findViewById(R.id.enterDiameterValueEditText);
			// Selecting the text does not affect the parse; if the entry is rejected the dialog
			// stays open with its text marked for replacement.
			diameterEditText.selectAll();
			String diameterString = diameterEditText.getText().toString();

			// The same parse rule applies here: text that is not a number is rejected and the dialog
			// stays open.
			float diameter;
			try {
				diameter = Float.parseFloat(diameterString);
			} catch (NumberFormatException e) {
				return;
			}

			RulerActivity.this.dismissDialog(DIALOG_ENTER_DIAMETER);

			// The user types a diameter but the view stores radii: 30 mm becomes 15 mm, about
			// 108.2 pixels at factor 1.
			rulerView.setRadiusInUnit(diameter / 2f);
			rulerView.invalidate();
		}
	};
}

private View.OnKeyListener getOnKeyPressButtonListener(final Button button) {
	return new View.OnKeyListener() {
		// variables must now be final, otherwise "Cannot refer to a non-final variable..."
		@Override
        public boolean onKey(View v, int keyCode, KeyEvent evt) {
			boolean handled = false;
			// Only Enter is consumed; other keys return false so the EditText still receives
			// typing.
			if (evt.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
				button.performClick();
				handled = true;
            }
			return handled;
        }
    };
}

private View.OnClickListener getCancelDialogListener(final int dialogId) {
	return new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Uses the id captured when the listener was made, so one factory serves both dialogs.
			RulerActivity.this.dismissDialog(dialogId);
		}
	};
}

/**
 * Log.d(String,String) the value.
 * 
 * @param value
 */
void debug(final String value) {
	// Tags with the runtime class's simple name.
	Log.d(getClass().getSimpleName(), value);
}

}
