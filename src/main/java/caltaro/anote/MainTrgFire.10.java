package caltaro.anote;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;
import androidx.fragment.app.FragmentActivity;
import java.util.ArrayList;

public class MainTrgFire extends FragmentActivity implements View.OnTouchListener, AdapterView.OnItemSelectedListener,
        ActionBar.TabListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener{

    Button knpSendButton;
    EditText fireNoteEdit;
    EditText angleA;
    EditText angleB;
    EditText angleC;
    EditText angleEdit;
    EditText bearingEdit;
    EditText gInput;
    public EditText editCache;
    EditText distanceHField;
    EditText amendmentValue1;
    EditText amendmentValue2;

    Switch prepSwitch;

    public String depotCode;

    String kSetting1;

    public String fireText6;

    ImageView resultIcon;

    ImageView pointPhotoImage;
    public float azimuthOffset;

    public float centerY;

    Spinner zarSpinner;
    Spinner vzrSpinner;
    Spinner vsSpinner;

    long lastClickTime;
    public  ArrayList<String> allPointNames;
    public int currentPage;
    ViewFlipper flipper;
    float scaleFactor;
    int calcType;
    public String fileKey;
    CheckBox shockCheck;
    public int azimuthScale;
    ArrayList<String> pointNames = null;
    ArrayList<String> pointNames2 = null;
    ArrayList<String> pointCodes = null;
    ArrayList<String> pointAngles = null;
    ArrayList<String> planNames = null;

    ArrayList<String> distanceLabels = null;
    ArrayList<String> angleLabels = null;

    ArrayList<String> listU = null;
    ArrayList<Float> listFloatV = null;
    ArrayList<Integer> pointHemi = null;
    ArrayList<Integer> indexList = null;
    ArrayList<Float> fpLatList;
    ArrayList<Float> fpLngList;

    public String fpName = "";
    ArrayList<String> knpList = null;
    ArrayList<String> fpDescriptions;
    ArrayList<String> fpAddresses;
    ArrayList<String> fpPhones;
    ArrayList<String> fpHList;
    ArrayList<String> fpFList;
    ArrayList<String> fpGunsList;
    ArrayList<String> radioCodes = null;
    ArrayList<String> radioStates = null;
    ArrayList<String> fpCodeList = null;
    ArrayList<String> fpDvList;

    ArrayList<Integer> codeList = null;
    ArrayList<String> fpListA = null;
    ArrayList<String> degreeList = null;
    ArrayList<String> knpCodeList = null;

    ArrayList<String> knpValueList = null;

    ArrayList<String> fpNameList;
    ArrayList<String> firstOptions = null;
    ArrayList<String> listI = null;
    ArrayList<String> listJ = null;
    ArrayList<String> pendingList = new ArrayList<>();
    ArrayList<Integer> fpHemiList;

    ArrayList<Integer> fpAreaIds;
    ArrayList<String> radioIds = null;

    ArrayList<String> descriptions = null;
    ArrayList<String> radioFlags = null;
    ArrayList<Integer> fpIdList;
    ArrayList<String> fpCounts;
    ArrayList<String> radioLabels = null;
    ArrayList<String> radioExtras = null;

    ArrayList<String> fpCodes;

    TextView headerText;
    TextView detailText;
    TextView counterText;

    SharedPreferences prefs = null;

    public String fireText1, fireText2, fireText5;

    Spinner distanceSpinner;

    public  int baseCode, bearingIndex;

    String currentFileName, fpCategory, fpOtkl;

    int bearingOffset = -1;

    String addedFireText = "";

    int correctionCount;

    boolean firstRun;

    private LinearLayout mainLayout;

    //############################################################################################
    public void clearPointLists() {

        // Every list here starts out null or unassigned, so this throws NullPointerException
        // unless all of them have been created first.
        planNames.clear();
        pointNames.clear();
        pointNames2.clear();
        pointCodes.clear();
        pointAngles.clear();
        distanceLabels.clear();
        angleLabels.clear();
        listU.clear();
        pointHemi.clear();
        indexList.clear();
        knpList.clear();
        degreeList.clear();
        knpValueList.clear();
        fpListA.clear();
        knpCodeList.clear();
        codeList.clear();

        fpNameList.clear();
        fpCounts.clear();
        fpDescriptions.clear();
        fpAddresses.clear();
        fpPhones.clear();
        fpHemiList.clear();
        fpHList.clear();
        fpGunsList.clear();
        fpFList.clear();
        fpCodes.clear();
        fpDvList.clear();
        allPointNames.clear();
        fpLatList.clear();
        fpLngList.clear();

        }
//
//----------------------------------------------------------------------------------------------
//
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are added, so the menu has no entries.
        return true;
    }
