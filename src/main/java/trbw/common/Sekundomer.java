/*
 * Implements a stopwatch screen that turns a measured time into a distance using the speed of
 * sound at the typed air temperature. Write appends one row, with bearing, time and distance, to
 * five parallel result lists shown through SummaryListAdapter. Calculate folds all rows into one
 * averaged row and, when X and Y are filled in, hands bearing and distance to ShellSolver for
 * target coordinates, which Save passes on to MainTrg. onCreate must run loadSettings before
 * setupKnpSpinner and before the colour scheme is applied, since both read what it loads. The
 * running clock is driven by a java.util.Timer whose ticks are posted back to the UI thread
 * through a Handler.
 */
package trbw.common;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import caltaro.anote.MainActivity;

import app.adapter.FieldAdvanceWatcher;
import app.adapter.ShellSolver;

import trbw.note152.R;

/**
 * Acts as the selection listener of the KNP spinner, registered in setupKnpSpinner.
 */
public class Sekundomer extends Activity implements AdapterView.OnItemSelectedListener {
    /**
     * Read again on every Write, so a changed temperature affects only rows written after the
     * change.
     */
    EditText temperatureInput;
    EditText xInput;
    EditText yInput;
    /**
     * Big divisions of the bearing; Write checks them against azimuthRange, and Calculate writes
     * the averaged bearing back here and into mduInput.
     */
    EditText bduInput;

    EditText mduInput;

    EditText timeInput;

    TextView resultView;

    Button startButton;

    Spinner knpSpinner;

    LinearLayout mainLayout;

    ListView resultList;

    /**
     * Celsius value used for the speed of sound; it keeps the last parsed value, 0 at start, while
     * the temperature box is empty.
     */
    int temperatureC;

    /**
     * 1 means the temperature box is read as Fahrenheit; any other value means Celsius.
     */
    int useFahrenheit;

    /**
     * 0 is the default scheme and 1 is black on white; any other value leaves the layout colours
     * unchanged.
     */
    int colorScheme;

    /**
     * Copied from the selected saved point and forwarded on Save.
     */
    int hemisphere;

    // Состояние секундомера
    boolean stopped;
    /**
     * Wall-clock milliseconds; stopTime is refreshed on every tick and again on Stop.
     */
    long startTime;
    long stopTime;

    TextView temperatureLabel;

    /**
     * Formatted solver output; empty strings mean there is no valid result, which onSave checks.
     */
    String resultX;
    String resultY;
    String resultZoneText;
    /**
     * Zone text of the selected saved point, forwarded on Save when set.
     */
    String resultNZ;

    /**
     * The five result lists are parallel: index i of each describes the same row, so every add and
     * remove must touch all of them.
     */
    ArrayList<String> distanceLabels = null;
    ArrayList<String> azimuthLabels = null;
    ArrayList<String> timeLabels = null;
    /**
     * Bearing as big divisions times 100 plus small divisions, so 12-35 is 1235; -1 means the row
     * has no bearing.
     */
    ArrayList<Integer> azimuths = null;
    /**
     * Distance of each row in whole metres.
     */
    ArrayList<Integer> distanceValues = null;

    /**
     * knpNames holds a placeholder at index 0, so spinner position p maps to index p - 1 of knpX,
     * knpY, knpZ and knpHemi.
     */
    ArrayList<String> knpNames = null;
    ArrayList<String> knpX = null;
    ArrayList<String> knpY = null;
    ArrayList<String> knpZ = null;
    ArrayList<Integer> knpHemi = null;

    SharedPreferences prefs = null;

    // Адаптер списка результатов
    SummaryListAdapter resultAdapter = null;

    /**
     * Created in BtStartClicked on the UI thread, so Runnables posted to it run there.
     */
    Handler handler = null;

    /**
     * A new Timer is made on each start because a cancelled Timer cannot schedule again.
     */
    Timer timer = null;

    // Число больших делений угломера (60 или 64)
    int azimuthRange;

    // Максимальное количество записей в списке, сколько влезет
    int maxEntries = 20;

    // Переменные для ориентации
    // Текущие размеры экрана рабочей области
    int screenWidth;

    int screenHeight;

    boolean portrait;

