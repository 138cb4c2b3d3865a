/*
 * Lets the user pick a stored observation point, record measurements of direction, elevation and
 * distance from it, and compute one combined result from them. onCreate builds the screen and
 * loads the points from shared preferences. Each press of the measure button opens a dialog whose
 * Write button validates the entries, packs them into integers and appends them to six parallel
 * lists, three of which feed the list view. onCalculate runs every stored measurement through one
 * ShellSolver built from the selected point, hands the valid solutions to FireResult and shows its
 * texts in the result fields. onWrite then forwards those fields to MainTrg.
 */
package trbw.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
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

import caltaro.anote.MainActivity;

import app.adapter.FieldAdvanceWatcher;
import app.adapter.ShellSolver;

import trbw.note152.R;

/**
 * Also receives item selections for the observation-point spinner; no listener is set on the
 * hemisphere spinner.
 */
public class Dif_FGC extends Activity implements AdapterView.OnItemSelectedListener {
   	Spinner knpSpinner;
   	TextView ringLabel;
    EditXY editX;
    EditText editNZ;
    EditXY editY;
    EditText editH;
    EditText editF;
    EditText editG;
    Button pgzButton;
    ListView listView;
    LinearLayout listLayout;

    /**
     * Rebuilt by every showDirectionDialog call; valDistance and addMeasurement read the fields of
     * the most recent dialog, so they only make sense after one has been shown.
     */
    EditText editDistance;
    EditText editDirDeg;
    EditText editDirMin;
    EditText editUmDeg;
    EditText editUmMin;

    /**
     * Passed as the last argument of the SummaryListAdapter constructor.
     */
    int listLimit = 25;
	
   	/**
   	 * Filled by readDisplaySize in onCreate and used only to size the result fields.
   	 */
   	int displayWidth, displayHeight;
    boolean portraitMode;

   	/**
   	 * All five are set from preferences in loadKnpSettings. angleUnit is 60 when bduMode is 1 and
   	 * 64 otherwise, and it bounds the first part of an entered direction.
   	 */
   	int sysKrd, bduMode, angleUnit, fpOn, colorMode;

   	Spinner hemiSpinner;
   	
   	private SharedPreferences prefs = null;
   		
	/**
	 * Reads the default display size in pixels into displayWidth and displayHeight.
	 */
	private void readDisplaySize() {
		Point pp = new Point();
		getWindowManager().getDefaultDisplay().getSize(pp);
		displayWidth = pp.x;
		displayHeight = pp.y;
 	}
	
    /**
     * Six parallel lists, one entry per measurement. addMeasurement appends to all six together
     * and BtDelClicked removes the same index from all six, so index i always names one
     * measurement in each.
     */
    ArrayList <String> distanceTexts =null;
    ArrayList <String> dirTexts =null;
    ArrayList <String> umTexts =null;
	ArrayList <Integer> anglesMil =null;
	ArrayList <Integer> distancesM =null; 
	ArrayList <Integer> heightsM =null; 

    /**
     * knpNames holds one extra leading label, so a point at spinner position p is found at index
     * p-1 in knpXs, knpYs, knpZs, knpHs and hemiFlags.
     */
    ArrayList <String> knpNames =null;
    ArrayList <String> knpXs =null;
    ArrayList <String> knpYs =null;

    ArrayList <String> knpZs =null;
    ArrayList <String> knpHs =null;
    /**
     * One flag per stored point, read from preferences and passed to ShellSolver as its
     * hemisphere; it is separate from the hemisphere spinner.
     */
    ArrayList <Integer> hemiFlags =null;
	
	SummaryListAdapter listAdapter = null;
		
	/**
	 * Creates fresh, empty lists. It must run before the list adapter is built and before
	 * loadKnpSettings, which adds to knpNames and the other point lists. The clear calls after
	 * creation have nothing to remove.
	 */
	private void initLists () {
		
		distanceTexts = new ArrayList <String>();
		dirTexts  = new ArrayList <String>();

		umTexts  = new ArrayList <String>();

       	heightsM = new ArrayList <Integer>();
    	anglesMil = new ArrayList <Integer>();
    	distancesM = new ArrayList <Integer>();

        knpNames = new ArrayList <String>();
        knpXs= new ArrayList <String>();
        knpZs= new ArrayList <String>();
        knpYs= new ArrayList <String>();
        knpHs= new ArrayList <String>();

		distanceTexts.clear();
		dirTexts.clear();
		umTexts.clear();

   	 	heightsM.clear();
    	anglesMil.clear();
    	distancesM.clear();

        knpNames.clear();
        knpXs.clear();
        knpZs.clear();
        knpYs.clear();
        knpHs.clear();

        hemiFlags = new ArrayList <Integer>();
        hemiFlags.clear();
		
	}	