//
//----------------------------------------------------------------------------------------------
//
    public void clearRadioLists() {

        // These lists start out null, so they must be created before this is called.
        radioIds.clear();
        descriptions.clear();
        radioFlags.clear();
        fpCodeList.clear();
        radioExtras.clear();
        radioLabels.clear();
        radioStates.clear();
        radioCodes.clear();
        }
//
//----------------------------------------------------------------------------------------------
//
    void clearSearchFields(int _paersPage) {
        // Only page 1 has fields to clear. Any other page number does nothing.
        if (_paersPage == 1) {
            angleA.setText("");
            angleB.setText("");
            angleC.setText("");
            distanceHField.setText("");
        }
    }
    //###################################################################################
    @Override
    protected void onDestroy() {
        super.onDestroy();
        saveState();
    }
//
//----------------------------------------------------------------------------------------------
//
    public void loadSavedSlots() {
        firstOptions = new ArrayList<String>();
        listI = new ArrayList<String>();
        listJ = new ArrayList<String>();
        firstOptions.clear();
        listI.clear();
        listJ.clear();

        // 19 stored slots, three values each
        for(int i=0; i < 19; i++) {
            // Slot i is stored at index i of each list. A key that is absent gives "".
            String fileKey1 = String.format("TT%d", i);
            firstOptions.add(i, prefs.getString(fileKey1, ""));

            String fileKey2 = String.format("YY%d", i);
            listI.add(i, prefs.getString(fileKey2, ""));

            String fileKey3 = String.format("SS%d", i);
            listJ.add(i, prefs.getString(fileKey3, ""));
        }
        currentFileName = prefs.getString("MSR_TTT", "");
        kSetting1 = prefs.getString("MSR_PPP", "");
        // The stored values go into azimuthOffset and centerY. Both fall back to 0 when absent.
        azimuthOffset = prefs.getFloat("Lat_FP", 0f);
        centerY = prefs.getFloat("Lng_FP", 0f);
    }

    //################################################
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position,
    long l)
    {
        Spinner var_Spinner = (Spinner) adapterView;
        if(var_Spinner.getId() == trbw.note152.R.id.fire_trg_Selectpoint)
        {
            // Position 0 is the empty first item, so the data lists are offset by one: position 3
            // reads index 2 of every list.
            if (position == 0) {
                if (angleA != null) {
                    long getTime = System.currentTimeMillis();
                    // Inputs are cleared only if more than 1500 ms have passed since
                    // lastClickTime. This method reads lastClickTime but never updates it.
                    if (getTime - lastClickTime > 1500) {

                        clearInputs();
                    }
                }
            }
            else
            {
            // All eight lists must hold at least position entries, or get() throws
            // IndexOutOfBoundsException.
            angleA.setText(pointNames2.get(position - 1));
            angleB.setText(pointCodes.get(position - 1));
            angleC.setText(pointAngles.get(position - 1));
            distanceHField.setText(distanceLabels.get(position - 1));
            // pointHemi holds a spinner index, not text.
            distanceSpinner.setSelection(pointHemi.get(position - 1));
            angleEdit.setText(planNames.get(position - 1));
            bearingEdit.setText(angleLabels.get(position - 1));
            gInput.setText(listU.get(position - 1));

            // The 1-based spinner position is stored here, not the list index.
            correctionCount = position;

            // Called only after every field above has been set from the selected point.
            collectInputs();

            sendTrgCommand();
            }

            resultIcon.setVisibility(View.INVISIBLE);
            pointPhotoImage.setVisibility(View.INVISIBLE);
            return;
        }
//
//----------------------------------------------------------------------------------------------
//
        if (var_Spinner.getId() == trbw.note152.R.id.fire_trg_SelectKNP)
        {
            // The send button is enabled only when a real item (position above 0) is chosen.
            if (position == 0) {
                resetSpinner();
                knpSendButton.setEnabled(false);
            } else {
                knpSendButton.setEnabled(true);
            }

            knpSendButton.invalidate();
            applySelectedPoint();
            return;
        }
//
//----------------------------------------------------------------------------------------------
//
        if (var_Spinner.getId() == trbw.note152.R.id.Sel_Snar)
        {
            // Each selection first restores the default state of all controls. The position checks
            // below then change only what differs.
            vzrSpinner.setEnabled(true);
            vzrSpinner.setVisibility(View.VISIBLE);

            zarSpinner.setEnabled(true);
            shockCheck.setVisibility(View.VISIBLE);
            vsSpinner.setVisibility(View.INVISIBLE);

            shockCheck.setText(trbw.note152.R.string.IsShock);

            // Sel_Snar uses the default charge list unless position 9 replaces it.
            int paersPage = trbw.note152.R.array.Zarad;

            // item 9 uses its own charge list
            if (position == 9)
            {
                vsSpinner.setVisibility(View.VISIBLE);
                vsSpinner.setSelection(0);
                vzrSpinner.setVisibility(View.INVISIBLE);
                // Position 9 also unchecks shockCheck. Other positions leave its checked state as
                // it was.
                shockCheck.setText(trbw.note152.R.string.D20);
                shockCheck.setChecked(false);
                paersPage = trbw.note152.R.array.Zarad_OF38;
            }

            ArrayAdapter<CharSequence> adapter6 = ArrayAdapter.createFromResource(this,
                    paersPage, android.R.layout.simple_spinner_item);
            adapter6.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            zarSpinner.setAdapter(adapter6);

            if (position == 8)
            {
                vsSpinner.setVisibility(View.VISIBLE);
                vzrSpinner.setSelection(5);
                vzrSpinner.setEnabled(false);
                shockCheck.setVisibility(View.INVISIBLE);
            }
            else
            {
                // The saved selection is read under a key prefixed by addedFireText, so each
                // prefix keeps its own value.
                vzrSpinner.setSelection(prefs.getInt(addedFireText+"Sel_Vzr", 0));
                vzrSpinner.setEnabled(true);
                vsSpinner.setSelection(0);
            }
            // Positions 5, 6 and 7 are checked after the if/else above, so they override the
            // Sel_Vzr value restored from prefs and disable the spinner again.
            if (position == 5)
            {
                vzrSpinner.setSelection(4);
                vzrSpinner.setEnabled(false);
                shockCheck.setVisibility(View.INVISIBLE);
            }

            if (position == 6)
            {
                vzrSpinner.setSelection(5);
                vzrSpinner.setEnabled(false);
                shockCheck.setVisibility(View.INVISIBLE);
            }

            if (position == 7)
            {
                vzrSpinner.setSelection(6);
                zarSpinner.setSelection(1);
                // zarSpinner stays disabled until another Sel_Snar selection re-enables it above.
                zarSpinner.setEnabled(false);
                vzrSpinner.setEnabled(false);
                shockCheck.setVisibility(View.INVISIBLE);
            }

            resultIcon.setVisibility(View.INVISIBLE);
            pointPhotoImage.setVisibility(View.INVISIBLE);
            return;
        }
//
//----------------------------------------------------------------------------------------------
//
        if (var_Spinner.getId() == trbw.note152.R.id.fire_fp) {
            // Unlike the point spinner, position indexes these lists directly with no offset, so
            // every fp list must hold an entry for every item.
            resultIcon.setVisibility(View.INVISIBLE);
            pointPhotoImage.setVisibility(View.INVISIBLE);

            fireText1 = fpDescriptions.get(position);
            fireText2 = fpAddresses.get(position);
            depotCode = fpPhones.get(position);
            fileKey = fpHList.get(position);
            fireText5 = fpFList.get(position);
            fireText6 = fpGunsList.get(position);
            fpName = fpNameList.get(position);
            fpCategory = fpCodes.get(position);
            fpOtkl = fpDvList.get(position);

            azimuthOffset = fpLatList.get(position);
            centerY = fpLngList.get(position);

            baseCode = fpHemiList.get(position);
            // A blank count gives -1. Otherwise the trimmed text is parsed, so " 12 " gives 12,
            // and any non-numeric text throws NumberFormatException.
            bearingIndex = fpCounts.get(position).trim().length() >0 ? Integer.parseInt(fpCounts.get(position).trim()) : -1;


            calcType = fpAreaIds.get(position);

            bearingOffset = fpIdList.get(position);
            fpName = fpNameList.get(position);

            long getTime = System.currentTimeMillis();
            // This spinner uses a 1000 ms window, not the 1500 ms used for the point spinner.
            if (getTime - lastClickTime > 1000) {
                clearCorrections();
            }

            amendmentValue1.setText("");
            amendmentValue2.setText("");
            prepSwitch.setChecked(false);
            submitData();
            return;
        }
//
//---------------------------------------------------------------------------------------------
//
        if (var_Spinner.getId() == trbw.note152.R.id.Sel_Vzr || var_Spinner.getId() == trbw.note152.R.id.Sel_Zar || var_Spinner.getId() == trbw.note152.R.id.Sel_Vid)
            {
                // These three spinners only hide the result images and change nothing else.
                resultIcon.setVisibility(View.INVISIBLE);
                pointPhotoImage.setVisibility(ImageView.INVISIBLE);
                return;
            }

        // The subscriber check allows positions 1 to size(), which map to indexes 0 to size()-1.
        // The null check comes before size() is called.
        if(var_Spinner.getId() == trbw.note152.R.id.btSendSms
            && MainActivity.subscriberPhones != null && position <= MainActivity.subscriberPhones.size() && position > 0) {
            sendToIadl(MainActivity.subscriberPhones.get(position - 1));
        }

        // pendingList starts empty, so nothing is sent until it holds entries.
        if (var_Spinner.getId() == trbw.note152.R.id.btSendRadio && MainActivity.radioStationFound && position <= pendingList.size() && position > 0) {
            sendToRadio(pendingList.get(position - 1));
        }
        }


        public void onNothingSelected(AdapterView<?> adapterView)
            {

                }
