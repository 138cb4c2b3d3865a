/*
 * Runs a screen that takes an observer position and a date and time, computes a luminary azimuth,
 * and shows it as text and on a DrawImg view. onCreate finds the views and creates the
 * stored-point lists. loadPreferences then reads the coordinate system, mil units, colour scheme
 * and saved points from shared preferences, and applyColorScheme and screen sizing follow.
 * onItemSelected switches between three input modes by collapsing layout heights, and copies a
 * chosen saved point into the coordinate fields. BtCalculate validates the active mode's fields,
 * turns rectangular input into latitude and longitude, checks the date and time, and hands
 * everything to a LuminaryCalculator whose result or fault code is then displayed.
 */
package trbw.common;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import caltaro.anote.MainActivity;

import app.adapter.GaussKrugerConverter;
import app.adapter.GaussKrugerInverse;
import app.adapter.OtnCorrector;

import trbw.note152.R;

/**
 * Registered as the selection listener for the luminary, mode and point spinners; all three share
 * onItemSelected, which tells them apart by view id, so a luminary selection matches neither
 * branch and changes nothing.
 */
public class AzSvetilo
        extends Activity
        implements
        AdapterView.OnItemSelectedListener {

    /**
     * Values copied from the form by BtCalculate; x, y and zone hold rectangular coordinates only
     * during validation and conversion, and are zero again by the time they reach the calculator.
     */
    int xValue,
            yValue,
            nzValue,// исходные прямоугольные координаты
            day,
            month,
            year,
            hour,
            minute,// исходное время
    topoHeight, // высота контейнера с топографическими координатами
            colorScheme, // цветовая схема для экрана
    coordSystem,
    milUnits;// 64 или 60

    ScrollView scrollView;

    TextView ringText, azText, stateText;

    EditXY xInput, yInput;

    EditText nzInput, latDegInput, latMinInput, latSecInput, longDegInput,
            longMinInput, longSecInput, dayInput, monthInput, editYear,
            editHour, editMinute;

    /**
     * modeSpinner's position selects the input mode read in BtCalculate (0 rectangular, 1
     * degrees-minutes-seconds, 2 decimal degrees); hemiSpinner's position is passed to the UTM
     * conversion and the spinner is shown only when coordSystem is 2.
     */
    Spinner svetiloSpinner, pointSpinner, modeSpinner, hemiSpinner;

    /**
     * Receives drawMode, colorScheme and azimuth from this activity and is redrawn through
     * invalidate(); drawMode 1 is set only after a valid result, 0 otherwise.
     */
    DrawImg drawing;

    /**
     * Field groups shown or collapsed per mode in onItemSelected by setting their layout height to
     * topoHeight or 0: the topo pair and pointsLayout belong to mode 0, the geo pair to mode 1,
     * layout3 and layout31 to mode 2.
     */
    LinearLayout topoLayout1, topoLayout2, geoLayout1, geoLayout2,
            bottomLayout, layout3, layout31,

    pointsLayout;

    /**
     * Decimal-degree inputs used only in mode 2, parsed with Float.parseFloat.
     */
    EditText latInput3, longInput3;

    /**
     * Assigned in loadPreferences from the file named by R.string.Pref_FileName, opened in private
     * mode.
     */
    SharedPreferences prefs = null; // -- настройки приложения --

    // имена пунктов
    ArrayList<String> pointNames = null;

    // и их координаты
    ArrayList<String> pointXs = null;
    /**
     * pointXs, pointZs, pointYs and pointHemis are parallel lists: index i holds stored point i,
     * whose name sits at index i + 1 of pointNames.
     */
    ArrayList<String> pointZs = null;
    ArrayList<String> pointYs = null;
    ArrayList<Integer> pointHemis = null;// признаки полушарий

    /**
     * Display size in pixels, filled by readScreenSize and used in onCreate to size inputs as
     * fractions of the width.
     */
    int screenWidth, screenHeight;

    /**
     * Reads the default display's size through the window manager; getSize reports the usable
     * area, which can be smaller than the physical panel.
     */
    private void readScreenSize() {
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
    }

    // Загрузить настройки из файла настроек
    private void loadPreferences() {
        // Must run after ringText and pointSpinner are found and the point lists are created,
        // since it writes to all of them; the coordSystem it sets also decides hemiSpinner
        // visibility later in onCreate.
        String prefName, vsk;
        String name = getResources().getString(R.string.Pref_FileName);
        prefs = getSharedPreferences(name, MODE_PRIVATE);
        // SysKrd 0 and 1 get the WGS84 and SK42 labels and the GaussKrugerConverter path in
        // BtCalculate, 2 gets the UTM label and path; any other value leaves the system label
        // empty.
        coordSystem = prefs.getInt("SysKrd", 0);
        vsk = "";
        if (coordSystem == 0)
            vsk = getResources().getString(R.string.WGS84);
        if (coordSystem == 1)
            vsk = getResources().getString(R.string.SK42_short);
        if (coordSystem == 2)
            vsk = getResources().getString(R.string.UTM);
        // Only a stored PrefBDU value of exactly 1 selects milUnits 60 and the Mil6000 label; a
        // missing or other value gives 64 and the Mil6400 label. milUnits is later handed to the
        // calculator.
        if (prefs.getInt(getResources()
                .getString(R.string.PrefBDU), 0) == 1) {
            milUnits = 60;
            vsk += "  " + getResources().getString(R.string.Mil6000);
        } else {
            milUnits = 64;
            vsk += "  " + getResources().getString(R.string.Mil6400);
        }
        // Example: system 1 with PrefBDU 1 shows the SK42 short label, two spaces, then the
        // Mil6000 label.
        ringText.setText(vsk);
        colorScheme = prefs.getInt(getResources().getString(R.string.PrefColor), 0);
        prefName = "Keep_KNP";
        // список именованных пунктов
        pointNames.add(getString(R.string.OCP) + " / " + getString(R.string.FP_1));
        // Entry 0 of pointNames is a fixed label with no coordinates, so each loaded point lands
        // one index further in pointNames than in the coordinate lists. Keep_KNP gives how many
        // KNP_* entries to read by index, each with empty-string and 0 defaults.
        int nKN = prefs.getInt(prefName, 0);
        for (int i = 0; i < nKN; i++) {
            prefName = String.format("KNP_NAME%d", i);
            pointNames.add(prefs.getString(prefName, ""));
            pointXs.add(prefs.getString(String.format("KNP_X%d", i), ""));
            pointZs.add(prefs.getString(String.format("KNP_Z%d", i), ""));
            pointYs.add(prefs.getString(String.format("KNP_Y%d", i), ""));
            pointHemis.add(prefs.getInt(String.format("KNP_Hemi%d", i), 0));
        }
        // к этим пунктам добавим ещё имеющиеся в конфигурации
        prefName = "Keep_FP";
        // Keep_FP is read the same way for FP_* entries, appended after the KNP ones; when the
        // name check below succeeds, the break ends the scan, so no FP entry after it is loaded.
        int nFP = prefs.getInt(prefName, 0);
        for (int i = 0; i < nFP; i++) {
            prefName = String.format("FP_Name%d", i);
            String fpName = prefs.getString(prefName, "");
            if (fpName == "")
                break;
            pointNames.add(fpName);
            pointXs.add(prefs.getString(String.format("FP_X%d", i), ""));
            pointZs.add(prefs.getString(String.format("FP_Z%d", i), ""));
            pointYs.add(prefs.getString(String.format("FP_Y%d", i), ""));
            pointHemis.add(prefs.getInt(String.format("FP_Hemi%d", i), 0));
        }
        // адаптируем всё это как spinner
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item, pointNames);
        // The adapter wraps pointNames itself, so spinner positions equal list indexes.
        pointSpinner.setAdapter(adapter);
        pointSpinner.setOnItemSelectedListener(this);
        // With only the fixed entry there is nothing to pick, so the spinner is disabled.
        if (pointNames.size() == 1)
            pointSpinner.setEnabled(false);
    }

    // Задать цветовую схему приложения
    private void applyColorScheme() {
        // Only scheme 0 sets input backgrounds; schemes 1 and 2 change the scroll background and
        // text colours, and any other value changes none of these. Alpha 120 of 255 in the argb
        // tints makes them partly transparent.
        switch (colorScheme) {
            case 0: // фон - бежевый
                scrollView.setBackgroundColor(Color.argb(120, 180, 180, 120));
                xInput.setBackgroundColor(Color.argb(120, 230, 230, 230));
                yInput.setBackgroundColor(Color.argb(120, 230, 230, 230));
                nzInput.setBackgroundColor(Color.argb(120, 230, 230, 230));
                dayInput.setBackgroundColor(Color.argb(120, 230, 230, 230));
                monthInput.setBackgroundColor(Color.argb(120, 230, 230, 230));
                editYear.setBackgroundColor(Color.argb(120, 230, 230, 230));
                editHour.setBackgroundColor(Color.argb(120, 230, 230, 230));
                editMinute.setBackgroundColor(Color.argb(120, 230, 230, 230));
                latDegInput.setBackgroundColor(Color.argb(120, 230, 230, 230));
                latMinInput.setBackgroundColor(Color.argb(120, 230, 230, 230));
                latSecInput.setBackgroundColor(Color.argb(120, 230, 230, 230));
                longDegInput.setBackgroundColor(Color.argb(120, 230, 230, 230));
                longMinInput.setBackgroundColor(Color.argb(120, 230, 230, 230));
                longSecInput.setBackgroundColor(Color.argb(120, 230, 230, 230));
                xInput.setTextColor(Color.BLACK);
                yInput.setTextColor(Color.BLACK);
                nzInput.setTextColor(Color.BLACK);
                dayInput.setTextColor(Color.BLACK);
                monthInput.setTextColor(Color.BLACK);
                editYear.setTextColor(Color.BLACK);
                editHour.setTextColor(Color.BLACK);
                editMinute.setTextColor(Color.BLACK);
                latDegInput.setTextColor(Color.BLACK);
                latMinInput.setTextColor(Color.BLACK);
                latSecInput.setTextColor(Color.BLACK);
                longDegInput.setTextColor(Color.BLACK);
                longMinInput.setTextColor(Color.BLACK);
                longSecInput.setTextColor(Color.BLACK);
                latInput3.setBackgroundColor(Color.argb(120, 230, 230, 230));
                longInput3.setBackgroundColor(Color.argb(120, 230, 230, 230));
                latInput3.setTextColor(Color.BLACK);
                longInput3.setTextColor(Color.BLACK);
                azText.setTextColor(Color.BLUE);
                ringText.setTextColor(Color.GRAY);
                break;
            case 1: // фон - синий
                scrollView.setBackgroundColor(Color.argb(130, 0, 0, 255));
                xInput.setTextColor(Color.YELLOW);
                yInput.setTextColor(Color.YELLOW);
                nzInput.setTextColor(Color.YELLOW);
                dayInput.setTextColor(Color.YELLOW);
                monthInput.setTextColor(Color.YELLOW);
                editYear.setTextColor(Color.YELLOW);
                editHour.setTextColor(Color.YELLOW);
                editMinute.setTextColor(Color.YELLOW);
                ringText.setTextColor(Color.YELLOW);
                azText.setTextColor(Color.YELLOW);
                latDegInput.setTextColor(Color.YELLOW);
                latMinInput.setTextColor(Color.YELLOW);
                latSecInput.setTextColor(Color.YELLOW);
                longDegInput.setTextColor(Color.YELLOW);
                longMinInput.setTextColor(Color.YELLOW);
                longSecInput.setTextColor(Color.YELLOW);
                latInput3.setTextColor(Color.YELLOW);
                longInput3.setTextColor(Color.YELLOW);
                break;
            case 2:
                // Scheme 2 uses scheme 0's text colours but a transparent background, and leaves
                // input backgrounds as they are.
                scrollView.setBackgroundColor(Color.TRANSPARENT);
                xInput.setTextColor(Color.BLACK);
                yInput.setTextColor(Color.BLACK);
                nzInput.setTextColor(Color.BLACK);
                dayInput.setTextColor(Color.BLACK);
                monthInput.setTextColor(Color.BLACK);
                editYear.setTextColor(Color.BLACK);
                editHour.setTextColor(Color.BLACK);
                editMinute.setTextColor(Color.BLACK);
                latDegInput.setTextColor(Color.BLACK);
                latMinInput.setTextColor(Color.BLACK);
                latSecInput.setTextColor(Color.BLACK);
                longDegInput.setTextColor(Color.BLACK);
                longMinInput.setTextColor(Color.BLACK);
                longSecInput.setTextColor(Color.BLACK);
                latInput3.setTextColor(Color.BLACK);
                longInput3.setTextColor(Color.BLACK);
                azText.setTextColor(Color.BLUE);
                ringText.setTextColor(Color.GRAY);
                break;
        }
        // Runs for every scheme value: the status line is always red and the drawing is reset to
        // mode 0 with the current scheme, then redrawn.
        stateText.setTextColor(Color.RED);
        drawing.drawMode = 0;
        drawing.colorScheme = colorScheme;
        drawing.invalidate();
    }

    // Расчёты по параметрам
    public void BtCalculate(View v) {
        // Takes a View so it fits the click-handler signature. lat and lon stay 0 unless the
        // active mode fills them; each failed check writes a message to stateText, usually focuses
        // the offending field, and returns before the calculator runs.
        double lat = 0.0d;
        double lon = 0.0d;
        stateText.setText("");
        // Cleared here so modes 1 and 2 hand the calculator zero x, zone and y; mode 0 clears them
        // again after conversion, so the calculator always receives zeros there and works from lat
        // and lon.
        nzValue = yValue = xValue = 0;
        // есть значения с панели ввода координат
        if (modeSpinner.getSelectedItemPosition() == 0) {

            String xy = xInput.getText().toString().trim();
            if (xy.length() == 0) {
                stateText.setText(getResources().getString(R.string.SelectX));
                xInput.requestFocus();
                return;
            } else
                xValue = Integer.parseInt(xy);

            xy = nzInput.getText().toString().trim();
            if (xy.length() == 0) {
                stateText.setText(getResources().getString(R.string.SelectNZ));
                nzInput.requestFocus();
                return;
            } else
                nzValue = Integer.parseInt(xy);

            // Zone 0 and values above 60 are rejected, but a negative zone passes and then skips
            // both conversions below, leaving lat and lon at 0.
            if (nzValue == 0 || nzValue > 60) {
                stateText.setText(getResources().getString(R.string.SelectNZ));
                nzInput.requestFocus();
                return;
            }

            xy = yInput.getText().toString().trim();
            if (xy.length() == 0) {
                stateText.setText(getResources().getString(R.string.SelectX));
                yInput.requestFocus();
                return;
            } else
                yValue = Integer.parseInt(xy);

            // cx and cy stay 0 when no conversion branch runs or the UTM conversion reports
            // failure, so lat and lon become 0.
            float cx = 0, cy = 0;

            // для WGS84 и СК-42 переведём прямоугольные координаты в геодезические
            if (nzValue > 0 && coordSystem < 2) {

                // The converter gets useSK42 false for WGS84 and true for SK42; its latitude and
                // longitude are read only after convert().
                boolean useSK42 = true;
                if (coordSystem == 0)
                    useSK42 = false;

                GaussKrugerConverter
                        gkC = new GaussKrugerConverter(xValue, nzValue, yValue,
                        useSK42, 0, 0);

                gkC.convert();

                if (coordSystem == 0) {// WGS
                    cx = (float) gkC.latitude;
                    cy = (float) gkC.longitude;
                } else {// SK42
                    // For SK42 the converter's latitude and longitude are fed through
                    // GaussKrugerInverse, and its results are used instead.
                    GaussKrugerInverse toGauss_Inverse = new GaussKrugerInverse(
                            gkC.latitude, gkC.longitude);

                    toGauss_Inverse.convert();

                    cx = (float) toGauss_Inverse.latitude;
                    cy = (float) toGauss_Inverse.longitude;
                }

            }

            // UTM перевести в геодезические координаты
            if (nzValue > 0 && coordSystem == 2) {

                // The UTM path passes the hemisphere spinner position; lat and lon are taken only
                // when toLatLng() returns true.
                OtnCorrector
                        tuk = new OtnCorrector(xValue, yValue, nzValue,
                        hemiSpinner.getSelectedItemPosition());

                if (tuk.toLatLng()) {// координаты корректны
                    cx = (float) tuk.latitude;
                    cy = (float) tuk.longitude;
                }

            }
            // Rectangular values are zeroed once cx and cy hold the converted position.
            xValue = nzValue = yValue = 0;
            lat = cx;
            lon = cy;

        }

        // градусы, минуты и секунды (для 1-го режима)
        int latD, latM, latS;
        int longD, longM, longS;

        // краткая проверка градусов / минут / секунд
        if (1 == modeSpinner.getSelectedItemPosition()) {
            // Removing '-' before the length test treats a lone minus sign as empty. Degrees are
            // capped at 360 with no lower bound, minutes above 59 are rejected, and seconds are
            // not range-checked.
            if (latDegInput.getText().toString().trim().replace("-", "").length() < 1) {
                stateText.setText(getResources().getString(R.string.SelectLatit));
                latDegInput.requestFocus();
                return;
            } else
                latD = Integer.parseInt(latDegInput.getText().toString().trim());

            if (latD > 360) {
                stateText.setText(getResources().getString(R.string.SelectLatit));
                latDegInput.requestFocus();
                return;
            }

            // An empty minutes or seconds field is written back as "00" before parsing, so the
            // form shows the default that was used.
            if ((latMinInput.getText().toString().trim()).length() < 1)
                latMinInput.setText("00");
            latM = Integer.parseInt(latMinInput.getText().toString().trim());
            if (latM > 59) {
                stateText.setText(getResources().getString(R.string.SelectLatit));
                latMinInput.requestFocus();
                return;
            }

            if (latSecInput.getText().toString().trim().length() < 1)
                latSecInput.setText("00");
            latS = Integer.parseInt(latSecInput.getText().toString().trim());

            // Longitude follows the latitude rules except that its degrees have no upper bound.
            if (longDegInput.getText().toString().trim().replace("-", "").length() < 1) {
                stateText.setText(getResources().getString(R.string.SelectLongit));
                longDegInput.requestFocus();
                return;
            } else
                longD = Integer
                        .parseInt(longDegInput.getText().toString().trim());

            if (longMinInput.getText().toString().trim().length() < 1)
                longMinInput.setText("00");
            longM = Integer.parseInt(longMinInput.getText().toString().trim());
            if (longM > 59) {
                stateText.setText(getResources().getString(R.string.SelectLongit));
                longMinInput.requestFocus();
                return;
            }

            if (longSecInput.getText().toString().trim().length() < 1)
                longSecInput.setText("00");
            longS = Integer.parseInt(longSecInput.getText().toString().trim());

            // The sign is carried by the degrees alone, and minutes and seconds follow it. For
            // example, 55 45 36 gives 55.76, and -12 30 00 gives -12.5.
            // The sign is read from the typed text, so 0 30 00 gives 0.5 and -0 30 00 gives -0.5.
            if (!latDegInput.getText().toString().trim().startsWith("-"))
                lat = latD + (latM / 60d)
                        + latS / 3600d;
            else
                lat = latD - (latM / 60d)
                        - latS / 3600d;

            if (!longDegInput.getText().toString().trim().startsWith("-"))
                lon = longD + (longM / 60d)
                        + longS / 3600d;
            else
                lon = longD - (longM / 60d)
                        - longS / 3600d;
        }

        // проверка десятичных градусов
        if (modeSpinner.getSelectedItemPosition() == 2) {

            // Mode 2 rejects empty text and a lone '-', then parses with Float.parseFloat, so the
            // double it produces carries only float precision, about seven significant digits.
            if (!(latInput3.getText().toString().length() > 0 &&
                    !latInput3.getText().toString().trim().equals("-"))) {
                stateText.setText(getResources().getString(R.string.SelectLongit));
                return;
            }
            lat = Float.parseFloat(latInput3.getText().toString());

            if (!(longInput3.getText().toString().length() > 0 &&
                    !longInput3.getText().toString().trim().equals("-"))) {
                stateText.setText(getResources().getString(R.string.SelectLongit));
                return;
            }
            lon = Float.parseFloat(longInput3.getText().toString());
        }

        // день, месяц, год, время
        String ddT = dayInput.getText().toString().trim();
        // Date and time are checked in every mode: day 1..31 whatever the month, month 1..12, year
        // 1990..2025; hour and minute have only the upper bounds 23 and 59.
        if (ddT.length() == 0) {
            stateText.setText(getResources().getString(R.string.SelectDD));
            dayInput.requestFocus();
            return;
        } else
            day = Integer.parseInt(ddT);

        if (day == 0 || day > 31) {
            stateText.setText(getResources().getString(R.string.SelectDD));
            dayInput.requestFocus();
            return;
        }

        ddT = monthInput.getText().toString().trim();
        if (ddT.length() == 0) {
            stateText.setText(getResources().getString(R.string.SelectMM));
            monthInput.requestFocus();
            return;
        } else
            month = Integer.parseInt(ddT);

        if (month == 0 || month > 12) {
            stateText.setText(getResources().getString(R.string.SelectMM));
            monthInput.requestFocus();
            return;
        }

        ddT = editYear.getText().toString().trim();
        if (ddT.length() == 0) {
            stateText.setText(getResources().getString(R.string.SelectGGGG));
            editYear.requestFocus();
            return;
        } else
            year = Integer.parseInt(ddT);

        // Example: 1989 or 2026 shows NoDataGGGG, not the SelectGGGG prompt used for an empty
        // field.
        if (year < 1990 || year > 2025) {
            stateText.setText(getResources().getString(R.string.NoDataGGGG));
            editYear.requestFocus();
            return;
        }

        ddT = editHour.getText().toString().trim();
        if (ddT.length() == 0) {
            stateText.setText(getResources().getString(R.string.SelectHH));
            editHour.requestFocus();
            return;
        } else
            hour = Integer.parseInt(ddT);

        if (hour > 23) {
            stateText.setText(getResources().getString(R.string.SelectHH));
            editHour.requestFocus();
            return;
        }

        ddT = editMinute.getText().toString().trim();
        if (ddT.length() == 0) {
            stateText.setText(getResources().getString(R.string.SelectMin));
            editMinute.requestFocus();
            return;
        } else
            minute = Integer.parseInt(ddT);

        if (minute > 59) {
            stateText.setText(getResources().getString(R.string.SelectMin));
            editMinute.requestFocus();
            return;
        }

        // The calculator is set up through public fields and then calculate() runs; isValid(),
        // azimuth, azimuthNote, directionAngle, imageAngle and faultCode are read afterwards.
        LuminaryCalculator
                azSvetila = new LuminaryCalculator();

        // Spinner position 1 is sent as luminary 2; every other position is sent unchanged.
        azSvetila.luminary =
                svetiloSpinner.getSelectedItemPosition();// светило
        if (1 == azSvetila.luminary)
            azSvetila.luminary = 2;

        azSvetila.x = xValue;
        azSvetila.zone = nzValue;
        azSvetila.y = yValue;
        azSvetila.lat = lat;
        azSvetila.lon = lon;
        azSvetila.year = year;
        azSvetila.month = month;
        azSvetila.day = day;
        azSvetila.hour = hour;
        azSvetila.minute = minute;
        azSvetila.milUnits = milUnits;
        azSvetila.activity = this;
        azSvetila.calculate();

        if (azSvetila.isValid()) {

            // Azimuth and direction angle are packed integers split by /100 and %100: 1530 prints
            // as "15 - 30" and 305 as "03 - 05". The direction-angle line is added only for
            // coordSystem 0 and 1.
            if (coordSystem < 2) {
                azText.setText(
                        getResources().getString(R.string.AzSvetila) + ": " +
                                String.format("%02d - %02d, %s",
                                        azSvetila.azimuth / 100,
                                        azSvetila.azimuth % 100,
                                        azSvetila.azimuthNote) +
                                System.getProperty("line.separator") +
                                getResources().getString(R.string.DU) +
                                String.format("%02d - %02d",
                                        azSvetila.directionAngle / 100,
                                        azSvetila.directionAngle % 100));
            } else {
                azText.setText(
                        getResources().getString(R.string.AzSvetila) + ": " +
                                String.format("%02d - %02d, %s",
                                        azSvetila.azimuth / 100,
                                        azSvetila.azimuth % 100,
                                        azSvetila.azimuthNote));
            }

            // The drawing gets imageAngle and drawMode 1 only on this path.
            drawing.colorScheme = colorScheme;
            drawing.azimuth = azSvetila.imageAngle;

            drawing.drawMode = 1;
            drawing.invalidate();
        }
        // одно из входных значений неверно -- показать причину
        else {
            // faultCode is used as a 1-based index into the FaultCod string array: code 1 shows
            // entry 0, and a code above the array length leaves stateText empty.
            String[] fltInfoArr =
                    getResources().getStringArray(R.array.FaultCod);
            if (azSvetila.faultCode <= fltInfoArr.length)
                stateText.setText(fltInfoArr[azSvetila.faultCode - 1]);
            // On failure the drawing is reset to mode 0 with azimuth -1.
            drawing.drawMode = 0;
            drawing.azimuth = -1;
            drawing.invalidate();
        }
    }

    // Создание списков параметров пунктов
    void resetPointLists() {
        // Gives each list a new empty instance, dropping any earlier points; loadPreferences
        // appends to these, so this must run first or its add calls hit null.
        pointNames = new ArrayList<String>();
        pointXs = new ArrayList<String>();
        pointZs = new ArrayList<String>();
        pointYs = new ArrayList<String>();
        pointHemis = new ArrayList<Integer>();

        pointNames.clear();
        pointXs.clear();
        pointZs.clear();
        pointYs.clear();
        pointHemis.clear();
    }

    // События активити
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // ringText, stateText and pointSpinner are found before the try block because
        // loadPreferences, called inside it, uses ringText and pointSpinner.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.az_svetilo);

        // Keeps the soft keyboard hidden on entry and locks portrait orientation.
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setTitle(getString(R.string.lab_trg10));

        scrollView = (ScrollView) findViewById(R.id.trg10_sw);
        ringText = (TextView) findViewById(R.id.trg10_Ring);
        stateText = (TextView) findViewById(R.id.trg10_state);
        stateText.setText("");
        pointSpinner =
                (Spinner) findViewById(R.id.trg10_Selectpoint);

        // Any exception from the setup below is logged under the tag "Astro" and swallowed, so the
        // activity stays open with whatever was set up before it.
        try {
            resetPointLists();

            loadPreferences(); // обязательно первой!

            xInput = (EditXY) findViewById(R.id.trg10_X1);
            nzInput = (EditText) findViewById(R.id.trg10_NZ1);
            yInput = (EditXY) findViewById(R.id.trg10_Y1);
            azText = (TextView) findViewById(R.id.trg10_az);

            // исходные координаты из интента
            xInput.setText(getIntent().getStringExtra("X_to_Astro"));
            // Extras X_to_Astro, Y_to_Astro and NZ_to_Astro prefill the rectangular fields;
            // getStringExtra yields null for an extra that is absent.
            yInput.setText(getIntent().getStringExtra("Y_to_Astro"));
            nzInput.setText(getIntent().getStringExtra("NZ_to_Astro"));

            // выбор светила
            ArrayAdapter<CharSequence> adapterSvetilo =
                    ArrayAdapter.createFromResource(
                            this, R.array.Svetilo,
                            android.R.layout.simple_spinner_item);
            adapterSvetilo
                    .setDropDownViewResource(
                            android.R.layout.simple_spinner_dropdown_item);
            // Luminary entries come from R.array.Svetilo; the selected position is read in
            // BtCalculate.
            svetiloSpinner =
                    (Spinner) findViewById(R.id.svetilo);
            svetiloSpinner.setAdapter(adapterSvetilo);
            svetiloSpinner.setOnItemSelectedListener(this);

            // широта и долгота
            latDegInput =
                    (EditText) findViewById(R.id.trg10_latDegre);
            latMinInput =
                    (EditText) findViewById(R.id.trg10_latMin);
            latSecInput =
                    (EditText) findViewById(R.id.trg10_latSek);
            longDegInput =
                    (EditText) findViewById(R.id.trg10_longDegre);
            longMinInput =
                    (EditText) findViewById(R.id.trg10_longMin);
            longSecInput =
                    (EditText) findViewById(R.id.trg10_longSek);

            // режим как координаты считываются
            ArrayAdapter<CharSequence> adapterMode =
                    ArrayAdapter.createFromResource(
                            this, R.array.ModeKrd,
                            android.R.layout.simple_spinner_item);
            adapterMode
                    .setDropDownViewResource(
                            android.R.layout.simple_spinner_dropdown_item);
            // Modes come from R.array.ModeKrd; positions 0, 1 and 2 are the cases handled in
            // onItemSelected and BtCalculate.
            modeSpinner =
                    (Spinner) findViewById(R.id.trg10_mode);
            modeSpinner.setAdapter(adapterMode);
            modeSpinner.setOnItemSelectedListener(this);

            // выбор полушария
            hemiSpinner =
                    (Spinner) findViewById(R.id.trg10_hemi);
            ArrayAdapter<CharSequence> adapterHemi =
                    ArrayAdapter.createFromResource(
                            this, R.array.HemiS,
                            android.R.layout.simple_spinner_item);
            adapterHemi
                    .setDropDownViewResource(
                            android.R.layout.simple_spinner_dropdown_item);
            // Hemisphere starts at position 0 and is visible only for coordSystem 2, the only
            // system whose BtCalculate path reads it.
            hemiSpinner.setAdapter(adapterHemi);
            hemiSpinner.setSelection(0);

            // для UTM -- с выбором, иначе -- нет
            if (coordSystem < 2) {
                hemiSpinner.setVisibility(View.GONE);
            } else {
                hemiSpinner.setVisibility(View.VISIBLE);
            }

            // данные дата/время
            dayInput =
                    (EditText) findViewById(R.id.trg10_DD);
            monthInput =
                    (EditText) findViewById(R.id.trg10_MM);
            editYear =
                    (EditText) findViewById(R.id.trg10_GGGG);
            editHour =
                    (EditText) findViewById(R.id.trg10_HH);
            editMinute =
                    (EditText) findViewById(R.id.trg10_Min);
            azText.setText("");
            drawing =
                    (DrawImg) findViewById(R.id.astro_img);

            // группы полей, переключаемые по режиму ввода
            topoLayout1 =
                    (LinearLayout) findViewById(R.id.az_topo1);
            topoLayout2 =
                    (LinearLayout) findViewById(R.id.az_topo2);
            geoLayout1 =
                    (LinearLayout) findViewById(R.id.az_geo1);
            geoLayout2 =
                    (LinearLayout) findViewById(R.id.az_geo2);
            bottomLayout =
                    (LinearLayout) findViewById(R.id.trg10_BL);

            // первый режим -- топографические координаты
            modeSpinner.setSelection(0);
            layout3 =
                    (LinearLayout) findViewById(R.id.trg10_LD3);
            layout31 =
                    (LinearLayout) findViewById(R.id.trg10_LD31);
            latInput3 =
                    (EditText) findViewById(R.id.trg10_latDegre3);
            longInput3 =
                    (EditText) findViewById(R.id.trg10_longDegre3);
            // Right after this, topoHeight is taken from topoLayout1, before any mode switch can
            // set that layout's height to 0; mode 0 later restores both topo layouts to this
            // value.
            pointsLayout =
                    (LinearLayout) findViewById(R.id.trg10_LPoints);

            // сколько занимает в высоту TopoLayout
            topoHeight = topoLayout1.getLayoutParams().height;

            // начальное значение даты -- текущая дата
            Time t = new Time(Time.getCurrentTimezone());
            // Time.month is 0-based, so 1 is added: March gives 2 and the field shows 3. Hour and
            // minute are not prefilled.
            t.setToNow();
            editYear
                    .setText(String.format("%d", t.year));
            monthInput
                    .setText(String.format("%d", t.month + 1));
            dayInput
                    .setText(String.format("%d", t.monthDay));

            // цветовая схема
            applyColorScheme();

            // ширина полей ввода координат по ориентации экрана
            readScreenSize();
            // Orientation is judged by comparing pixel sizes, so a square display counts as
            // portrait. Example: a 1080-pixel-wide portrait screen gives x and y inputs 324 px and
            // zone 162 px; the luminary spinner gets 0.30 of the width on large screens, 0.45
            // otherwise.
            isPortrait = screenWidth > screenHeight ?
                    false : true;
            if (isPortrait) {

                xInput.getLayoutParams().width = (int) (screenWidth * 0.3);
                yInput.getLayoutParams().width = (int) (screenWidth * 0.3);
                nzInput.getLayoutParams().width = (int) (screenWidth * 0.15);

                if (MainActivity.largeScreen) {
                    svetiloSpinner.getLayoutParams().width = (int) (screenWidth * 0.30);
                } else {
                    svetiloSpinner.getLayoutParams().width = (int) (screenWidth * 0.45);
                }

            } else {
                // Landscape uses smaller shares: 0.20 for the spinner, x and y, and 0.10 for zone.
                svetiloSpinner.getLayoutParams().width = (int) (screenWidth * 0.20);
                xInput.getLayoutParams().width = (int) (screenWidth * 0.20);
                yInput.getLayoutParams().width = (int) (screenWidth * 0.20);
                nzInput.getLayoutParams().width = (int) (screenWidth * 0.10);
            }

            // для Планшетов -- текст получше...
            if (MainActivity.largeScreen) {

                // Надписи
                ((TextView) findViewById(R.id.trg10_lab1)).setTextSize(MainActivity.textSize - 2);
                ((TextView) findViewById(R.id.trg10_lab1)).setTextSize(MainActivity.textSize - 2);
                ((TextView) findViewById(R.id.trg10_LabGrTime)).setTextSize(MainActivity.textSize - 2);
                ((TextView) findViewById(R.id.trg10_LabGrTime)).setTextSize(MainActivity.textSize - 2);
                ((TextView) findViewById(R.id.trg10_az)).setTextSize(MainActivity.textSize - 2);
                ((TextView) findViewById(R.id.trg10_az)).setTextSize(MainActivity.textSize - 2);

                // Кнопка расчёта
                ((Button) findViewById(R.id.trg10_BtCalculate)).getLayoutParams().height = MainActivity.buttonHeight;
                ((Button) findViewById(R.id.trg10_BtCalculate)).setTextSize(MainActivity.textSize);

                // все поля размером
                xInput.getLayoutParams().height = MainActivity.textSizeSp;
                // On large screens sizes come from static values in MainActivity: textSizeSp
                // becomes the height of each input and textSize its font size.
                yInput.getLayoutParams().height = MainActivity.textSizeSp;
                nzInput.getLayoutParams().height = MainActivity.textSizeSp;
                latDegInput.getLayoutParams().height = MainActivity.textSizeSp;
                latMinInput.getLayoutParams().height = MainActivity.textSizeSp;
                latSecInput.getLayoutParams().height = MainActivity.textSizeSp;
                longDegInput.getLayoutParams().height = MainActivity.textSizeSp;
                longSecInput.getLayoutParams().height = MainActivity.textSizeSp;
                longMinInput.getLayoutParams().height = MainActivity.textSizeSp;
                longSecInput.getLayoutParams().height = MainActivity.textSizeSp;
                longSecInput.getLayoutParams().height = MainActivity.textSizeSp;
                latInput3.getLayoutParams().height = MainActivity.textSizeSp;
                longInput3.getLayoutParams().height = MainActivity.textSizeSp;

                // шрифты в полях
                xInput.setTextSize(MainActivity.textSize);
                yInput.setTextSize(MainActivity.textSize);
                nzInput.setTextSize(MainActivity.textSize);
                latDegInput.setTextSize(MainActivity.textSize);
                latMinInput.setTextSize(MainActivity.textSize);
                latSecInput.setTextSize(MainActivity.textSize);
                longDegInput.setTextSize(MainActivity.textSize);
                longMinInput.setTextSize(MainActivity.textSize);
                longSecInput.setTextSize(MainActivity.textSize);
                longSecInput.setTextSize(MainActivity.textSize);
                longSecInput.setTextSize(MainActivity.textSize);
                latInput3.setTextSize(MainActivity.textSize);
                longInput3.setTextSize(MainActivity.textSize);

                dayInput.getLayoutParams().height = MainActivity.textSizeSp;
                monthInput.getLayoutParams().height = MainActivity.textSizeSp;
                editYear.getLayoutParams().height = MainActivity.textSizeSp;
                editHour.getLayoutParams().height = MainActivity.textSizeSp;
                editMinute.getLayoutParams().height = MainActivity.textSizeSp;

                dayInput.setTextSize(MainActivity.textSize);
                monthInput.setTextSize(MainActivity.textSize);
                editYear.setTextSize(MainActivity.textSize);
                editHour.setTextSize(MainActivity.textSize);
                editMinute.setTextSize(MainActivity.textSize);

                // The drawing takes half the screen height on large screens.
                drawing.getLayoutParams().height = screenHeight / 2;

            }

            // переход фокуса между полями ввода
            xInput.setAutoAdvance(7, nzInput);
            // The chain follows the x, zone, y order in which BtCalculate reads these fields; 7
            // and 2 are passed unchanged to the EditXY and Utils helpers.
            nzInput.addTextChangedListener(new Utils.AutoAdvanceWatcher(nzInput, yInput, 2));

        } catch (Exception e) {
            Log.e("Astro", e.toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items.
        return true;
    }

    /**
     * Set once in onCreate from the screen dimensions.
     */
    boolean isPortrait;

    // переключение режимов по UTM / географическим координатам
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
                               long id) {

        // Every spinner registered with this listener is a Spinner, so the cast holds; branches
        // are chosen by view id.
        Spinner spinn
                = (Spinner) parent;

        if (spinn.getId() == R.id.trg10_mode) {

            // блоки по координатам
            if (position == 0) {
                // Mode 0 sizes the point picker to modeSpinner's layout height, restores the topo
                // layouts to topoHeight and collapses the others to 0; in each mode only that
                // mode's group is non-zero.
                pointSpinner.getLayoutParams().height = modeSpinner.getLayoutParams().height;
                pointsLayout.getLayoutParams().height = modeSpinner.getLayoutParams().height;
                topoLayout1.getLayoutParams().height = topoHeight;
                topoLayout2.getLayoutParams().height = topoHeight;
                geoLayout1.getLayoutParams().height = 0;
                geoLayout2.getLayoutParams().height = 0;
                layout3.getLayoutParams().height = 0;
                layout31.getLayoutParams().height = 0;
                modeSpinner.setSelection(0);
            }

            if (position == 1) {
                pointSpinner.getLayoutParams().height = 0;
                pointsLayout.getLayoutParams().height = 0;
                topoLayout1.getLayoutParams().height = 0;
                topoLayout2.getLayoutParams().height = 0;
                geoLayout1.getLayoutParams().height = topoHeight;
                geoLayout2.getLayoutParams().height = topoHeight;
                layout3.getLayoutParams().height = 0;
                layout31.getLayoutParams().height = 0;
                modeSpinner.setSelection(1);
            }

            if (position == 2) {
                pointSpinner.getLayoutParams().height = 0;
                pointsLayout.getLayoutParams().height = 0;
                topoLayout1.getLayoutParams().height = 0;
                topoLayout2.getLayoutParams().height = 0;
                geoLayout1.getLayoutParams().height = 0;
                geoLayout2.getLayoutParams().height = 0;
                layout3.getLayoutParams().height = topoHeight;
                layout31.getLayoutParams().height = topoHeight;
                modeSpinner.setSelection(2);
            }
        }

        // выбор сохранённого пункта
        if (spinn.getId() == R.id.trg10_Selectpoint) {

            // Position 0 is the fixed entry without coordinates, so it only clears the status
            // line. Position p reads index p - 1 of the coordinate lists, so position 3 loads the
            // point at index 2, and the stored hemisphere integer becomes the hemiSpinner position
            // directly.
            if (position == 0) {
                stateText.setText("");
            } else {
                xInput.setText(pointXs.get
                        (position - 1));
                nzInput.setText(pointZs.get
                        (position - 1));
                yInput.setText(pointYs.get
                        (position - 1));
                hemiSpinner.setSelection
                        (pointHemis.get(
                                position - 1).intValue());
            }
        }
    }

    /**
     * No action when a spinner loses its selection.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