	/**
	 * Needs listLayout, listView and the result fields already looked up. Mode 0 tints backgrounds
	 * and uses blue text, mode 1 makes the list area transparent with black text, and any other
	 * value only greys the label.
	 */
	void applyColorScheme() {

		switch (colorMode){
			case 0:
				listLayout.setBackgroundColor(Color.argb(120, 180, 180, 120));
				editX.setBackgroundColor(Color.argb(120, 230, 230, 230));
				editY.setBackgroundColor(Color.argb(120, 230, 230, 230));
				editNZ.setBackgroundColor(Color.argb(120, 230, 230, 230));
				listView.setBackgroundColor(Color.argb(121, 180, 180, 120));
				editH.setBackgroundColor(Color.argb(120, 230, 230, 230));
				editF.setBackgroundColor(Color.argb(120, 230, 230, 230));
				editG.setBackgroundColor(Color.argb(120, 230, 230, 230));
				editH.setTextColor(Color.BLUE);

				editNZ.setTextColor(Color.BLUE);
				editX.setTextColor(Color.BLUE);
				editY.setTextColor(Color.BLUE);
				editF.setTextColor(Color.BLUE);
				editG.setTextColor(Color.BLUE);

				break;
			case 1:
				listLayout.setBackgroundColor(Color.TRANSPARENT);
				editH.setTextColor(Color.BLACK);

				editNZ.setTextColor(Color.BLACK);
				editX.setTextColor(Color.BLACK);
				editY.setTextColor(Color.BLACK);
				editF.setTextColor(Color.BLACK);
				editG.setTextColor(Color.BLACK);
				break;

			default:
				ringLabel.setTextColor(Color.GRAY);
				break;
		}
		// Also set after the switch, so the label is grey in every mode.
		ringLabel.setTextColor(Color.GRAY);

	}	
	
    /**
     * Removes every measurement whose row is marked 1 in the adapter's checkedStates, then
     * refreshes the list.
     */
    public void BtDelClicked(View button){
		
		int curCount = listView.getCount();
	
		if (curCount < 1) return;
    	int chCount =0;
		
        // Walks from the last index down so each removal leaves the indices still to visit
        // unchanged. Going upward, deleting checked rows 0 and 1 of three would remove row 0 and
        // then the former row 2.
        for(int i=curCount-1; i>=0; i--){
         	if(listAdapter.checkedStates.get(i).intValue()==1){
        		distanceTexts.remove(i);
        		dirTexts.remove(i);
        		umTexts.remove(i);
        		anglesMil.remove(i);

        		distancesM.remove(i);
        		heightsM.remove(i);
             	chCount++;
        		}
        	}
		
	    // Nothing is refreshed when no row was checked.
	    if (chCount > 0) {  
    	    listAdapter.notifyDataSetChanged();
    	    // The adapter's stored check states are reset, and then the check boxes of row views
    	    // currently on screen are unticked as well.
    	    listAdapter.resetChecks();
	    
    	    for (int i = 0; i < listView.getChildCount(); i++) {
    	    	View Itemlayout = listView.getChildAt(i);
    	    	CheckBox cb = (CheckBox)Itemlayout.findViewById(R.id.lv_chBox);
  	    	    if (cb.isChecked()) cb.setChecked(false);
    	    	}		
    	    }
    	}
    