    /**
     * Определение размеров экрана. Используется для разметки окна.
     */
    private void updateScreenSize() {
        // getSize fills p with the display size in pixels; onCreate uses these values to size
        // views and to tell portrait from landscape.
        Point p = new Point();
        getWindowManager().getDefaultDisplay().getSize(p);
        screenWidth = p.x;
        screenHeight = p.y;
    }

    /**
     * Красим текст.
     */
    private void applyColorScheme() {
        // Scheme 0 gives translucent backgrounds and black text; scheme 1 clears only the main
        // background and keeps the inputs' own backgrounds.
        switch (colorScheme) {
        case 0: // Default scheme
                // Restore background color
            mainLayout.setBackgroundColor(android.graphics.Color.argb(120, 180, 180, 120));
            temperatureInput.setBackgroundColor(android.graphics.Color.argb(120, 230, 230, 230));
            xInput.setBackgroundColor(android.graphics.Color.argb(120, 230, 230, 230));
            yInput.setBackgroundColor(android.graphics.Color.argb(120, 230, 230, 230));
            bduInput.setBackgroundColor(android.graphics.Color.argb(120, 230, 230, 230));
            mduInput.setBackgroundColor(android.graphics.Color.argb(120, 230, 230, 230));

            resultList.setBackgroundColor(android.graphics.Color.argb(121, 180, 180, 120));

            timeInput.setBackgroundColor(android.graphics.Color.argb(120, 230, 230, 230));

            // Restore text color
            timeInput.setTextColor(android.graphics.Color.BLACK);
            // Расчитанный результат координат
            resultView.setTextColor(android.graphics.Color.BLUE);
            xInput.setTextColor(android.graphics.Color.BLACK);
            yInput.setTextColor(android.graphics.Color.BLACK);
            bduInput.setTextColor(android.graphics.Color.BLACK);
            mduInput.setTextColor(android.graphics.Color.BLACK);
            temperatureInput.setTextColor(android.graphics.Color.BLACK);
            break;

        case 1: // Black on White
                // Remove background color
            mainLayout.setBackgroundColor(android.graphics.Color.TRANSPARENT);

            // Black text on default background
            resultView.setTextColor(android.graphics.Color.BLUE);
            xInput.setTextColor(android.graphics.Color.BLACK);
            yInput.setTextColor(android.graphics.Color.BLACK);
            bduInput.setTextColor(android.graphics.Color.BLACK);
            mduInput.setTextColor(android.graphics.Color.BLACK);
            timeInput.setTextColor(android.graphics.Color.BLACK);
            temperatureInput.setTextColor(android.graphics.Color.BLACK);
            break;
        }
        return;
    }

    /**
     * Удаление выбранного расчета.
     * 
     * @param arg0
     */
    public void BtDelClicked(View arg0) {
        // Delete all selected items
        int itemsCount = resultList.getCount();

        // With no rows, there is nothing to delete.
        if (itemsCount < 1) {
            return;
        }
        Boolean listChanged = false;
        // Walks backwards so that removing index i does not shift the indices still to be checked;
        // each hit removes the same index from all five lists to keep them aligned.
        for (int i = itemsCount - 1; i >= 0; --i) {
            if (resultAdapter.checkedStates.get(i) == 1) {
                distanceLabels.remove(i);
                azimuthLabels.remove(i);
                timeLabels.remove(i);
                azimuths.remove(i);
                distanceValues.remove(i);
                listChanged = true;
            }
        }

        // Refresh screen list
        if (listChanged) {
            // After the data change the adapter's check states are reset, and the loop below
            // unchecks the boxes of rows that currently have child views, as getChildAt only
            // covers those.
            resultAdapter.notifyDataSetChanged();

            // Нужно всем снять пометки
            resultAdapter.resetChecks();

            // Вручную нужно убрать пометки.
            for (int i = 0; i < resultList.getChildCount(); ++i) {
                View itemLayout = resultList.getChildAt(i);
                CheckBox cb = (CheckBox) itemLayout.findViewById(R.id.lv_chBox);
                if (cb.isChecked()) {
                    cb.setChecked(false);
                }
            }
        }
        return;
    }

