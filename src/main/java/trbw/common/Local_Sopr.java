/*
 * Computes a new point's coordinates from two known points, each given by its coordinates, a
 * direction in big and small divisions, a vertical-angle correction and a mode, and shows the
 * result. onCreate binds the views and calls loadPreferences, which reads the coordinate system,
 * the division scale, the colour mode and the stored points into parallel lists. onCreate then
 * sizes the fields and applies the colours. Picking a stored point in either list fills that
 * side's inputs. CalculateClicked checks the fields in a fixed order, passes the parsed values to
 * KrdCalculator and formats its output. onWriteToList hands the shown result to MainTrg through
 * Intent extras.
 */
package trbw.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import caltaro.anote.MainActivity;
import trbw.note152.R;

// Модуль определяет XY новой точки 
public class Local_Sopr extends Activity implements AdapterView.OnItemSelectedListener {

	/**
	 * Coordinate fields use EditXY, which provides setAutoAdvance for moving focus. The zone and
	 * height fields are plain EditText.
	 */
	EditXY leftXInput, leftYInput, rightXInput, rightYInput, resultXField,
			resultYField;
	/**
	 * Zone and height fields for both points; the result fields are disabled in onCreate, so the
	 * user cannot edit them.
	 */
	EditText leftNzInput, rightNzInput, leftHeightInput, rightHeightInput,
			resultNzField, resultHeightField;
	/**
	 * Direction is entered as big and small divisions, combined in CalculateClicked as big * 100 +
	 * small.
	 */
	EditText leftBduInput, rightBduInput, leftMduInput, rightMduInput;
	/**
	 * Vertical-angle correction: the big-division field may start with a minus sign, and that sign
	 * applies to the small-division field too.
	 */
	EditText leftUgmInput, leftUgm1Mdu, rightUgmInput, rightUgm2Mdu;
	/**
	 * Both stored-point spinners share one adapter over KNP_name and one listener, this activity.
	 */
	Spinner leftPointSpinner;
	Spinner rightPointSpinner;
	/**
	 * ringLabel shows the coordinate system and the division scale; stateLabel receives every
	 * validation and calculation message.
	 */
	TextView ringLabel, stateLabel;
	/**
	 * SCratch is a scratch string reused by CalculateClicked and loadPreferences; rezField holds
	 * the empty string that resetResults writes to the result fields.
	 */
	String SCratch, rezField;
	SharedPreferences pref;
	/**
	 * Pixel size filled by readScreenSize and used to set field widths as fractions of
	 * screenWidth.
	 */
	int screenWidth, screenHeight;
	boolean isPortrait;
	/**
	 * BDU is read from preferences and picks Mdu360; ColorMode 0 or 1 picks the scheme in
	 * applyTextColors and the background restored after a field flash.
	 */
	int BDU, ColorMode;
	/**
	 * Hemisphere spinners: 1 for the left point, 2 for the right, 3 for the result; they are shown
	 * only when KrdSysZn is 2 or more.
	 */
	Spinner hemiSpinner1, hemiSpinner2, hemiSpinner3;
	/**
	 * The selected index of each mode spinner is passed to KrdCalculator as that point's mode.
	 */
	Spinner splSpinnerLeft, splSpinnerRight;
	/**
	 * After a successful calculation, shows the angle and distance from each source point.
	 */
	TextView FromPointLab;

	// Число больших делений в полном круге:
	// 60 = 6000 делений для 360 градусов
	// 64 = 6400
	int Mdu360;

	// Данные списка КНП
	ArrayList<String> KNP_name = null;
	/**
	 * Parallel to KNP_name but one shorter: KNP_name has a placeholder at index 0, so spinner
	 * position p matches index p - 1 here.
	 */
	ArrayList<String> KNP_x = null;
	ArrayList<String> KNP_nz = null;
	ArrayList<String> KNP_y = null;
	ArrayList<String> KNP_h = null;
	/**
	 * Hemisphere stored as a spinner index for each stored point.
	 */
	ArrayList<Integer> KNP_hemi = null;
	// Система координат для расчета (2 - UTM)
	int KrdSysZn;
	/**
	 * Scroll view whose background applyTextColors sets.
	 */
	ScrollView sw;