    /**
     * Handler for the measure button. It is disabled while the label at spinner position 0 is
     * selected or when no points are stored.
     */
    public void FGC_pgz(View v) {
    	
    	showDirectionDialog(0);
		
		}

//  результат запоминается и приводится к миллам
	final boolean valDistance(EditText distanceField, EditText dirDegField, EditText dirMinField, 
			  EditText umDegField, EditText umMinField) {

    	// An empty distance stops with a toast before any field is changed. Otherwise the entries
    	// are checked, padded in place and packed, and the measurement is stored only when every
    	// check passes.
    	if (distanceField.getText().toString().trim().length() == 0) {
	    	Toast.makeText(getApplicationContext(), 
	             getResources().getString(R.string.SelectD), Toast.LENGTH_SHORT).show();
	    	return false; 
	    	}
    	else {
         	int min=0;
         	int deg=0;
         	// The dialog's length filter allows at most five digits, so the value fits an int.
         	int dist =  Integer.parseInt(distanceField.getText().toString().trim());
        	// An empty elevation minutes field is written back as 00 and counts as 0.
        	if (umMinField.getText().toString().trim().length() == 0) {
        		umMinField.setText("00");
        	}
        	
        	else{
         	min = Integer.parseInt(umMinField.getText().toString().trim());
        	}
        	
            // Single-digit values are shown with a leading zero, so 5 becomes 05.
            if (min <10) {
            	umMinField.setText(String.format("%02d", min));
            	}
        	
        	String s1=umDegField.getText().toString().trim();
            if (s1.isEmpty()) {
            	umDegField.setText("0");
            	s1="0";
            	}
        	
        	int k=1;
        	
        	// A leading minus sets k to -1 and applies to both parts. A lone minus leaves an empty
        	// string, which is read as 0.
        	if (s1.startsWith("-")) {
        	s1=s1.replace("-", "");
        	k=-1;
            if (s1.isEmpty()) s1="0";
        	}
        	
        	// Elevation is packed as degrees times 100 plus minutes with a shared sign. For
        	// example, -1 and 05 give -5 + -100 = -105, and -0 with 30 gives -30, a sign that a
        	// plain parse of -0 would lose.
        	min=k*min;
        	deg=Integer.parseInt(s1)*100*k;
        	
           	min+=deg;

           	// deg is reused for the first part of the direction and stays 0 when that field is
           	// empty.
           	deg = 0;
           	if (dirDegField.getText().toString().trim().length() == 0) {
        		dirDegField.setText("00");
        	}
        	
        	else{
        		deg = Integer.parseInt(dirDegField.getText().toString().trim());
        		
        		// The first part must be below angleUnit, so 63 passes and 64 fails when angleUnit
        		// is 64. The field takes focus so the user can correct it.
        		if (deg >= angleUnit) {
        			Toast.makeText(getApplicationContext(), 
        		             getResources().getString(R.string.SelectAzimut), Toast.LENGTH_SHORT).show();
        			dirDegField.requestFocus();
        			return false;
        		}
        	}
        	
        	if (deg <10) {
        		dirDegField.setText(String.format("%02d", deg));
            }
        	
        	int dirMin = 0;
        	// An empty minutes field is refused when the first part is 0, which also catches a
        	// direction left wholly empty. A typed 00 is still accepted.
        	if (dirMinField.getText().toString().trim().length() == 0) {
        		if (deg==0) {
        			Toast.makeText(getApplicationContext(), 
        		             getResources().getString(R.string.SelectAzimut), Toast.LENGTH_SHORT).show();
        			return false;
        		}
        		
        		else
        			dirMinField.setText("00");
        	}
        	
        	else { 

        	dirMin = Integer.parseInt(dirMinField.getText().toString().trim());
        	}
    		
        	if (dirMin <10) {
        		dirMinField.setText(String.format("%02d", dirMin));
            }

        	// Direction is packed the same way as elevation, so 12 and 35 give 1235.
        	// addMeasurement reads the now padded fields again to build the list texts.
        	addMeasurement (dist, deg*100 + dirMin, min);
        	
        	return true;
        	}

    	
    	}

	/**
	 * When nothing has focus, a new unattached view is used instead, so getWindowToken is never
	 * called on null.
	 */
	void hideKeyboard() {
	       View v = getCurrentFocus();
	       if (v == null) {
	           v = new View(this );
	       }
	       InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	       imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	       
	}	

	/**
	 * Builds a three-row dialog in code for direction, elevation and distance, and stores its
	 * input fields in the activity fields that valDistance and addMeasurement read. The title
	 * names the point selected in knpSpinner.
	 */
	void showDirectionDialog (int mode) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(getResources().getString(R.string.meas_from) 
		                 + ":  " +  knpSpinner.getSelectedItem().toString());
	    LinearLayout ll_main = new LinearLayout(this);
	    ll_main.setOrientation(LinearLayout.VERTICAL);
	    
