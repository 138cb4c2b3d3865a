/*
 * An Android activity with two ViewPager tabs. One tab edits named positions and the other edits
 * focus points kept in a Room database. Position rows live in nineteen index-aligned lists, which
 * are mirrored to SharedPreferences as index-suffixed keys and capped at 40 rows; the fields being
 * edited are stored under separate unsuffixed keys, together with a latitude and longitude derived
 * from the entered coordinates. A switch chooses between two field groups. In the second group, a
 * dialog takes a point, either typed or picked from the focus points, and runs CoordinateConverter
 * from the position to that point; angleBetween then turns the bearing into a two-part value that
 * is shown in inBTN and inMTN and kept as otnIndex. Setup is spread over onCreate, the two
 * MakeContent methods and several delayed Handler posts, so preference values reach the views only
 * after the views exist.
 */
package caltaro.anote;

import ForRoomDB.AppRoomDB;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import entity.FocusPoint;

import pager.TabPagerAdapter;

import app.adapter.CoordinateParser;
import app.adapter.FieldAdvanceWatcher;
import app.adapter.FocusListAdapter;
import app.adapter.GaussKrugerConverter;
import app.adapter.GaussKrugerInverse;
import app.adapter.ImageToast;
import app.adapter.OtnCorrector;
import app.adapter.WgsToKrdDialog;

import trbw.common.CoordinateConverter;
import trbw.common.EditXY;
import trbw.common.Utils;
import trbw.note152.R;

/**
 * The activity is its own listener for the mode switch (onCheckedChanged), for the buttons and
 * save icons (onClick) and for the focus-point spinner in the calculation dialog (onItemSelected).
 */
public class Fireposition extends Activity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, AdapterView.OnItemSelectedListener  {

    /**
     * Read from the PrefColor preference. 0 gives tinted backgrounds and blue text, 1 gives
     * transparent backgrounds and black text; any other value only gets the few colours that both
     * colour methods set unconditionally at their end.
     */
    int colorMode;
    /**
     * Read from the SysKrd preference. 2 selects the OtnCorrector path in savePreference and shows
     * the hemisphere spinners. Values below 2 use GaussKrugerConverter, and 1 also passes the
     * result through GaussKrugerInverse.
     */
    int coordMode;
    /**
     * 0 shows the Layot_GunsFront group and 1 shows the Layot_OTN group. The value is stored under
     * FP_Art for the fields being edited and in lArtilleryMode for each saved row.
     */
    int artilleryMode;
    ListView listViewForPosition;
    FpListAdapter listAdapter = null;
    EditXY inX;
    EditText inNZ;
    EditXY inY;
    EditText inH;
    EditText inOnH;
    EditText inMdu;
    EditText inCanones;
    EditText inFront;
    EditText inTZ;
    EditText inOtkl;
    EditText inDOV;
    EditText inName;
    EditText inMTN, inBTN;
    EditText dialogX;
    EditText dialogNZ;
    EditText dialogY;

    TextView txtState;
    TextView mRing;
    Button btnCalculate, btnClear, btnSetCurrent;
    Button btCalculateOTN;
    TextView textResult;
    LinearLayout mainLayout;

    /**
     * Either 60 or 64, chosen by the PrefBDU preference in loadPreferences. This value times 100
     * is the full circle in angleBetween, so with 60 a valid otnIndex lies in [0, 6000).
     */
    int maxIndexOfBDU;
    /**
     * Row count read back from Keep_FP; loops use the list sizes, not this field.
     */
    int entryCount;
    Fireposition activity;

    /**
     * Offsets read from the dX and dY preferences in loadEntriesOTP and passed to
     * GaussKrugerConverter when savePreference derives latitude and longitude.
     */
    int dx = 0;
    int dy = 0;

    Spinner hemiSpinner;

    /**
     * These lists, together with lArtilleryMode, lOTN and the three _OTN lists further down, are
     * parallel: index i in each one belongs to the same row. Every add, set and remove must
     * therefore touch all nineteen lists in step, as saveForCalculate and removeEntryFromList do.
     */
    ArrayList<String> lName;   // Names of Fire positions
    ArrayList<String> lX;      // "X"  list
    ArrayList<String> lNZ;     // "NZ" list
    ArrayList<String> lY;      // "Y"  list
    ArrayList<String> lH;      // "H"  list
    ArrayList<String> lF;      // Front
    ArrayList<String> lON;     // ON list
    ArrayList<String> ltz;     // TZ list
    ArrayList<String> lDelta;  // DeltaVosstan
    ArrayList<String> lCanone; // list of guns numbers
    ArrayList<String> lDov;    // DOV
    ArrayList<Integer> lHemi;  // hemisphere list
    /**
     * Per-row copies of the lat and lng fields taken at save time. A value is 0 when
     * savePreference could not derive a position.
     */
    ArrayList<Float> lLat;     // Latitudes
    ArrayList<Float> lLng;     // Longitudes

    SharedPreferences prefs = null;  // settings of user

    /**
     * Set by savePreference from the entered coordinates, or restored from a row when a row is
     * loaded; reset to 0 when nothing could be derived.
     */
    private float lat;
    private float lng;
    /**
     * Set to true by the name searches in removeEntry and saveForCalculate. removeEntry never sets
     * it back to false, so clearAll clears it before the search runs.
     */
    boolean nameFound;

    ArrayList<Integer> lArtilleryMode;   // artillery mode list
    /**
     * Holds otnIndex for each row; -1 marks a row saved without a value.
     */
    ArrayList<Integer> lOTN;   // list of OTN values
    ArrayList<String> lX_OTN; // X of OTN point
    ArrayList<String> lNZ_OTN; // NZ of OTN point
    ArrayList<String> lY_OTN; // Y of OTN point

    Switch switchGun;
    /**
     * The point coordinates last confirmed in the calculation dialog. They prefill the dialog the
     * next time it opens and are stored both per row and under the LastOTN_* keys.
     */
    String lastOTN_X;
    String lastOTN_Y;
    String lastOTN_NZ;

    /**
     * Combined value bdu * 100 + mdu. For example, fields "12" and "05" give 1205. It is -1 when
     * both fields are empty or when nothing has been loaded.
     */
    int otnIndex = -1;

    TabPagerAdapter adapter;
    TabLayout tabLayout;
    ViewPager viewPager;
    int width;
    int height;
    boolean isPortrait;
    LinearLayout linearLayoutFocusPoints;
    EditText inputFocusPointName;
    Spinner hemiSpinnerFocusPoint;
    EditXY inputFocusPointX;
    EditText inputFocusPointNZ;
    EditXY inputFocusPointY;
    FocusListAdapter adapterFocusPoints;
    ListView listViewFocusPoints;
    ImageView saveButtonFocusPoint;
    List<FocusPoint> itemsFocusPoints;
    /**
     * Id given to the spinner built in dialogCalculateOTN, so that onItemSelected can tell that
     * spinner's events apart from others.
     */
    final int FOCUS_POINT_SPINNER_ID = 146797654;
    boolean dialogShowed = false;
    boolean initFocusPointsFired = false;

    /**
     * The three context fields below record the row that was long-pressed. onCreateContextMenu
     * sets them and onContextItemSelected reads them; the Cancel item resets them.
     */
    String contextFocusPointName = "";
    FocusPoint contextFocusPoint;
    int contextEntryId = -1;

    /**
     * Runs updateOTN first, so the stored otnIndex matches whatever is typed in inBTN and inMTN.
     * It then stores that value and artilleryMode. onDestroy calls it.
     */
    private void savePrefOTN(){
        SharedPreferences pref = getSharedPreferences(getResources().getString(R.string.Pref_FileName), MODE_PRIVATE);
        if( pref == null) return;
        updateOTN();
        SharedPreferences.Editor prefsPrivateEditor = pref.edit();
        // commit writes synchronously; each call writes every change pending on this editor.
        prefsPrivateEditor.putInt("FP_OTN", otnIndex).commit();
        prefsPrivateEditor.putInt("FP_Art", artilleryMode).commit();
    }

    private void initForColorSettings(){
        if(colorMode==0){
            // Установка цветов и фона для экрана в зависимости от настроек цвета
            tabLayout.setBackgroundColor(Color.argb(200, 180,180,120));
            // colorMode 0: translucent tinted backgrounds with blue text. The focus-point tab gets
            // the same treatment in initFocusPointsColors.
            mainLayout.setBackgroundColor(Color.argb(120, 180,180,120));
            inX.setBackgroundColor(Color.argb(120, 230,230,230));
            inNZ.setBackgroundColor(Color.argb(120, 230,230,230));
            inY.setBackgroundColor(Color.argb(120, 230,230,230));
            inH.setBackgroundColor(Color.argb(120, 230,230,230));
            inOnH.setBackgroundColor(Color.argb(120, 230,230,230));
            inMdu.setBackgroundColor(Color.argb(120, 230,230,230));
            inCanones.setBackgroundColor(Color.argb(120, 230,230,230));
            inTZ.setBackgroundColor(Color.argb(120, 230,230,230));
            inOtkl.setBackgroundColor(Color.argb(120, 230,230,230));
            inFront.setBackgroundColor(Color.argb(120, 230,230,230));
            inDOV.setBackgroundColor(Color.argb(120, 230,230,230));

            inX.setTextColor(Color.BLUE);
            inNZ.setTextColor(Color.BLUE);
            inY.setTextColor(Color.BLUE);
            inH.setTextColor(Color.BLUE);
            inOnH.setTextColor(Color.BLUE);
            inCanones.setTextColor(Color.BLUE);
            inTZ.setTextColor(Color.BLUE);
            inOtkl.setTextColor(Color.BLUE);
            inFront.setTextColor(Color.BLUE);
            inDOV.setTextColor(Color.BLUE);

            // Задаем цвет поля для ввода Имени
            inName.setBackgroundColor(Color.argb(120, 230,230,230));
            inName.setTextColor(Color.BLUE);

            // Задаем цвет списка заданных позиций
            listViewForPosition.setBackgroundColor(Color.argb(120, 180,180,120));

            inMTN.setTextColor(Color.BLUE);
            inBTN.setTextColor(Color.BLUE);
            inMTN.setBackgroundColor(Color.argb(120, 230,230,230));
            inBTN.setBackgroundColor(Color.argb(120, 230,230,230));
        }
        if(colorMode==1){
            mainLayout.setBackgroundColor(Color.TRANSPARENT);
            tabLayout.setBackgroundColor(Color.LTGRAY);
            inX.setTextColor(Color.BLACK);
            inNZ.setTextColor(Color.BLACK);
            inY.setTextColor(Color.BLACK);
            inH.setTextColor(Color.BLACK);
            inOnH.setTextColor(Color.BLACK);
            inCanones.setTextColor(Color.BLACK);
            inTZ.setTextColor(Color.BLACK);
            inOtkl.setTextColor(Color.BLACK);
            inFront.setTextColor(Color.BLACK);
            inDOV.setTextColor(Color.BLACK);
            inName.setTextColor(Color.BLACK);
            inMTN.setTextColor(Color.BLACK);
            inBTN.setTextColor(Color.BLACK);
        }

        // These three colours are set for every colorMode, including values other than 0 and 1.
        txtState.setTextColor(Color.RED);
        mRing.setTextColor(Color.GRAY);  // mRing - серый цвет
        inMdu.setTextColor(Color.GRAY);
    }