	//
	// ------------------- Определяем действия После движения в спинерах с
	// выпадающими списками -----------------------------
	//
	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view,
			int position, long id) {
		// Определение выбранной позиции для точки 1 со список предопределенных
		// точек
		Spinner sp = (Spinner) adapterView;
		// Both spinners report here, so the view id decides which side to fill.
		if (sp.getId() == R.id.trg40_SelectP1) {
			// Position 0 is the placeholder entry; choosing it empties the left coordinates
			// instead of loading a point.
			if (position == 0) {
				clearLeftInputs();
			} else {
				// Shift past the placeholder, e.g. the third entry (position 2) reads
				// KNP_x.get(1).
				position--;
				stateLabel.setText("");
				leftXInput.setText(KNP_x.get(position));
				leftNzInput.setText(KNP_nz.get(position));
				leftYInput.setText(KNP_y.get(position));
				leftHeightInput.setText(KNP_h.get(position));
				// Тип данных здесь Int
				int tmp = KNP_hemi.get(position);
				// The stored index is used directly as the spinner position, 0 when the point had
				// none stored.
				hemiSpinner1.setSelection(tmp);
				// Coordinates are now filled, so focus goes on to the direction field.
				leftBduInput.requestFocus();
			}
		}
		// Определение выбранной позиции для точки 2 со список предопределенных
		// точек
		if (sp.getId() == R.id.trg40_SelectP2) {
			// Same as the left side: the placeholder clears the right coordinates.
			if (position == 0) {
				clearRightInputs();
			} else {
				// Shift past the placeholder, as for the left point.
				position--;
				stateLabel.setText("");
				rightXInput.setText(KNP_x.get(position));
				rightNzInput.setText(KNP_nz.get(position));
				rightYInput.setText(KNP_y.get(position));
				rightHeightInput.setText(KNP_h.get(position));
				rightBduInput.requestFocus();
				// Тип данных здесь Int
				int tmp = KNP_hemi.get(position);
				// Restores the right point's stored hemisphere index.
				hemiSpinner2.setSelection(tmp);

			}
		}
	}

	//
	// ---- Пустое переопределение обязательной процедуры при нажатии на сводный
	// список ------
	//
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	//
	// --------------- readScreenSize ----------------
	//
	private void readScreenSize() {
		// Получаем данные про длину и ширину экрана в пикселах
		Point size = new Point();
		// getSize writes the display width and height in pixels into size.
		getWindowManager().getDefaultDisplay().getSize(size);
		screenWidth = size.x;
		screenHeight = size.y;
	}

	//
	// ------------ Set View Caracters ( применение цветовой схемы )
	// ---------------
	//
	private void applyTextColors() {
		// Any exception while recolouring is shown as a toast instead of ending the activity.
		try {
			// A ColorMode other than 0 or 1 matches no case and leaves the fields as they are;
			// only the state label colour below still applies.
			switch (ColorMode) {
			case 0:
				// Mode 0: tinted scroll background and light grey backgrounds with alpha 120 on
				// every input and result field.
				sw.setBackgroundColor(Color.argb(120, 180, 180, 120));
				leftXInput.setBackgroundColor(Color.argb(120, 230, 230, 230));
				leftNzInput.setBackgroundColor(Color.argb(120, 230, 230, 230));
				leftYInput.setBackgroundColor(Color.argb(120, 230, 230, 230));
				leftHeightInput
						.setBackgroundColor(Color.argb(120, 230, 230, 230));
				leftBduInput.setBackgroundColor(Color.argb(120, 230, 230, 230));
				leftMduInput.setBackgroundColor(Color.argb(120, 230, 230, 230));
				leftUgmInput.setBackgroundColor(Color.argb(120, 230, 230, 230));
				leftUgm1Mdu.setBackgroundColor(Color.argb(120, 230, 230, 230));
				rightXInput.setBackgroundColor(Color.argb(120, 230, 230, 230));
				rightNzInput.setBackgroundColor(Color.argb(120, 230, 230, 230));
				rightYInput.setBackgroundColor(Color.argb(120, 230, 230, 230));
				rightHeightInput
						.setBackgroundColor(Color.argb(120, 230, 230, 230));
				rightUgmInput.setBackgroundColor(Color.argb(120, 230, 230, 230));
				rightUgm2Mdu.setBackgroundColor(Color.argb(120, 230, 230, 230));
				rightBduInput.setBackgroundColor(Color.argb(120, 230, 230, 230));
				rightMduInput.setBackgroundColor(Color.argb(120, 230, 230, 230));
				resultXField.setBackgroundColor(Color.argb(120, 230, 230, 230));
				resultNzField.setBackgroundColor(Color.argb(120, 230, 230, 230));
				resultYField.setBackgroundColor(Color.argb(120, 230, 230, 230));
				resultHeightField
						.setBackgroundColor(Color.argb(120, 230, 230, 230));

				// Mode 0 text is blue on all inputs and results; the scheme label is grey.
				leftXInput.setTextColor(Color.BLUE);
				leftNzInput.setTextColor(Color.BLUE);
				leftYInput.setTextColor(Color.BLUE);
				leftHeightInput.setTextColor(Color.BLUE);
				rightYInput.setTextColor(Color.BLUE);
				rightHeightInput.setTextColor(Color.BLUE);
				rightNzInput.setTextColor(Color.BLUE);
				rightXInput.setTextColor(Color.BLUE);
				leftBduInput.setTextColor(Color.BLUE);
				rightBduInput.setTextColor(Color.BLUE);
				leftMduInput.setTextColor(Color.BLUE);
				rightMduInput.setTextColor(Color.BLUE);
				resultXField.setTextColor(Color.BLUE);
				resultNzField.setTextColor(Color.BLUE);
				resultYField.setTextColor(Color.BLUE);
				resultHeightField.setTextColor(Color.BLUE);
				ringLabel.setTextColor(Color.GRAY);
				leftUgmInput.setTextColor(Color.BLUE);
				leftUgm1Mdu.setTextColor(Color.BLUE);
				rightUgmInput.setTextColor(Color.BLUE);
				rightUgm2Mdu.setTextColor(Color.BLUE);
				break;
			case 1:
				// Mode 1 clears the scroll background and uses black input text; field backgrounds
				// are not changed; results stay blue to set them apart from inputs.
				sw.setBackgroundColor(Color.TRANSPARENT);
				leftXInput.setTextColor(Color.BLACK);
				leftNzInput.setTextColor(Color.BLACK);
				leftYInput.setTextColor(Color.BLACK);
				leftHeightInput.setTextColor(Color.BLACK);
				rightYInput.setTextColor(Color.BLACK);
				rightHeightInput.setTextColor(Color.BLACK);
				rightNzInput.setTextColor(Color.BLACK);
				rightXInput.setTextColor(Color.BLACK);
				leftBduInput.setTextColor(Color.BLACK);
				rightBduInput.setTextColor(Color.BLACK);
				leftMduInput.setTextColor(Color.BLACK);
				rightMduInput.setTextColor(Color.BLACK);
				resultXField.setTextColor(Color.BLUE);
				resultNzField.setTextColor(Color.BLUE);
				resultYField.setTextColor(Color.BLUE);
				resultHeightField.setTextColor(Color.BLUE);
				ringLabel.setTextColor(Color.GRAY);
				leftUgmInput.setTextColor(Color.BLACK);
				leftUgm1Mdu.setTextColor(Color.BLACK);
				rightUgmInput.setTextColor(Color.BLACK);
				rightUgm2Mdu.setTextColor(Color.BLACK);
				break;
			}
			// Runs after either case, and for an unmatched mode, so messages are always red.
			stateLabel.setTextColor(Color.RED);
		} catch (Exception ex) {
			Toast.makeText(getApplicationContext(), ex.toString(),
					Toast.LENGTH_SHORT).show();
		}

	}

	//
	// =============== Основная процедура обработки данных ==============
	//
	@SuppressLint("DefaultLocale")
	public void CalculateClicked(View v) {
		// A1 and A2 hold the first parse of X, before the overflow trim below; X1 and X2 hold the
		// value actually used.
		int A1 = 0, X1 = 0, Y1 = 0, H1 = 0, BD1 = 0, NZ1 = 0;
		int dir1 = 0, ugm1_mdu = 0, comandSN = 0, ugm1_plus = 0;
		int A2 = 0, X2 = 0, Y2 = 0, H2 = 0, BD2 = 0, NZ2 = 0;
		int dir2 = 0, ugm2_mdu = 0, comandSN2 = 0, ugm2_plus = 0;
		String sb;

		// Clears old results and messages first, so an early return leaves no stale output on
		// screen.
		resetResults();
		FromPointLab.setText("");
		resetResults();
		// Background the flashed field returns to; it matches applyTextColors: grey with alpha 120
		// in mode 0, transparent otherwise.
		int ControlColor_b = Color.TRANSPARENT;
		if (ColorMode == 0) {
			ControlColor_b = Color.argb(120, 230, 230, 230);
		}

		// Checks run left point first (X, Y, zone, height, big and small direction, correction),
		// then the right point, then zone adjacency; the first failure sets a message, flashes the
		// field and returns.
		SCratch = leftXInput.getText().toString().trim();
		if (SCratch.length() == 0) {
			stateLabel.setText(getResources().getString(R.string.SelectX_Left));
			Utils.flashBackground(leftXInput, ControlColor_b);
			return;
		} else {
			// A lone minus sign cannot be parsed as a number, so it is reported like an empty X.
			if ("-".equals(leftXInput.getText().toString().trim())) {
				stateLabel.setText(getResources().getString(
						R.string.SelectX_Left));
				Utils.flashBackground(leftXInput, ControlColor_b);
				return;
			}
			A1 = Integer.parseInt(leftXInput.getText().toString().trim());
			// Обрезаем в случае произошедшего переполнения
			if (A1 > 100000000) {
				// A value above 100000000 is replaced by its remainder modulo 100000000, negated,
				// and written back, e.g. 123456789 becomes -23456789.
				int tmp = (A1 % 100000000) * (-1);
				leftXInput.setText(String.format("%d", tmp));
			}
			// Re-reads the field, so X1 takes the trimmed value when the branch above rewrote it.
			X1 = Integer.parseInt(leftXInput.getText().toString().trim());
			SCratch = leftYInput.getText().toString();
			if (SCratch.length() == 0) {
				stateLabel.setText(getResources().getString(
						R.string.SelectY_Left));
				Utils.flashBackground(leftYInput, ControlColor_b);
				return;
			} else {
				Y1 = Integer.parseInt(SCratch);

			}
			// Узнаем номер зоны
			SCratch = leftNzInput.getText().toString().trim();
			if (SCratch.length() == 0) {
				// An empty zone becomes 0; it passes the range check and the zone adjacency check
				// below.
				NZ1 = 0;
			} else {
				NZ1 = Integer.parseInt(SCratch);
				// Zones above 60 are rejected.
				if (NZ1 > 60) {
					stateLabel.setText(getResources().getString(
							R.string.SelectNZ_Left));
					Utils.flashBackground(leftNzInput, ControlColor_b);
					return;
				}
			}
			// Узнаем высоту
			SCratch = leftHeightInput.getText().toString().trim();
			if (SCratch.length() == 0) {
				// An empty height is passed as 9999999; a result height is displayed only when
				// below 9999.
				H1 = 9999999;
			} else {
				H1 = Integer.parseInt(SCratch);
			}
			// Большие деления направления
			SCratch = leftBduInput.getText().toString().trim();
			if (SCratch.length() == 0) {
				// An empty big-division field counts as 0.
				BD1 = 0;
			} else {
				BD1 = Integer.parseInt(SCratch);
				// Big divisions must be below the circle size: 0 to 59 on the 6000 scale, 0 to 63
				// on the 6400 scale.
				if (BD1 >= Mdu360) {
					stateLabel.setText(getResources().getString(
							R.string.SelectAzimut));
					leftBduInput.requestFocus();
					Utils.flashBackground(leftBduInput, ControlColor_b);
					return;
				}

			}
			// Малые деления направления
			SCratch = leftMduInput.getText().toString().trim();
			if (SCratch.length() == 0) {
				// An empty small-division field is accepted only with nonzero big divisions; it
				// becomes 0 and the field shows "00". With big divisions 0 it is rejected, so a
				// direction of 0-00 must be typed in full.
				if (BD1 != 0) {
					dir1 = 0;
					leftMduInput.setText("00");
				} else {
					stateLabel.setText(getResources().getString(
							R.string.SelectDir_Left));
					leftMduInput.requestFocus();
					Utils.flashBackground(leftMduInput, ControlColor_b);
					return;
				}
			} else {
				dir1 = Integer.parseInt(SCratch);
			}

			// Direction in small units, e.g. 12 big and 35 small give 1235.
			dir1 = dir1 + BD1 * 100;
			// Режим СН для точки 1
			comandSN = splSpinnerLeft.getSelectedItemPosition();

			// Малые деления поправки угла места для точки 1
			SCratch = leftUgm1Mdu.getText().toString().trim();
			if (SCratch.length() == 0) {
				// An empty small correction counts as 0.
				ugm1_mdu = 0;
			} else {
				ugm1_mdu = Integer.parseInt(SCratch);
			}

			// Большие деления поправки угла места для точки 1
			SCratch = leftUgmInput.getText().toString().trim();
			if (SCratch.isEmpty() == true) {
				// An empty big correction becomes "0" and is written back to the field.
				SCratch = "0";
				leftUgmInput.setText(SCratch);
			}
			// Знак поправки
			int sign1 = 1;
			if (SCratch.startsWith("-") == true) {
				// Removes every minus sign; a bare "-" leaves nothing and becomes "0" with a
				// negative sign.
				SCratch = SCratch.replace("-", "");
				if (SCratch.isEmpty() == true) {
					SCratch = "0";
				}
				sign1 = -1;
			}
			// Вычисляем и задаем общий результат
			ugm1_plus = Integer.parseInt(SCratch) * 100 * sign1;
			// Correction = sign * (big * 100 + small), e.g. "-1" and 25 give -125, and "-0" with
			// 30 gives -30.
			ugm1_plus = ugm1_plus + (ugm1_mdu * sign1);

			// The right point goes through the same checks with its own messages; it is reached
			// only after the whole left point is valid.
			SCratch = rightXInput.getText().toString().trim();
			if (SCratch.length() == 0) {
				stateLabel.setText(getResources().getString(
						R.string.SelectX_R));
				Utils.flashBackground(rightXInput, ControlColor_b);
				return;
			} else {
				if ("-".equals(rightXInput.getText().toString().trim())) {
					stateLabel.setText(getResources().getString(
							R.string.SelectX_R));
					Utils.flashBackground(rightXInput, ControlColor_b);
					return;
				}
				A2 = Integer
						.parseInt(rightXInput.getText().toString().trim());
				// Обрезаем в случае произошедшего переполнения
				if (A2 > 100000000) {
					// Same overflow trim as for the left X.
					int tmp = (A2 % 100000000) * (-1);
					rightXInput.setText(String.format("%d", tmp));
				}
				X2 = Integer.parseInt(rightXInput.getText()
						.toString().trim());

				SCratch = rightYInput.getText().toString().trim();
				if (SCratch.length() == 0) {
					stateLabel.setText(getResources().getString(
							R.string.SelectY_R));
					Utils.flashBackground(rightYInput, ControlColor_b);
					return;
				} else {
					Y2 = Integer.parseInt(SCratch);
				}

				// Узнаем номер зоны
				SCratch = rightNzInput.getText().toString().trim();
				if (SCratch.length() == 0) {
					// An empty right zone becomes 0, as on the left.
					NZ2 = 0;
				} else {
					NZ2 = Integer.parseInt(SCratch);
					if (NZ2 > 60) {
						stateLabel.setText(getResources().getString(
								R.string.SelectNZ_R));
						Utils.flashBackground(rightNzInput, ControlColor_b);
						return;
					}
				}
				// Узнаем высоту
				SCratch = rightHeightInput.getText().toString().trim();
				if (SCratch.length() == 0) {
					// Same empty-height value as on the left.
					H2 = 9999999;
				} else {
					H2 = Integer.parseInt(SCratch);
				}
				// Большие деления направления
				SCratch = rightBduInput.getText().toString().trim();
				if (SCratch.length() == 0) {
					BD2 = 0;
				} else {
					BD2 = Integer.parseInt(SCratch);
					// Same circle-size bound as on the left.
					if (BD2 >= Mdu360) {
						stateLabel.setText(getResources().getString(
								R.string.SelectAzimut));
						rightBduInput.requestFocus();
						Utils.flashBackground(rightBduInput, ControlColor_b);
						return;
					}

				}
				// Малые деления направления
				SCratch = rightMduInput.getText().toString().trim();
				if (SCratch.length() == 0) {
					if (BD2 != 0) {
						dir2 = 0;
						// Same default as the left point when only big divisions are given.
						rightMduInput.setText("00");
					} else {
						stateLabel.setText(getResources().getString(
								R.string.SelectDir_R));
						Utils.flashBackground(rightMduInput, ControlColor_b);
						return;
					}
				} else {
					dir2 = Integer.parseInt(SCratch);
				}
				// Right direction in small units, big * 100 + small.
				dir2 = dir2 + BD2 * 100;
				// Режим СН для точки 2
				comandSN2 = splSpinnerRight.getSelectedItemPosition();

				// Малые деления поправки угла места для точки 2
				SCratch = rightUgm2Mdu.getText().toString().trim();
				if (SCratch.length() == 0) {
					ugm2_mdu = 0;
				} else {
					ugm2_mdu = Integer.parseInt(SCratch);
				}
				int sign2 = 1;
				// Большие деления поправки угла места для точки 2
				SCratch = rightUgmInput.getText().toString().trim();
				if (SCratch.isEmpty() == true) {
					SCratch = "0";
					rightUgmInput.setText(SCratch);
				}
				// Знак поправки
				if (SCratch.startsWith("-") == true) {
					// Same sign handling as the left correction.
					SCratch = SCratch.replace("-", "");
					if (SCratch.isEmpty() == true) {
						SCratch = "0";
					}
					sign2 = -1;
				}

				// Вычисляем и задаем общий результат
				ugm2_plus = Integer.parseInt(SCratch) * 100 * sign2;
				// Right correction, sign * (big * 100 + small).
				ugm2_plus = ugm2_plus + (ugm2_mdu * sign2);

				// Зоны точек должны совпадать или быть соседними
				if ((NZ1 != NZ2)
						&& ((Math.abs(NZ2 - NZ1) > 1 && NZ1 >= 2 && NZ2 >= 2)
								|| (NZ1 == 1 && (NZ2 != 60 && NZ2 != 2)) || (NZ1 == 60 && (NZ2 != 1 && NZ2 != 59)))) {
					// Reached when the zones differ and are not neighbours, e.g. 30 and 32; 30 and
					// 31 pass, and 1 and 60 pass as wrap-around neighbours. An empty zone (0) on
					// either side passes this last check.
					stateLabel.setText(getResources().getString(
							R.string.SelectNewNZ));
					return;
				}
				// ======================================================= Конец
				// проверки вводимых полей
				
				KrdCalculator PointKrd;
				// Arguments for each point go in the order X, zone, Y, height, correction,
				// direction, mode: left point first, then right.
				PointKrd = new KrdCalculator(X1, NZ1, Y1, H1, ugm1_plus, dir1,
						comandSN, X2, NZ2, Y2, H2, ugm2_plus, dir2, comandSN2);

				
				// Передаем параметры для расчета
				PointKrd.mdu360 = Mdu360;
				// The scale, coordinate system and both hemisphere indexes are assigned after
				// construction and before calculate() runs.
				PointKrd.coordSystem = KrdSysZn;
				PointKrd.hemiLeft = hemiSpinner1.getSelectedItemPosition();
				PointKrd.hemiRight = hemiSpinner2.getSelectedItemPosition();

				// Выполняем расчет
				PointKrd.calculate();
				// On success the result fields are filled; otherwise a message is chosen from the
				// error code.
				if (PointKrd.isSuccess() == true) {
					// Результирующий Х
					if (PointKrd.zone > 0) {
						// With a zone, X is padded to 8 digits when KrdSysZn is below 2 and to 7
						// otherwise; without a zone, to 5. E.g. 512345 in UTM shows as "0512345".
						if (KrdSysZn < 2) {
							SCratch = String.format("%08d", PointKrd.resultX);
						} else {
							SCratch = String.format("%07d", PointKrd.resultX);
						}
					} else {
						SCratch = String.format("%05d", PointKrd.resultX);
					}

					resultXField.setText(SCratch);

					// Результирующий номер зоны
					if (PointKrd.zone > 0) {
						// Zone shown with two digits, e.g. 7 as "07"; left empty when the result
						// has no zone.
						SCratch = String.format("%02d", PointKrd.zone);
					} else {
						SCratch = "";
					}
					resultNzField.setText(SCratch);

					// Результирующий Y
					if (PointKrd.zone > 0) {
						// Y is padded to 6 digits with a zone and to 5 without.
						SCratch = String.format("%06d", PointKrd.resultY);
					} else {
						SCratch = String.format("%05d", PointKrd.resultY);
					}
					resultYField.setText(SCratch);

					// Результирующая H
					if (PointKrd.resultHeight < 9999) {
						// Heights of 9999 or more are not shown, so the field keeps the empty text
						// from resetResults.
						SCratch = String.format("%d", PointKrd.resultHeight);
						resultHeightField.setText(SCratch);
					}
					// Результирующее полушарие
					if (PointKrd.resultHemi <= 1) {
						// Only indexes 0 and 1 are applied; other values leave the spinner at 0
						// from resetResults.
						hemiSpinner3.setSelection(PointKrd.resultHemi);
					}

					// Формируем строку информации об исходных точках

					sb = getResources().getString(R.string.LeftPoint) + " - "
							+ getResources().getString(R.string.DU);
					// Splits the angle into big and small divisions, e.g. 1235 shows as "12-35",
					// followed by the distance in metres.
					SCratch = String.format("%02d-%02d,  %dм", PointKrd.leftAngle / 100,
							PointKrd.leftAngle % 100, PointKrd.leftDistance);
					sb = sb + SCratch;
					// The two source-point lines are joined with the platform line separator.
					sb = sb + System.getProperty("line.separator");

					sb = sb
							+ getResources().getString(R.string.RightPoint)
							+ " - " + getResources().getString(R.string.DU);
					SCratch = String.format("%02d-%02d,  %dм", PointKrd.rightAngle / 100,
							PointKrd.rightAngle % 100, PointKrd.rightDistance);
					sb = sb + SCratch;

					FromPointLab.setText(sb);

				} else {
					// errorCode is a 1-based index into FaultCod, e.g. code 1 shows the first
					// string; codes past the end of the array use the calculator's own text.
					String errText[] = getResources().getStringArray(
							R.array.FaultCod);
					// Выполняем обработку ошибки
					if (PointKrd.errorCode <= errText.length) {
						stateLabel.setText(errText[PointKrd.errorCode - 1]);
					} else {
						// Ошибка расчета
						stateLabel.setText(PointKrd.getErrorText());
					}
				}

				// Переключаем экранную клавиатуру
				showKeyboard();

			}
		}
	}

	/**
	 * Clears only coordinates, height and hemisphere; direction and correction fields keep their
	 * values.
	 */
	void clearLeftInputs() {
		// Установка начальной позиции
		stateLabel.setText("");
		leftXInput.setText("");
		leftNzInput.setText("");
		leftYInput.setText("");
		leftHeightInput.setText("");
		hemiSpinner1.setSelection(0);
	}

	/**
	 * Right-side counterpart of clearLeftInputs.
	 */
	void clearRightInputs() {
		// Установка начальной позиции
		stateLabel.setText("");
		rightXInput.setText("");
		rightNzInput.setText("");
		rightYInput.setText("");
		rightHeightInput.setText("");
		hemiSpinner2.setSelection(0);
	}

	/**
	 * Empties all six lists so that loadPreferences does not append duplicates.
	 */
	void clearKnpLists() {
		// -------------------------- Очищаем списки информации по
		// предопределенным точкам ---------------
		KNP_name.clear();
		KNP_x.clear();
		KNP_nz.clear();
		KNP_y.clear();
		KNP_h.clear();
		KNP_hemi.clear();
	}

	//
	// ------------------ resetResults ---------------------------
	//
	// Процедура сброса строки результатов
	public void resetResults() {
		// Also sets the result hemisphere back to index 0.
		rezField = "";
		stateLabel.setText("");
		resultXField.setText(rezField);
		resultYField.setText(rezField);
		resultNzField.setText(rezField);
		resultHeightField.setText(rezField);
		hemiSpinner3.setSelection(0);
	}

	// ---------------- Переключить экранную клавиатуру ----------------
	void showKeyboard() {
		((InputMethodManager) getSystemService(getApplicationContext().INPUT_METHOD_SERVICE))
				.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	//
	// ====================== Процедура loadPreferences
	// ======================
	//
	void loadPreferences(Spinner lp, Spinner rp) {
		// Writes ringLabel and clears the KNP lists, so ringLabel must be bound and the lists
		// created before this is called, as onCreate does.
		int tmp;
		pref = getSharedPreferences(getResources().getString(R.string.Pref_FileName),
				0);
		// Считываем данные системы координат, выбираемые пользователем
		KrdSysZn = pref.getInt("SysKrd", 0);
		// Сформируем строку системы координат по умолчанию
		String ss = getResources().getString(R.string.SK42_short);
		// KrdSysZn 2 shows the UTM label; any other value keeps the SK42 short label.
		if (KrdSysZn == 2) {
			ss = getResources().getString(R.string.UTM);
		}

		// Загружаем способ градусного представления азимута
		BDU = pref.getInt(getResources().getString(R.string.PrefBDU), 0);
		// BDU 1 selects 60 big divisions per circle (6000 scale); any other value selects 64.
		if (BDU == 1) {
			Mdu360 = 60;
			ringLabel.setText(ss + "  "
					+ getResources().getString(R.string.Mil6000));
		} else {
			Mdu360 = 64;
			ringLabel.setText(ss + "  "
					+ getResources().getString(R.string.Mil6400));
		}
		// Read here but applied later, when onCreate calls applyTextColors.
		ColorMode =  pref.getInt(getResources().getString(R.string.PrefColor), 0);
		// Очищаем все
		clearKnpLists();

		// Добавляем пустую строку - для установки пустого положения
		KNP_name.add(getString(R.string.lab_trg1));
		// ------------------ Добавляем строки из предопределенных точек----------------
		tmp = pref.getInt("Keep_KNP", 0);
		// Reads the stored count of points from indexed keys such as KNP_NAME0 and KNP_X0; a
		// missing key gives "" or 0, and a count of 0 skips the loop.
		for (int i = 0; i < tmp; i++) {
			// КНП имя строки
			SCratch = String.format("KNP_NAME%d", i);
			KNP_name.add(pref.getString(SCratch, ""));
			// КНП Координата Х
			SCratch = String.format("KNP_X%d", i);

			KNP_x.add(pref.getString(SCratch, ""));
			// Номер зоны
			SCratch = String.format("KNP_Z%d", i);
			KNP_nz.add(pref.getString(SCratch, ""));
			// Координата Y
			SCratch = String.format("KNP_Y%d", i);
			KNP_y.add(pref.getString(SCratch, ""));
			// Высота
			SCratch = String.format("KNP_H%d", i);
			KNP_h.add(pref.getString(SCratch, ""));
			// Полушарие
			SCratch = String.format("KNP_Hemi%d", i);
			KNP_hemi.add(pref.getInt(SCratch, 0));
		}

		// Cоздаем связь с шаблоном отображения списка spinner'a
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_dropdown_item, KNP_name);

		// Загружаем данные в разворачиваемый список Spinner
		lp.setAdapter(adapter);
		// Both spinners use the same adapter and this activity as listener.
		lp.setOnItemSelectedListener(this);
		rp.setAdapter(adapter);
		rp.setOnItemSelectedListener(this);

		// Если предопределенных точек нет, то деактивируем списки
		if (KNP_name.size() == 1) {
			// Only the placeholder is present, so both lists are disabled.
			lp.setEnabled(false);
			rp.setEnabled(false);
		}

	}

	// ********************************************************************
	// * Процедура Create = Run
	// ********************************************************************
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before any findViewById call below.
		setContentView(R.layout.local_sopr);
		// Заголовок программы
		setTitle(getString(R.string.lab_trg40));
		// Убираем клавиатуру
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// Locks the screen to portrait.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		sw = (ScrollView) findViewById(R.id.trg40_sw);

		// Сформировали список списка КНП из таблицы общих данных
		KNP_name = new ArrayList<String>();
		// Lists are created before loadPreferences, which clears and fills them.
		KNP_x = new ArrayList<String>();
		KNP_nz = new ArrayList<String>();
		KNP_y = new ArrayList<String>();
		KNP_h = new ArrayList<String>();
		KNP_hemi = new ArrayList<Integer>();

		// Надпись системы координат и способа отображения углов
		ringLabel = (TextView) findViewById(R.id.trg40_Ring);
		// Списки предопределенных точек
		leftPointSpinner = (Spinner) findViewById(R.id.trg40_SelectP1);
		// Both spinners are bound before loadPreferences, which receives them as parameters.
		rightPointSpinner = (Spinner) findViewById(R.id.trg40_SelectP2);
		//
		// ------- Перегружаем данные из предопределенных точек ( могли
		// поменяться настройки)
		loadPreferences(leftPointSpinner, rightPointSpinner);

		// Свяжем Spinners с режимами СН
		int layout_id = android.R.layout.simple_spinner_item;
		// One adapter built from the ModeSN array feeds both mode spinners.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter
				.createFromResource(this, R.array.ModeSN, layout_id);
		layout_id = android.R.layout.simple_spinner_dropdown_item;
		adapter.setDropDownViewResource(layout_id);
		// Левый split
		splSpinnerLeft = (Spinner) findViewById(R.id.trg40_splLeft);
		splSpinnerLeft.setAdapter(adapter);
		// Правый split
		splSpinnerRight = (Spinner) findViewById(R.id.trg40_splRight);
		splSpinnerRight.setAdapter(adapter);

		// Получаем поля ввода
		leftXInput = (EditXY) findViewById(R.id.trg40_Xleft);
		leftXInput.requestFocus(); // Чтобы открылось сразу первым
		leftNzInput = (EditText) findViewById(R.id.trg40_NZleft);
		leftYInput = (EditXY) findViewById(R.id.trg40_Yleft);
		leftHeightInput = (EditText) findViewById(R.id.trg40_Hleft);
		leftBduInput = (EditText) findViewById(R.id.trg40_bduLeft);
		leftMduInput = (EditText) findViewById(R.id.trg40_mduLeft);
		leftUgmInput = (EditText) findViewById(R.id.trg40_ugmLeft);
		leftUgm1Mdu = (EditText) findViewById(R.id.trg40_ugm1mdu);
		rightXInput = (EditXY) findViewById(R.id.trg40_Xright);
		rightNzInput = (EditText) findViewById(R.id.trg40_NZright);
		rightYInput = (EditXY) findViewById(R.id.trg40_Yright);
		rightHeightInput = (EditText) findViewById(R.id.trg40_Hright);
		rightBduInput = (EditText) findViewById(R.id.trg40_bduRight);
		rightMduInput = (EditText) findViewById(R.id.trg40_mduRight);
		rightUgmInput = (EditText) findViewById(R.id.trg40_ugmRight);
		rightUgm2Mdu = (EditText) findViewById(R.id.trg40_ugm2mdu);
		// Надпись данных исходных точек
		FromPointLab = (TextView) findViewById(R.id.trg40_FromPointData);

		// Подготавливаем строку результирующих значений и стандартную надпись
		resultXField = (EditXY) findViewById(R.id.trg40_Xrez);
		// Result fields are display-only and filled by CalculateClicked.
		resultXField.setEnabled(false);

		resultNzField = (EditText) findViewById(R.id.trg40_NZrez);
		resultNzField.setEnabled(false);

		resultYField = (EditXY) findViewById(R.id.trg40_Yrez);
		resultYField.setEnabled(false);

		resultHeightField = (EditText) findViewById(R.id.trg40_Hrez);
		resultHeightField.setEnabled(false);

		// Строка сообщений
		stateLabel = (TextView) findViewById(R.id.trg40_LabState);
		stateLabel.setEnabled(false);

		// ------------ Описываем полушария (для левой и правой точки, для
		// результата) -------
		layout_id = android.R.layout.simple_spinner_item;
		// The adapter variable now holds the HemiS array for the three hemisphere spinners.
		adapter = ArrayAdapter.createFromResource(this, R.array.HemiS, layout_id); 
		layout_id = android.R.layout.simple_spinner_dropdown_item;
		adapter.setDropDownViewResource(layout_id);
		// Для левой точки
		hemiSpinner1 = (Spinner) findViewById(R.id.trg40_hemi1);
		hemiSpinner2 = (Spinner) findViewById(R.id.trg40_hemi2);
		hemiSpinner3 = (Spinner) findViewById(R.id.trg40_hemi3);
		hemiSpinner1.setAdapter(adapter);
		hemiSpinner1.setSelection(0);
		// Hidden spinners still report selection 0, which CalculateClicked passes to the
		// calculator.
		if (KrdSysZn < 2) { hemiSpinner1.setVisibility(View.GONE); }
		else { hemiSpinner1.setVisibility(View.VISIBLE); }
		hemiSpinner2.setAdapter(adapter);
		hemiSpinner2.setSelection(0);
		if (KrdSysZn < 2) { hemiSpinner2.setVisibility(View.GONE); }
		else { hemiSpinner2.setVisibility(View.VISIBLE); }
		hemiSpinner3.setAdapter(adapter);
		hemiSpinner3.setSelection(0);
		if (KrdSysZn < 2) { hemiSpinner3.setVisibility(View.GONE); }
		else { hemiSpinner3.setVisibility(View.VISIBLE); }

		// Сброс результатов
		resetResults();
		// Runs after every coloured view is bound, since applyTextColors touches each of them.
		applyTextColors();
		FromPointLab.setText("");

		// Получаем длину и ширину экрана в пикселах
		readScreenSize();
		// isPortrait is true when the screen is at least as tall as it is wide, so the wider
		// fractions below apply then. The orientation is locked to portrait above.
		if (screenWidth > screenHeight) {
			isPortrait = false; // Альбомный режим
		} else {
			isPortrait = true; // Портретный режим
		}
		// Подбираем ширину полей под ориентацию экрана
		if (isPortrait) {
			// E.g. a 1080-pixel width gives 324 for the X and Y fields, 162 for heights, 540 for
			// the mode spinners and 432 for the button.
			leftXInput.getLayoutParams().width = (int) (screenWidth * 0.30);
			leftYInput.getLayoutParams().width = (int) (screenWidth * 0.30);
			rightXInput.getLayoutParams().width = (int) (screenWidth * 0.30);
			rightYInput.getLayoutParams().width = (int) (screenWidth * 0.30);

			resultXField.getLayoutParams().width = (int) (screenWidth * 0.30);
			resultYField.getLayoutParams().width = (int) (screenWidth * 0.30);

			leftHeightInput.getLayoutParams().width = (int) (screenWidth * 0.15);
			rightHeightInput.getLayoutParams().width = (int) (screenWidth * 0.15);

			splSpinnerLeft.getLayoutParams().width = (int) (screenWidth * 0.50);
			splSpinnerRight.getLayoutParams().width = (int) (screenWidth * 0.50);

			Button onWrListButton = (Button) findViewById(R.id.trg40_WriteToList);
			onWrListButton.getLayoutParams().width = (int) (screenWidth * 0.40);
		} else {
			// Narrower fractions when the width exceeds the height.
			leftXInput.getLayoutParams().width = (int) (screenWidth * 0.20);
			leftYInput.getLayoutParams().width = (int) (screenWidth * 0.20);
			rightXInput.getLayoutParams().width = (int) (screenWidth * 0.20);
			rightYInput.getLayoutParams().width = (int) (screenWidth * 0.20);

			leftHeightInput.getLayoutParams().width = (int) (screenWidth * 0.12);
			rightHeightInput.getLayoutParams().width = (int) (screenWidth * 0.12);

			resultXField.getLayoutParams().width = (int) (screenWidth * 0.20);
			resultYField.getLayoutParams().width = (int) (screenWidth * 0.20);

			splSpinnerLeft.getLayoutParams().width = (int) (screenWidth * 0.25);
			splSpinnerRight.getLayoutParams().width = (int) (screenWidth * 0.25);

			Button onWrListButton = (Button) findViewById(R.id.trg40_WriteToList);
			onWrListButton.getLayoutParams().width = (int) (screenWidth * 0.30);
		}
		//
		// ------------- Если большой экран ----
		//
		if (MainActivity.largeScreen == true) {
			//
			// Надписи концов вектора
			//
			TextView knp = (TextView) findViewById(R.id.trg40_labPoint1);
			// On large screens, labels use the shared text size minus 2 and buttons take the
			// shared height.
			knp.setTextSize(MainActivity.textSize - 2);
			knp = (TextView) findViewById(R.id.trg40_labP2);
			knp.setTextSize(MainActivity.textSize - 2);
			//
			// Надпись вектора
			//
			knp = (TextView) findViewById(R.id.trg40_labResult);
			knp.setTextSize(MainActivity.textSize - 2);
			//
			// Надпись данных исходной точки
			knp = (TextView) findViewById(R.id.trg40_FromPointData);
			knp.setTextSize(MainActivity.textSize - 2);
			//
			// Кнока расчета
			//
			Button bt = (Button) findViewById(R.id.trg40_BtCalculate);
			bt.getLayoutParams().height = MainActivity.buttonHeight;
			bt.setTextSize(MainActivity.textSize);
			//
			// Кнопка сохранения и выхода
			//
			bt = (Button) findViewById(R.id.trg40_WriteToList);
			bt.getLayoutParams().height = MainActivity.buttonHeight;
			bt.setTextSize(MainActivity.textSize);

			// Input and result fields use the full shared text size.
			leftXInput.setTextSize(MainActivity.textSize);
			leftYInput.setTextSize(MainActivity.textSize);
			leftNzInput.setTextSize(MainActivity.textSize);
			leftHeightInput.setTextSize(MainActivity.textSize);

			leftUgmInput.setTextSize(MainActivity.textSize);
			leftUgm1Mdu.setTextSize(MainActivity.textSize);

			leftBduInput.setTextSize(MainActivity.textSize);
			leftMduInput.setTextSize(MainActivity.textSize);

			rightXInput.setTextSize(MainActivity.textSize);
			rightYInput.setTextSize(MainActivity.textSize);
			rightNzInput.setTextSize(MainActivity.textSize);
			rightHeightInput.setTextSize(MainActivity.textSize);

			rightUgmInput.setTextSize(MainActivity.textSize);
			rightUgm2Mdu.setTextSize(MainActivity.textSize);

			rightBduInput.setTextSize(MainActivity.textSize);
			rightMduInput.setTextSize(MainActivity.textSize);

			resultXField.setTextSize(MainActivity.textSize);
			resultYField.setTextSize(MainActivity.textSize);
			resultNzField.setTextSize(MainActivity.textSize);
			resultHeightField.setTextSize(MainActivity.textSize);
		}

		// ------------ Автопереход фокуса между полями координат
		leftXInput.setAutoAdvance(7, leftNzInput);
		leftNzInput.addTextChangedListener(new Utils.AutoAdvanceWatcher(leftNzInput,
				leftYInput, 2));
		leftYInput.setAutoAdvance(6, leftHeightInput);

		rightXInput.setAutoAdvance(7, rightNzInput);
		rightNzInput.addTextChangedListener(new Utils.AutoAdvanceWatcher(rightNzInput,
				rightYInput, 2));
		rightYInput.setAutoAdvance(6, rightHeightInput);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No items are added; returning true still lets the menu be shown.
		return true;
	}

	//
	// =============== Добавляем координаты в очередь отклонений
	// ===============
	//
	@SuppressLint("DefaultLocale")
	public void onWriteToList(View view) {
		// Sends the result to MainTrg only when both result X and Y hold text; otherwise the tap
		// does nothing.
		Intent intent = new Intent(this, MainTrg.class);
		String s;
		if (resultXField.getText().toString().length() > 0
				&& resultYField.getText().toString().length() > 0) {

			s = resultXField.getText().toString().trim();
			intent.putExtra("X_to_List", s);
			s = resultNzField.getText().toString().trim();
			intent.putExtra("NZ_to_List", s);
			s = resultYField.getText().toString().trim();
			intent.putExtra("Y_to_List", s);
			s = resultHeightField.getText().toString().trim();
			intent.putExtra("H_to_List", s);

			// Пустые значения F и G
			s = "";
			// F and G are always sent as empty strings.
			intent.putExtra("F_to_List", s);
			s = "";
			intent.putExtra("G_to_List", s);
			// The hemisphere goes as an int spinner index, not as text.
			int hem = hemiSpinner3.getSelectedItemPosition();
			intent.putExtra("Hemi_to_List", hem);

			startActivity(intent);

		}
	}
}