	    // Widths are fractions of the display width: 40% for the labels, 15% for each two-digit
	    // field and 25% for distance.
	    Point pp = new Point();
	    getWindowManager().getDefaultDisplay().getSize(pp);
	    int sWidth = pp.x;

	    LinearLayout ll1 = new LinearLayout(this);
	    ll1.setOrientation(LinearLayout.HORIZONTAL);

	    TextView TV1 = new TextView(this);
	    TV1.setText(getResources().getString(R.string.direction));
	    TV1.setWidth((int) (sWidth*0.40));
	    TV1.setGravity(Gravity.CENTER);

	    TextView TV2 = new TextView(this);
	    TV2.setText(" - ");
	    
	    editDirDeg= new EditText(this);
	    editDirDeg.setInputType(InputType.TYPE_CLASS_NUMBER);
	    InputFilter[] et_filter1=new InputFilter[1];

	    // Each angle part takes at most two characters, so the first part of a direction can be
	    // typed up to 99 and is bounded by angleUnit only in valDistance.
	    et_filter1[0]=new InputFilter.LengthFilter(2);
	    editDirDeg.setFilters(et_filter1);
	    editDirDeg.setBackgroundColor(Color.rgb(245, 255, 255));
	    editDirDeg.setWidth((int) (sWidth*0.15));
	    editDirDeg.setGravity(Gravity.CENTER);

	    editDirMin= new EditText(this);
	    editDirMin.setInputType(InputType.TYPE_CLASS_NUMBER);

	    et_filter1=new InputFilter[1];
	    et_filter1[0]=new InputFilter.LengthFilter(2);

	    editDirMin.setFilters(et_filter1);
	    editDirMin.setBackgroundColor(Color.rgb(245, 255, 255));
	    editDirMin.setWidth((int) (sWidth*0.15));
	    editDirMin.setGravity(Gravity.CENTER);

	    ll1.addView(TV1);
	    ll1.addView(editDirDeg);
	    ll1.addView(TV2);
	    ll1.addView(editDirMin);

	    LinearLayout ll2 = new LinearLayout(this);
	    ll2.setOrientation(LinearLayout.HORIZONTAL);

	    TextView TV3 = new TextView(this);
	    TV3.setText(" - ");
	    TextView TV4 = new TextView(this);
	    TV4.setText(getResources().getString(R.string.lab_UM));
	    TV4.setWidth((int) (sWidth*0.40));
	    TV4.setGravity(Gravity.CENTER);

	    editUmDeg = new EditText(this);
	    // Only elevation degrees accepts a sign. Because a minus sign uses one of the two
	    // characters, a negative value has at most one digit.
	    editUmDeg.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
	    et_filter1=new InputFilter[1];

	    et_filter1[0]=new InputFilter.LengthFilter(2);
	    editUmDeg.setFilters(et_filter1);
	    editUmDeg.setBackgroundColor(Color.rgb(245, 255, 255));
	    editUmDeg.setWidth((int) (sWidth*0.15));
	    editUmDeg.setGravity(Gravity.CENTER);

	    editUmMin= new EditText(this);
	    editUmMin.setInputType(InputType.TYPE_CLASS_NUMBER);

	    et_filter1=new InputFilter[1];
	    et_filter1[0]=new InputFilter.LengthFilter(2);

	    editUmMin.setFilters(et_filter1);
	    editUmMin.setBackgroundColor(Color.rgb(245, 255, 255));
	    editUmMin.setWidth((int) (sWidth*0.15));
	    editUmMin.setGravity(Gravity.CENTER);

	    ll2.addView(TV4);
	    ll2.addView(editUmDeg);
	    ll2.addView(TV3);
	    ll2.addView(editUmMin);

	    LinearLayout ll3 = new LinearLayout(this);
	    ll3.setOrientation(LinearLayout.HORIZONTAL);

	    TextView TV5 = new TextView(this);
	    TV5.setText(getResources().getString(R.string.distanse));
	    TV5.setWidth((int) (sWidth*0.40));
	    TV5.setGravity(Gravity.CENTER);

	    editDistance = new EditText(this);
	    editDistance.setInputType(InputType.TYPE_CLASS_NUMBER);
	    et_filter1=new InputFilter[1];