    /**
     * Запускаем таймер
     * 
     * @param arg0
     */
    public void BtStartClicked(View arg0) {
        // stopped is true while the clock is not running, so this branch is Start.
        if (stopped) {
            // Pressed START
            stopped = false;
            startButton.setText(R.string.Stop);
            timeInput.setText("");
            // Запомнить время начала отсчета
            startTime = System.currentTimeMillis();

            // Handler and Timer are recreated for each run; the Handler is made here, on the
            // click's thread, so clockTick runs on it.
            handler = new Handler();
            timer = new Timer();

            TimerTask tTask = new TimerTask() {
                @Override
                public void run() {
                    tick();
                }
            };
            // First tick fires at once, then every 200 ms, so the display refreshes five times a
            // second.
            timer.schedule(tTask, 0, 200);

        } else {
            // Pressed STOP
            stopped = true;
            startButton.setText(R.string.Start);
            timer.cancel();

            stopTime = System.currentTimeMillis();
            // Elapsed 3456 ms prints as "3.456", seconds and milliseconds, which onClickWrite
            // later parses as a float.
            timeInput.setText(String.format("%d.%03d", (stopTime - startTime) / 1000, (stopTime - startTime) % 1000));
        }
    }

    // A stopwatch still running when the screen closes is stopped with it.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // timer stays null until Start has been pressed once.
        if (timer != null) timer.cancel();
    }

    void clearInputs() {
        xInput.setText("");
        yInput.setText("");
        // Position 0 is the placeholder entry, so selecting it also fires onItemSelected, which
        // clears X and Y again.
        knpSpinner.setSelection(0);
    }

    void clearKnpLists() {
        knpNames.clear();
        knpX.clear();
        knpY.clear();
    }

    void clearResultLists() {
        distanceLabels.clear();
        azimuthLabels.clear();
        timeLabels.clear();
        azimuths.clear();
        distanceValues.clear();
    }

    /**
     * Загрузка настроек.
     */
    void loadSettings() {
        // Mode 0 opens the preferences file privately; prefs is kept for setupKnpSpinner.
        prefs = getSharedPreferences(getResources().getString(R.string.Pref_FileName), 0);
        // прочитать введенные значения настроечных установок
        // BDU угол
        int b = prefs.getInt(getResources().getString(R.string.PrefBDU), 0);
        // A stored 1 selects 60 big divisions; any other value, including a missing key read as 0,
        // selects 64.
        if (b == 1) {
            azimuthRange = 60;
        } else {
            azimuthRange = 64;
        }
        // Температура шкала
        useFahrenheit = prefs.getInt(getResources().getString(R.string.PrefTemp), 0);
        // temperatureLabel must already be found, as onCreate ensures.
        if (useFahrenheit == 1) {
            temperatureLabel.setText(getResources().getString(R.string.TemperatureF));
        } else {
            temperatureLabel.setText(getResources().getString(R.string.TemperatureC));
        }
        // Цвет
        colorScheme = prefs.getInt(getResources().getString(R.string.PrefColor), 0);
    }

    /**
     * Reads a count under "Keep_KNP" and then the indexed keys 0 to count - 1, so a count of 2
     * loads KNP_NAME0 and KNP_NAME1 with their coordinates.
     */
    void setupKnpSpinner(Spinner knpSpinner) {
        clearKnpLists();

        // Placeholder comes first, shifting saved entries up by one position.
        knpNames.add(getString(R.string.lab_trg1));
        // Загрузка предварительных сохраненнных координат
        int cntKNP = prefs.getInt("Keep_KNP", 0);
        for (int i = 0; i < cntKNP; ++i) {
            knpNames.add(prefs.getString(String.format("KNP_NAME%d", i), ""));
            knpX.add(prefs.getString(String.format("KNP_X%d", i), ""));
            knpY.add(prefs.getString(String.format("KNP_Y%d", i), ""));
            knpZ.add(prefs.getString(String.format("KNP_Z%d", i), ""));
            knpHemi.add(prefs.getInt(String.format("KNP_Hemi%d", i), 0));
        }

        // creating an adapter for spinner using the above data
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item, knpNames);

        // attaching the adapter with the spinner
        knpSpinner.setAdapter(spinnerAdapter);

        knpSpinner.setOnItemSelectedListener(this);

        // Only the placeholder means no saved points, so the spinner is disabled.
        if (knpNames.size() == 1) {
            knpSpinner.setEnabled(false);
        }
        return;
    }

    /**
     * Выполняется во время движения стрелочек.
     */
    protected void tick() {
        // Do work here
        handler.post(clockTick);
    }

    Runnable clockTick = new Runnable() {
        @Override
        public void run() {
            // Updates stopTime on each tick; Stop replaces it with its own reading.
            stopTime = System.currentTimeMillis();
            timeInput.setText(String.format("%d.%03d", (stopTime - startTime) / 1000, (stopTime - startTime) % 1000));
        }
    };

    /**
     * РАСЧЕТ.
     * 
     * @param arg0
     */
    public void onClickCalculate(View arg0) {
        // Check if there is data to calculate
        int resultCount = resultList.getCount();

        // Needs at least one written row.
        if (resultCount < 1) {
            return;
        }

        // ////////////////////////////
        // calculate bearing
        // ////////////////////////////
        int meanBearing = -1;
        // Starts from the first row's bearing if it has one.
        if (azimuths.get(0) >= 0) {
            meanBearing = (azimuths.get(0));
        }
        // Each valid bearing is averaged with the running result, not with all earlier ones, so
        // later entries weigh more: 1000, 1200, 1400 give 1100 and then 1250. Entries of -1 have
        // no bearing and are skipped, and meanBearing stays -1 if no entry had one.
        for (int i = 1; i < resultCount; ++i) {
            int nextBearing = -1;
            if (azimuths.get(i) >= 0) {
                nextBearing = (azimuths.get(i));
                if (meanBearing < 0) {
                    meanBearing = nextBearing;
                    continue;
                }
            } else {
                continue;
            }

            {
                // Mean of two bearings, accounting for wrap-around through zero
                int firstQym = azimuthRange / 4 * 100;
                if (((meanBearing > firstQym * 3 && meanBearing <= azimuthRange * 100 - 1) && (nextBearing >= 0 && nextBearing < firstQym))
                        || ((nextBearing > firstQym * 3 && nextBearing <= azimuthRange * 100 - 1) && (meanBearing >= 0 && meanBearing < firstQym))) {
                    meanBearing = (int) ((meanBearing + nextBearing - azimuthRange * 100) * 0.5 + 0.5);
                    if (meanBearing < 0) {
                        meanBearing += azimuthRange * 100;
                    }
                } else {
                    // Plain mean rounded half up: 1000 and 1201 give 1101.
                    meanBearing = (int) ((meanBearing + nextBearing) * 0.5 + 0.5);
                }
            }
        }

        // calculate average distance and time
        int distance = 0;
        float time = 0.0f;

        for (int i = 0; i < resultCount; ++i) {
            // Time labels are stored as "3.456 c.", so dropping the last three characters leaves
            // "3.456" for parseFloat.
            distance += (distanceValues.get(i));
            int labelLength = timeLabels.get(i).length();
            time += Float.parseFloat(timeLabels.get(i).substring(0, labelLength - 3));
        }
        try {
            // resultCount is at least 1 here; integer division truncates, so 1000 and 1001 average
            // to 1000.
            distance /= resultCount;
            time = time / resultCount;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // All rows are replaced by the single averaged row, built in the same formats as
        // onClickWrite so Calculate can run on it again.
        clearResultLists();
        // Проверить не ноль ли ???
        if (meanBearing >= 0 && meanBearing < azimuthRange * 100) {
            // meanBearing splits into big and small divisions, so 1235 shows "Az: 12-35".
            azimuthLabels.add(String.format("Az: %02d-%02d", meanBearing / 100, meanBearing % 100));
            // Вычисление значений для ДУ
            bduInput.setText(String.format("%02d", meanBearing / 100));
            mduInput.setText(String.format("%02d", meanBearing % 100));
        } else {
            azimuthLabels.add("Az: ----");
        }
        azimuths.add(meanBearing);

        distanceLabels.add(String.format("D: %d м", distance));
        distanceValues.add(distance);

        // An average of 3.5 prints "3.500 c.", the whole seconds followed by the fraction times
        // 1000.
        timeLabels.add(String.format("%d.%03d", (int) time, (int) ((time % 1) * 1000)) + " c.");
        resultAdapter.notifyDataSetChanged();

        // Coordinates are solved only when X and Y are typed and a bearing exists; otherwise the
        // averaged row is the only result.
        if (xInput.getText().toString().length() == 0) {
            return;
        }
        if (yInput.getText().toString().length() == 0) {
            return;
        }
        if (meanBearing < 0) {
            return;
        }
        ShellSolver shellSolver = null;
        // Y is split at its last six digits: "12345678" gives iY 12 and rY 345678, while a Y of
        // six digits or fewer gives iY 0 and rY the whole value.
        int iX = Integer.parseInt(xInput.getText().toString().trim());
        int iY = Integer.parseInt(yInput.getText().toString().trim()) / 1000000; // отсечение последних 6 цифр
        int rY = Integer.parseInt(yInput.getText().toString().trim()) % 1000000; // только последние 6 цифр

        shellSolver = new ShellSolver(iX, iY, rY, 0);
        // Additional data before Calculation performed correctly
        shellSolver.azimuth = meanBearing;
        shellSolver.distance = distance;
        shellSolver.presetX = -1.0;
        shellSolver.presetY = -1.0;
        shellSolver.angleUnit = azimuthRange;

        // Cleared before solving, so a failed solve leaves them empty and onSave does nothing.
        resultX = "";
        resultY = "";
        resultZoneText = "";
        if (shellSolver.solve()) {
            // OK
            resultX = String.format("%05d", shellSolver.resultX);
            // If Y has digits above the last six, use the long format.
            if (iY > 0) {
                // resultZoneText holds the zone only in this long format. Otherwise it stays empty
                // and the label shows the Y caption followed by two spaces.
                resultX = String.format("%08d", shellSolver.resultX);
                resultY = String.format("%06d", shellSolver.resultY);
                resultZoneText = String.format("%02d", shellSolver.resultZone);
            } else {
                resultY = String.format("%05d", shellSolver.resultY);
            }
            resultView.setText(getResources().getString(R.string.lab_X) + resultX + " "
                    + getResources().getString(R.string.lab_Y) + resultZoneText + " " + resultY);
        }
    }

    /**
     * Клик по запоминанию результата.
     * 
     * @param arg0
     */
    public void onClickWrite(View arg0) {
        // Check limit of target amount
        if (resultList.getCount() >= maxEntries) {
            return;
        }

        // Check if there is data to write
        if (timeInput.getText().toString().trim().length() < 1) {
            return;
        }

        int bigDiv = -1; // если -1 то направление не записалось
        String s1 = bduInput.getText().toString();
        if (s1.length() > 0) {
            bigDiv = Integer.parseInt(s1);
            // Big divisions must lie from 0 to azimuthRange - 1, e.g. 0 to 59 with 60. A single
            // digit is shown padded, so 7 becomes "07" and the label reads "Az: 07-..".
            if (bigDiv >= azimuthRange || bigDiv < 0) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.SelectAzimut),
                        Toast.LENGTH_SHORT).show();
                bduInput.requestFocus();
                return;
            }
            if (bigDiv < 10) {
                bduInput.setText(String.format("%02d", bigDiv));
            }
        }

        int smallDiv = -1;
        s1 = mduInput.getText().toString();
        if (s1.length() > 0) {
            smallDiv = Integer.parseInt(s1);
            if (smallDiv < 0) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.SelectAzimut),
                        Toast.LENGTH_SHORT).show();
                mduInput.requestFocus();
                return;
            }
            if (smallDiv < 10) {
                mduInput.setText(String.format("%02d", smallDiv));
            }
        }

        // Write the target compass bearing and time in their groups

        // Bearing in label
        if (bigDiv < 0 && smallDiv < 0) {
            azimuthLabels.add("Az: ----");
        } else {
            if (bigDiv < 0) {
                bduInput.setText("00");
                bigDiv = 0;
            }
            if (smallDiv < 0) {
                mduInput.setText("00");
                smallDiv = 0;
            }
            azimuthLabels.add("Az: " + bduInput.getText().toString() + "-" + mduInput.getText().toString());
        }
        // Bearing in data
        azimuths.add(bigDiv >= 0 ? (bigDiv * 100 + smallDiv) : -1);

        // Time in label
        timeLabels.add(timeInput.getText().toString() + " c.");

        // Calculate distance
        // Convert temperature to Celsius if Fahrenheit is set
        if (temperatureInput.getText().toString().replace("-", "").length() > 0) {
            temperatureC = Integer.parseInt(temperatureInput.getText().toString());
            if (useFahrenheit == 1) {
                // 68 F gives (68 - 32) * 5 / 9 = 20 C; the cast truncates toward zero.
                temperatureC = (int) ((temperatureC - 32.0) * 5.0 / 9.0);
            }
        }

        // Distance = speed of sound at the given temperature * time
        float distance = 0.0f;

        String sTime = timeInput.getText().toString().trim();
        Float time = 0.0f;
        try {
            time = Float.parseFloat(sTime);
        } catch (NumberFormatException nfe) {
            // The row is not written: the bearing and time just added are taken back, so Calculate
            // never meets an unreadable time.
            azimuthLabels.remove(azimuthLabels.size() - 1);
            azimuths.remove(azimuths.size() - 1);
            timeLabels.remove(timeLabels.size() - 1);
            Toast.makeText(getApplicationContext(), "Err: time", Toast.LENGTH_SHORT).show();
            return;
        }

        // Speed is 331.6 m/s plus 0.6 per degree Celsius: 20 C and 3.0 s give (331.6 + 12.0) * 3.0
        // = 1030.8, stored as 1030.
        distance = (float) (331.6 + temperatureC * 0.6) * time;

        distanceLabels.add(String.format("D: %d m", (int) distance));
        distanceValues.add((int) distance);

        // Clearing the time means the same measurement cannot be written twice, as the check above
        // needs a non-empty time.
        timeInput.setText("");

        resultAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sekundomer);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Don't display keyboard when switched to this activity
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Set title
        setTitle(getString(R.string.lab_trg3));

        // Lists must exist before the adapter and setupKnpSpinner use them.
        distanceLabels = new ArrayList<String>();
        azimuthLabels = new ArrayList<String>();
        timeLabels = new ArrayList<String>();
        azimuths = new ArrayList<Integer>();
        distanceValues = new ArrayList<Integer>();
        knpNames = new ArrayList<String>();
        knpX = new ArrayList<String>();
        knpY = new ArrayList<String>();
        knpZ = new ArrayList<String>();
        knpHemi = new ArrayList<Integer>();
        // LinearLayout
        mainLayout = (LinearLayout) findViewById(R.id.trg9_ml);
        // TextView
        temperatureLabel = (TextView) findViewById(R.id.trg9_lT);
        // Load settings
        loadSettings();

        // EditText
        temperatureInput = (EditText) findViewById(R.id.trg9_tmpr);
        xInput = (EditText) findViewById(R.id.trg9_X);
        yInput = (EditText) findViewById(R.id.trg9_Y);
        bduInput = (EditText) findViewById(R.id.trg9_bdu);
        mduInput = (EditText) findViewById(R.id.trg9_mdu);

        timeInput = (EditText) findViewById(R.id.trg9_sek);

        // Button
        startButton = (Button) findViewById(R.id.trg9_start);

        // TextView
        resultView = (TextView) findViewById(R.id.trg9_Xrez);

        // First target list with its data.
        resultAdapter = new SummaryListAdapter(this, distanceLabels, azimuthLabels, timeLabels, null, maxEntries);

        // The result list shows distances, bearings and times.
        resultList = (ListView) findViewById(R.id.trg9_lv);
        // Adapt list with preloaded data
        resultList.setAdapter(resultAdapter);

        // Load KNP spinner
        clearResultLists();
        knpSpinner = (Spinner) findViewById(R.id.skndm_SelectKNP);

        setupKnpSpinner(knpSpinner);

        stopped = true;
        startButton.setText(R.string.Start);

        // Apply color scheme
        resultAdapter.mode = colorScheme;
        applyColorScheme();

        // Auto-advance from DU to MDU in Edit box
        FieldAdvanceWatcher faw = new FieldAdvanceWatcher(bduInput, mduInput);
        bduInput.addTextChangedListener(faw);

        // size
        final Button b = (Button) findViewById(R.id.sek_btSave);

        // Определение размеров кнопки и строки предпосчитанного результата
        updateScreenSize();

        // resultView's width set here is replaced by the orientation branch below.
        resultView.getLayoutParams().width = (int) (screenWidth * 0.66);
        b.getLayoutParams().width = (int) (screenWidth * 0.30);

        // -----------------------------------------------------
        // Определение текущей ориентации -----------------------------------
        // -----------------------------------------------------------
        updateScreenSize();
        // A square display counts as portrait.
        portrait = (screenWidth > screenHeight) ? false : true;

        if (portrait) {
            xInput.getLayoutParams().width = (int) (screenWidth * 0.3);
            yInput.getLayoutParams().width = (int) (screenWidth * 0.3);
            resultView.getLayoutParams().width = (int) (screenWidth * 0.6);
        } else {
            xInput.getLayoutParams().width = (int) (screenWidth * 0.2);
            yInput.getLayoutParams().width = (int) (screenWidth * 0.2);
            resultView.getLayoutParams().width = (int) (screenWidth * 0.5);
        }

        // Sizes for large screens come from static values held by MainActivity.
        if (MainActivity.largeScreen) {
            TextView tv1 = (TextView) findViewById(R.id.sek_labResult);
            tv1.setTextSize(MainActivity.textSize - 2.0F);

            ((Button) findViewById(R.id.trg9_delete)).getLayoutParams().height = MainActivity.buttonHeight;
            ((Button) findViewById(R.id.trg9_delete)).getLayoutParams().width = (int) (screenWidth * 0.22);
            ((Button) findViewById(R.id.trg9_delete)).setTextSize(MainActivity.textSize);
            ((Button) findViewById(R.id.trg9_calcul)).getLayoutParams().height = MainActivity.buttonHeight;
            ((Button) findViewById(R.id.trg9_calcul)).getLayoutParams().width = (int) (screenWidth * 0.22);
            ((Button) findViewById(R.id.trg9_calcul)).setTextSize(MainActivity.textSize);
            ((Button) findViewById(R.id.trg9_write)).getLayoutParams().height = MainActivity.buttonHeight;
            ((Button) findViewById(R.id.trg9_write)).getLayoutParams().width = (int) (screenWidth * 0.22);
            ((Button) findViewById(R.id.trg9_write)).setTextSize(MainActivity.textSize);
            ((Button) findViewById(R.id.trg9_start)).getLayoutParams().height = MainActivity.buttonHeight;
            ((Button) findViewById(R.id.trg9_start)).getLayoutParams().width = (int) (screenWidth * 0.22);
            ((Button) findViewById(R.id.trg9_start)).setTextSize(MainActivity.textSize);
            //
            temperatureInput.getLayoutParams().height = MainActivity.textSizeSp;
            xInput.getLayoutParams().height = MainActivity.textSizeSp;
            yInput.getLayoutParams().height = MainActivity.textSizeSp;
            bduInput.getLayoutParams().height = MainActivity.textSizeSp;
            mduInput.getLayoutParams().height = MainActivity.textSizeSp;
            timeInput.getLayoutParams().height = MainActivity.textSizeSp;
            resultView.getLayoutParams().height = MainActivity.textSizeSp;
            //
            xInput.setTextSize(MainActivity.textSize);
            yInput.setTextSize(MainActivity.textSize);
            bduInput.setTextSize(MainActivity.textSize);
            mduInput.setTextSize(MainActivity.textSize);
            timeInput.setTextSize(MainActivity.textSize);
            resultView.setTextSize(MainActivity.textSize);
            //
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items.
        return true;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // will be called when spinner is invoked
        if (parent.getId() == R.id.skndm_SelectKNP) {
            // Position 0 is the placeholder, which clears X and Y; other positions read the saved
            // lists at position - 1.
            if (position == 0) {
                clearInputs();
            } else {
                xInput.setText(knpX.get(position - 1));
                // Y goes in with its zone in front, as a typed Y does.
                yInput.setText(knpZ.get(position - 1) + knpY.get(position - 1));
                resultNZ = knpZ.get(position - 1);
                hemisphere = knpHemi.get(position - 1);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

    /**
     * Вызов кнопкой сохранения.
     * 
     * @param arg0
     */
    public void onSave(View arg0) {
        // Data is passed only after a successful Calculate has filled both results.
        if (resultX != null && resultY != null && resultX.length() > 0 && resultY.length() > 0) {
            Intent dataToPass = new Intent(this, MainTrg.class);
            dataToPass.putExtra("X_to_List", resultX.trim());
            dataToPass.putExtra("Y_to_List", resultY.trim());
            dataToPass.putExtra("Hemi_to_List", hemisphere);
            // resultNZ stays null until a saved point has been selected.
            if (resultNZ != null) {
                dataToPass.putExtra("NZ_to_List", resultNZ.trim());
            }
            startActivity(dataToPass);
        }
    }
}