    /**
     * Focus-tab counterpart of initForColorSettings. Here colorMode 1 also keeps blue text and
     * only drops the layout background. It repeats the state, ring and inMdu colours of the first
     * tab.
     */
    private void initFocusPointsColors(){
        if(colorMode==0){
            linearLayoutFocusPoints.setBackgroundColor(Color.argb(120, 180,180,120));
            inputFocusPointName.setBackgroundColor(Color.argb(120, 230,230,230));
            inputFocusPointX.setBackgroundColor(Color.argb(120, 230,230,230));
            inputFocusPointNZ.setBackgroundColor(Color.argb(120, 230,230,230));
            inputFocusPointY.setBackgroundColor(Color.argb(120, 230,230,230));
            inputFocusPointNZ.setBackgroundColor(Color.argb(120, 230,230,230));

            inputFocusPointName.setTextColor(Color.BLUE);
            inputFocusPointX.setTextColor(Color.BLUE);
            inputFocusPointNZ.setTextColor(Color.BLUE);
            inputFocusPointY.setTextColor(Color.BLUE);
            inputFocusPointNZ.setTextColor(Color.BLUE);
        }
        if(colorMode==1){
            linearLayoutFocusPoints.setBackgroundColor(Color.TRANSPARENT);

            inputFocusPointName.setTextColor(Color.BLUE);
            inputFocusPointX.setTextColor(Color.BLUE);
            inputFocusPointNZ.setTextColor(Color.BLUE);
            inputFocusPointY.setTextColor(Color.BLUE);
            inputFocusPointNZ.setTextColor(Color.BLUE);
        }

        txtState.setTextColor(Color.RED);
        mRing.setTextColor(Color.GRAY);  // mRing - серый цвет
        inMdu.setTextColor(Color.GRAY);
    }

    // Заголовок списка ориентиров с количеством точек
    private void refreshItemsFocusPointsHeaderText(){
        // Returns early until MakeContentFocusPoints has bound the list view.
        if(listViewFocusPoints == null) return;
        // Because MakeContentFocusPoints adds one header view, ListView wraps its adapter in a
        // HeaderViewListAdapter, so the cast holds. Position 0 is that header TextView, and
        // getView(0, null, null) returns it.
        TextView textView = (TextView)((HeaderViewListAdapter)listViewFocusPoints.getAdapter()).getView(0, null, null);

        // The font is loaded from assets on every call.
        Typeface tf = Typeface.createFromAsset(getAssets(),
                "fonts/Roboto-BoldItalic.ttf");
        textView.setTypeface(tf);
        // The count is shown after the FocusPoints string; for example, three points give "
        // <FocusPoints> - 3".
        if(itemsFocusPoints == null || itemsFocusPoints.isEmpty()){
            textView.setText(String.format("  %s - 0", getResources().getString(R.string.FocusPoints)));
        }else{
            textView.setText(String.format("  %s - %d", getResources().getString(R.string.FocusPoints), itemsFocusPoints.size()));
        }
    }

    // Угол между направлением и азимутом объекта с учетом количества делений угломера
    public static int angleBetween(int azimuthDirection, int azimuthObject, int bduOnGrad6)
    {
        // Works in hundredths, with a full circle of bduOnGrad6 * 100. Half a circle is added to
        // the direction and wrapped, and the result is the forward distance from the object
        // azimuth to that shifted direction. Example with 60: direction 1000 becomes 3000 + 1000 =
        // 4000. Object 4500 is at least 4000, so the result is 4000 + (6000 - 4500) = 5500. Object
        // 1500 gives 4000 - 1500 = 2500. For inputs within [0, full circle) the result stays in
        // that range.
        int aziDirIn100 = bduOnGrad6 / 2 * 100 + azimuthDirection;
        // The integer half circle is 3000 for 60 and 3200 for 64. A direction at or past the full
        // circle after the shift wraps back, e.g. 5000 + 3000 = 8000 becomes 2000.
        if (aziDirIn100 >= bduOnGrad6 * 100)
            aziDirIn100 -= bduOnGrad6 * 100;
        int result = 0;
        if (azimuthObject >= aziDirIn100)
        {
            result = aziDirIn100 + (bduOnGrad6 * 100 - azimuthObject);
        }
        else
        {
            result = aziDirIn100 - azimuthObject;
        }
        // The result equals a full circle when the object lies exactly on the shifted direction,
        // e.g. 4000 and 4000 give 4000 + 6000 - 4000 = 6000. This step maps that case to 0.
        if (result >= bduOnGrad6 * 100)
        {
            result -= bduOnGrad6 * 100;
        }
        return result;
    }

    /**
     * Empties every input field of the position tab. The parallel lists, otnIndex and the
     * lastOTN_* values are left untouched.
     */
    private void clearInputs(){
        // Очистка всех полей с данными
        inX.setText("");
        inNZ.setText("");
        inY.setText("");
        inH.setText("");
        inOnH.setText("");
        inCanones.setText("");
        inFront.setText("");
        inTZ.setText("");
        inOtkl.setText("");
        txtState.setText("");
        inDOV.setText("");
        inName.setText("");
        inBTN.setText("");
        inMTN.setText("");

        // If the switch was on, setChecked fires onCheckedChanged, which shows Layot_GunsFront
        // again and stores FP_Art as 0.
        switchGun.setChecked(false);

    }

    // вызывается при нажатии кнопки ОЧИСТИТЬ
    public void clearAll(){
        // Called from the clear button. The preference reset and the nameFound reset happen at
        // once, even if the confirmation dialog opened next is cancelled. The row named in inName
        // is removed only on confirmation, through removeEntry.
        resetCurrentPreferences();
        nameFound = false;
        deleteAllDialogClc();
    }

    /**
     * Room DAO call that blocks; the callers run it on AppRoomDB.databaseWriteExecutor rather than
     * on the main thread.
     */
    private void deleteActivatedFocusPoint(FocusPoint f){
        App_Application.getDatabase().focusPointDao().delete(f);
    }

    private void saveActivatedFocusPoint(FocusPoint f){
        App_Application.getDatabase().focusPointDao().insert(f);
    }

    // Проверяет входные параметры и открывает окно ввода координат точки для расчета ОТН
    private void preCalculateOTN(){
        // Each empty field among X, Y and inOnH is flashed with the background that matches
        // colorMode. The dialog opens only when all three have text. This is also what keeps
        // otnCalculate's Integer.parseInt(azi) from receiving an empty string.
        if(inX.getText().toString().isEmpty()){
            Utils.flashBackground(inX, colorMode==0 ? Color.argb(120, 230,230,230) : 0 );
        }
        if(inY.getText().toString().isEmpty()){
            Utils.flashBackground(inY, colorMode==0 ? Color.argb(120, 230,230,230) : 0 );
        }
        if(inOnH.getText().toString().isEmpty()){
            Utils.flashBackground(inOnH, colorMode==0 ? Color.argb(120, 230,230,230) : 0 );
        }

        if(!inX.getText().toString().isEmpty() && !inY.getText().toString().isEmpty() && !(inOnH.getText().toString().isEmpty())){
            dialogCalculateOTN();
        }else{
            new ImageToast(this, (ViewGroup) findViewById(R.id.ImgToast),
                    getResources().getString(R.string.SpecifyAllDataForCalculation), 3).showToast();
        }

    }

    // Расчет ОТН по координатам, введенным в окне расчета ОТН
    private boolean otnCalculate(String xE, String yE, String xZ, String xF, String yF, String zF, String azi){

        // проверяем все ли поля заполнены
        if(xE==null || xE.isEmpty() || yE==null || yE.isEmpty() || xF==null || xF.isEmpty() || yF==null || yF.isEmpty()) { return false; }

        // Returns true when the dialog may close. Point 1 of the converter is the position (xF,
        // yF, zF) and point 2 is the dialog point (xE, yE, xZ); both heights are "0". The method
        // returns false when X or Y is missing on either side, when the two coordinate pairs are
        // equal, or when a converter status maps to a fault text. The zone strings and azi are not
        // checked here.
        CoordinateConverter otnConverter = new CoordinateConverter();
        otnConverter.format = maxIndexOfBDU;
        otnConverter.x1Input = xF;
        // The zone string goes into nz1Input and Y goes into y1Input. onItemSelected fills the
        // converter the same way, so change both together.
        otnConverter.nz1Input = zF;
        otnConverter.y1Input = yF;
        otnConverter.height1Input = "0";
        otnConverter.x2Input = xE;
        otnConverter.nz2Input = xZ;
        otnConverter.y2Input = yE;
        otnConverter.height2Input = "0";

        // одинаковые координаты - расчет невозможен
        if(xE.equals(xF) && yE.equals(yF)){
            // The two pairs are compared as text, so "0123" and "123" count as different
            // coordinates.
            new ImageToast(activity, (ViewGroup) findViewById(R.id.ImgToast),
                    getResources().getString(R.string.CoordinatesMatch), 3).showToast();
            return false;
        }

        // datumC tells the converter which coordinate system coordMode selected.
        otnConverter.datumC = coordMode;  // задаем формат введенных координат
        // A return of 0 means success. On any other result the converter's status field selects
        // the error text below.
        if(otnConverter.parseAndCompute()==0){
            int distance = otnConverter.distanceCode;
            // A distance outside 300..2500 only raises a toast showing the distance; the
            // calculation still goes on.
            if(distance < 300 || distance > 2500){
                new ImageToast(activity, (ViewGroup) findViewById(R.id.ImgToast),
                        getResources().getString(R.string.AimingDistance) + " " + otnConverter.distanceCode, 3).showToast();
            }
            // очищаем данные перед расчетом
            inBTN.setText("");
            // Both fields are cleared first, so a result that is not accepted below leaves them
            // empty instead of holding an earlier value.
            inMTN.setText("");

            // azi comes from inOnH in whole units and is scaled to hundredths; for example, "45"
            // becomes 4500. The converter's bearingCode is passed as the object azimuth on the
            // same full circle of maxIndexOfBDU * 100.
            int diffBDU = angleBetween(Integer.parseInt(azi) * 100, otnConverter.bearingCode, maxIndexOfBDU);

            if ( diffBDU >= 0) {
                // The hundreds go to inBTN and the remainder, padded to two digits, goes to inMTN.
                // For example, 5507 gives "55" and "07", and 30 gives "0" and "30".
                inBTN.setText("" + diffBDU / 100);
                inMTN.setText(String.format("%02d", diffBDU % 100));
                otnIndex = diffBDU;
                // The new otnIndex and the dialog coordinates are written to preferences at once
                // rather than waiting for a save.
                savePreferencesOTN();
            }else {
                new ImageToast(activity, (ViewGroup) findViewById(R.id.ImgToast),
                        getResources().getString(R.string.AimingDistance), 3).showToast();
            }
        }else {

            // status is 1-based: status 1 shows the first FaultCod text and status 2 the second. A
            // status larger than the array length shows no toast and goes on to return true.
            String [] faultTexts = getResources().getStringArray(R.array.FaultCod);

            if(otnConverter.status <= faultTexts.length) {
                new ImageToast(this, (ViewGroup) findViewById(R.id.ImgToast),
                        faultTexts[otnConverter.status - 1], 3).showToast();
                return false;
            }
        }
        return true;
    }