	    // Distance allows up to five digits.
	    et_filter1[0]=new InputFilter.LengthFilter(5);
	    editDistance.setFilters(et_filter1);
	    editDistance.setBackgroundColor(Color.rgb(245, 255, 255));
	    editDistance.setWidth((int) (sWidth*0.25));
	    editDistance.setGravity(Gravity.CENTER);

	    ll3.addView(TV5);
	    ll3.addView(editDistance);

	    ll_main.addView(ll1);
	    ll_main.addView(ll2);
	    ll_main.addView(ll3);
	    ll_main.setLayoutParams(new LinearLayout.LayoutParams(
	                                   LinearLayout.LayoutParams.MATCH_PARENT,
	                                   LinearLayout.LayoutParams.MATCH_PARENT));

	    builder.setView(ll_main);
	    // Each field is paired with the next one in entry order, ending at the distance field.
	    editDirDeg.addTextChangedListener(new FieldAdvanceWatcher(editDirDeg, editDirMin));
	    editDirMin.addTextChangedListener(new FieldAdvanceWatcher(editDirMin, editUmDeg));
	    editUmDeg.addTextChangedListener(new FieldAdvanceWatcher(editUmDeg, editUmMin));
	    editUmMin.addTextChangedListener(new FieldAdvanceWatcher(editUmMin, editDistance));
	    