//
//----------------------------------------------------------------------------------------------
//
        public void onTabReselected(ActionBar.Tab tab,  FragmentTransaction fragmentTransaction)
            {
                // Tab 0 asks for confirmation instead of switching pages unless firstRun is true.
                // onTouch clears firstRun on every touch.
                if (tab.getPosition() == 0 && !firstRun) confirmClearTask();
                else setPage(tab.getPosition());
                }
//
//----------------------------------------------------------------------------------------------
//
            public void onTabSelected(ActionBar.Tab tab,  FragmentTransaction fragmentTransaction)
                // вкладка выбрана
                { if (tab.getPosition() == 0 && !firstRun) confirmClearTask();
                    else setPage(tab.getPosition()); }
//
//----------------------------------------------------------------------------------------------
//
                public void onTabUnselected(ActionBar.Tab tab,  FragmentTransaction fragmentTransaction )
                //  вкладка не выбрана
                    {
                        }
//
//----------------------------------------------------------------------------------------------
//
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // The x position from ACTION_DOWN is compared on ACTION_UP. Any difference, even one
        // pixel, flips the page. An equal x flips nothing.
        try {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    scaleFactor = event.getX();
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    // swipe left/right flips the pages
                    if (scaleFactor > event.getX()) {
                        flipper.setInAnimation(AnimationUtils.loadAnimation(this,
                                trbw.note152.R.anim.go_next_in));
                        flipper.setOutAnimation(AnimationUtils.loadAnimation(this,
                                trbw.note152.R.anim.go_next_out));
                        flipper.showNext();
                    }

                    else if (scaleFactor < event.getX()) {
                        flipper.setInAnimation(AnimationUtils.loadAnimation(this,
                                trbw.note152.R.anim.go_prev_in));
                        flipper.setOutAnimation(AnimationUtils.loadAnimation(this,
                                trbw.note152.R.anim.go_prev_out));

                        flipper.showPrevious();
                    }

                    break;
                }
            }

            // This runs for every touch action, including moves and taps that do not flip.
            updateTitleForPage();

        } catch (Exception e) {
            // Any exception while flipping is shown as a short toast instead of being thrown.
            Toast.makeText(this.getApplicationContext(), e.toString(),
                    Toast.LENGTH_SHORT).show();
        }

        firstRun = false;

        // Returning true consumes every touch on this view.
        return true;
    }

}
