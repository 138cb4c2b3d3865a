package caltaro.anote;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;

import androidx.fragment.app.FragmentActivity;
import trbw.common.EditXY;
import trbw.note152.R;
import app.adapter.FieldAdvanceWatcher;
import app.adapter.RangeByOpticDialog;

public class MainTrgFire extends FragmentActivity implements View.OnTouchListener,
        AdapterView.OnItemSelectedListener, ActionBar.TabListener, View.OnClickListener,
        CompoundButton.OnCheckedChangeListener

{


    public int baseCode;
    int  calcType;
    public EditXY fpXField;
    public EditXY endXY;
    public EditText deltaEdit;
    public EditText extraEdit;

    public int calcMode;
    int bduIndex;
    public int azimuthScale;

    public ArrayList<String> allPointNames;
    TextView detailText;
    Spinner knpSpinner, snarSpinner, vzrSpinner, zarSpinner, vsSpinner, fpSpinner, declinationSpinner;
    public Spinner fireSpinner;
    String fpCategory;
    String fpOtkl;

    ArrayList<String> fpNameList, fpAddresses, fpDescriptions, fpPhones, fpCounts, fpDvList, fpFList, fpHList, fpCodes, fpGunsList;
    ArrayList<Integer> fpIdList, fpAreaIds, fpHemiList;
    ArrayList<Float> fpLatList, fpLngList;

    public int fpDov=0;

    int fireStep;

    boolean flagS;
    SharedPreferences prefs = null;
    int colorIndex;
    int bearingOffset = -1;
    public int bearingIndex;
    public int currentPage;
    Context appContext;
    LinearLayout contentLayout, panelLayout;
    EditText auxEdit;
    ArrayList<String> pointNames = null, planNames = null, pointNames2 = null, pointCodes = null, pointYs = null,
            distanceLabels = null, angleLabels = null, listU = null, degreeList = null, knpCodeList = null,
            knpValueList = null, fpListA = null;
    ArrayList<Float> listFloatV = null, listFloatW = null;
    ArrayList<Integer> pointHemi = null, codeList = null;
    ArrayList<Integer> indexList = null;
    ArrayList<String> knpList = null;
    public String fpName = "";
    public ArrayList<String> frLineX = null, frLineY = null;
    public ArrayList<String> fireNames = null, fireValues = null, fireUnits = null, fireNotes = null, fireTimes = null;

    public ArrayList<String> groupF = null, fireSides = null, fireModes = null;
    public ArrayList<Float> fireLatitudes = null, fireLongitudes = null;
    public ArrayList<Integer> fireTypes = null, fireCodes = null;
    public ArrayList<Float> fpAngleArray = null, fpOffsetArray = null;

    /**
     * Replaces every group, fire and FP angle/offset list with a new empty one. These fields start
     * as null, so this must run before anything adds to them.
     */
    private void initGroupLists() {
        groupF     = new ArrayList<>();
        fireSides  = new ArrayList<>();
        fireModes  = new ArrayList<>();
        fireNames  = new ArrayList<>();
        fireValues = new ArrayList<>();
        fireUnits  = new ArrayList<>();
        fireNotes  = new ArrayList<>();
        fireTimes  = new ArrayList<>();
        fireLatitudes  = new ArrayList<>();
        fireLongitudes = new ArrayList<>();
        fireTypes  = new ArrayList<>();
        fireCodes  = new ArrayList<>();
        fpAngleArray  = new ArrayList<>();
        fpOffsetArray = new ArrayList<>();
    }

    public String fireText1, fireText2, depotCode, fileKey, fireText5, fireText6;

    EditText azimuthField, azimuthDeltaField, fpAltField, fpLonInput;
    /**
     * Builds a dialog with a direction pair, a second signed/unsigned pair and a distance field.
     * knpSpinner must have a selected item, because its text goes into the title.
     */
    void showDistanceDialog(int step) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.meas_from) + "  "
                + knpSpinner.getSelectedItem().toString());

        LinearLayout mainDialogLayout = new LinearLayout(this);
        mainDialogLayout.setOrientation(LinearLayout.VERTICAL);
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        int dialogWidth  = size.x;
        int dialogHeight = size.y;

        double spinnerWrapScale;
        // Labels take 40% of the screen width in portrait and 20% in landscape. For example, a
        // 1080 px wide portrait screen gives 432 px.
        if (dialogWidth < dialogHeight)
            spinnerWrapScale = 0.40;
        else
            spinnerWrapScale = 0.20;

        // Строка с направлением

        LinearLayout landAz = new LinearLayout(this);
        landAz.setOrientation(LinearLayout.HORIZONTAL);

        TextView labelAz = new TextView(this);
        labelAz.setText(getResources().getString(R.string.direction));
        int spinnerWrap = (int) ((double)dialogWidth * spinnerWrapScale);
        labelAz.setWidth(spinnerWrap);
        labelAz.setGravity(Gravity.CENTER);

        TextView labelAzDelta = new TextView(this);
        labelAzDelta.setText(" - ");

        azimuthField = new EditText(this);
        azimuthField.setInputType(InputType.TYPE_CLASS_NUMBER);
        azimuthField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2) });
        azimuthField.setBackgroundColor (Color.rgb(245, 255, 255));
        azimuthField.setWidth((int)(dialogWidth * 0.15));
        azimuthField.setGravity(Gravity.CENTER);

        azimuthDeltaField = new EditText(this);
        azimuthDeltaField.setInputType(InputType.TYPE_CLASS_NUMBER);
        azimuthDeltaField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2) });
        azimuthDeltaField.setBackgroundColor (Color.rgb(245, 255, 255));
        azimuthDeltaField.setWidth((int)(dialogWidth * 0.15));
        azimuthDeltaField.setGravity(Gravity.CENTER);

        landAz.addView(labelAz);
        landAz.addView(azimuthField);
        landAz.addView(labelAzDelta);
        landAz.addView(azimuthDeltaField);

        LinearLayout landWL = new LinearLayout(this);
        landWL.setOrientation(LinearLayout.HORIZONTAL);

        TextView landLabelDelta = new TextView(this);
        landLabelDelta.setText(" - ");
        TextView labelLat = new TextView(this);
        labelLat.setText(getResources().getString(R.string.lab_UM));
        labelLat.setWidth((int)(dialogWidth * ((dialogWidth < dialogHeight) ? 0.40 : 0.20)));
        labelLat.setGravity(Gravity.CENTER);

        fpLonInput = new EditText(this);
        // This is the only input here that accepts a minus sign.
        fpLonInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        fpLonInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2) });
        fpLonInput.setBackgroundColor (Color.rgb(245, 255, 255));
        fpLonInput.setWidth((int)(dialogWidth * 0.15));
        fpLonInput.setGravity(Gravity.CENTER);

        fpAltField = new EditText(this);
        fpAltField.setInputType(InputType.TYPE_CLASS_NUMBER);
        fpAltField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2) });
        fpAltField.setBackgroundColor (Color.rgb(245, 255, 255));

        fpAltField.setWidth((int)(dialogWidth * 0.15));
        fpAltField.setGravity(Gravity.CENTER);

        landWL.addView(labelLat);
        landWL.addView(fpLonInput);
        landWL.addView(landLabelDelta);
        landWL.addView(fpAltField);
        final LinearLayout.LayoutParams fpParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        fpParams.setMargins(0, 3, 0, 0);
        landWL.setLayoutParams(fpParams);

        // Строка с дистанцией

        LinearLayout landRange = new LinearLayout(this);
        landRange.setOrientation(LinearLayout.HORIZONTAL);
        final LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        landRange.setLayoutParams(fpParams);

        TextView labelDistance = new TextView(this);
        labelDistance.setText(getResources().getString(R.string.distanse));
        labelDistance.setWidth((int)(dialogWidth * ((dialogWidth < dialogHeight) ? 0.40 : 0.20)));// set textview width
        labelDistance.setGravity(Gravity.CENTER);

        knpLatInput = new EditText(this);
        knpLatInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The distance allows up to five digits, while the other inputs allow two.
        knpLatInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(5) });
        knpLatInput.setBackgroundColor (Color.rgb(245, 255, 255));
        knpLatInput.setWidth((int)(dialogWidth * 0.25));
        knpLatInput.setGravity(Gravity.CENTER);

        landRange.addView(labelDistance);
        landRange.addView(knpLatInput);

        ImageView opticButtonV = new ImageView(this);
        landRange.addView(opticButtonV);
        opticButtonV.setBackground(getResources().getDrawable(R.drawable.dark_button));
        Bitmap sightBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.sight);
        // The sight icon is scaled to a fixed 70x70 px whatever the screen density.
        sightBitmap = Bitmap.createScaledBitmap(sightBitmap, 70, 70, true);
        opticButtonV.setImageBitmap(sightBitmap);
        final LinearLayout.LayoutParams paramButton = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramButton.setMargins(50, 10, 0, 0);
        opticButtonV.setLayoutParams(paramButton);

        opticButtonV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View lV) {
                // The optic range dialog gets the distance field and the current azimuthScale,
                // which is 60 or 64 as set in loadPreferences.
                RangeByOpticDialog lDlg = new RangeByOpticDialog(appContext, MainActivity.screenWidth, MainActivity.screenHeight, knpLatInput, azimuthScale);
                lDlg.showRangeDialog();
            }
        });

        mainDialogLayout.addView(landAz);
        mainDialogLayout.addView(landWL);
        mainDialogLayout.addView(landRange);

        mainDialogLayout.setLayoutParams(new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        builder.setView(mainDialogLayout);

        // Переход к следующему полю по мере ввода
        azimuthField.addTextChangedListener(new FieldAdvanceWatcher(azimuthField, azimuthDeltaField));
        azimuthDeltaField.addTextChangedListener(new FieldAdvanceWatcher(azimuthDeltaField, fpLonInput));
        fpLonInput.addTextChangedListener(new FieldAdvanceWatcher(fpLonInput, fpAltField));
        fpAltField.addTextChangedListener(new FieldAdvanceWatcher(fpAltField, knpLatInput));

        int dWidth = (int) (dialogWidth * 0.9);
        // The width is changed on the params set just above, giving 90% of the screen width. For
        // example, 1080 px gives 972 px.
        mainDialogLayout.getLayoutParams().width = dWidth;

        builder.setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        // The empty listener only makes the dialog create the positive button. The real handler is
        // attached after show(), so the dialog does not close by itself when the button is tapped.
        builder.setPositiveButton(getResources().getString(R.string.Calculate), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        AlertDialog ad = builder.create();
        ad.show();

        // Диалог закрывается только после успешного расчёта
        final AlertDialog ad_ = ad;
        // getButton only returns the button after show(), so this must stay after ad.show().
        Button calcButton = ad.getButton(AlertDialog.BUTTON_POSITIVE);
        calcButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View lV) {
                if (calculateFire(knpLatInput, azimuthField, azimuthDeltaField, fpLonInput, fpAltField))
                    ad_.dismiss();
            }
        });

    }

    /**
     * Attaches an adapter built from a string array to each of the four spinners and makes this
     * activity their selection listener. The views must already be in the content layout.
     */
    private void initSpinners() {
        snarSpinner = findViewById(R.id.Sel_Snar);
        vzrSpinner = findViewById(R.id.Sel_Vzr);
        zarSpinner = findViewById(R.id.Sel_Zar);
        vsSpinner = findViewById(R.id.Sel_Vid);
        ArrayAdapter<CharSequence> spinAdapter = ArrayAdapter.createFromResource(this, R.array.Snarad,
                android.R.layout.simple_spinner_item);
        spinAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        snarSpinner.setAdapter(spinAdapter);
        snarSpinner.setOnItemSelectedListener(this);
        spinAdapter = ArrayAdapter.createFromResource(this, R.array.Fuze,
                android.R.layout.simple_spinner_item);
        spinAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        vzrSpinner.setAdapter(spinAdapter);
        vzrSpinner.setOnItemSelectedListener(this);
        spinAdapter = ArrayAdapter.createFromResource(this, R.array.Zarad,
                android.R.layout.simple_spinner_item);
        spinAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        zarSpinner.setAdapter(spinAdapter);
        zarSpinner.setOnItemSelectedListener(this);
        spinAdapter = ArrayAdapter.createFromResource(this, R.array.VidStrel,
                android.R.layout.simple_spinner_item);
        spinAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        vsSpinner.setAdapter(spinAdapter);
        vsSpinner.setOnItemSelectedListener(this);
    }

    EditText knpLatInput;
    EditText angleA, angleB, angleC, distanceHField;
    Spinner distanceSpinner;
    /**
     * When countedField is 1, the first set of fields is filled. When it is 2, the second set is
     * filled only while currentPage is 1. Any other value changes nothing.
     */
    void fillFields(int countedField, String s, String s2, String s3, String s4, int sel){
        if (countedField == 1){
            angleA.setText(s);
            angleB.setText(s2);
            angleC.setText(s3);
            distanceHField.setText(s4);
            distanceSpinner.setSelection(sel);
        }
        if ((countedField == 2) && (currentPage == 1)){
            fpXField.setText(s);
            deltaEdit.setText(s2);
            endXY.setText(s3);
            extraEdit.setText(s4);
            fireSpinner.setSelection(sel);
        }
    }

    public void FireTask_pgz(View v){
        // Position 0 does nothing. Any other selection opens the distance dialog with fireStep set
        // to 1.
        switch (knpSpinner.getSelectedItemPosition()) {
            case 0: {
                return;
            }
            default: {
                fireStep = 1;
                showDistanceDialog(fireStep);
                break;
            }
        }
    }

    /**
     * Reads the preferences file into the point, KNP, line and FP lists and sets adapters on
     * sLeft, sRight and fpSpinner. detailText and fpSpinner must already be assigned, and the
     * lists must be non-null before the loops run.
     */
    void loadPreferences(Spinner sLeft, Spinner sRight)
    {
        // The file name comes from a string resource, and the same instance is kept in prefs for
        // the later reads.
        SharedPreferences preferences = getSharedPreferences(getResources().getString(R.string.Pref_FileName), Context.MODE_PRIVATE);
        this.prefs = preferences;
        // A missing value gives 1. Only 2 switches the label to UTM; any other value keeps the
        // SK42 label.
        calcMode = preferences.getInt("SysKrd", 1);    // Система координат
        String s1 = getResources().getString(R.string.SK42_short);
        if (calcMode == 2)
            s1 = getResources().getString(R.string.UTM);
        // A missing value gives 1, which selects scale 60 with the 6000 label. Any other value
        // selects 64 with the 6400 label.
        bduIndex = this.prefs.getInt(getResources().getString(R.string.PrefBDU), 1);
        if (bduIndex == 1) {
            azimuthScale = 60;
            detailText.setText( s1 + "  " + getResources().getString(R.string.Mil6000));
        }
        else {
            azimuthScale = 64;
            detailText.setText( s1 + "  " + getResources().getString(R.string.Mil6400));
        }

        colorIndex = this.prefs.getInt(getResources().getString(R.string.PrefColor), 0);

        clearPointLists();
        try{
            pointNames.add(getString(R.string.lab_trg2));
            int pointsPref = this.prefs.getInt(getResources().getString(R.string.Points), 0);
            // A missing count gives 0, leaving only the header entry, and the spinner is then
            // disabled below.
            for (int i = 0; i < pointsPref; i++)
            {
                planNames.add(prefs.getString(String.format("N%d", new Object[]{ i }), ""));
                // The key N%d is read twice: planNames gets the bare value, while pointNames gets
                // it joined to Name%d with a space. pointNames also starts with a header entry, so
                // point i sits at spinner position i + 1 but at index i in every other point list.
                String s2 = prefs.getString(String.format("N%d", new Object[]{ i }), "") + " ";
                String s3 = prefs.getString(String.format("Name%d", new Object[]{i}), "");
                s2 += prefs.getString(String.format("Name%d", new Object[]{i}), "");
                pointNames.add(s2);
                pointNames2.add(prefs.getString(String.format("X%d", new Object[]{i}), ""));
                pointCodes.add(prefs.getString(String.format("Z%d", new Object[]{i}), ""));
                pointYs.add(prefs.getString(String.format("Y%d", new Object[]{i}), ""));
                distanceLabels.add(prefs.getString(String.format("H%d", new Object[]{i}), ""));
                angleLabels.add(prefs.getString(String.format("F%d", new Object[]{i}), ""));
                listU.add(prefs.getString(String.format("G%d", new Object[]{i}), ""));
                indexList.add(Integer.valueOf(this.prefs.getInt(String.format("Img%d", new Object[]{i}), 0)));
                pointHemi.add(Integer.valueOf(this.prefs.getInt(String.format("Hemi%d", new Object[]{i}), 0)));
                listFloatV.add(Float.valueOf(this.prefs.getFloat(String.format("Lat%d", new Object[]{i}), 0.0f)));
                listFloatW.add(Float.valueOf(this.prefs.getFloat(String.format("Lng%d", new Object[]{i}), 0.0f)));
            }
            ArrayAdapter<String> aa = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, pointNames);
            sLeft.setAdapter(aa);
            sLeft.setOnItemSelectedListener(this);
            // The spinner is disabled when it holds only the header entry, since there is nothing
            // to choose.
            if (pointNames.size() == 1) sLeft.setEnabled(false);

            this.bearingIndex = -1;
            // -1 means no FP_ON value is stored. Non-numeric text makes parseInt throw, which
            // jumps to the catch below and skips the rest of the loading.
            if (this.prefs.getString("FP_ON", "").length() > 0)
                this.bearingIndex = Integer.parseInt(this.prefs.getString("FP_ON", ""));
            calcType = this.prefs.getInt("FP_Art", 0);
            bearingOffset = this.prefs.getInt("FP_OTN", -1);

            // knpList starts with a header entry, so KNP record i sits at spinner position i + 1
            // but at index i in degreeList, knpCodeList, knpValueList, fpListA and codeList.
            knpList.add(getString(R.string.OCP));
            int countKeep = this.prefs.getInt("Keep_KNP", 0);
            // A missing Keep_KNP gives 0, so only the header entry is added.
            for (int i = 0; i < countKeep; i++)
            {
                knpList.add(prefs.getString(String.format("KNP_NAME%d", new Object[]{i}), ""));
                degreeList.add(prefs.getString(String.format("KNP_X%d", new Object[]{i}), ""));
                knpCodeList.add(prefs.getString(String.format("KNP_Z%d", new Object[]{i}), ""));
                knpValueList.add(prefs.getString(String.format("KNP_Y%d", new Object[]{i}), ""));
                fpListA.add(prefs.getString(String.format("KNP_H%d", new Object[]{i}), ""));
                codeList.add(Integer.valueOf(this.prefs.getInt(String.format("KNP_Hemi%d", new Object[]{i}), 0)));
            }
            ArrayAdapter<String> aa2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, knpList);
            sRight.setAdapter(aa2);
            sRight.setOnItemSelectedListener(this);
            // As with sLeft, the spinner is disabled when it holds only the header entry.
            if (knpList.size() == 1) sRight.setEnabled(false);

            // The whole group is read only when FP_X is non-empty. Otherwise these fields,
            // baseCode, fpName and fpDov keep their current values.
            if (this.prefs.getString("FP_X", "").length() > 0){
                fireText1 = this.prefs.getString("FP_X", "");
                fireText2 = this.prefs.getString("FP_NZ", "");
                depotCode = this.prefs.getString("FP_Y", "");
                fileKey   = this.prefs.getString("FP_H", "");
                fireText5 = this.prefs.getString("FP_F", "");
                fireText6 = this.prefs.getString("FP_CANONES", "");
                baseCode  = this.prefs.getInt("FP_Hemi", 0);

                fpName = prefs.getString("FP_Name","");

                String tmp = prefs.getString("FP_DOV", "");
                // A blank or whitespace-only FP_DOV leaves fpDov unchanged. A non-integer value
                // throws into the catch below.
                if (tmp.trim().length() > 0)
                    fpDov = Integer.parseInt(tmp);
            }
            fpCategory = prefs.getString("FP_TZ", "");
            fpOtkl = prefs.getString("FP_OTKLV","");

            loadSavedSlots();

            int keepAzimuts = this.prefs.getInt("FrLine", 0);
            // FL_X%d and FL_Y%d are added in pairs, so frLineX and frLineY always grow together.
            for (int i = 0; i < keepAzimuts; i++){
                frLineX.add(prefs.getString(String.format("FL_X%d", new Object[]{i}), ""));
                frLineY.add(prefs.getString(String.format("FL_Y%d", new Object[]{i}), ""));
            }

            // Загружается не более 40 записей
            int pCount = this.prefs.getInt("Keep_FP", 0);
            // The count is capped at 40. For example, a stored Keep_FP of 55 loads records 0 to 39
            // and ignores the rest.
            if (pCount > 40) pCount = 40;
            // Each record adds exactly one element to every fp list, so they stay aligned by
            // index. A missing FP_OTN%d is stored as -1.
            for (int i = 0; i < pCount; i++)
            {
                fpNameList.add(prefs.getString(String.format("FP_Name%d", new Object[]{i}), ""));
                fpDescriptions.add(prefs.getString(String.format("FP_X%d", new Object[]{i}), ""));
                fpAddresses.add(prefs.getString(String.format("FP_Z%d", new Object[]{i}), ""));
                fpPhones.add(prefs.getString(String.format("FP_Y%d", new Object[]{i}), ""));

                fpHemiList.add(this.prefs.getInt(String.format("FP_Hemi%d", new Object[]{i}), 0));
                fpHList.add(prefs.getString(String.format("FP_H%d", new Object[]{i}), ""));
                fpFList.add(prefs.getString(String.format("FP_F%d", new Object[]{i}), ""));
                fpCounts.add(prefs.getString(String.format("FP_ON%d", new Object[]{i}), ""));
                fpGunsList.add(prefs.getString(String.format("FP_Guns%d", new Object[]{i}), ""));
                fpCodes.add(prefs.getString(String.format("FP_TZ%d", new Object[]{i}), ""));
                fpDvList.add(prefs.getString(String.format("FP_dV%d", new Object[]{i}), ""));

                // allPointNames receives the FP_Dov%d values, one per record, in step with
                // fpNameList.
                allPointNames.add(prefs.getString(String.format("FP_Dov%d", new Object[]{i}), ""));

                fpLatList.add(Float.valueOf(this.prefs.getFloat(String.format("FP_Lat%d", new Object[]{i}), 0.0f)));
                fpLngList.add(Float.valueOf(this.prefs.getFloat(String.format("FP_Lng%d", new Object[]{i}), 0.0f)));
                fpIdList.add(Integer.valueOf(this.prefs.getInt(String.format("FP_OTN%d", new Object[]{i}), -1)));
                fpAreaIds.add(Integer.valueOf(this.prefs.getInt(String.format("FP_Art%d", new Object[]{i}), 0)));
            }
            ArrayAdapter<String> aa4 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, fpNameList);
            fpSpinner.setAdapter(aa4);

        }catch (Exception e){
            // Any exception stops loading at that point. Lists keep the entries added so far, and
            // adapters not yet set keep their previous state. The message is shown only as a short
            // toast.
            Toast.makeText(MainTrgFire.this, "Err. BadData - ClearCash  " + e.toString(), Toast.LENGTH_SHORT).show();
        }
    }


}