	    // Cancel closes the dialog without storing anything.
	    builder.setNegativeButton(getResources().getString(R.string.Cancel),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                   
                }
            }
    	);
		
	    // the real handler is set after show() so that a failed check keeps the dialog open
	    builder.setPositiveButton(getResources().getString(R.string.Write),
             new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int id) {
                	 
                     }
                 }
    		);

	    final AlertDialog dialog = builder.create();
	    
        dialog.show();
        // getButton returns the button only once the dialog has been shown, so this lookup must
        // come after show().
        Button saveButton= dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean wantToCloseDialog = true;

                // The dialog closes only when valDistance accepts and stores the entry. On a
                // refusal it stays open and keeps the typed values for correction.
                if (valDistance(editDistance, editDirDeg, editDirMin, editUmDeg, editUmMin) && wantToCloseDialog) {
                dialog.dismiss();
                }
            }
        });
    
		
	}
	
	/**
	 * Reads the settings and stored observation points from preferences and binds them to the
	 * given spinner. It needs ringLabel and pgzButton looked up and the point lists created, as
	 * onCreate does before calling it.
	 */
	void loadKnpSettings(Spinner knp_spin) {
		
		prefs = getSharedPreferences(
				getResources().getString(R.string.Pref_FileName), Context.MODE_PRIVATE);
		
		sysKrd = prefs.getInt("SysKrd", 0);

      	String idms= getResources().getString(R.string.SK42_short);
		
    	// Coordinate system 2 switches the label to UTM; any other value keeps the default short
    	// name.
    	if (sysKrd==2) 
    		idms = getResources().getString(R.string.UTM);
		
      	bduMode=prefs.getInt(getResources().getString(R.string.PrefBDU),0);

      	if (bduMode ==1 ) { 
      		angleUnit=60 ;
      		ringLabel.setText(idms+"  "+getResources().getString(R.string.Mil6000));
      		}

      	else  {
      		angleUnit=64 ;
      		ringLabel.setText(idms+"  "+getResources().getString(R.string.Mil6400));
      		}
      	
      	colorMode = prefs.getInt(getResources().getString(R.string.PrefColor),0);
      	
      	fpOn = 0;

      	// FP_ON is stored as a string; a missing or empty value leaves fpOn at 0.
      	if(prefs.getString("FP_ON", "").length()>0) 
    		fpOn = Integer.parseInt(prefs.getString("FP_ON","0"));
		
		// Position 0 is a fixed label, not a point, which is why every point-list index is the
		// spinner position minus one.
		knpNames.add(getString(R.string.lab_trg1));
		
		// Keep_KNP is the count of stored points, and their keys are indexed from 0. A missing key
		// yields an empty string, or 0 for the hemisphere flag.
		int keepCount = prefs.getInt("Keep_KNP",0);
		
		for (int i=0 ; i<keepCount; i++){
			
			knpNames.add(prefs.getString(String.format("KNP_NAME%d", i), ""));
			knpXs.add(prefs.getString(String.format("KNP_X%d", i), ""));
			knpZs.add(prefs.getString(String.format("KNP_Z%d",i), ""));
			knpYs.add(prefs.getString(String.format("KNP_Y%d", i), ""));
			knpHs.add(prefs.getString(String.format("KNP_H%d", i), ""));
    		hemiFlags.add(Integer.valueOf(prefs.getInt(String.format("KNP_Hemi%d",i), 0)));
			
			}

        ArrayAdapter<String> kspinadapt = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, knpNames);
        
        knp_spin.setAdapter(kspinadapt );
        knp_spin.setOnItemSelectedListener(this);
	
        // With only the label present there is nothing to choose, so the spinner and the measure
        // button are disabled.
        if (knpNames.size()==1) {
        	knp_spin.setEnabled(false);
        	pgzButton.setEnabled(false);
        	}

        else {
         	knp_spin.setEnabled(true);
         	pgzButton.setEnabled(true);
        	}

    
	}
	
	/**
	 * Appends one row to all six measurement lists: display texts rebuilt from the dialog fields,
	 * plus the packed integers computed by valDistance.
	 */
	void addMeasurement (int distance, int angle, int height) {
		
		// Uses the raw field text rather than the parsed distance, so leading zeros stay as typed.
		String ss =getResources().getString(R.string.distanse) 
				+editDistance.getText().toString();
		
		distanceTexts.add(ss);
		
		ss="";
		
		// Empty parts print as 00; after valDistance has run, the fields are already padded.
		if (editDirDeg.getText().toString().trim().length() == 0) {
				ss = "00";
				}
			else 
				ss += editDirDeg.getText().toString().trim();
			
			ss +="-";

		if (editDirMin.getText().toString().trim().length() == 0) {
				ss += "00";
				}
			else 
				ss += editDirMin.getText().toString().trim();
		
		dirTexts.add(getResources().getString(R.string.DU)+" "+ss);

		ss="";
		
		if (editUmDeg.getText().toString().trim().length() == 0) {
				ss = "00";
				}
			else {
				// A lone minus is shown as -00, matching its value of zero with a negative sign.
				if (editUmDeg.getText().toString().trim().equals("-"))
					ss = "-00";
				else 
					ss += editUmDeg.getText().toString().trim();
				}
			
			ss +="-";

		if (editUmMin.getText().toString().trim().length() == 0) 
				ss += "00";
		
		else 
				ss += editUmMin.getText().toString().trim();
		
		umTexts.add(getResources().getString(R.string.UgM)+" "+ss);

       	// The integer lists are appended in the same call as the texts, which keeps index i of
       	// every list on the same measurement.
       	heightsM.add(Integer.valueOf(height));
    	anglesMil.add(Integer.valueOf(angle));
    	distancesM.add(Integer.valueOf(distance));

	}
	
	/**
	 * Solves every stored measurement from the selected point and shows the combined result. Any
	 * missing point data, or a zone above 60, falls through to the single noOCP toast at the end.
	 */
	public void onCalculate(View v) {

		String ss;
		
		int curCount = distancesM.size();
	
		if (curCount == 0) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.noZas_data),
					Toast.LENGTH_SHORT).show();
			return;
			}
		
		ArrayList <Integer> resultXs=new ArrayList <Integer>();
		ArrayList <Integer> resultYs=new ArrayList <Integer>();
		ArrayList <Integer> resultZones=new ArrayList <Integer>();
		ArrayList <Integer> resultHeights=new ArrayList <Integer>();
		
		resultXs.clear();
		resultYs.clear();
		resultZones.clear();
		resultHeights.clear();
		
		// Position 0 is the label and positions above knpXs.size() have no point data; position p
		// reads entry p-1.
		if (knpSpinner.getSelectedItemPosition() <= knpXs.size()
				&& knpSpinner.getSelectedItemPosition() != 0) {
			
			ss= knpXs.get(knpSpinner.getSelectedItemPosition()-1).trim();
			if (ss.length()!=0) {
				int xc = Integer.parseInt(ss);
				
	   			ss= knpYs.get(knpSpinner.getSelectedItemPosition()-1).trim();
	   			if (ss.length()!=0) {
	   				int yc = Integer.parseInt(ss);
	   				// An empty zone counts as 0.
	   				int zc = 0;
	   				int hc;
				
	   				ss= knpZs.get(knpSpinner.getSelectedItemPosition()-1).trim();
	   				if (ss.length()!=0) zc = Integer.parseInt(ss);
	   				
	   				// a zone number above 60 means the observation point data is invalid
	   				if (zc<=60) {
	   					ss= knpHs.get(knpSpinner.getSelectedItemPosition()-1).trim();
	   					// An empty height is passed to the solver as 9999999.
	   					if (ss.length()!=0) hc = Integer.parseInt(ss);
	   					else hc = 9999999;

	   					ShellSolver dbm = new ShellSolver (xc,zc,yc,hc);
    	 		
	   					dbm.angleUnit=	angleUnit;
	   					dbm.presetX=	-1.0;
	   					dbm.presetY=	-1.0;

	   					dbm.coordSystem=sysKrd;
	    	 	
	   					// The hemisphere comes from the stored point's flag, not from hemiSpinner.
	   					dbm.hemisphere = hemiFlags.get(knpSpinner.getSelectedItemPosition()-1).intValue();
	    	
	   					// One solver is reused: each pass overwrites distance, azimuth and
	   					// elevation, solves, and keeps the result only if isValid is true. The
	   					// result lists can therefore be shorter than the measurement lists.
	   					for (int i=0; i<distancesM.size(); i++){
	   						dbm.distance= distancesM.get(i).intValue();
	   						dbm.azimuth= anglesMil.get(i).intValue();
	   						dbm.elevation= heightsM.get(i).intValue();

	   						dbm.solve();
	   						if (dbm.isValid()) {
	   							resultXs.add(Integer.valueOf(dbm.resultX)); 
	   							resultYs.add(Integer.valueOf(dbm.resultY));
	   							resultZones.add(Integer.valueOf(dbm.resultZone));
	   							resultHeights.add(Integer.valueOf(dbm.resultHeight));
	   							}
	   						}
	    		
	   					FireResult fireResult = new FireResult(this, resultXs, resultYs, resultZones, resultHeights, 
	   							fpOn, angleUnit);

	   					// When calculate returns false the result fields keep their previous text,
	   					// and no toast is shown because the method returns below.
	   					if (fireResult.calculate()) {

	   						editX.setText(fireResult.textX);
	   						editY.setText(fireResult.textY);
	   						editNZ.setText(fireResult.textZone);
	   						editH.setText(fireResult.textH);
	   						editF.setText(fireResult.textF);
	   						editG.setText(fireResult.textG);
	   						}
				
	   					hideKeyboard(); 	   		
	   					return;
	   					}
	   				}
				}
			} 
		
		Toast.makeText(getApplicationContext(), 
	             getResources().getString(R.string.noOCP_data), Toast.LENGTH_SHORT).show();
   	
	}
    
	/**
	 * Order matters: the views used by loadKnpSettings and applyColorScheme are looked up, and
	 * initLists runs, before those calls.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dif_fgc);

        // The screen is locked to portrait, but the width check below still handles a wider
        // display.
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        
        setTitle(getString(R.string.lab_trg8));

        listLayout = (LinearLayout) findViewById(R.id.trg8_ListLayout);
        ringLabel = (TextView) findViewById(R.id.trg8_Ring);

        editX=(EditXY) findViewById(R.id.trg8_X);
        editNZ=(EditText) findViewById(R.id.trg8_NZ);
        editY=(EditXY) findViewById(R.id.trg8_Y);
        editH=(EditText) findViewById(R.id.trg8_H);
        editF=(EditText) findViewById(R.id.trg8_F);
        editG=(EditText) findViewById(R.id.trg8_G);
        pgzButton=(Button) findViewById(R.id.trg8_pgz);

        initLists();
        
        // The adapter is given the three display-text lists, and null for its fourth list.
        listAdapter = new SummaryListAdapter (
        		this,
        		distanceTexts,
        		dirTexts,
        		umTexts,
        		null,
        		listLimit
        		);
		
 		listView = (ListView)findViewById(R.id.trg8_list);
 		listView.setAdapter(listAdapter);
 		knpSpinner =(Spinner)findViewById(R.id.fgc_SelectKNP);
 		loadKnpSettings (knpSpinner);

 		applyColorScheme();
 		
        hemiSpinner =(Spinner)findViewById(R.id.trg8_hemi);

        ArrayAdapter<CharSequence> adapter1 = ArrayAdapter.createFromResource(
                this,R.array.HemiS, android.R.layout.simple_spinner_item);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        hemiSpinner.setAdapter(adapter1);
        hemiSpinner.setSelection(0);

        // The hemisphere choice is shown only for coordinate systems 2 and above.
        if (sysKrd < 2) 
        	hemiSpinner.setVisibility(View.GONE);
        
        else hemiSpinner.setVisibility(View.VISIBLE);

	readDisplaySize(); 
        // A square display counts as portrait. Result fields take 30% and 15% of the width in
        // portrait, and 20% and 10% otherwise.
        portraitMode = !(displayWidth > displayHeight ) ;
    	if (portraitMode) {
    		
    		editX.getLayoutParams().width= (int) (displayWidth*0.3);
    		editY.getLayoutParams().width= (int) (displayWidth*0.3);
    		
    		editH.getLayoutParams().width= (int) (displayWidth*0.15);
    		editF.getLayoutParams().width= (int) (displayWidth*0.15);
    		editG.getLayoutParams().width= (int) (displayWidth*0.15);
    				
    		}
    	else {
    		
    		editX.getLayoutParams().width= (int) (displayWidth*0.2);
    		editY.getLayoutParams().width= (int) (displayWidth*0.2);

    		editH.getLayoutParams().width= (int) (displayWidth*0.1);
    		editF.getLayoutParams().width= (int) (displayWidth*0.1);
    		editG.getLayoutParams().width= (int) (displayWidth*0.1);
    				
    		}
   
   	// On large screens the delete, calculate and save buttons take their height and text size from
   	// MainActivity's static values.
   	if(MainActivity.largeScreen)  {

      	Button button =(Button)findViewById(R.id.fgc_Del);
   		button.getLayoutParams().height= MainActivity.buttonHeight;
   		button.setTextSize(MainActivity.textSize);

   		button =(Button)findViewById(R.id.fgc_Calc);
   		button.getLayoutParams().height= MainActivity.buttonHeight;
   		button.setTextSize(MainActivity.textSize);

      	button =(Button)findViewById(R.id.fgc_Save);
   		button.getLayoutParams().height= MainActivity.buttonHeight;
   		button.setTextSize(MainActivity.textSize);

  		}
	
  	// Links the result fields in entry order X, zone, Y, height, passing 7, 2 and 6 as the length
  	// arguments.
  	editX.setAutoAdvance(7, editNZ);
    
  	editNZ.addTextChangedListener(new Utils.AutoAdvanceWatcher(editNZ, editY,2));
  	editY.setAutoAdvance(6, editH);
	
	}
    
    @Override
   public boolean onCreateOptionsMenu(Menu menu) {      
        return true;
    }

	@Override
	public void onItemSelected(AdapterView<?> parent, View arg1, int pos,
			long arg3) {
		Spinner oo = (Spinner) parent;
		
        // Only the point spinner is handled; the measure button is enabled for every position
        // except the label at 0.
        if (oo.getId() == R.id.fgc_SelectKNP) { 
        	pgzButton.setEnabled(pos != 0);
        }

	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		
	}

  /**
   * Sends the six result texts and the hemisphere spinner position to MainTrg. Nothing happens
   * when X or Y is empty.
   */
  public void onWrite(View v){	
    	
    	if ((editX.getText().toString().length()>0) &&
    		 (editY.getText().toString().length()>0)) {
    	
    	Intent intent = new Intent(this, MainTrg.class);
    	intent.putExtra("X_to_List", editX.getText().toString().trim());
    	intent.putExtra("NZ_to_List", editNZ.getText().toString().trim());
    	intent.putExtra("Y_to_List", editY.getText().toString().trim());
    	intent.putExtra("H_to_List", editH.getText().toString().trim());
    	intent.putExtra("F_to_List", editF.getText().toString().trim());
    	intent.putExtra("G_to_List", editG.getText().toString().trim());
    	intent.putExtra("Hemi_to_List", hemiSpinner.getSelectedItemPosition());
    	startActivity(intent);
    	
    		}
    	 
       	
       }	
}