    /**
     * Confirmation for clearAll. Only the positive button acts: it calls removeEntry, which drops
     * the row whose name is in inName, if one exists, and empties the fields.
     */
    private void deleteAllDialogClc(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.AreYouSure));
        builder.setMessage(getResources().getString(R.string.DataWillBeRemoved));
        builder.setIcon(R.drawable.my_error);
        // кнопка отмены
        builder.setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        // кнопка положительного ответа
        builder.setPositiveButton(getResources().getString(R.string.Clear), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // removeEntry searches by the current inName text, not by contextEntryId.
                removeEntry();
            }
        });
        builder.show();
    }

    /**
     * Confirmation for deleting the long-pressed row. onContextItemSelected reaches it only with
     * contextEntryId inside lName, and the message shows that row's name.
     */
    private void deleteDialogClc(){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getResources().getString(R.string.AreYouSure));
        builder.setMessage(lName.get(contextEntryId) + "\n" + getResources().getString(R.string.DataWillBeRemoved));
        builder.setIcon(R.drawable.my_error);

        // кнопка отмены
        builder.setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();

            }
        });

        // кнопка положительного ответа
        builder.setPositiveButton(getResources().getString(R.string.Clear), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               // Removing by index shifts every later row down by one. saveInPreferences then
               // rewrites all indexed keys so the stored rows match the lists again.
               removeEntryFromList(contextEntryId);
               saveInPreferences();
            }
        });
        builder.show();
    }

    // Удаляет запись с указанным индексом из всех списков
    private void removeEntryFromList(int curIndex){
        // curIndex must be valid for all nineteen lists; each list loses the entry at the same
        // index so they stay aligned.
        lName.remove(curIndex);
        lX.remove(curIndex);
        lNZ.remove(curIndex);
        lY.remove(curIndex);
        lHemi.remove(curIndex);
        lH.remove(curIndex);
        lF.remove(curIndex);
        lON.remove(curIndex);
        lCanone.remove(curIndex);
        ltz.remove(curIndex);
        lDelta.remove(curIndex);
        lDov.remove(curIndex);
        lLat.remove(curIndex);
        lLng.remove(curIndex);
        lArtilleryMode.remove(curIndex);
        lOTN.remove(curIndex);
        lX_OTN.remove(curIndex);
        lNZ_OTN.remove(curIndex);
        lY_OTN.remove(curIndex);
        // Refreshes the ListView built on these lists by FpListAdapter.
        listAdapter.notifyDataSetChanged();

    }

    // Пересчитывает otnIndex по полям БДУ/МДУ
    private void updateOTN(){
        // Turns the two text fields into otnIndex = bdu * 100 + mdu. When exactly one field is
        // blank, the other is filled with "0" or "00". When both are blank, otnIndex becomes -1.
        String bdu = inBTN.getText().toString();
        String mdu = inMTN.getText().toString();
        // When both fields are blank the method skips to the end, sets -1 and flashes inBTN.
        if((bdu != null && !bdu.trim().isEmpty()) || (mdu != null && !mdu.trim().isEmpty())){
            // Only the field text changes here; the local bdu string stays empty, so bduValue
            // below is 0. For example, "" and "30" give inBTN "0" and otnIndex 30.
            if(bdu.trim().isEmpty() && !mdu.trim().isEmpty()){
                inBTN.setText("0");
            }
            if(!bdu.trim().isEmpty() && mdu.trim().isEmpty()){
                inMTN.setText("00");
            }
            int bduValue;
            if(!bdu.trim().isEmpty()){
                bduValue = Integer.parseInt(bdu);
            }else{
                bduValue = 0;
            }
            int mduValue;
            if(!mdu.trim().isEmpty()){
                mduValue = Integer.parseInt(mdu);
            }else{
                mduValue = 0;
            }
            // bduValue must be below maxIndexOfBDU; with 60, an entry of "60" is rejected. The
            // field is cleared and otnIndex keeps its previous value.
            if(bduValue >= maxIndexOfBDU){
                inBTN.setText("");
                Utils.flashBackground(inBTN, colorMode==0 ? Color.argb(120, 230,230,230) : 0 );
                return;
            }
            // For example, 12 and 5 give 1205. An mdu outside 0..99 clears inMTN and also leaves
            // otnIndex unchanged.
            if(mduValue <= 99 && mduValue >= 0){
                otnIndex = bduValue * 100 + mduValue;
                return;
            }
            inMTN.setText("");
            Utils.flashBackground(inMTN, colorMode==0 ? Color.argb(120, 230,230,230) : 0 );
            return;
        }
        otnIndex = -1;
        Utils.flashBackground(inBTN, colorMode==0 ? Color.argb(120, 230,230,230) : 0 );
    }

    // Сброс текущих параметров корректировки
    private void resetCurrentPreferences(){
        // Sets five keys in the shared preference file to empty or 0. It runs whenever the current
        // position changes: clearAll, both row-loading paths and saveForCalculate.
        SharedPreferences.Editor edt = getSharedPreferences(getResources().getString(R.string.Pref_FileName), MODE_PRIVATE).edit();
        if(edt == null) return;
        // Each put is followed by a synchronous commit of the same editor.
        edt.putString("FireTrgText", "");
        edt.commit();
        edt.putInt("CorrNum", 0);
        edt.commit();
        edt.putInt("CurKNP", 0);
        edt.commit();
        edt.putInt("CurTrg", 0);
        edt.commit();
        edt.putInt("TrgLocalized", 0);
        edt.commit();
    }

    /**
     * Copies a point into the focus tab's edit fields so it can be changed and saved again. A null
     * argument does nothing.
     */
    private void loadEditElementsFocusPoint(FocusPoint focusPoint){
        if(focusPoint !=null){
            inputFocusPointName.setText(focusPoint.name);
            inputFocusPointX.setText(""+focusPoint.x);
            inputFocusPointY.setText(""+focusPoint.y);
            // An nz of 0 or less is shown as an empty field, which saveFocusPoint accepts as "no
            // zone".
            inputFocusPointNZ.setText(focusPoint.nz>0?""+focusPoint.nz:"");
        }
    }

    private void deleteFocusPointAndRefreshList(FocusPoint activatedFocusPoint){
        // The delete runs on the database executor, and the reload is posted 750 ms later on the
        // main looper. The reload relies on that delay for the delete to have finished; there is
        // no completion callback.
        AppRoomDB.databaseWriteExecutor.execute(()->deleteActivatedFocusPoint(activatedFocusPoint));
        android.os.Handler handler = new Handler(Looper.getMainLooper());

        // перезагрузка списка после некоторой задержки
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LoadFocusPointsAsyncTask task = new LoadFocusPointsAsyncTask();
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, 750);
    }

    private void saveFocusPoint(){
        // Checks run in this order and each failure flashes one field and returns: name blank,
        // zone above 60, X without Y, Y without X, and both empty. Each flash uses the background
        // that matches colorMode.
        if(inputFocusPointName.getText().toString().trim().isEmpty()){
            Utils.flashBackground(inputFocusPointName, colorMode==0 ? Color.argb(120, 230,230,230) : 0 );
            return;
        }
        // The zone is optional; only a value above 60 is refused. Non-digit text would make
        // Integer.parseInt throw.
        if(!inputFocusPointNZ.getText().toString().isEmpty() && Integer.parseInt(inputFocusPointNZ.getText().toString())>60){
            Utils.flashBackground(inputFocusPointNZ, colorMode==0?Color.argb(120, 230,230,230) : 0 );
            return;
        }
        if(inputFocusPointX.getText().toString().isEmpty() && !inputFocusPointY.getText().toString().isEmpty()){
            Utils.flashBackground(inputFocusPointX, colorMode==0 ? Color.argb(120, 230,230,230) : 0 );
            return;
        }
        if(inputFocusPointY.getText().toString().isEmpty() && !inputFocusPointX.getText().toString().isEmpty()){
            Utils.flashBackground(inputFocusPointY, colorMode==0 ? Color.argb(120, 230,230,230) : 0 );
            return;
        }
        if(inputFocusPointY.getText().toString().isEmpty() && inputFocusPointX.getText().toString().isEmpty()){
            Utils.flashBackground(inputFocusPointX, colorMode==0 ? Color.argb(120, 230,230,230) : 0 );
            Utils.flashBackground(inputFocusPointY, colorMode==0 ? Color.argb(120, 230,230,230) : 0 );
            return;
        }
        // The name is trimmed. X and Y must parse as int, and nz is set only when its field has
        // text. The focus tab's hemisphere spinner is not stored.
        FocusPoint focusPoint =new FocusPoint(inputFocusPointName.getText().toString().trim());
        focusPoint.x = Integer.parseInt(inputFocusPointX.getText().toString());
        focusPoint.y = Integer.parseInt(inputFocusPointY.getText().toString());
        if(!inputFocusPointNZ.getText().toString().isEmpty()){
            focusPoint.nz = Integer.parseInt(inputFocusPointNZ.getText().toString());
        }


        // The insert runs on the database executor, so it may still be pending when the toast and
        // the first reload below run.
        AppRoomDB.databaseWriteExecutor.execute(()->saveActivatedFocusPoint(focusPoint));

        new ImageToast(this, (ViewGroup) findViewById(R.id.ImgToast),
                getResources().getString(R.string.Saved), 6).showToast();
        // The keyboard is hidden through the window token of whichever view has focus; with no
        // focused view this is skipped.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // Two reloads are started: the immediate one at the end may read the table before the
        // insert lands, and the one 750 ms later picks it up.
        android.os.Handler handler = new Handler(Looper.getMainLooper());
        // перезагрузка списка после некоторой задержки
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LoadFocusPointsAsyncTask task = new LoadFocusPointsAsyncTask();
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, 750);
        LoadFocusPointsAsyncTask task = new LoadFocusPointsAsyncTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Удаляем запись с текущим именем из списка и очищаем поля
    private void removeEntry(){

        // Finds the row whose name equals the trimmed inName. With duplicate names the last match
        // wins, because foundIndex is overwritten on each hit.
        int foundIndex = 0;
        for (  int i = 0; i < lName.size() ; i++) {

            // находим имя в списке
            if ( lName.get(i).equals(inName.getText().toString().trim())) {
                nameFound = true;
                foundIndex = i;
            }
        }

        // nameFound is true only when the loop found a match or an earlier caller left it true;
        // clearAll sets it false before this runs.
        if ( nameFound ) {
            removeEntryFromList(foundIndex);
        }

        // lat and lng are zeroed; savePreference also zeroes them, because inX is now empty.
        lng = 0;
        lat = 0;

        clearInputs();

        // savePreference stores the emptied fields as the current position, and saveInPreferences
        // rewrites the row keys and Keep_FP after the removal.
        savePreference();
        saveInPreferences();
    }

    // Сохраняем последние координаты точки расчета ОТН и значение ОТН
    private void savePreferencesOTN(){
        // Stores the last dialog coordinates and otnIndex right after a successful calculation, so
        // they survive even without a later save.
        SharedPreferences pref = getSharedPreferences(getResources().getString(R.string.Pref_FileName), MODE_PRIVATE);
        if(pref != null){
            SharedPreferences.Editor edt = pref.edit();
            edt.putString("LastOTN_X", lastOTN_X).commit();
            edt.putString("LastOTN_Y", lastOTN_Y).commit();
            edt.putString("LastOTN_NZ", lastOTN_NZ).commit();
            edt.putInt("FP_OTN", otnIndex).commit();
        }
    }

    /**
     * Reads switchGun itself rather than isChecked; this is the only switch registered with this
     * listener. Code paths that call setChecked reach here too whenever the state actually
     * changes.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        prefs = getSharedPreferences(getResources().getString(R.string.Pref_FileName), MODE_PRIVATE);
        SharedPreferences.Editor edt = prefs.edit();
        if( switchGun.isChecked() == false) {
            findViewById(R.id.Layot_GunsFront).setVisibility(View.VISIBLE);
            findViewById(R.id.Layot_OTN).setVisibility(View.GONE);
            artilleryMode = 0;

        }else {
            findViewById(R.id.Layot_GunsFront).setVisibility(View.GONE);
            findViewById(R.id.Layot_OTN).setVisibility(View.VISIBLE);
            artilleryMode = 1;

        }
        // FP_Art is committed on every toggle, so the mode survives a restart even if nothing is
        // saved.
        edt.putInt("FP_Art", artilleryMode).commit();

    }

    @Override
    public void onClick(View v) {
        // A switch over resource ids. The save icon fpSave and the calculate button share
        // saveForCalculate.
        switch (v.getId()) {

            case R.id.focus_Save:
                saveFocusPoint();
                break;

            case R.id.fpSave:
            case R.id.fp_BtCalculate: // Сохранить

                saveForCalculate();

                break;

            case R.id.fp_BtClear:

                clearAll();

                break;

            case R.id.fp_btCalcOTN:
                preCalculateOTN();
                break;

            // Устанавливаем выбранную в списке позицию текущей
            case R.id.fp_btSetCurr:

                setCurrFP();

                break;
            default:
                break;
        }
    }

    /**
     * Menu item ids 0, 1 and 2 come from onCreateContextMenu and mean delete, load or correct, and
     * cancel for both lists. The current ViewPager page decides which list they apply to: page 0
     * is the position list and page 1 the focus list.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if(viewPager.getCurrentItem() == 0) {
            if (item.getItemId() == 0) {
                // The bounds check guards against a stale contextEntryId after rows have been
                // removed.
                if (contextEntryId >= 0 && contextEntryId < lName.size() ) {
                    // If the long-pressed row is the one loaded in the fields, deletion goes
                    // through clearAll, which confirms, removes by name and empties the fields.
                    // Otherwise the row is confirmed and removed by index and the fields are left
                    // alone.
                    if (inName.getText().toString().trim().equals(lName.get(contextEntryId))) {
                        clearAll();
                    } else {
                        deleteDialogClc();
                    }
                }
            }
            if (item.getItemId() == 1) {
                if(contextEntryId >=0 && contextEntryId < lName.size()){
                    // Loads the row into the fields, the same way setCurrFP does for a checked
                    // row.
                    int index = contextEntryId;
                    // Заносим в поля ввода данные выбранной записи
                    inName.setText(lName.get(index));
                    inX.setText(lX.get(index));
                    inY.setText(lY.get(index));
                    inNZ.setText(lNZ.get(index));
                    inH.setText(lH.get(index));
                    inFront.setText(lF.get(index));
                    inOnH.setText(lON.get(index));
                    inCanones.setText(lCanone.get(index));
                    inTZ.setText(ltz.get(index));
                    inOtkl.setText(lDelta.get(index));
                    inDOV.setText(lDov.get(index));
                    hemiSpinner.setSelection(lHemi.get(index));

                    lat = lLat.get(index);
                    lng = lLng.get(index);
                    txtState.setText("");

                    // ОТН координаты восстанавливаем
                    lastOTN_X = lX_OTN.get(index);
                    lastOTN_Y = lY_OTN.get(index);
                    lastOTN_NZ = lNZ_OTN.get(index);

                    // otnIndex is restored for both modes, so it is stored again by savePreference
                    // even when the row uses mode 0.
                    otnIndex = lOTN.get(index);

                    // режим из списка
                    artilleryMode = lArtilleryMode.get(index);

                    // setChecked fires onCheckedChanged when the state changes, which swaps the
                    // visible layout and commits FP_Art.
                    if(artilleryMode ==0){
                        switchGun.setChecked(false);
                    }else{
                        // режим ОТН: заносим данные в поля ввода БДУ и МДУ
                        switchGun.setChecked(true);
                        otnIndex = lOTN.get(index);
                        // A row saved without a value has lOTN -1, so the BTN/MTN fields are left
                        // empty.
                        if (inBTN != null && inMTN != null) { inBTN.setText(""); inMTN.setText(""); }
                        // Only a value in [0, maxIndexOfBDU * 100) is shown. For example, 305 with
                        // 60 gives "3" and "05", while 6000 leaves both fields empty.
                        if(otnIndex >= 0 && otnIndex < (maxIndexOfBDU * 100) && inBTN != null && inMTN != null){
                            inBTN.setText("" + otnIndex / 100);
                            inMTN.setText(String.format("%02d",otnIndex%100));
                        }
                    }
                    // Clears the five current-state keys, then stores the loaded fields as the
                    // current position; savePreference recomputes lat and lng from them.
                    resetCurrentPreferences();
                    savePreference();

                    nameFound = false;
                }
            }
            if (item.getItemId() == 2) {
                contextEntryId = -1;
            }
        }
        if(viewPager.getCurrentItem() == 1) {
            // Focus points are deleted at once, without a confirmation dialog.
            if (item.getItemId() == 0) {
                deleteFocusPointAndRefreshList(contextFocusPoint);
            }
            if (item.getItemId() == 1) {
                if(contextFocusPoint !=null){
                    loadEditElementsFocusPoint(contextFocusPoint);
                }
            }
            if (item.getItemId() == 2) {
                contextFocusPointName = "";
                contextFocusPoint = null;
            }
        }
        // Always consumes the selection by returning true.
        return true;
    }

    /**
     * Builds the window and the two-page ViewPager; the tab views are wired later through
     * MakeContentFPs and MakeContentFocusPoints.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, otherwise Android throws, so the
        // title removal stays ahead of it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Убираем заголовок приложения
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_fps);
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        width = size.x;
        height = size.y;
        // Portrait means width is not larger than height; a square screen counts as portrait.
        isPortrait = width <= height;
        // The lists must exist before anything touches them; MakeContentFPs replaces them again
        // before it builds the adapter.
        initLists();
        activity = this;
        viewPager = findViewById(R.id.fp_viewpager);
        // With two pages, a limit of 2 keeps both pages created together. MakeContentFPs relies on
        // this when intent extras fill the focus-point fields.
        viewPager.setOffscreenPageLimit(2);
        adapter = new TabPagerAdapter(getApplicationContext(), 2, this);
        tabLayout = findViewById(R.id.fp_tabs);
        // The adapter and tabs are attached 100 ms after onCreate on the main thread's handler.
        android.os.Handler handler = new Handler();
        // выполнить после некоторой задержки
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                viewPager.setAdapter(adapter);
                tabLayout.setupWithViewPager(viewPager);
            }
        }, 100);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items.
        return true;
    }

    // Создаем списки заново
    void initLists(){

        // Creates fresh list objects. The clear calls below run on lists that are already empty.
        // Any adapter built on the old lists keeps those old objects, which is why MakeContentFPs
        // calls this before creating FpListAdapter.
        lName  = new ArrayList<>();
        lX = new ArrayList<>();
        lNZ = new ArrayList<>();
        lY = new ArrayList<>();
        lH = new ArrayList<>();
        lF = new ArrayList<>();
        lON = new ArrayList<>();
        ltz = new ArrayList<>();
        lDelta = new ArrayList<>();
        lCanone = new ArrayList<>();
        lHemi = new ArrayList<>();
        lLat = new ArrayList<>();
        lLng = new ArrayList<>();
        lDov = new ArrayList<>();

        // Обнуляем списки
        lName.clear();
        lX.clear();
        lNZ.clear();
        lY.clear();
        lH.clear();
        lF.clear();
        lON.clear();
        ltz.clear();
        lDelta.clear();
        lCanone.clear();
        lHemi.clear();
        lLat.clear();
        lLng.clear();
        lDov.clear();

        // Списки для расчета ОТН
        lX_OTN = new ArrayList<>();
        // These five lists belong to the same row index as the lists above.
        lNZ_OTN = new ArrayList<>();
        lY_OTN = new ArrayList<>();

        lArtilleryMode = new ArrayList<>();
        lOTN = new ArrayList<>();

    }

    // Диалог ввода координат точки для расчета ОТН
    void dialogCalculateOTN(){

        // Builds a dialog for a target point: an optional spinner of focus points, X, Y and zone
        // fields, and a result text. The positive button runs otnCalculate and closes the dialog
        // only on success.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(getResources().getString(R.string.KrdOfFocusPoint));
        LinearLayout dialogLayout = new LinearLayout(this);
        dialogLayout.setOrientation(LinearLayout.VERTICAL);

        // получаем размеры экрана
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        int width = size.x;

        Spinner spinner = new Spinner(this);

        // список для выбора ориентира
        if( itemsFocusPoints !=null && itemsFocusPoints.size() > 0 ) {
            // The spinner is added only when focus points exist. Entry 0 is the FocusPoints title,
            // so spinner position p maps to itemsFocusPoints[p - 1]. setSelection(0) makes the
            // first selection event land on the title, which onItemSelected ignores.
            ArrayList<String> lt = new ArrayList<>();
            lt.add(activity.getResources().getString(R.string.FocusPoints));
            for (int j = 0; j < itemsFocusPoints.size(); j++) {
                lt.add(itemsFocusPoints.get(j).name);
            }
            spinner.setId(FOCUS_POINT_SPINNER_ID);
            ArrayAdapter<String> adapterSp = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, lt);
            spinner.setAdapter(adapterSp);
            spinner.setSelection(0);
            dialogLayout.addView(spinner);
            spinner.setOnItemSelectedListener(activity);
        }

        // строка X
        LinearLayout linX = new LinearLayout(this);
        linX.setOrientation(LinearLayout.HORIZONTAL);
        TextView txtX = new TextView(this);
        txtX.setText(getResources().getString(R.string.lab_X));
        txtX.setWidth((int) (width * 0.15));
        txtX.setGravity(Gravity.CENTER);

        dialogX = new EditText(this);
        dialogX.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Input caps: X up to 8 digits, Y up to 6, zone up to 2. The text fields take number input
        // only.
        dialogX.setFilters(new InputFilter[] {new InputFilter.LengthFilter(8)});
        dialogX.setBackgroundColor(Color.rgb(245, 255, 255));
        dialogX.setWidth((int) (width * 0.6));
        dialogX.setGravity(Gravity.CENTER);
        linX.addView(txtX);
        linX.addView(dialogX);

        // строка Y
        LinearLayout linearY = new LinearLayout(this);
        linearY.setOrientation(LinearLayout.HORIZONTAL);
        TextView txtY = new TextView(this);
        txtY.setText(getResources().getString(R.string.lab_Y));
        txtY.setWidth((int) (width * 0.15));
        txtY.setGravity(Gravity.CENTER);
        dialogY = new EditText(this);
        dialogY.setInputType(InputType.TYPE_CLASS_NUMBER);
        dialogY.setFilters(new InputFilter[] {new InputFilter.LengthFilter(6)});
        dialogY.setBackgroundColor(Color.rgb(245, 255, 255));
        dialogY.setWidth((int) (width * 0.6));
        dialogY.setGravity(Gravity.CENTER);
        linearY.addView(txtY);
        linearY.addView(dialogY);

        // строка NZ
        LinearLayout linearNZ = new LinearLayout(this);
        linearNZ.setOrientation(LinearLayout.HORIZONTAL);
        TextView txtNZ = new TextView(this);
        txtNZ.setText(getResources().getString(R.string.lab_NZ));
        txtNZ.setWidth((int) (width * 0.15));
        txtNZ.setGravity(Gravity.CENTER);
        dialogNZ = new EditText(this);
        dialogNZ.setInputType(InputType.TYPE_CLASS_NUMBER);
        dialogNZ.setFilters(new InputFilter[] {new InputFilter.LengthFilter(2)});
        dialogNZ.setBackgroundColor(Color.rgb(245, 255, 255));
        dialogNZ.setWidth((int) (width * 0.15));
        dialogNZ.setGravity(Gravity.CENTER);
        linearNZ.addView(txtNZ);
        linearNZ.addView(dialogNZ);

        // автоматический переход между полями
        dialogX.addTextChangedListener(new FieldAdvanceWatcher(dialogX, dialogY, 8));
        // FieldAdvanceWatcher is given the same lengths as the filters: 8 for X into Y and 6 for Y
        // into the zone field.
        dialogY.addTextChangedListener(new FieldAdvanceWatcher(dialogY, dialogNZ, 6));

        LinearLayout.LayoutParams lpInfo = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpInfo.setMargins(0, 4, 0, 4 );

        dialogLayout.addView(linX);
        dialogLayout.addView(linearY, lpInfo);
        dialogLayout.addView(linearNZ);

        textResult = new TextView(this);
        dialogLayout.addView(textResult, lpInfo);
        textResult.setText("");
        textResult.setTextColor(Color.DKGRAY);
        textResult.setGravity(Gravity.CENTER);

        dialogBuilder.setView(dialogLayout);

       // Prefills the point from the last confirmed entry; empty or null values leave the field
       // blank.
       if(lastOTN_X != null && !lastOTN_X.isEmpty()) dialogX.setText(lastOTN_X);
       if(lastOTN_Y != null && !lastOTN_Y.isEmpty()) dialogY.setText(lastOTN_Y);
       if(lastOTN_NZ != null && !lastOTN_NZ.isEmpty()) dialogNZ.setText(lastOTN_NZ);

        dialogBuilder.setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        // A placeholder listener. The real one is set after show() so that a failed calculation
        // does not close the dialog.
        dialogBuilder.setPositiveButton(getResources().getString(R.string.Calculate), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // обработчик переназначается после показа окна
            }
        });
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
        // переназначаем слушатель, чтобы окно не закрывалось при ошибке расчета
        Button buttonOk = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        // getButton returns the button only after show(). Replacing its click listener bypasses
        // AlertDialog's automatic dismiss, so the dialog closes only through the dismiss call
        // below.
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // сохраняем последние введенные координаты

                lastOTN_X = dialogX.getText().toString().trim();
                // The coordinates are remembered as soon as the button is pressed, even if the
                // calculation then fails.
                lastOTN_Y = dialogY.getText().toString().trim();
                lastOTN_NZ = dialogNZ.getText().toString().trim();

                // расчитываем ОТН. если прошло удачно закрываем диалоговое окно.
                boolean b = otnCalculate(dialogX.getText().toString().trim(), dialogY.getText().toString().trim(),dialogNZ.getText().toString().trim(),
                        inX.getText().toString().trim(),
                        inY.getText().toString().trim(),
                        inNZ.getText().toString().trim(),
                        inOnH.getText().toString().trim());
              // Arguments go to otnCalculate in this order: the dialog X, Y and zone, then the
              // position's X, Y and zone, then inOnH as the azimuth.
              if (b) dialog.dismiss();
            }

        });

    }

    // Выбор ориентира в окне расчета ОТН
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        // Handles only the dialog spinner, and only positions above the title entry. The chosen
        // point fills the dialog fields and a preview of distance and bearing from the position to
        // that point is shown in textResult.
        if ( parent.getId() == FOCUS_POINT_SPINNER_ID && position > 0)
        {

            // position p maps to itemsFocusPoints[p - 1], so p can be at most the list size.
            if(itemsFocusPoints!=null && position <= itemsFocusPoints.size() ) {
                if (dialogX != null) {
                    dialogX.setText("" + itemsFocusPoints.get(position-1).x);
                }
                if (dialogY != null) {
                    dialogY.setText("" + itemsFocusPoints.get(position-1).y);
                }
                if (dialogNZ != null) {
                    // The zone is written even when it is 0, giving "0";
                    // loadEditElementsFocusPoint shows that case as empty instead.
                    dialogNZ.setText("" + itemsFocusPoints.get(position-1).nz);
                }

                // Same layout as in otnCalculate: the position is point 1 and the focus point is
                // point 2, both with height "0".
                CoordinateConverter pointConverter = new CoordinateConverter();
                pointConverter.format = maxIndexOfBDU;
                pointConverter.x1Input = inX.getText().toString().trim();
                pointConverter.y1Input = inY.getText().toString().trim();
                pointConverter.nz1Input = inNZ.getText().toString().trim();
                pointConverter.height1Input = "0";

                // данные ориентира
                pointConverter.x2Input = dialogX.getText().toString();
                pointConverter.nz2Input = dialogNZ.getText().toString();
                pointConverter.y2Input = dialogY.getText().toString();
                pointConverter.height2Input = "0";

                if ( pointConverter.parseAndCompute()==0 ){
                    textResult.setText(activity.getResources().getString(R.string.AimingDistance)+ " " + pointConverter.distanceCode + " m\n" +
                            activity.getResources().getString(R.string.DU) + pointConverter.bearingText);
                    // Distances above 2000 are shown in red, all others in dark grey. On a
                    // converter failure the text is emptied.
                    if( pointConverter.distanceCode <= 2000 ){
                        textResult.setTextColor(Color.DKGRAY);
                    }else{
                        textResult.setTextColor(Color.RED);
                    }
                }else{
                    textResult.setText("");
                }
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    // Делает отмеченную в списке позицию текущей
    public void setCurrFP(){

        // Loads the first row whose checkedStates entry is 1 into the fields, then clears all
        // checks. The break ensures only one row is loaded even when several are checked.
        for (int i=0; i < listViewForPosition.getCount(); i++) {

            // checkedStates belongs to FpListAdapter and is keyed by row index.
            if (listAdapter.checkedStates.get(i) != 1) {
                continue;
            }

            // Заносим в поля ввода данные выбранной записи
            inName.setText(lName.get(i));
            // Each field takes the value at the same index from its parallel list.
            inX.setText(lX.get(i));
            inY.setText(lY.get(i));
            inNZ.setText(lNZ.get(i));
            inH.setText(lH.get(i));
            inFront.setText(lF.get(i));
            inOnH.setText(lON.get(i));
            inCanones.setText(lCanone.get(i));
            inTZ.setText(ltz.get(i));
            inOtkl.setText(lDelta.get(i));
            inDOV.setText(lDov.get(i));
            hemiSpinner.setSelection(lHemi.get(i));
            lat = lLat.get(i);
            lng = lLng.get(i);

            txtState.setText("");

            lastOTN_X = lX_OTN.get(i);
            lastOTN_Y = lY_OTN.get(i);
            lastOTN_NZ = lNZ_OTN.get(i);

            otnIndex = lOTN.get(i);

            // режим из списка
            artilleryMode = lArtilleryMode.get(i);

            if(artilleryMode == 0){

                switchGun.setChecked(false);

            }else{

                // режим ОТН: заносим данные в поля ввода БДУ и МДУ
                switchGun.setChecked(true);

                // The same range rule as in onContextItemSelected decides whether inBTN and inMTN
                // show the stored value.
                otnIndex = lOTN.get(i);
                // A stored value outside [0, maxIndexOfBDU * 100), including -1, leaves the
                // BTN/MTN fields empty.
                if (inBTN != null && inMTN != null) { inBTN.setText(""); inMTN.setText(""); }
                if(otnIndex >= 0 && otnIndex < (maxIndexOfBDU * 100) && inBTN!=null && inMTN != null ){
                    inBTN.setText("" + otnIndex / 100);
                    inMTN.setText(String.format("%02d",otnIndex%100));
                }
            }
            // The loaded row becomes the current position in preferences, with lat and lng
            // recomputed.
            resetCurrentPreferences();
            savePreference();

            listAdapter.resetChecks();
            listAdapter.notifyDataSetChanged();

            // getChildAt covers only the row views currently on screen, so their checkboxes are
            // unticked directly after resetChecks clears the adapter state.
            for (int j=0; j < listViewForPosition.getChildCount(); j++) {

                View view = listViewForPosition.getChildAt(j);
                CheckBox toggle = view.findViewById(R.id.fp_chBox);

                if (toggle.isChecked()){
                    toggle.setChecked(false);
                }
            }

            break;
        }
    }

    // Проверяет поля ввода и сохраняет позицию в список
    public void saveForCalculate(){
        // Validates the fields in a fixed order. Each failure writes a message to txtState,
        // flashes the field and returns. After that, the row named in inName is added or updated
        // in the parallel lists and all rows are written to preferences.
        txtState.setText("");
        if(inX.getText().toString().trim().length() < 1){
            txtState.setText(getResources().getString(R.string.SelectX));
            Utils.flashBackground(inX, colorMode==0 ? Color.argb(120, 230,230,230) : 0 );
            return;
        }
        // A lone "-" in X is refused as well as an empty X.
        if(inX.getText().toString().equals("-")){
            txtState.setText(getResources().getString(R.string.SelectX));
            Utils.flashBackground(inX, colorMode==0 ? Color.argb(120, 230,230,230) : 0 );
            return;
        }
        if(inY.getText().toString().trim().length() < 1){
            txtState.setText(getResources().getString(R.string.SelectY));
            Utils.flashBackground(inY, colorMode==0 ? Color.argb(120, 230,230,230) : 0 );
            return;
        }
        // Zones above 60 are refused. Non-digit text would make Integer.parseInt throw here.
        if(inNZ.getText().toString().trim().length() > 0 && Integer.parseInt(inNZ.getText().toString().trim()) > 60){
            txtState.setText(getResources().getString(R.string.SelectNZ));
            Utils.flashBackground(inNZ, colorMode==0 ? Color.argb(120, 230,230,230) : 0 );
            return;
        }
        // Values above maxIndexOfBDU are refused; equal is accepted, so 60 passes when the maximum
        // is 60.
        if(inOnH.getText().toString().trim().length() > 0 && Integer.parseInt(inOnH.getText().toString().trim()) > maxIndexOfBDU){
            txtState.setText(getResources().getString(R.string.SelectON));
            Utils.flashBackground(inOnH, colorMode==0 ? Color.argb(120, 230,230,230) : 0 );
            return;
        }
        // Zero guns is refused; an empty field is allowed.
        if(inCanones.getText().toString().trim().length() > 0 && Integer.parseInt(inCanones.getText().toString().trim()) == 0){
            txtState.setText(getResources().getString(R.string.SelectPositivNum));
            Utils.flashBackground(inCanones, colorMode==0 ? Color.argb(120, 230,230,230) : 0 );
            return;
        }
        if(inName.getText().toString().trim().length() < 1){
            txtState.setText(getResources().getString(R.string.SelectName));
            Utils.flashBackground(inName, colorMode==0 ? Color.argb(120, 230,230,230) : 0 );
            return;
        }
        // Inner spaces become underscores, so "A 1" is stored and shown as "A_1". Name lookups
        // compare this form.
        String name = inName.getText().toString().trim().replace(" ", "_");
        inName.setText(name);
        // updateOTN runs before savePreference so that the stored otnIndex is current.
        // savePreference also computes the lat and lng values stored in the row below.
        updateOTN();
        savePreference();
        // With 40 rows the method stops here: the current fields have already been saved, but the
        // lists are not touched, not even for an existing name, and no message appears.
        if(listViewForPosition.getCount() >= 40) return;

        nameFound = false;
        int foundIndex = 0;
        // With duplicate names the last match is the one updated.
        for (int i = 0; i < lName.size(); i++) {
            if (lName.get(i).equals(inName.getText().toString().trim())) {
                nameFound = true;
                foundIndex = i;
            }
        }
        // имя уже есть в списке - обновляем запись
        if(nameFound){
            // An existing name is updated in place across all nineteen lists, so the row keeps its
            // position.
            lName.set(foundIndex, inName.getText().toString().trim());
            lX.set(foundIndex, inX.getText().toString().trim());
            lNZ.set(foundIndex, inNZ.getText().toString().trim());
            lY.set(foundIndex, inY.getText().toString().trim());
            lHemi.set(foundIndex, hemiSpinner.getSelectedItemPosition());
            lH.set(foundIndex, inH.getText().toString().trim());
            lF.set(foundIndex, inFront.getText().toString().trim());
            lON.set(foundIndex, inOnH.getText().toString().trim());
            lCanone.set(foundIndex, inCanones.getText().toString().trim());
            ltz.set(foundIndex, inTZ.getText().toString().trim());
            lDelta.set(foundIndex, inOtkl.getText().toString().trim());
            lDov.set(foundIndex, inDOV.getText().toString().trim());
            lLat.set(foundIndex, lat);
            lLng.set(foundIndex, lng);
            lX_OTN.set(foundIndex, lastOTN_X);
            lY_OTN.set(foundIndex, lastOTN_Y);
            lNZ_OTN.set(foundIndex, lastOTN_NZ);
            lArtilleryMode.set(foundIndex, switchGun.isChecked() ? 1 : 0);
            // updateOTN runs again just before otnIndex is stored; with both fields blank the row
            // gets -1.
            updateOTN();
            lOTN.set(foundIndex, otnIndex);
        }
        // новое имя - добавляем запись
        if(!nameFound){
            // A new name is appended to every list, keeping the lists the same length.
            lName.add(inName.getText().toString().trim());
            lX.add(inX.getText().toString().trim());
            lNZ.add(inNZ.getText().toString().trim());
            lY.add(inY.getText().toString().trim());
            lHemi.add(hemiSpinner.getSelectedItemPosition());
            lH.add(inH.getText().toString().trim());
            lF.add(inFront.getText().toString().trim());
            lON.add(inOnH.getText().toString().trim());
            lCanone.add(inCanones.getText().toString().trim());
            ltz.add(inTZ.getText().toString().trim());
            lDelta.add(inOtkl.getText().toString().trim());
            lDov.add(inDOV.getText().toString().trim());
            lLat.add(lat);
            lLng.add(lng);
            lX_OTN.add(lastOTN_X);
            lY_OTN.add(lastOTN_Y);
            lNZ_OTN.add(lastOTN_NZ);
            lArtilleryMode.add(switchGun.isChecked() ? 1 : 0);
            updateOTN();
            lOTN.add(otnIndex);
        }
        // Rows are persisted first; then the checks are reset, the current-state keys are cleared
        // and a toast confirms the save.
        saveInPreferences();
        listAdapter.resetChecks();
        listAdapter.notifyDataSetChanged();
        for (int j=0; j < listViewForPosition.getChildCount(); j++) {
            CheckBox toggle = listViewForPosition.getChildAt(j).findViewById(R.id.fp_chBox);
            if (toggle.isChecked()){
                toggle.setChecked(false);
            }
        }
        txtState.setText("");
        resetCurrentPreferences();
        new ImageToast(this, (ViewGroup) findViewById(R.id.ImgToast),
                getResources().getString(R.string.Saved), 6).showToast();
    }

    // Загрузка ориентиров из базы данных
    private class LoadFocusPointsAsyncTask extends AsyncTask<Void, Integer, Void> {
        /**
         * Holds the rows read in the background. It stays null when the query throws, and
         * onPostExecute then changes nothing.
         */
        List<FocusPoint> points;
        @Override
        protected Void doInBackground(Void... voids) {
            try{

                    points = App_Application.getDatabase().focusPointDao().getAll();

                    // Sorts by name with String.compareTo, which is case-sensitive: "B" comes
                    // before "a". Sorting is skipped when itemsFocusPoints does not exist yet, and
                    // onPostExecute checks the same condition.
                    if (points!=null && itemsFocusPoints !=null) {
                        Collections.sort(points, new Comparator<FocusPoint>() {
                            @Override
                            public int compare(FocusPoint o1, FocusPoint o2) {
                                return  o1.name.compareTo(o2.name);
                            }
                        });
                    }
            }
            catch(Exception e){
                // Any exception from the query or the sort is only logged under the tag M1.
                Log.e("M1",e.toString());
            }

            return null;
        }
        @Override
        protected void onPostExecute(Void unused) {
            try
            {

                // Runs on the main thread. The contents of the existing list are replaced in
                // place, so FocusListAdapter keeps its list object.
                if(points!=null && itemsFocusPoints !=null && adapterFocusPoints !=null)
                {
                    itemsFocusPoints.clear();
                    itemsFocusPoints.addAll(points);
                    adapterFocusPoints.notifyDataSetChanged();
                    // The header count and initFocusPointsFired are updated 750 ms after the data
                    // changes.
                    android.os.Handler handler = new Handler(Looper.getMainLooper());
                    // выполнить после некоторой задержки
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshItemsFocusPointsHeaderText();
                            initFocusPointsFired = true;
                        }
                    }, 750);
                }
            }
            catch(Exception e){
                Log.e("Err",e.toString());
            }

        }
    }

    // Считывание установок из настроек
    void loadPreferences(){
        // Reads the settings and the last current-position fields into the views. The posted
        // runnable at the end sets the switch and the dependent fields after the current message
        // has been handled.
        prefs  = getSharedPreferences(getResources().getString(R.string.Pref_FileName), MODE_PRIVATE);

        // SysKrd 2 shows the UTM label; every other value shows the SK42 label.
        coordMode = prefs.getInt("SysKrd",0);
        String systemLabel=getResources().getString(R.string.SK42);
        if(coordMode==2) systemLabel=getResources().getString(R.string.UTM);
        // PrefBDU 1, which is also the default, selects 60; any other value selects 64. The ring
        // text shows the matching label.
        if( prefs.getInt(getResources().getString(R.string.PrefBDU), 1) == 1){
            maxIndexOfBDU = 60;
            mRing.setText(systemLabel+"  "+getResources().getString(R.string.Mil6000));
        }else{
            maxIndexOfBDU = 64;
            mRing.setText(systemLabel+"  "+getResources().getString(R.string.Mil6400));
        }

        colorMode=prefs.getInt(getResources().getString(R.string.PrefColor), 0);

        inX.setText(prefs.getString("FP_X",""));
        inNZ.setText(prefs.getString("FP_NZ",""));
        inY.setText(prefs.getString("FP_Y",""));
        inH.setText(prefs.getString("FP_H",""));
        inOnH.setText(prefs.getString("FP_ON",""));
        inCanones.setText(prefs.getString("FP_CANONES",""));
        inFront.setText(prefs.getString("FP_F",""));
        inTZ.setText(prefs.getString("FP_TZ",""));
        inOtkl.setText(prefs.getString("FP_OTKLV",""));
        inName.setText(prefs.getString("FP_NAME",""));
        inDOV.setText(prefs.getString("FP_DOV",""));

        // The stored hemisphere is restored only when it is 0 or 1; other values keep the current
        // selection.
        if(prefs.getInt("FP_Hemi", 0) <= 1) hemiSpinner.setSelection(prefs.getInt("FP_Hemi", 0));

        artilleryMode = prefs.getInt("FP_Art", 0);
        // The default is -1, so a fresh install shows empty inBTN and inMTN fields.
        otnIndex = prefs.getInt("FP_OTN", -1);
        lastOTN_X = prefs.getString("LastOTN_X", "");
        lastOTN_Y = prefs.getString("LastOTN_Y", "");
        lastOTN_NZ = prefs.getString("LastOTN_NZ", "");

        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {

                // setChecked here fires onCheckedChanged when the state changes, which also
                // commits FP_Art back.
                switchGun.setChecked(artilleryMode !=0);

                if( artilleryMode != 0){

                    // Same range rule as for loaded rows: for example, 1205 with 60 gives "12" and
                    // "05".
                    if(otnIndex >= 0 && otnIndex < (maxIndexOfBDU * 100) && inBTN!=null && inMTN != null ){
                        inBTN.setText("" + otnIndex / 100);
                        inMTN.setText(String.format("%02d",otnIndex%100));
                    }
                }

                if(coordMode < 2)
                    hemiSpinner.setVisibility(View.GONE);
                else
                    hemiSpinner.setVisibility(View.VISIBLE);
            }
        });

    }

    // Загрузка списка позиций из настроек
    void loadEntriesOTP(){
        // Appends min(Keep_FP, 40) stored rows to the lists. Missing keys give "" for text, 0 for
        // integers and floats, and -1 for FP_OTN. The lists are not cleared here, so
        // MakeContentFPs calls initLists first.
        prefs = getSharedPreferences(getResources().getString(R.string.Pref_FileName), MODE_PRIVATE);
        if(prefs == null) return;

        // количество сохраненных позиций
        entryCount = prefs.getInt("Keep_FP", 0);

        // A stored count above 40 still loads only the first 40 rows.
        for(int i = 0; i < entryCount && i < 40; i++)
        {
            // Row keys end in the row index, e.g. FP_Name0 and FP_OTN0, which keeps them apart
            // from the unsuffixed current-field keys such as FP_X and FP_OTN. Both reading and
            // writing use String.format, so the suffixes match.
            lName.add(prefs.getString(String.format("FP_Name%d", i), ""));
            lX.add(prefs.getString(String.format("FP_X%d", i), ""));
            lNZ.add(prefs.getString(String.format("FP_Z%d", i), ""));
            lY.add(prefs.getString(String.format("FP_Y%d", i), ""));
            lHemi.add(prefs.getInt(String.format("FP_Hemi%d", i), 0));
            lH.add(prefs.getString(String.format("FP_H%d", i), ""));
            lF.add(prefs.getString(String.format("FP_F%d", i), ""));
            lON.add(prefs.getString(String.format("FP_ON%d", i), ""));
            lCanone.add(prefs.getString(String.format("FP_Guns%d", i), ""));
            ltz.add(prefs.getString(String.format("FP_TZ%d", i), ""));
            lDelta.add(prefs.getString(String.format("FP_dV%d", i), ""));
            lDov.add(prefs.getString(String.format("FP_Dov%d", i), ""));
            lLat.add(prefs.getFloat(String.format("FP_Lat%d", i), 0.0F));
            lLng.add(prefs.getFloat(String.format("FP_Lng%d", i), 0.0F));

            lX_OTN.add(prefs.getString(String.format("FP_X_OTN%d", i), ""));
            lNZ_OTN.add(prefs.getString(String.format("FP_Z_OTN%d", i), ""));
            lY_OTN.add(prefs.getString(String.format("FP_Y_OTN%d", i), ""));
            lArtilleryMode.add(prefs.getInt(String.format("FP_Art%d", i), 0));
            lOTN.add(prefs.getInt(String.format("FP_OTN%d", i), -1));

        }

        // dX and dY are only read in this activity and are used by savePreference.
        dx = prefs.getInt("dX", 0);
        dy = prefs.getInt("dY", 0);

    }

    // Запись всего списка позиций в настройки
    void saveInPreferences() {

        // Writes Keep_FP as the list size, then every row under its indexed keys. Keys of rows
        // past the new count stay in the file but are not read, because loadEntriesOTP stops at
        // Keep_FP.
        prefs = getSharedPreferences(getResources().getString(R.string.Pref_FileName), MODE_PRIVATE);
        if (prefs == null) return;

        SharedPreferences.Editor edt = prefs.edit();
        if ( edt != null )
        {

            // количество позиций в списке
            edt.putInt("Keep_FP", lName.size());
            // The count is committed before the rows, so it is written even when a later put
            // throws.
            edt.commit();

            // entryCount is read back from the value just committed.
            entryCount=prefs.getInt("Keep_FP", 0);

            // At most 40 entries are written, the same cap as loadEntriesOTP, the adapter and
            // saveForCalculate.
            for (int i = 0; i < lName.size() && i < 40 ; i++)   {

                // Every per-row field is written for index i, using the key names that
                // loadEntriesOTP reads.
                edt.putString(String.format("FP_Name%d", i), lName.get(i));
                edt.commit();

                edt.putString(String.format("FP_X%d", i), lX.get(i));
                edt.commit();

                edt.putString(String.format("FP_Z%d", i), lNZ.get(i));
                edt.commit();

                edt.putString(String.format("FP_Y%d", i), lY.get(i));
                edt.commit();

                edt.putString(String.format("FP_H%d", i), lH.get(i));
                edt.commit();

                edt.putString(String.format("FP_F%d", i), lF.get(i));
                edt.commit();

                edt.putString(String.format("FP_ON%d", i), lON.get(i));
                edt.commit();

                edt.putString(String.format("FP_Guns%d", i), lCanone.get(i));
                edt.commit();

                edt.putString(String.format("FP_TZ%d", i), ltz.get(i));
                edt.commit();

                edt.putString(String.format("FP_dV%d", i), lDelta.get(i));
                edt.commit();

                edt.putString(String.format("FP_Dov%d", i), lDov.get(i));
                edt.commit();

                edt.putInt(String.format("FP_Hemi%d", i), lHemi.get(i));
                edt.commit();

                edt.putFloat(String.format("FP_Lat%d", i), lLat.get(i));
                edt.commit();

                edt.putFloat(String.format("FP_Lng%d", i), lLng.get(i));
                edt.commit();

                edt.putInt(String.format("FP_Art%d", i), lArtilleryMode.get(i));
                edt.commit();

                edt.putInt(String.format("FP_OTN%d", i), lOTN.get(i));
                edt.commit();

                edt.putString(String.format("FP_X_OTN%d", i), lX_OTN.get(i));
                edt.commit();

                edt.putString(String.format("FP_Z_OTN%d", i), lNZ_OTN.get(i));
                edt.commit();

                edt.putString(String.format("FP_Y_OTN%d", i), lY_OTN.get(i));
                edt.commit();

            }
        }

    }

    // Сохранение текущих полей ввода и вычисленных широты/долготы в настройки
    void savePreference(){
        // Stores the fields being edited under the unsuffixed keys, then derives lat and lng from
        // X, zone and Y and stores them together with otnIndex, artilleryMode and the last dialog
        // coordinates.
        prefs = getSharedPreferences(getResources().getString(R.string.Pref_FileName), MODE_PRIVATE);
        if (prefs == null) return;

        SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
        if (prefsPrivateEditor != null )
        {
            prefsPrivateEditor.putString("FP_X", inX.getText().toString().trim());
            prefsPrivateEditor.commit();

            prefsPrivateEditor.putString("FP_NZ", inNZ.getText().toString().trim());
            prefsPrivateEditor.commit();

            prefsPrivateEditor.putString("FP_Y", inY.getText().toString().trim());
            prefsPrivateEditor.commit();

            prefsPrivateEditor.putString("FP_H",inH.getText().toString().trim());
            prefsPrivateEditor.commit();

            prefsPrivateEditor.putString("FP_ON", inOnH.getText().toString().trim());
            prefsPrivateEditor.commit();

            prefsPrivateEditor.putString("FP_CANONES", inCanones.getText().toString().trim());
            prefsPrivateEditor.commit();

            prefsPrivateEditor.putString("FP_F", inFront.getText().toString().trim());
            prefsPrivateEditor.commit();

            prefsPrivateEditor.putString("FP_TZ", inTZ.getText().toString().trim());
            prefsPrivateEditor.commit();

            prefsPrivateEditor.putString("FP_OTKLV", inOtkl.getText().toString().trim());
            prefsPrivateEditor.commit();

            // DOV and the name are stored untrimmed, unlike the other fields.
            prefsPrivateEditor.putString("FP_DOV", inDOV.getText().toString());
            prefsPrivateEditor.commit();

            prefsPrivateEditor.putInt("FP_Hemi", hemiSpinner.getSelectedItemPosition());
            prefsPrivateEditor.commit();

            prefsPrivateEditor.putString("FP_NAME", inName.getText().toString());
            prefsPrivateEditor.commit();
        }

             // lat and lng stay 0 when X is empty, when the parse fails or when the zone is 0 or
             // less.
             lng = 0F;
             lat = 0F;

            if (inX.getText().toString().length() > 0){

                CoordinateParser coordinateParser = new CoordinateParser(this, inX.getText().toString().trim(), inNZ.getText().toString().trim(),inY.getText().toString().trim(),"");

                if (coordinateParser.parse()) {

                    // coordMode 0 takes the converter's latitude and longitude directly. coordMode
                    // 1 passes them through GaussKrugerInverse. The converter also receives
                    // coordMode == 1 as a flag, along with the dx and dy offsets.
                    if (coordinateParser.zone > 0 && coordMode < 2) {
                        // проекция Гаусса-Крюгера: получаем широту и долготу
                        GaussKrugerConverter gaussKrugerConverter = new GaussKrugerConverter(coordinateParser.x, coordinateParser.zone, coordinateParser.y, coordMode == 1, dx, dy);
                        gaussKrugerConverter.convert();

                        if (coordMode == 0) {

                            lat = (float) gaussKrugerConverter.latitude;
                            lng = (float) gaussKrugerConverter.longitude;

                        } else {
                            GaussKrugerInverse gaussKrugerInverse = new GaussKrugerInverse(gaussKrugerConverter.latitude, gaussKrugerConverter.longitude);
                            gaussKrugerInverse.convert();
                            lat = (float) gaussKrugerInverse.latitude;
                            lng = (float) gaussKrugerInverse.longitude;

                        }

                    }

                    // coordMode 2 uses OtnCorrector with the hemisphere spinner position. lat/lng
                    // stay 0 when toLatLng() returns false.
                    if ((coordinateParser.zone > 0) && (this.coordMode == 2)) {
                        // UTM: широта и долгота с учетом полушария
                        OtnCorrector utmToLatLng = new OtnCorrector(coordinateParser.x, coordinateParser.y, coordinateParser.zone, hemiSpinner.getSelectedItemPosition());
                        if (utmToLatLng.toLatLng()) {
                            lat = (float) utmToLatLng.latitude;
                            lng = (float) utmToLatLng.longitude;
                        }
                    }
                }
            }
           // These keys are written even when lat and lng stayed 0.
           prefsPrivateEditor.putFloat("Lat_FP", lat);
           prefsPrivateEditor.commit();
           prefsPrivateEditor.putFloat("Lng_FP", lng);
           prefsPrivateEditor.commit();
           prefsPrivateEditor.putInt("FP_OTN", otnIndex).commit();
           prefsPrivateEditor.putInt("FP_Art", artilleryMode).commit();
           // Сохраняем параметры ОТН
           prefsPrivateEditor.putString("LastOTN_X", lastOTN_X).commit();
           prefsPrivateEditor.putString("LastOTN_Y", lastOTN_Y).commit();
           prefsPrivateEditor.putString("LastOTN_NZ", lastOTN_NZ).commit();

    }

    // Окно перевода координат WGS
    public void openWgsDialog(){

        // Opens the WGS conversion dialog. The portrait flag and screen width are passed for
        // layout, and bindOutputs gives it the X, zone, Y and hemisphere views to fill.
        final WgsToKrdDialog wgsObj = new WgsToKrdDialog(activity, width < height, width);
        wgsObj.bindOutputs(inX, inNZ, inY, hemiSpinner);
        wgsObj.showWgsDialog();

    }

    // Контент вкладки огневых позиций
    public void MakeContentFPs(View view)
    {
        // Wires the position tab from its inflated view. The order matters: views are bound, the
        // lists are recreated, the adapter is built on those lists, stored rows are appended, and
        // 5 ms later loadPreferences and the colours run. Intent extras fill fields after 700 ms.
        mainLayout = view.findViewById(R.id.fp_ML);

        inX = view.findViewById(R.id.fp_X);
        inNZ = view.findViewById(R.id.fp_NZ);

        inY = view.findViewById(R.id.fp_Y);
        inH = view.findViewById(R.id.fp_H);
        inOnH = view.findViewById(R.id.fp_ON);
        inMdu = view.findViewById(R.id.fp_mdu);
        inCanones = view.findViewById(R.id.fp_Canones);
        inFront = view.findViewById(R.id.fp_Front);
        inTZ = view.findViewById(R.id.fp_TZ);
        inOtkl = view.findViewById(R.id.fp_OtklV);
        txtState = view.findViewById(R.id.fp_state);
        // Focus moves on when a field is full: after 7 characters in X, 2 in the zone and 6 in Y.
        inX.setAutoAdvance(7, inNZ);   // переход к следующему полю
        inNZ.addTextChangedListener(new Utils.AutoAdvanceWatcher(inNZ, inY,2));
        inY.setAutoAdvance(6, inH);   // переход к следующему полю

        mRing = (TextView)view.findViewById(R.id.fp_Ring);
        mRing.setEnabled(false);

        // inMdu always shows "00" and cannot be edited.
        inMdu.setText("00");
        inMdu.setEnabled(false);

        txtState.setText("");

        inDOV = view.findViewById(R.id.fp_Dov);

        ArrayAdapter<CharSequence> adapterHemi = ArrayAdapter.createFromResource(this, R.array.HemiS, android.R.layout.simple_spinner_item);
        adapterHemi.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        hemiSpinner = view.findViewById(R.id.fp_hemi);
        hemiSpinner.setAdapter(adapterHemi);
        hemiSpinner.setSelection(0);
        inName = view.findViewById(R.id.fp_name);

        btnCalculate = view.findViewById(R.id.fp_BtCalculate);
        btnClear = view.findViewById(R.id.fp_BtClear);
        btnSetCurrent = view.findViewById(R.id.fp_btSetCurr);

        // Задаем размеры кнопкам
        btnSetCurrent.getLayoutParams().width= (int) (width *0.97 )/3;
        // Each of the three buttons gets a third of 97% of the width; for example, a width of 1080
        // gives (int) 1047.6 = 1047, divided by 3 is 349 pixels.
        btnClear.getLayoutParams().width = (int) (width *0.97 )/3;
        btnCalculate.getLayoutParams().width = (int) (width *0.97 )/3;

        btnCalculate.setOnClickListener(activity);
        btnClear.setOnClickListener(activity);
        btnSetCurrent.setOnClickListener(activity);

        initLists();

        listViewForPosition = view.findViewById(R.id.listFPs );
       // 40 is the same row cap used by saveForCalculate, loadEntriesOTP and saveInPreferences.
       listAdapter = new FpListAdapter(this, lName, lX, lNZ, lY, lHemi, lH, lON, lCanone, lF, ltz, lDelta, lDov, lArtilleryMode, lOTN, colorMode, 40, coordMode );
        // FpListAdapter receives the freshly created lists and a row limit of 40.
        listViewForPosition.setAdapter(listAdapter);
        listAdapter.colorMode = colorMode;
        listAdapter.coordMode = coordMode;
        listAdapter.notifyDataSetChanged();

        nameFound =false;

        switchGun = view.findViewById(R.id.switch_FP_Gun);
        switchGun.setShowText(true);
        switchGun.setTextOff(getResources().getText(R.string.Div_Batr));
        switchGun.setTextOn(getResources().getText(R.string.Div_Canone));
        switchGun.setText("");
        ColorDrawable cd = new ColorDrawable(Color.GRAY);
        switchGun.setThumbDrawable(cd);
        // The listener is registered before the switch is set to off; since it already is off, no
        // callback follows.
        switchGun.setOnCheckedChangeListener(this);
        switchGun.setChecked(false);

        inBTN = (EditText) view.findViewById(R.id.fp_OTNbdu);
        inMTN = (EditText) view.findViewById(R.id.fp_OTNmdu);
        // inBTN moves focus to inMTN after 2 characters, and inMTN moves to inTZ after 2.
        inBTN.addTextChangedListener(new FieldAdvanceWatcher(inBTN, inMTN, 2));
        inMTN.addTextChangedListener(new FieldAdvanceWatcher(inMTN, inTZ, 2));
        view.findViewById(R.id.Layot_GunsFront).setVisibility(View.VISIBLE);
        view.findViewById(R.id.Layot_OTN).setVisibility(View.GONE);
        switchGun.setChecked(false);

        btCalculateOTN = (Button) view.findViewById(R.id.fp_btCalcOTN);
        btCalculateOTN.setOnClickListener(this);

        // The dialog coordinates start empty; loadPreferences restores the stored ones a few
        // milliseconds later.
        lastOTN_NZ = "";
        lastOTN_Y = "";
        lastOTN_X = "";

        // Размеры полей в зависимости от ориентации экрана
        boolean isPortraitScreen = width <= height;

        // In portrait X and Y take 30% of the width and H, Front and TZ 15%; in landscape 20% and
        // 10%.
        ViewGroup.LayoutParams lpTemp = inX.getLayoutParams();
        double fieldPart;

        if(isPortraitScreen){
            lpTemp.width = (int) (width * 0.30);
            inY.getLayoutParams().width = (int) (width * 0.30 );
            inH.getLayoutParams().width = (int) (width * 0.15);
            fieldPart = 0.15;
        }else{
            lpTemp.width = (int) (width * 0.2 );
            inY.getLayoutParams().width = (int) (width * 0.20);
            inH.getLayoutParams().width = (int) (width * 0.1);
            fieldPart = 0.1;
        }

        inFront.getLayoutParams().width = (int) (width * fieldPart);
        inTZ.getLayoutParams().width = (int) (width * fieldPart);

        if(MainActivity.customButtonSize) {
            btnSetCurrent.getLayoutParams().height = MainActivity.buttonHeight;
            btnSetCurrent.setTextSize(MainActivity.buttonTextSize);
            btnClear.getLayoutParams().height = MainActivity.buttonHeight;
            btnClear.setTextSize(MainActivity.buttonTextSize);
            btnCalculate.getLayoutParams().height = MainActivity.buttonHeight;
            btnCalculate.setTextSize(MainActivity.buttonTextSize);

            btCalculateOTN.getLayoutParams().height = (int) (MainActivity.buttonHeight * 0.6);
            switchGun.getLayoutParams().height = (int) (MainActivity.buttonHeight * 0.6);
            // This later assignment of 0.7 is the calculate button height in effect when custom
            // button sizes are on.
            btCalculateOTN.getLayoutParams().height = (int) (MainActivity.buttonHeight * 0.7);
        }else {
            switchGun.getLayoutParams().height = (int) (MainActivity.buttonHeight * 1.25);
            btCalculateOTN.getLayoutParams().height = (int) (MainActivity.buttonHeight * 0.75);
        }

        ImageView saveBut = view.findViewById(R.id.fpSave);
        saveBut.getLayoutParams().width  = (int) (MainActivity.buttonHeight * 0.75) ;
        saveBut.getLayoutParams().height = (int) (MainActivity.buttonHeight * 0.75) ;
        saveBut.setOnClickListener(activity);

        registerForContextMenu(listViewForPosition);

        // Загружаем ранее сохраненные позиции
        loadEntriesOTP();

        // Загрузка данных из настроек после построения вкладки
        final Handler h = new Handler(Looper.getMainLooper());
        // loadPreferences must run before initForColorSettings, because it sets colorMode, which
        // the colour method reads.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadPreferences();
                initForColorSettings();
            }
        }, 5);
        Button button = view.findViewById(R.id.fp_WGS);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openWgsDialog();
            }
        });

        ImageView imageView = view.findViewById(R.id.fpClear);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearInputs();
            }
        });

        // When the launching intent carries X_gps, its values fill X, zone, Y and H after 700 ms
        // in red. Each extra is checked for null again inside the runnable.
        if(getIntent().getStringExtra("X_gps") != null && !getIntent().getStringExtra("X_gps").isEmpty()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(getIntent().getStringExtra("X_gps")!=null) {
                        inX.setText(getIntent().getStringExtra("X_gps"));
                        inX.setTextColor(Color.RED);
                    }
                    if(getIntent().getStringExtra("NZ_gps")!=null) {
                        inNZ.setText(getIntent().getStringExtra("NZ_gps"));
                        inNZ.setTextColor(Color.RED);
                    }
                    if(getIntent().getStringExtra("Y_gps")!=null) {
                        inY.setText(getIntent().getStringExtra("Y_gps"));
                        inY.setTextColor(Color.RED);
                    }
                    if(getIntent().getStringExtra("H_gps")!=null) {
                        inH.setText(getIntent().getStringExtra("H_gps"));
                        inH.setTextColor(Color.RED);
                    }
                }
            }, 700);
        }
        // X_tn and the related extras fill the focus-point fields and then switch to page 1. This
        // depends on the focus tab's views having been bound by then.
        if(getIntent().getStringExtra("X_tn") != null && !getIntent().getStringExtra("X_tn").isEmpty()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(getIntent().getStringExtra("X_tn")!=null) {
                        inputFocusPointX.setText(getIntent().getStringExtra("X_tn"));
                        inputFocusPointX.setTextColor(Color.RED);
                    }
                    if(getIntent().getStringExtra("NZ_tn")!=null) {
                        inputFocusPointNZ.setText(getIntent().getStringExtra("NZ_tn"));
                        inputFocusPointNZ.setTextColor(Color.RED);
                    }
                    if(getIntent().getStringExtra("Y_tn")!=null) {
                        inputFocusPointY.setText(getIntent().getStringExtra("Y_tn"));
                        inputFocusPointY.setTextColor(Color.RED);
                    }
                    viewPager.setCurrentItem(1);
                }
            }, 700);
        }

    }

    // Контент вкладки ориентиров
    public void MakeContentFocusPoints(View view) {
        // Wires the focus-point tab. The item list is created here, and the async loader needs it
        // to be non-null before it updates anything. The header is added before setAdapter so
        // ListView wraps the adapter, which refreshItemsFocusPointsHeaderText expects. The first
        // load starts right away.
        linearLayoutFocusPoints = view.findViewById(R.id.focus_ML);
        inputFocusPointName = view.findViewById(R.id.focus_name);
        hemiSpinnerFocusPoint = view.findViewById(R.id.focus_hemi);
        inputFocusPointX = view.findViewById(R.id.focus_X);
        inputFocusPointNZ = view.findViewById(R.id.focus_NZ);
        inputFocusPointY = view.findViewById(R.id.focus_Y);
        inputFocusPointX.setAutoAdvance(7, inputFocusPointNZ);   // переход к следующему полю
        inputFocusPointNZ.addTextChangedListener(new Utils.AutoAdvanceWatcher(inputFocusPointNZ, inputFocusPointY,2));
        saveButtonFocusPoint = view.findViewById(R.id.focus_Save);
        saveButtonFocusPoint.getLayoutParams().width  = (int) (MainActivity.buttonHeight * 0.75) ;
        saveButtonFocusPoint.getLayoutParams().height = (int) (MainActivity.buttonHeight * 0.75) ;
        saveButtonFocusPoint.setOnClickListener(activity);

        ViewGroup.LayoutParams lpTemp;
        if(isPortrait) {
            lpTemp = inputFocusPointX.getLayoutParams();
            lpTemp.width = (int) (width * 0.3);
            inputFocusPointY.getLayoutParams().width = (int) (width * 0.3 );
        }else{
            lpTemp = inputFocusPointX.getLayoutParams();
            lpTemp.width = (int) (width * 0.2 );
            inputFocusPointY.getLayoutParams().width = (int) (width * 0.2 );
        }
        ArrayAdapter<CharSequence> adapListSpin = ArrayAdapter.createFromResource(this, R.array.HemiS, android.R.layout.simple_spinner_item);
        adapListSpin.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        hemiSpinnerFocusPoint.setAdapter(adapListSpin);
        hemiSpinnerFocusPoint.setSelection(0);

        // The hemisphere spinner is shown only for coordMode 2, the only mode whose conversion
        // uses it.
        if(coordMode<2){
            hemiSpinnerFocusPoint.setVisibility(View.GONE);
        }else{
            hemiSpinnerFocusPoint.setVisibility(View.VISIBLE);
        }
        initFocusPointsColors();

        itemsFocusPoints = new ArrayList<>();

        listViewFocusPoints = view.findViewById(R.id.focus_FocusList );
        adapterFocusPoints = new FocusListAdapter(this,coordMode,colorMode,itemsFocusPoints);
        View header = new TextView(this);
        listViewFocusPoints.addHeaderView(header);
        listViewFocusPoints.setAdapter(adapterFocusPoints);
        adapterFocusPoints.notifyDataSetChanged();
        // Shows a count of 0 at first; the loader refreshes the count 750 ms after the data
        // arrives.
        refreshItemsFocusPointsHeaderText();
        registerForContextMenu(listViewFocusPoints);
        LoadFocusPointsAsyncTask task = new LoadFocusPointsAsyncTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds the same three-item menu for both lists: 0 delete, 1 load or correct, 2 cancel. It
     * also records which row was pressed for onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        if(v.getId() == R.id.focus_FocusList) {

            // позиция смещена на одну из-за заголовка списка
            if (info.position == 0) return;   // the header row holds no focus point: no menu
            // The header takes list position 0, so item i of itemsFocusPoints sits at list
            // position i + 1.
            if(itemsFocusPoints!=null && itemsFocusPoints.size()>info.position-1) {
                contextFocusPointName = itemsFocusPoints.get(info.position-1).name;
                contextFocusPoint = (FocusPoint) adapterFocusPoints.getItem(info.position-1);
            }

            menu.setHeaderTitle(Html.fromHtml(String.format("<font color='#0000ff'>%s</font>", contextFocusPointName)));

            menu.add(0, 0, 0, activity.getResources().getString(R.string.Delete));
            menu.add(0,1,0, activity.getResources().getString(R.string.Correct));
            menu.add(0,2,0, activity.getResources().getString(R.string.Cancel));
        }

        if (v.getId() == R.id.listFPs) {

            // contextEntryId changes only for a position inside lName; otherwise it keeps its
            // earlier value, and the title uses that value.
            if(lName !=null && lName.size() > info.position){
                contextEntryId = info.position;
            }

                menu.setHeaderTitle(Html.fromHtml(String.format("<font color='#0000ff'>%s</font>", lName.get(contextEntryId))));

                menu.add(0, 0, 0, activity.getResources().getString(R.string.Delete));

                menu.add(0, 1, 0, activity.getResources().getString(R.string.FP_1) + " / " + activity.getResources().getString(R.string.Correct));

                menu.add(0, 2, 0, this.activity.getResources().getString(R.string.Cancel));

        }

    }

    /**
     * savePrefOTN runs after super.onDestroy and still reads inBTN and inMTN through the fields
     * this activity holds.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        savePrefOTN();
    }
}
