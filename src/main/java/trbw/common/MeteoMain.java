/*
 * Runs a two-page Android screen that either builds a bulletin of 19 levels of two-digit TT, YY
 * and SS codes from surface readings, or decodes a typed bulletin, moves it to the station and
 * encodes it again. The first page takes station height, temperature, pressure and a wind or fall
 * direction and speed, with text watchers keeping paired unit fields in step. A horizontal swipe
 * flips pages. CalculateMSR runs calculateFromSurface, and UpdateMSR runs recalculateMsr's chain,
 * over the shared arrays tempInterpol, angInterpol, spdInterpol, ttCodes, yyCodes and ssCodes. The
 * string lists link those arrays, the level fields and SharedPreferences.
 */
package trbw.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;

import caltaro.anote.MainActivity;
import trbw.note152.R;

/**
 * Serves as its own touch listener for mainLayout, click listener for the four radio buttons and
 * item listener for the mp spinner. Most methods pass data through fields instead of parameters,
 * so the order in which they run matters more than their signatures.
 */
public class MeteoMain extends Activity implements View.OnTouchListener,
		View.OnClickListener,AdapterView.OnItemSelectedListener {
	/**
	 * X position of the last ACTION_DOWN, compared in onTouch with the ACTION_UP position to
	 * choose the swipe direction.
	 */
	float touchStartX;
	/**
	 * Holds the two inflated pages: child 0 is the surface page and child 1 the bulletin page.
	 * onTouch, CalculateMSR and UpdateMSR switch between them.
	 */
	ViewFlipper flipper;
	/**
	 * Root layout that receives the swipe touches and takes the theme background.
	 */
	LinearLayout mainLayout;
	/**
	 * Shows the post or bulletin title, refreshed in onTouch after each touch event.
	 */
	TextView titleLabel;
    /**
     * Theme index loaded from and saved to preferences; applyTheme acts on 0 and 1.
     */
    int prefColor;

    // Pressure in mmHg / Pa
    TextView state;
	/**
	 * pressure takes whole mmHg and pascal shows the converted value, or the reverse.
	 * updatePressureMode makes exactly one of them editable.
	 */
	EditText pressure,pascal;
    /**
     * gr and mss choose degree or two-part mils entry for the direction; isMMHg and isPa choose
     * which pressure field is typed in.
     */
    RadioButton gr,mss,isMMHg,isPa;
    /**
     * Current watcher objects, kept so the update methods can detach them before attaching fresh
     * ones.
     */
    MmHgToPascalWatcher mmHgWatcher;
    PascalToMmHgWatcher pascalWatcher;

    /**
     * Scroll containers of the two pages, used here only for theme backgrounds.
     */
    ScrollView post,msr;

    // Measurement screen data
    TextView mmsTime;
	/**
	 * Bulletin header fields. mssHHHH feeds mpHeight in validateMsrInputs and is rewritten with
	 * the station height by fillMsrResults. mssPPP and mssTTT show pressureCode and ttCodes[0].
	 */
	EditText mssHHHH,mssPPP,mssTTT;
	// TT fields
	EditText tmp02,tmp4,tmp8,tmp12,tmp16,tmp20,tmp24,tmp30,tmp40,tmp50,tmp60,
			tmp80,tmp10,tmp120,tmp14,tmp18,tmp22,tmp26,tmp300;
	// YY fields
	EditText grd02,grd4,grd8,grd12,grd16,grd20,grd24,grd30,grd40,grd50,grd60,
			grd80,grd10,grd120,grd14,grd18,grd22,grd26,grd300;
	// SS fields
	EditText spd02,spd4,spd8,spd12,spd16,spd20,spd24,spd30,spd40,spd50,spd60,
			spd80,spd10,spd120,spd14,spd18,spd22,spd26,spd300;
	
	// Measurement parameters
	EditText hsta,tsta,hp,grp,
            windMilsBdu,windMilsMdu;
	/**
	 * Surface values parsed by validateSurfaceInputs, which zeroes them all first. Wind mode fills
	 * wdGrd and windSpeed, and fall mode fills fallDir and fallSpeed. mpHeight comes from the
	 * bulletin header instead.
	 */
	int hstation, mpHeight, tstation, pstation,wdGrd,windSpeed,fallSpeed,fallDir;
	int fallMode; // 0 - wind, 1 - fall
	
	/**
	 * Label of the second entry field, switched by onItemSelected between wind speed and fall
	 * distance text.
	 */
	TextView lp2;
	/**
	 * Position 0 selects wind entry and any other position fall entry; onItemSelected and
	 * validateSurfaceInputs both read it.
	 */
	Spinner mp;
	
    /**
     * Direction watchers, swapped by updateWindMode so that only one direction of conversion is
     * attached at a time.
     */
    DegreesToMilsWatcher degreesWatcher;
    BduWatcher bduWatcher;
    MduWatcher mduWatcher;
	// Radians to 1/60 of a full circle
	final double RadToMil = 9.549296585514;
	
	// Arrays for interpolation
	String levelNames[] = {"02","04","08","12","16","20","24","30","40","50","60","80",
			"10","12","14","18","22","26","30"};
	/**
	 * Index 0 of preLevels and hgtLevels is the ground. preLevels supplies each level's weight in
	 * the running means of computeWindComponents and calculateFromSurface, and in their inverse in
	 * interpolateProfile. levelNames[k] labels index k+1, so "08" pairs with 800 and "10" with
	 * 10000.
	 */
	double preLevels[] = {0,200,400,800,1200,1600,2000,2400,3000,4000,5000,6000,8000,10000,
			12000,14000,18000,22000,26000,30000};
	/**
	 * Height of each of the 20 levels, used by the lapse formulas and the height shift. Index 4
	 * (1000) is the top of the surface blend in interpolateAngles.
	 */
	double hgtLevels[] = {0,100,300,600,1000,1400,1800,2200,2700,3500,4500,5500,7000,
			9000,11000,13000,16000,20000,24000,28000};
	
	// Arrays that describe the atmospheric profile
	double tempInterpol[], // Temperature
			angInterpol[], // Angle
			spdInterpol[]; // Wind speed
	
	// Browsing fields
	ArrayList <String> levelList = null;
	/**
	 * Text for the 19 level fields, index k matching levelNames[k]. showFieldValues copies the
	 * lists to the views, and readMsr copies the views back. savePrefs stores these lists, not the
	 * views.
	 */
	ArrayList <String> ttValues = null;
	ArrayList <String> yyValues = null;
	ArrayList <String> ssValues = null;
	
	/**
	 * Reassigned by every loadPrefs and savePrefs call.
	 */
	SharedPreferences prefs = null;
	
	Context context;

    /**
     * Display size in pixels from readScreenSize; xSize sets the widths of the parameter controls
     * in onCreate.
     */
    int xSize, ySize;
    /**
     * Codes passed between steps. After validateMsrInputs, index k holds the field of level k+1.
     * After calculateFromSurface or computeWindComponents, index 0 is the ground and index i is
     * level i. That is why fillMsrResults reads i+1.
     */
    int ttCodes[]; // TT estimates
    int yyCodes[]; // YY estimates
    int ssCodes[]; // SS estimates
    /**
     * Station pressure as a code: pstation minus 750, or, below 750, the shortfall plus 500. So
     * 760 gives 10 and 740 gives 510.
     */
    int pressureCode; // PPP value
    /**
     * When above zero, calculateFromSurface uses it as the fall-mode surface speed in place of
     * fallSpeed/18.
     */
    double fallWindSpeed;

	/**
	 * Both pages are inflated into the flipper before any of their fields are looked up, since
	 * findViewById reaches views inflated without a parent only after they join the window's tree.
	 * The code arrays, the lists and the watchers are all set up here.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	 	setContentView(R.layout.meteo_main);
	 	context = this;
        setTitle(getString(R.string.app_name));
        // Keeps the soft keyboard hidden at start so the first page is not covered.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // The profile arrays get 24 slots because calculateFromSurface fills 24 working heights,
        // while the bulletin path uses the first 20. The code arrays need 20 because
        // fillMsrResults reads up to index 19.
        tempInterpol = new double[24];
        angInterpol = new double[24];
        spdInterpol = new double[24];
        ttCodes = new int[20];
		yyCodes = new int[20];
		ssCodes = new int[20];
		 
		titleLabel = (TextView) this.findViewById(R.id.label_main);
		mainLayout = (LinearLayout) this.findViewById(R.id.main_layout);
		// Swipes are caught on the root layout, not on either page.
		mainLayout.setOnTouchListener(this);
		
		flipper = (ViewFlipper) this.findViewById(R.id.flipper);
		// Added in this order, post becomes child 0 and msr child 1, which onTouch relies on for
		// the title.
		LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	    View firstLayout = li.inflate(R.layout.post, null);
	    flipper.addView(firstLayout);
	    View secondLayout = li.inflate(R.layout.msr, null);
	    flipper.addView(secondLayout);

	    lp2 = (TextView) this.findViewById(R.id.mp_LabPar2);
        hp = (EditText) this.findViewById(R.id.mp_par1);
	    grp = (EditText) this.findViewById(R.id.mp_par2);

		// Spinner entries come from R.array.TypeMP; their order decides which position means wind.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.TypeMP, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mp = (Spinner) this.findViewById(R.id.typeMP);
        mp.setAdapter(adapter);
        mp.setOnItemSelectedListener(this);

        // FIRST LAYOUT
		post = (ScrollView) this.findViewById(R.id.mp_sw);
		hsta = (EditText) this.findViewById(R.id.post_H);
		pressure = (EditText) this.findViewById(R.id.post_P);
		tsta = (EditText) this.findViewById(R.id.post_T);
		state = (TextView) this.findViewById(R.id.mp_State);
        state.setText("");

        // MSR SECOND LAYOUT
        msr = (ScrollView) this.findViewById(R.id.msr_sw);
		mssHHHH = (EditText) this.findViewById(R.id.msr_hhhh);
		mssPPP = (EditText) this.findViewById(R.id.msr_ppp);
		mssTTT = (EditText) this.findViewById(R.id.msr_tt);
		// Measurement time
		mmsTime = (TextView) this.findViewById(R.id.msr_time);
        mmsTime.setText("");

		// Initialize browsing fields
		levelList = new ArrayList <String>(); // Altitude levels
		ttValues = new ArrayList <String>(); // TT values
		yyValues = new ArrayList <String>(); // YY values
		ssValues = new ArrayList <String>(); // SS values
		// TT
		tmp02 = (EditText) this.findViewById(R.id.msr02tt);
		tmp4 = (EditText) this.findViewById(R.id.msr04tt);
		tmp8 = (EditText) this.findViewById(R.id.msr08tt);
		tmp12 = (EditText) this.findViewById(R.id.msr12tt);
		tmp16 = (EditText) this.findViewById(R.id.msr16tt);
		tmp20 = (EditText) this.findViewById(R.id.msr20tt);
		tmp24 = (EditText) this.findViewById(R.id.msr24tt);
		tmp30 = (EditText) this.findViewById(R.id.msr30tt);
		tmp40 = (EditText) this.findViewById(R.id.msr40tt);
		tmp50 = (EditText) this.findViewById(R.id.msr50tt);
		tmp60 = (EditText) this.findViewById(R.id.msr60tt);
		tmp80 = (EditText) this.findViewById(R.id.msr80tt);
		tmp10 = (EditText) this.findViewById(R.id.msr10tt);
		tmp120 = (EditText) this.findViewById(R.id.msr120tt);
		tmp14 = (EditText) this.findViewById(R.id.msr14tt);
		tmp18 = (EditText) this.findViewById(R.id.msr18tt);
		tmp22 = (EditText) this.findViewById(R.id.msr22tt);
		tmp26 = (EditText) this.findViewById(R.id.msr26tt);
		tmp300 = (EditText) this.findViewById(R.id.msr300tt);
		// YY
		grd02 = (EditText) this.findViewById(R.id.msr02yy);
		grd4 = (EditText) this.findViewById(R.id.msr04yy);
		grd8 = (EditText) this.findViewById(R.id.msr08yy);
		grd12 = (EditText) this.findViewById(R.id.msr12yy);
		grd16 = (EditText) this.findViewById(R.id.msr16yy);
		grd20 = (EditText) this.findViewById(R.id.msr20yy);
		grd24 = (EditText) this.findViewById(R.id.msr24yy);
		grd30 = (EditText) this.findViewById(R.id.msr30yy);
		grd40 = (EditText) this.findViewById(R.id.msr40yy);
		grd50 = (EditText) this.findViewById(R.id.msr50yy);
		grd60 = (EditText) this.findViewById(R.id.msr60yy);
		grd80 = (EditText) this.findViewById(R.id.msr80yy);
		grd10 = (EditText) this.findViewById(R.id.msr10yy);
		grd120 = (EditText) this.findViewById(R.id.msr120yy);
		grd14 = (EditText) this.findViewById(R.id.msr14yy);
		grd18 = (EditText) this.findViewById(R.id.msr18yy);
		grd22 = (EditText) this.findViewById(R.id.msr22yy);
		grd26 = (EditText) this.findViewById(R.id.msr26yy);
		grd300 = (EditText) this.findViewById(R.id.msr300yy);
		// SS
		spd02 = (EditText) this.findViewById(R.id.msr02ss);
		spd4 = (EditText) this.findViewById(R.id.msr04ss);
		spd8 = (EditText) this.findViewById(R.id.msr08ss);
		spd12 = (EditText) this.findViewById(R.id.msr12ss);
		spd16 = (EditText) this.findViewById(R.id.msr16ss);
		spd20 = (EditText) this.findViewById(R.id.msr20ss);
		spd24 = (EditText) this.findViewById(R.id.msr24ss);
		spd30 = (EditText) this.findViewById(R.id.msr30ss);
		spd40 = (EditText) this.findViewById(R.id.msr40ss);
		spd50 = (EditText) this.findViewById(R.id.msr50ss);
		spd60 = (EditText) this.findViewById(R.id.msr60ss);
		spd80 = (EditText) this.findViewById(R.id.msr80ss);
		spd10 = (EditText) this.findViewById(R.id.msr10ss);
		spd120 = (EditText) this.findViewById(R.id.msr120ss);
		spd14 = (EditText) this.findViewById(R.id.msr14ss);
		spd18 = (EditText) this.findViewById(R.id.msr18ss);
		spd22 = (EditText) this.findViewById(R.id.msr22ss);
		spd26 = (EditText) this.findViewById(R.id.msr26ss);
		spd300 = (EditText) this.findViewById(R.id.msr300ss);

        // Color preferences
        prefColor = 0;
        // Must run after the four lists are created and before showFieldValues, which reads 19
        // entries from each by index.
        resetLists();
        
        // Internal preferences
        loadPrefs();
        // loadPrefs, just above, has filled the lists, the header views and prefColor; this pushes
        // the lists into the 57 level fields.
        showFieldValues();

        // Get size
        readScreenSize();

        // Pressure units
		isMMHg = (RadioButton)findViewById(R.id.isMMHg);
		// Both pressure radios use onClick, which rereads their checked state rather than trusting
		// the clicked view.
		isMMHg.setOnClickListener(this);
        isPa = (RadioButton)findViewById(R.id.isPa);
        isPa.setOnClickListener(this);

        pascal = (EditText) findViewById(R.id.post_Pascal);
        isMMHg.setChecked(true);
        // setChecked does not go through the click listener, so the mode update is called by hand.
        // It attaches the mmHg watcher and disables the pascal field.
        updatePressureMode();
		
		gr = (RadioButton)findViewById(R.id.mp_isWindGrad);
		gr.setOnClickListener(this);
		mss = (RadioButton)findViewById(R.id.mp_isWindMils);
		mss.setOnClickListener(this);
		
		windMilsBdu = (EditText) findViewById(R.id.WindMils_bdu);
		windMilsMdu = (EditText) findViewById(R.id.WindMils_mdu);
        // windMilsBdu and windMilsMdu must be found before this call.
        gr.setChecked(true);
        // Attaches the degree watcher to hp and disables both mils fields, matching the checked
        // gr.
        updateWindMode();

        // Adapt layout
        RadioGroup mpParam = (RadioGroup) findViewById(R.id.radioGroup1);
        RadioGroup mpParam1 = (RadioGroup) findViewById(R.id.radioGroup2);
		// In portrait the radio groups, spinner and label take two thirds of the width, otherwise
		// one third. At 1080 px that is 712 in portrait, and otherwise 360 for the groups and 356
		// for the spinner and label.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
		    mpParam.getLayoutParams().width = (int)(xSize*0.66);
		    mpParam1.getLayoutParams().width = (int)(xSize*0.66);
		    mp.getLayoutParams().width=(int)(xSize*0.66);
		    lp2.getLayoutParams().width=(int)(xSize*0.66);
		} else {
			mpParam.getLayoutParams().width = xSize/3;
			mpParam1.getLayoutParams().width = xSize/3;
		    mp.getLayoutParams().width=(int)(xSize*0.33);
			lp2.getLayoutParams().width=(int)(xSize*0.33);
		}
		// Runs last, because it touches pascal, windMilsBdu and windMilsMdu, which are found above, and uses
		// the prefColor loaded from preferences.
		applyTheme(prefColor);

        // MainActivity's static size settings, when enabled, override the layout height and text
        // size of the four buttons.
        if (MainActivity.customButtonSize) {
            ((Button) findViewById(R.id.mp_calculate)).getLayoutParams().height = MainActivity.buttonHeight;
            ((Button) findViewById(R.id.mp_calculate)).setTextSize(MainActivity.buttonTextSize);
            ((Button) findViewById(R.id.mp_update)).getLayoutParams().height = MainActivity.buttonHeight;
            ((Button) findViewById(R.id.mp_update)).setTextSize(MainActivity.buttonTextSize);
            ((Button) findViewById(R.id.post_Save)).getLayoutParams().height = MainActivity.buttonHeight;
            ((Button) findViewById(R.id.post_Save)).setTextSize(MainActivity.buttonTextSize);
            ((Button) findViewById(R.id.post_Del)).getLayoutParams().height = MainActivity.buttonHeight;
            ((Button) findViewById(R.id.post_Del)).setTextSize(MainActivity.buttonTextSize);
        }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds no items; returning true only reports that the menu was handled.
		return true;
	}

	@Override
    public void onClick(View v) {
      // Each pair of radios shares one branch because the update methods read gr, mss, isMMHg and
      // isPa themselves.
      switch (v.getId()) {
      case R.id.isMMHg:
      case R.id.isPa:
          updatePressureMode();
          break;
      case R.id.mp_isWindGrad:
      case R.id.mp_isWindMils:
          updateWindMode();
          break;
      default:
          break;
      }
    }
	
    /**
     * In degree mode hp carries DegreesToMilsWatcher and the mils fields carry none; mils mode is
     * the reverse. So text written by a watcher never fires a watcher that writes back into the
     * field being typed. Each watcher is removed before a new one is added, so repeated clicks do
     * not stack listeners.
     */
    void updateWindMode() {
        if(gr.isChecked()){
        	// Grad
        	hp.setEnabled(true);
            windMilsBdu.setEnabled(false);
            windMilsMdu.setEnabled(false);
              
            if (degreesWatcher != null) hp.removeTextChangedListener(degreesWatcher);
            degreesWatcher = new DegreesToMilsWatcher();
            hp.addTextChangedListener(degreesWatcher);
            if (bduWatcher != null) windMilsBdu.removeTextChangedListener(bduWatcher);
            if (mduWatcher != null) windMilsMdu.removeTextChangedListener(mduWatcher);
        }
        if (mss.isChecked()) {
        	// Mils
        	hp.setEnabled(false);
            windMilsBdu.setEnabled(true);
            windMilsMdu.setEnabled(true);
              
            if (degreesWatcher != null) hp.removeTextChangedListener(degreesWatcher);
            if (bduWatcher != null) windMilsBdu.removeTextChangedListener(bduWatcher);
            bduWatcher = new BduWatcher();
            windMilsBdu.addTextChangedListener(bduWatcher);
            if (mduWatcher != null) windMilsMdu.removeTextChangedListener(mduWatcher);
            mduWatcher = new MduWatcher();
            windMilsMdu.addTextChangedListener(mduWatcher);
        }
    }
    
    /**
     * Converts the degrees typed in hp into a mils value on a 6000 scale, split into a large part
     * in windMilsBdu and a small part in windMilsMdu.
     */
    private class DegreesToMilsWatcher implements TextWatcher {
    	@Override
    	public void afterTextChanged(Editable editable) {
    		// Text that is not an integer throws inside this try and is dropped, leaving the mils
    		// fields as they were.
    		try {
		    	int degrees;
		    	// Clearing hp clears both mils fields.
		    	if (!editable.toString().isEmpty()) {
			       	degrees = Integer.parseInt(editable.toString().trim());
                    // 360 is rewritten as 0. setText re-enters this watcher once with "0", which
                    // converts to 00 and 00, so the nesting ends after one step.
                    if (degrees == 360) {
                        hp.setText("0");
                        degrees = 0;
                    }
			        // Rounds to the nearest mil. 45 degrees gives 750, shown as 07 and 50; 359
			        // gives 5983.3, so 5983, shown as 59 and 83.
			        int mils = (int) (degrees*6000.0F/360.0F+0.5);
                    int bdu = mils/100;
			        windMilsBdu.setText(String.format("%02d",bdu));
                    int mdu = mils%100;
			        windMilsMdu.setText(String.format("%02d",mdu));
			        
			    	// Above 360 the mils are still written, then the error text appears and focus
			    	// stays on hp.
			    	if (degrees > 360) {
			    		state.setText(getResources().getString(R.string.SelWDir));
			    		return;
			    	}
			        // A third typed character moves focus on to the speed field.
			        if (editable.toString().length() >= 3)
		        		(grp).requestFocus();
		    	} else {
		    		windMilsBdu.setText("");
		    		windMilsMdu.setText("");
		    		return;
		    	}
    	    } catch (Exception ignored) {}
    	}

        @Override
    	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    	}
    	@Override
    	public void onTextChanged(CharSequence s, int start, int before, int count) {
    	}

    }
    /**
     * Attached to windMilsMdu. Its text is the small unit; windMilsBdu supplies the large unit, and both
     * combine into degrees in hp.
     */
    private class MduWatcher implements TextWatcher {
    	@Override
    	public void afterTextChanged(Editable editable) {
    		// Either empty part counts as 0, and a non-numeric part is dropped by the catch.
    		try {
		    	int mdu, degrees;
		    	if (editable.toString().length() > 0)
		    		mdu = Integer.parseInt(editable.toString().trim());
		    	else mdu = 0;
		    	int bdu;
		    	if (windMilsBdu.getText().toString().length() > 0)
		    		bdu = Integer.parseInt(windMilsBdu.getText().toString().trim());
		    	else bdu = 0;
		    	// A large part above 60 shows the direction error but still goes on to write hp.
		    	if (bdu > 60)
		    		state.setText(getResources().getString(R.string.SelWDir));
		    	// Joins the parts as bdu*100+mdu and converts with +0.49 before truncation. 07 and
		    	// 50 give 750, which is 45 degrees; 59 and 83 give 5983, which is 358.98, so hp
		    	// shows 359.
		    	degrees =  (int) ((mdu+bdu*100)*360.0F/6000.0F+0.49);
		        hp.setText(String.format("%d",degrees));
		        
		        // A second typed character in the small part ends mils entry by moving focus to
		        // the speed field.
		        if (editable.toString().length() >= 2)
	        		(grp).requestFocus();
    	    } catch (Exception ignored) {}
    	}

        @Override
    	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
       	@Override
    	public void onTextChanged(CharSequence s, int start, int before, int count) {}
    }
    /**
     * Attached to windMilsBdu. Its text is the large unit; 60 is rewritten as 0, and focus moves to
     * windMilsMdu after two digits.
     */
    private class BduWatcher implements TextWatcher {
    	@Override
    	public void afterTextChanged(Editable editable) {
    		// Empty text counts as 0, and non-numeric text is dropped by the catch.
    		try {
		    	int bdu, degrees;
		    	if (editable.toString().length() > 0)
		    		bdu = Integer.parseInt(editable.toString().trim());
		    	else bdu = 0;
                // Writing "0" re-enters this watcher once with 0, which skips this branch.
                if (bdu == 60) {
                    windMilsBdu.setText("0");
                    bdu = 0;
                }
                if (bdu > 60)
                    state.setText(getResources().getString(R.string.SelWDir));
				int mdu;
		    	if (windMilsMdu.getText().toString().length() > 0)
		    		mdu = Integer.parseInt(windMilsMdu.getText().toString().trim());
		    	else mdu = 0;
		    	// Same conversion as MduWatcher. 30 with an empty small part gives 3000 mils,
		    	// which is 180 degrees.
		    	degrees = (int) ((mdu+bdu*100)*360.0F/6000.0F+0.49);
		        hp.setText(String.format("%d",degrees));

		        if (editable.toString().length() >= 2)
	        		windMilsMdu.requestFocus();
    	    } catch (Exception ignored) {
            }
    	}

        @Override
    	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
       	@Override
    	public void onTextChanged(CharSequence s, int start, int before, int count) {}
    }
    
    /**
     * Mirrors updateWindMode for pressure. The editable field carries the watcher that fills the
     * other field, and the other field's watcher is removed so that its written text does not
     * convert back.
     */
    void updatePressureMode() {
        	if(isMMHg.isChecked()){
                pressure.setEnabled(true);
                pascal.setEnabled(false);
            
           	  if (mmHgWatcher != null) pressure.removeTextChangedListener(mmHgWatcher);
           	  mmHgWatcher = new MmHgToPascalWatcher(pressure);
              pressure.addTextChangedListener(mmHgWatcher);
           	  if (pascalWatcher != null) pascal.removeTextChangedListener(pascalWatcher);
            }
            if(isPa.isChecked()){
                pressure.setEnabled(false);
                pascal.setEnabled(true);
               
           	  if (pascalWatcher != null) pascal.removeTextChangedListener(pascalWatcher);
           	  pascalWatcher = new PascalToMmHgWatcher(pascal);
              pascal.addTextChangedListener(pascalWatcher);
           	  if (mmHgWatcher != null) pressure.removeTextChangedListener(mmHgWatcher);
            }
    }
    
    // SAVE INPUT VALUES AND SAVE MSR SCREEN
    @Override
    protected void onDestroy() {
        // The level values saved are the lists, which hold what fillMsrResults or onSaveMSR last
        // put there, not the current field text.
        super.onDestroy();
        savePrefs();
    }
	@Override
    public boolean onTouch(View v, MotionEvent touchevent) {
          // Returning true for ACTION_DOWN is what keeps this layout receiving the ACTION_UP of
          // the same gesture.
          switch (touchevent.getAction())
          {
          case MotionEvent.ACTION_DOWN:
          {
                touchStartX = touchevent.getX();
                break;
          }
          case MotionEvent.ACTION_UP:
          {
                float currentX = touchevent.getX();
                // A finger moving left (start X above end X) shows the next page and moving right
                // the previous one. ViewFlipper wraps, so with two pages either swipe toggles.
                // Equal positions, as in a plain tap, change nothing.
                if (touchStartX > currentX)
                {
                      flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.go_next_in));
                      flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.go_next_out));
                      flipper.showNext();
                }
                else if (touchStartX < currentX)
                {
                      flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.go_prev_in));
                      flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.go_prev_out));
                      flipper.showPrevious();
                }
                break;
          }
          }
          
          // Runs for every event that reaches this listener, so the title follows the shown page
          // even when no swipe happened.
          if(flipper.getDisplayedChild() == 0)
    	  	titleLabel.setText(getResources().getString(R.string.post));
          else
            titleLabel.setText(getResources().getString(R.string.bulletin));
          
       
          return true;
    }

	/**
	 * Switching between wind and fall entry relabels gr and lp2 and clears all four entry fields,
	 * so a value typed for one mode does not carry into the other.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {
		Spinner spinner = (Spinner) parent;
	    // Only the mp spinner is handled; any other spinner passing here is ignored.
	    if(spinner.getId() == R.id.typeMP)
	    {
	    	if (pos == 0) {
	    		gr.setText(getResources().getString(R.string.WindDirection));
	    		lp2.setText(getResources().getString(R.string.WindSpeed));
	    	} else {
	    		gr.setText(getResources().getString(R.string.FallDirection));
	    		lp2.setText(getResources().getString(R.string.FallDist));
	    	}
	    	// With the degree watcher attached, clearing hp also clears the mils fields through
	    	// the watcher.
	    	windMilsBdu.setText("");
	    	windMilsMdu.setText("");
	    	hp.setText("");
	    	grp.setText("");
	    }		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

    /**
     * Reads the default display size in pixels into xSize and ySize.
     */
    private void readScreenSize() {
        // Screen size
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        xSize = size.x;
        ySize = size.y;
    }

    /**
     * Rebuilds all four lists with exactly 19 entries: level names and empty text. loadPrefs,
     * showFieldValues, readMsr and savePrefs all index 0 to 18 and need that size.
     */
    void resetLists() {
        levelList.clear();
        ttValues.clear();
        yyValues.clear();
        ssValues.clear();
        for(int i = 0; i < 19; i++) {
            levelList.add(levelNames[i]);
            ttValues.add("");
            yyValues.add("");
            ssValues.add("");
        }
    }

    /**
     * Copies list index k into the field for levelNames[k]. This order must stay aligned with
     * readMsr, validateMsrInputs and fillMsrResults.
     */
    private void showFieldValues() {
        tmp02.setText(ttValues.get(0));
        tmp4.setText(ttValues.get(1));
        tmp8.setText(ttValues.get(2));
        tmp12.setText(ttValues.get(3));
        tmp16.setText(ttValues.get(4));
        tmp20.setText(ttValues.get(5));
        tmp24.setText(ttValues.get(6));
        tmp30.setText(ttValues.get(7));
        tmp40.setText(ttValues.get(8));
        tmp50.setText(ttValues.get(9));
        tmp60.setText(ttValues.get(10));
        tmp80.setText(ttValues.get(11));
        tmp10.setText(ttValues.get(12));
        tmp120.setText(ttValues.get(13));
        tmp14.setText(ttValues.get(14));
        tmp18.setText(ttValues.get(15));
        tmp22.setText(ttValues.get(16));
        tmp26.setText(ttValues.get(17));
        tmp300.setText(ttValues.get(18));
        grd02.setText(yyValues.get(0));
        grd4.setText(yyValues.get(1));
        grd8.setText(yyValues.get(2));
        grd12.setText(yyValues.get(3));
        grd16.setText(yyValues.get(4));
        grd20.setText(yyValues.get(5));
        grd24.setText(yyValues.get(6));
        grd30.setText(yyValues.get(7));
        grd40.setText(yyValues.get(8));
        grd50.setText(yyValues.get(9));
        grd60.setText(yyValues.get(10));
        grd80.setText(yyValues.get(11));
        grd10.setText(yyValues.get(12));
        grd120.setText(yyValues.get(13));
        grd14.setText(yyValues.get(14));
        grd18.setText(yyValues.get(15));
        grd22.setText(yyValues.get(16));
        grd26.setText(yyValues.get(17));
        grd300.setText(yyValues.get(18));
        spd02.setText(ssValues.get(0));
        spd4.setText(ssValues.get(1));
        spd8.setText(ssValues.get(2));
        spd12.setText(ssValues.get(3));
        spd16.setText(ssValues.get(4));
        spd20.setText(ssValues.get(5));
        spd24.setText(ssValues.get(6));
        spd30.setText(ssValues.get(7));
        spd40.setText(ssValues.get(8));
        spd50.setText(ssValues.get(9));
        spd60.setText(ssValues.get(10));
        spd80.setText(ssValues.get(11));
        spd10.setText(ssValues.get(12));
        spd120.setText(ssValues.get(13));
        spd14.setText(ssValues.get(14));
        spd18.setText(ssValues.get(15));
        spd22.setText(ssValues.get(16));
        spd26.setText(ssValues.get(17));
        spd300.setText(ssValues.get(18));
    }

    /**
     * Reverse of showFieldValues, trimming each field. It is the only path by which typed level
     * text reaches the lists before savePrefs.
     */
    void readMsr() {
        ttValues.set(0, tmp02.getText().toString().trim());
        ttValues.set(1, tmp4.getText().toString().trim());
        ttValues.set(2, tmp8.getText().toString().trim());
        ttValues.set(3, tmp12.getText().toString().trim());
        ttValues.set(4, tmp16.getText().toString().trim());
        ttValues.set(5, tmp20.getText().toString().trim());
        ttValues.set(6, tmp24.getText().toString().trim());
        ttValues.set(7, tmp30.getText().toString().trim());
        ttValues.set(8, tmp40.getText().toString().trim());
        ttValues.set(9, tmp50.getText().toString().trim());
        ttValues.set(10, tmp60.getText().toString().trim());
        ttValues.set(11, tmp80.getText().toString().trim());
        ttValues.set(12, tmp10.getText().toString().trim());
        ttValues.set(13, tmp120.getText().toString().trim());
        ttValues.set(14, tmp14.getText().toString().trim());
        ttValues.set(15, tmp18.getText().toString().trim());
        ttValues.set(16, tmp22.getText().toString().trim());
        ttValues.set(17, tmp26.getText().toString().trim());
        ttValues.set(18, tmp300.getText().toString().trim());
        yyValues.set(0, grd02.getText().toString().trim());
        yyValues.set(1, grd4.getText().toString().trim());
        yyValues.set(2, grd8.getText().toString().trim());
        yyValues.set(3, grd12.getText().toString().trim());
        yyValues.set(4, grd16.getText().toString().trim());
        yyValues.set(5, grd20.getText().toString().trim());
        yyValues.set(6, grd24.getText().toString().trim());
        yyValues.set(7, grd30.getText().toString().trim());
        yyValues.set(8, grd40.getText().toString().trim());
        yyValues.set(9, grd50.getText().toString().trim());
        yyValues.set(10, grd60.getText().toString().trim());
        yyValues.set(11, grd80.getText().toString().trim());
        yyValues.set(12, grd10.getText().toString().trim());
        yyValues.set(13, grd120.getText().toString().trim());
        yyValues.set(14, grd14.getText().toString().trim());
        yyValues.set(15, grd18.getText().toString().trim());
        yyValues.set(16, grd22.getText().toString().trim());
        yyValues.set(17, grd26.getText().toString().trim());
        yyValues.set(18, grd300.getText().toString().trim());
        ssValues.set(0, spd02.getText().toString().trim());
        ssValues.set(1, spd4.getText().toString().trim());
        ssValues.set(2, spd8.getText().toString().trim());
        ssValues.set(3, spd12.getText().toString().trim());
        ssValues.set(4, spd16.getText().toString().trim());
        ssValues.set(5, spd20.getText().toString().trim());
        ssValues.set(6, spd24.getText().toString().trim());
        ssValues.set(7, spd30.getText().toString().trim());
        ssValues.set(8, spd40.getText().toString().trim());
        ssValues.set(9, spd50.getText().toString().trim());
        ssValues.set(10, spd60.getText().toString().trim());
        ssValues.set(11, spd80.getText().toString().trim());
        ssValues.set(12, spd10.getText().toString().trim());
        ssValues.set(13, spd120.getText().toString().trim());
        ssValues.set(14, spd14.getText().toString().trim());
        ssValues.set(15, spd18.getText().toString().trim());
        ssValues.set(16, spd22.getText().toString().trim());
        ssValues.set(17, spd26.getText().toString().trim());
        ssValues.set(18, spd300.getText().toString().trim());
    }

	/**
	 * Reads keys TT0 to TT18, YY0 to YY18 and SS0 to SS18 plus the header keys. A missing key
	 * gives empty text, or theme 0, so a first run shows blank fields.
	 */
	private void loadPrefs() {
		prefs = getSharedPreferences(getResources().getString(R.string.Pref_FileName), MODE_PRIVATE);
		if (prefs == null)
            return;
        prefColor = prefs.getInt(getResources().getString(R.string.PrefColor), 0);

        // The lists are rebuilt first so that set(i) below has all 19 slots.
        resetLists();
        String key;
        for (int i=0; i<19; i++) {
            key = String.format("TT%d", i);
            ttValues.set(i, prefs.getString(key, ""));
            key = String.format("YY%d", i);
            yyValues.set(i, prefs.getString(key, ""));
            key = String.format("SS%d", i);
            ssValues.set(i, prefs.getString(key, ""));
        }
        mmsTime.setText(prefs.getString("MSR_TIME", ""));
        mssHHHH.setText(prefs.getString("MSR_HHHH", ""));
        mssPPP.setText(prefs.getString("MSR_PPP", ""));
        mssTTT.setText(prefs.getString("MSR_TTT", ""));
        hsta.setText(prefs.getString("FP_H", ""));
    }
	
	/**
	 * Writes the theme, four header views and the three lists under the keys that loadPrefs reads.
	 */
	private void savePrefs() {
        prefs = getSharedPreferences(getResources().getString(R.string.Pref_FileName), MODE_PRIVATE);
        if (prefs == null)
            return;

        // commit is called after every put; each call writes synchronously on this thread.
        SharedPreferences.Editor editor = prefs.edit();
        String key;
        editor.putInt(getResources().getString(R.string.PrefColor), prefColor);
        editor.commit();
        editor.putString("MSR_TIME", mmsTime.getText().toString().trim());
        editor.commit();
        editor.putString("MSR_HHHH", mssHHHH.getText().toString().trim());
        editor.commit();
        editor.putString("MSR_PPP", mssPPP.getText().toString().trim());
        editor.commit();
        editor.putString("MSR_TTT", mssTTT.getText().toString().trim());
        editor.commit();
        for (int i=0; i<19; i++) {
            key = String.format("TT%d", i);
            editor.putString(key, ttValues.get(i));
            editor.commit();
            key = String.format("YY%d", i);
            editor.putString(key, yyValues.get(i));
            editor.commit();
            key = String.format("SS%d", i);
            editor.putString(key, ssValues.get(i));
            editor.commit();
        }
	}

    /**
     * Theme 0 gives translucent backgrounds and blue field text; theme 1 gives transparent page
     * backgrounds and black field text. Any other value only sets the status text red. Every view
     * must already be found, which is why onCreate calls this last.
     */
    void applyTheme(int theme) {
        state.setTextColor(Color.RED);
        if (theme==0) {
            // General background
            mainLayout.setBackgroundColor(Color.argb(120, 180, 180, 120));
            post.setBackgroundColor(Color.argb(120, 180, 180, 120));
            msr.setBackgroundColor(Color.argb(120, 180, 180, 120));
            hp.setBackgroundColor(Color.argb(120, 230, 230, 230));
            grp.setBackgroundColor(Color.argb(120, 230, 230, 230));
            mssHHHH.setBackgroundColor(Color.argb(120, 230, 230, 230));
            mssPPP.setBackgroundColor(Color.argb(120, 230, 230, 230));
            mssTTT.setBackgroundColor(Color.argb(120, 230, 230, 230));
            hsta.setBackgroundColor(Color.argb(120, 230, 230, 230));
            pressure.setBackgroundColor(Color.argb(120, 230, 230, 230));
            pascal.setBackgroundColor(Color.argb(120, 230, 230, 230));
            tsta.setBackgroundColor(Color.argb(120, 230, 230, 230));
            windMilsBdu.setBackgroundColor(Color.argb(120, 230, 230, 230));
            windMilsMdu.setBackgroundColor(Color.argb(120, 230, 230, 230));
            tmp02.setBackgroundColor(Color.argb(120, 230, 230, 230));
            tmp4.setBackgroundColor(Color.argb(120, 230, 230, 230));
            tmp8.setBackgroundColor(Color.argb(120, 230, 230, 230));
            tmp12.setBackgroundColor(Color.argb(120, 230, 230, 230));
            tmp16.setBackgroundColor(Color.argb(120, 230, 230, 230));
            tmp20.setBackgroundColor(Color.argb(120, 230, 230, 230));
            tmp24.setBackgroundColor(Color.argb(120, 230, 230, 230));
            tmp30.setBackgroundColor(Color.argb(120, 230, 230, 230));
            tmp40.setBackgroundColor(Color.argb(120, 230, 230, 230));
            tmp50.setBackgroundColor(Color.argb(120, 230, 230, 230));
            tmp60.setBackgroundColor(Color.argb(120, 230, 230, 230));
            tmp80.setBackgroundColor(Color.argb(120, 230, 230, 230));
            tmp10.setBackgroundColor(Color.argb(120, 230, 230, 230));
            tmp120.setBackgroundColor(Color.argb(120, 230, 230, 230));
            tmp14.setBackgroundColor(Color.argb(120, 230, 230, 230));
            tmp18.setBackgroundColor(Color.argb(120, 230, 230, 230));
            tmp22.setBackgroundColor(Color.argb(120, 230, 230, 230));
            tmp26.setBackgroundColor(Color.argb(120, 230, 230, 230));
            tmp300.setBackgroundColor(Color.argb(120, 230, 230, 230));
            grd02.setBackgroundColor(Color.argb(120, 230, 230, 230));
            grd4.setBackgroundColor(Color.argb(120, 230, 230, 230));
            grd8.setBackgroundColor(Color.argb(120, 230, 230, 230));
            grd12.setBackgroundColor(Color.argb(120, 230, 230, 230));
            grd16.setBackgroundColor(Color.argb(120, 230, 230, 230));
            grd20.setBackgroundColor(Color.argb(120, 230, 230, 230));
            grd24.setBackgroundColor(Color.argb(120, 230, 230, 230));
            grd30.setBackgroundColor(Color.argb(120, 230, 230, 230));
            grd40.setBackgroundColor(Color.argb(120, 230, 230, 230));
            grd50.setBackgroundColor(Color.argb(120, 230, 230, 230));
            grd60.setBackgroundColor(Color.argb(120, 230, 230, 230));
            grd80.setBackgroundColor(Color.argb(120, 230, 230, 230));
            grd10.setBackgroundColor(Color.argb(120, 230, 230, 230));
            grd120.setBackgroundColor(Color.argb(120, 230, 230, 230));
            grd14.setBackgroundColor(Color.argb(120, 230, 230, 230));
            grd18.setBackgroundColor(Color.argb(120, 230, 230, 230));
            grd22.setBackgroundColor(Color.argb(120, 230, 230, 230));
            grd26.setBackgroundColor(Color.argb(120, 230, 230, 230));
            grd300.setBackgroundColor(Color.argb(120, 230, 230, 230));
            spd02.setBackgroundColor(Color.argb(120, 230, 230, 230));
            spd4.setBackgroundColor(Color.argb(120, 230, 230, 230));
            spd8.setBackgroundColor(Color.argb(120, 230, 230, 230));
            spd12.setBackgroundColor(Color.argb(120, 230, 230, 230));
            spd16.setBackgroundColor(Color.argb(120, 230, 230, 230));
            spd20.setBackgroundColor(Color.argb(120, 230, 230, 230));
            spd24.setBackgroundColor(Color.argb(120, 230, 230, 230));
            spd30.setBackgroundColor(Color.argb(120, 230, 230, 230));
            spd40.setBackgroundColor(Color.argb(120, 230, 230, 230));
            spd50.setBackgroundColor(Color.argb(120, 230, 230, 230));
            spd60.setBackgroundColor(Color.argb(120, 230, 230, 230));
            spd80.setBackgroundColor(Color.argb(120, 230, 230, 230));
            spd10.setBackgroundColor(Color.argb(120, 230, 230, 230));
            spd120.setBackgroundColor(Color.argb(120, 230, 230, 230));
            spd14.setBackgroundColor(Color.argb(120, 230, 230, 230));
            spd18.setBackgroundColor(Color.argb(120, 230, 230, 230));
            spd22.setBackgroundColor(Color.argb(120, 230, 230, 230));
            spd26.setBackgroundColor(Color.argb(120, 230, 230, 230));
            spd300.setBackgroundColor(Color.argb(120, 230, 230, 230));
            hp.setTextColor(Color.BLUE);
            grp.setTextColor(Color.BLUE);
            mssHHHH.setTextColor(Color.BLUE);
            mssPPP.setTextColor(Color.BLUE);
            mssTTT.setTextColor(Color.BLUE);
            mmsTime.setTextColor(Color.BLUE);
            hsta.setTextColor(Color.BLUE);
            pressure.setTextColor(Color.BLUE);
            tsta.setTextColor(Color.BLUE);
            pascal.setTextColor(Color.BLUE);
            windMilsBdu.setTextColor(Color.BLUE);
            windMilsMdu.setTextColor(Color.BLUE);
            tmp02.setTextColor(Color.BLUE);
            tmp4.setTextColor(Color.BLUE);
            tmp8.setTextColor(Color.BLUE);
            tmp12.setTextColor(Color.BLUE);
            tmp16.setTextColor(Color.BLUE);
            tmp20.setTextColor(Color.BLUE);
            tmp24.setTextColor(Color.BLUE);
            tmp30.setTextColor(Color.BLUE);
            tmp40.setTextColor(Color.BLUE);
            tmp50.setTextColor(Color.BLUE);
            tmp60.setTextColor(Color.BLUE);
            tmp80.setTextColor(Color.BLUE);
            tmp10.setTextColor(Color.BLUE);
            tmp120.setTextColor(Color.BLUE);
            tmp14.setTextColor(Color.BLUE);
            tmp18.setTextColor(Color.BLUE);
            tmp22.setTextColor(Color.BLUE);
            tmp26.setTextColor(Color.BLUE);
            tmp300.setTextColor(Color.BLUE);
            grd02.setTextColor(Color.BLUE);
            grd4.setTextColor(Color.BLUE);
            grd8.setTextColor(Color.BLUE);
            grd12.setTextColor(Color.BLUE);
            grd16.setTextColor(Color.BLUE);
            grd20.setTextColor(Color.BLUE);
            grd24.setTextColor(Color.BLUE);
            grd30.setTextColor(Color.BLUE);
            grd40.setTextColor(Color.BLUE);
            grd50.setTextColor(Color.BLUE);
            grd60.setTextColor(Color.BLUE);
            grd80.setTextColor(Color.BLUE);
            grd10.setTextColor(Color.BLUE);
            grd120.setTextColor(Color.BLUE);
            grd14.setTextColor(Color.BLUE);
            grd18.setTextColor(Color.BLUE);
            grd22.setTextColor(Color.BLUE);
            grd26.setTextColor(Color.BLUE);
            grd300.setTextColor(Color.BLUE);
            spd02.setTextColor(Color.BLUE);
            spd4.setTextColor(Color.BLUE);
            spd8.setTextColor(Color.BLUE);
            spd12.setTextColor(Color.BLUE);
            spd16.setTextColor(Color.BLUE);
            spd20.setTextColor(Color.BLUE);
            spd24.setTextColor(Color.BLUE);
            spd30.setTextColor(Color.BLUE);
            spd40.setTextColor(Color.BLUE);
            spd50.setTextColor(Color.BLUE);
            spd60.setTextColor(Color.BLUE);
            spd80.setTextColor(Color.BLUE);
            spd10.setTextColor(Color.BLUE);
            spd120.setTextColor(Color.BLUE);
            spd14.setTextColor(Color.BLUE);
            spd18.setTextColor(Color.BLUE);
            spd22.setTextColor(Color.BLUE);
            spd26.setTextColor(Color.BLUE);
            spd300.setTextColor(Color.BLUE);
		}
        if (theme==1) {
            mainLayout.setBackgroundColor(Color.TRANSPARENT);
            post.setBackgroundColor(Color.TRANSPARENT);
            msr.setBackgroundColor(Color.TRANSPARENT);
            hp.setBackgroundColor(Color.rgb(240, 240, 240));
            grp.setBackgroundColor(Color.rgb(240, 240, 240));
            mssHHHH.setBackgroundColor(Color.rgb(240, 240, 240));
            mssPPP.setBackgroundColor(Color.rgb(240, 240, 240));
            mssTTT.setBackgroundColor(Color.rgb(240, 240, 240));
            hsta.setBackgroundColor(Color.rgb(240, 240, 240));
            pressure.setBackgroundColor(Color.rgb(240, 240, 240));
            pascal.setBackgroundColor(Color.rgb(240, 240, 240));
            pascal.setTextColor(Color.BLACK);
            windMilsBdu.setBackgroundColor(Color.rgb(240, 240, 240));
            windMilsMdu.setBackgroundColor(Color.rgb(240, 240, 240));
            windMilsBdu.setTextColor(Color.BLACK);
            windMilsMdu.setTextColor(Color.BLACK);
            tsta.setBackgroundColor(Color.rgb(240, 240, 240));
            hp.setTextColor(Color.BLACK);
            grp.setTextColor(Color.BLACK);
            mssHHHH.setTextColor(Color.BLACK);
            mssPPP.setTextColor(Color.BLACK);
            mssTTT.setTextColor(Color.BLACK);
            mmsTime.setTextColor(Color.BLACK);
            hsta.setTextColor(Color.BLACK);
            pressure.setTextColor(Color.BLACK);
            tsta.setTextColor(Color.BLACK);
            tmp02.setTextColor(Color.BLACK);
            tmp4.setTextColor(Color.BLACK);
            tmp8.setTextColor(Color.BLACK);
            tmp12.setTextColor(Color.BLACK);
            tmp16.setTextColor(Color.BLACK);
            tmp20.setTextColor(Color.BLACK);
            tmp24.setTextColor(Color.BLACK);
            tmp30.setTextColor(Color.BLACK);
            tmp40.setTextColor(Color.BLACK);
            tmp50.setTextColor(Color.BLACK);
            tmp60.setTextColor(Color.BLACK);
            tmp80.setTextColor(Color.BLACK);
            tmp10.setTextColor(Color.BLACK);
            tmp120.setTextColor(Color.BLACK);
            tmp14.setTextColor(Color.BLACK);
            tmp18.setTextColor(Color.BLACK);
            tmp22.setTextColor(Color.BLACK);
            tmp26.setTextColor(Color.BLACK);
            tmp300.setTextColor(Color.BLACK);
            grd02.setTextColor(Color.BLACK);
            grd4.setTextColor(Color.BLACK);
            grd8.setTextColor(Color.BLACK);
            grd12.setTextColor(Color.BLACK);
            grd16.setTextColor(Color.BLACK);
            grd20.setTextColor(Color.BLACK);
            grd24.setTextColor(Color.BLACK);
            grd30.setTextColor(Color.BLACK);
            grd40.setTextColor(Color.BLACK);
            grd50.setTextColor(Color.BLACK);
            grd60.setTextColor(Color.BLACK);
            grd80.setTextColor(Color.BLACK);
            grd10.setTextColor(Color.BLACK);
            grd120.setTextColor(Color.BLACK);
            grd14.setTextColor(Color.BLACK);
            grd18.setTextColor(Color.BLACK);
            grd22.setTextColor(Color.BLACK);
            grd26.setTextColor(Color.BLACK);
            grd300.setTextColor(Color.BLACK);
            spd02.setTextColor(Color.BLACK);
            spd4.setTextColor(Color.BLACK);
            spd8.setTextColor(Color.BLACK);
            spd12.setTextColor(Color.BLACK);
            spd16.setTextColor(Color.BLACK);
            spd20.setTextColor(Color.BLACK);
            spd24.setTextColor(Color.BLACK);
            spd30.setTextColor(Color.BLACK);
            spd40.setTextColor(Color.BLACK);
            spd50.setTextColor(Color.BLACK);
            spd60.setTextColor(Color.BLACK);
            spd80.setTextColor(Color.BLACK);
            spd10.setTextColor(Color.BLACK);
            spd120.setTextColor(Color.BLACK);
            spd14.setTextColor(Color.BLACK);
            spd18.setTextColor(Color.BLACK);
            spd22.setTextColor(Color.BLACK);
            spd26.setTextColor(Color.BLACK);
            spd300.setTextColor(Color.BLACK);
        }
    }

	/**
	 * Builds a bulletin from the surface page alone. If validateSurfaceInputs fails, its message
	 * stays on the surface page. Otherwise calculateFromSurface fills the codes and fields, and
	 * the bulletin page is shown.
	 */
	public void CalculateMSR(View v) {
        if (!validateSurfaceInputs())
            return;
        calculateFromSurface();
		flipper.setDisplayedChild(1);
	}
	/**
	 * Reworks the bulletin already typed in the level fields for this station. The page switches
	 * to the bulletin even when recalculateMsr stopped at its own check, which leaves NoData in
	 * state.
	 */
	public void UpdateMSR(View v) {
        if (!validateSurfaceInputs())
            return;
        recalculateMsr();
		flipper.setDisplayedChild(1);
	}
    /**
     * Empties the lists, header fields and status, then saves at once, so the stored bulletin is
     * cleared too. Surface page fields are not touched.
     */
    public void onClearMSR(View v) {
        for (int i=0; i<19; i++) {
            ttValues.set(i, "");
            yyValues.set(i, "");
            ssValues.set(i, "");
        }
        mssHHHH.setText("");
        mssPPP.setText("");
        mssTTT.setText("");
        mmsTime.setText("");
        state.setText("");
        showFieldValues();
        savePrefs();
    }
	/**
	 * Copies the typed level fields into the lists first, since savePrefs stores only the lists.
	 */
	public void onSaveMSR(View v) {
        readMsr();
        savePrefs();
	}

	/**
	 * Attached to pascal in Pa mode. It divides by 1.3332237 and truncates into pressure, so 1000
	 * gives 750 and 999.9 gives 749; text that does not parse is dropped.
	 */
	private class PascalToMmHgWatcher implements TextWatcher
    {
        private EditText et;

        public PascalToMmHgWatcher(EditText e) {
            et = e;
        }

        @Override
        public void afterTextChanged(Editable editable) {
            try {
                String mmHg;
                if (!editable.toString().isEmpty()) {
                    float Pa  = Float.parseFloat(editable.toString().trim());
                    int tmpMmHg = (int) (Pa/1.3332237f);
                    mmHg = String.format("%d",tmpMmHg);
                    pressure.setText(mmHg);
                } else {
                    pressure.setText("");
                }
            } catch (Exception ignored) {}
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    }
    /**
     * Attached to pressure in mmHg mode. It takes whole numbers only, multiplies by 1.3332237 and
     * writes two decimals padded to eight characters, so 750 gives "  999.92".
     */
    private class MmHgToPascalWatcher implements TextWatcher
    {
        private EditText tx;

        public MmHgToPascalWatcher(EditText t) {
            tx = t;
        }

        @Override
        public void afterTextChanged(Editable editable) {
            try {
                if (!editable.toString().isEmpty()) {
                    int val = Integer.parseInt(editable.toString().trim());
                    float tmpPa = val * 1.3332237f;
                    String pa = String.format("%8.2f", tmpPa);
                    pascal.setText(pa);
                } else {
                    pascal.setText("");
                }
            } catch (Exception ignored) {}
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    }

    /**
     * Order matters. interpolateProfile decodes the codes into absolute values. correctTemperature
     * needs the decoded ground value still in tempInterpol[0]. interpolateAngles then replaces the
     * ground and lowest three levels with the surface wind. computeWindComponents encodes again
     * before fillMsrResults shows the result. The surface fields must already be set by
     * validateSurfaceInputs, as UpdateMSR does.
     */
    void recalculateMsr() {
        // A missing required level stops here, before the profile arrays change.
        if (!validateMsrInputs()) {
            state.setText(getResources().getString(R.string.NoData));
            return;
        }
        interpolateProfile();
        correctTemperature();
        interpolateAngles();
        computeWindComponents();
        fillMsrResults();
    }

    /**
     * Parses the surface page into fields. At the first missing or out-of-range value it writes
     * the matching message, focuses that field and returns false. Values from a previous call
     * never survive, since everything is zeroed first.
     */
    boolean validateSurfaceInputs() {
        // Check surface data
        state.setText("");
        fallMode = fallDir = fallSpeed = wdGrd = windSpeed = hstation = tstation = pstation = 0;

        String str = hsta.getText().toString().trim();
        // An empty station height counts as 0 and is written back into the field.
        if (str.length() == 0) {
            hsta.setText("0");
            hstation = 0;
        } else
            hstation = Integer.parseInt(str);

        str = tsta.getText().toString().trim();
        if (str.length() == 0) {
            state.setText(getResources().getString(R.string.SelTmp));
            tsta.requestFocus();
            return false;
        } else
            tstation = Integer.parseInt(str);

        str = pressure.getText().toString().trim();
        if (str.length() == 0) {
            state.setText(getResources().getString(R.string.SelPress));
            pressure.requestFocus();
            return false;
        }
        pstation = Integer.parseInt(str);
        // Pressure must be whole mmHg from 500 to 850 inclusive; 499 or 851 gets the same message
        // as an empty field.
        if ( (pstation < 500) || (pstation > 850) ) {
            state.setText(getResources().getString(R.string.SelPress));
            pressure.requestFocus();
            return false;
        }

        // The mode follows the spinner position, not fallMode, which stays 0 in the wind branch
        // from the reset above.
        if ( mp.getSelectedItemPosition() == 0 ) { // Wind
            str = hp.getText().toString().trim();
            // The parse sits inside the condition: short-circuit evaluation skips it for empty
            // text, and wdGrd keeps the value when it passes. Directions over 360 are refused.
            if ( (str.length() == 0) || ((wdGrd = Integer.parseInt(str)) > 360) ) {
                state.setText(getResources().getString(R.string.SelWDir));
                hp.requestFocus();
                return false;
            }

            str = grp.getText().toString().trim();
            if (str.length() == 0) {
                state.setText(getResources().getString(R.string.SelWSpeed));
                grp.requestFocus();
                return false;
            } else
                windSpeed = Integer.parseInt(str);
            return true;
        } else { // Parachutist
            // In fall mode hp is read into fallDir and grp into fallSpeed, with no range check;
            // wdGrd and windSpeed stay 0.
            fallMode = 1;
            str = hp.getText().toString().trim();
            if (str.length() == 0) {
                state.setText(getResources().getString(R.string.SelFDir));
                hp.requestFocus();
                return false;
            } else
                fallDir = Integer.parseInt(str);

            str = grp.getText().toString().trim();
            if (str.length() == 0) {
                state.setText(getResources().getString(R.string.SelFDist));
                grp.requestFocus();
                return false;
            } else
                fallSpeed = Integer.parseInt(str);
            return true;
        }
    }

    /**
     * Copies the 19 level fields into ttCodes, yyCodes and ssCodes at indices 0 to 18. Levels
     * 02 through 80 are required, and an empty one returns false.
     */
    boolean validateMsrInputs() {
        mpHeight = 0;
        String ttText;
        String yyText;
        String ssText;
        // An empty header height means mpHeight 0, so the shift in interpolateProfile compares the
        // station height with 0.
        String str = mssHHHH.getText().toString().trim();
        if (str.length() == 0) {
            mpHeight = 0;
        } else
            mpHeight = Integer.parseInt(str);

        // Levels 02 to 80 need all three values. The first empty one returns false with the
        // earlier indices and mpHeight already overwritten.
        ttText = tmp02.getText().toString().trim(); // First level
        if (ttText.length() == 0)
            return false;
        else
            ttCodes[0] = Integer.parseInt(ttText);

        yyText = grd02.getText().toString().trim();
        if (yyText.length() == 0)
            return false;
        else
            yyCodes[0] = Integer.parseInt(yyText);

        ssText = spd02.getText().toString().trim();
        if (ssText.length() == 0)
            return false;
        else
            ssCodes[0] = Integer.parseInt(ssText);

        // 4
        ttText = tmp4.getText().toString().trim();
        if (ttText.length() == 0)
            return false;
        else
            ttCodes[1] = Integer.parseInt(ttText);
        yyText = grd4.getText().toString().trim();
        if (yyText.length() == 0)
            return false;
        else
            yyCodes[1] = Integer.parseInt(yyText);
        ssText = spd4.getText().toString().trim();
        if (ssText.length() == 0)
            return false;
        else
            ssCodes[1] = Integer.parseInt(ssText);

        // 8
        ttText = tmp8.getText().toString().trim();
        if (ttText.length() == 0)
            return false;
        else
            ttCodes[2] = Integer.parseInt(ttText);
        yyText = grd8.getText().toString().trim();
        if (yyText.length() == 0)
            return false;
        else
            yyCodes[2] = Integer.parseInt(yyText);
        ssText = spd8.getText().toString().trim();
        if (ssText.length() == 0)
            return false;
        else
            ssCodes[2] = Integer.parseInt(ssText);

        // 12
        ttText = tmp12.getText().toString().trim();
        if (ttText.length() == 0)
            return false;
        else
            ttCodes[3] = Integer.parseInt(ttText);
        yyText = grd12.getText().toString().trim();
        if (yyText.length() == 0)
            return false;
        else
            yyCodes[3] = Integer.parseInt(yyText);
        ssText = spd12.getText().toString().trim();
        if (ssText.length() == 0)
            return false;
        else
            ssCodes[3] = Integer.parseInt(ssText);

        // 16
        ttText = tmp16.getText().toString().trim();
        if (ttText.length() == 0)
            return false;
        else
            ttCodes[4] = Integer.parseInt(ttText);
        yyText = grd16.getText().toString().trim();
        if (yyText.length() == 0)
            return false;
        else
            yyCodes[4] = Integer.parseInt(yyText);
        ssText = spd16.getText().toString().trim();
        if (ssText.length() == 0)
            return false;
        else
            ssCodes[4] = Integer.parseInt(ssText);

        // 20
        ttText = tmp20.getText().toString().trim();
        if (ttText.length() == 0)
            return false;
        else
            ttCodes[5] = Integer.parseInt(ttText);
        yyText = grd20.getText().toString().trim();
        if (yyText.length() == 0)
            return false;
        else
            yyCodes[5] = Integer.parseInt(yyText);
        ssText = spd20.getText().toString().trim();
        if (ssText.length() == 0)
            return false;
        else
            ssCodes[5] = Integer.parseInt(ssText);

        // 24
        ttText = tmp24.getText().toString().trim();
        if (ttText.length() == 0)
            return false;
        else
            ttCodes[6] = Integer.parseInt(ttText);
        yyText = grd24.getText().toString().trim();
        if (yyText.length() == 0)
            return false;
        else
            yyCodes[6] = Integer.parseInt(yyText);
        ssText = spd24.getText().toString().trim();
        if (ssText.length() == 0)
            return false;
        else
            ssCodes[6] = Integer.parseInt(ssText);

        // 30
        ttText = tmp30.getText().toString().trim();
        if (ttText.length() == 0)
            return false;
        else
            ttCodes[7] = Integer.parseInt(ttText);
        yyText = grd30.getText().toString().trim();
        if (yyText.length() == 0)
            return false;
        else
            yyCodes[7] = Integer.parseInt(yyText);
        ssText = spd30.getText().toString().trim();
        if (ssText.length() == 0)
            return false;
        else
            ssCodes[7] = Integer.parseInt(ssText);

        // 40
        ttText = tmp40.getText().toString().trim();
        if (ttText.length() == 0)
            return false;
        else
            ttCodes[8] = Integer.parseInt(ttText);
        yyText = grd40.getText().toString().trim();
        if (yyText.length() == 0)
            return false;
        else
            yyCodes[8] = Integer.parseInt(yyText);
        ssText = spd40.getText().toString().trim();
        if (ssText.length() == 0)
            return false;
        else
            ssCodes[8] = Integer.parseInt(ssText);

        // 50
        ttText = tmp50.getText().toString().trim();
        if (ttText.length() == 0)
            return false;
        else
            ttCodes[9] = Integer.parseInt(ttText);
        yyText = grd50.getText().toString().trim();
        if (yyText.length() == 0)
            return false;
        else
            yyCodes[9] = Integer.parseInt(yyText);
        ssText = spd50.getText().toString().trim();
        if (ssText.length() == 0)
            return false;
        else
            ssCodes[9] = Integer.parseInt(ssText);

        // 60
        ttText = tmp60.getText().toString().trim();
        if (ttText.length() == 0)
            return false;
        else
            ttCodes[10] = Integer.parseInt(ttText);
        yyText = grd60.getText().toString().trim();
        if (yyText.length() == 0)
            return false;
        else
            yyCodes[10] = Integer.parseInt(yyText);
        ssText = spd60.getText().toString().trim();
        if (ssText.length() == 0)
            return false;
        else
            ssCodes[10] = Integer.parseInt(ssText);

        // 80
        ttText = tmp80.getText().toString().trim();
        if (ttText.length() == 0)
            return false;
        else
            ttCodes[11] = Integer.parseInt(ttText);
        yyText = grd80.getText().toString().trim();
        if (yyText.length() == 0)
            return false;
        else
            yyCodes[11] = Integer.parseInt(yyText);
        ssText = spd80.getText().toString().trim();
        if (ssText.length() == 0)
            return false;
        else
            ssCodes[11] = Integer.parseInt(ssText);

        // Upper levels: an empty field takes the value of the level below
        ttText = tmp80.getText().toString().trim();
        // These start as the level 80 values and become the fallback for the first empty upper
        // field.
        yyText = grd80.getText().toString().trim();
        ssText = spd80.getText().toString().trim();

        // 10
        str = tmp10.getText().toString().trim();
        // An empty field gets the fallback written into it. The next level rereads its fallback
        // from this field, so one value fills every empty level above it: tmp80 "12" with tmp10
        // and tmp120 empty sets both to 12.
        if (str.length() == 0)
            tmp10.setText(ttText);
        else
            ttText = str;
        ttCodes[12] = Integer.parseInt(ttText);
        ttText = tmp10.getText().toString().trim();
        str = grd10.getText().toString().trim();
        if (str.length() == 0)
            grd10.setText(yyText);
        else
            yyText = str;
        yyCodes[12] = Integer.parseInt(yyText);
        yyText = grd10.getText().toString().trim();
        str = spd10.getText().toString().trim();
        if (str.length() == 0)
            spd10.setText(ssText);
        else
            ssText = str;
        ssCodes[12] = Integer.parseInt(ssText);
        ssText = spd10.getText().toString().trim();

        // 120
        str = tmp120.getText().toString().trim();
        if (str.length() == 0)
            tmp120.setText(ttText);
        else
            ttText = str;
        ttCodes[13] = Integer.parseInt(ttText);
        ttText = tmp120.getText().toString().trim();
        str = grd120.getText().toString().trim();
        if (str.length() == 0)
            grd120.setText(yyText);
        else
            yyText = str;
        yyCodes[13] = Integer.parseInt(yyText);
        yyText = grd120.getText().toString().trim();
        str = spd120.getText().toString().trim();
        if (str.length() == 0)
            spd120.setText(ssText);
        else
            ssText = str;
        ssCodes[13] = Integer.parseInt(ssText);
        ssText = spd120.getText().toString().trim();

        // 14
        str = tmp14.getText().toString().trim();
        if (str.length() == 0)
            tmp14.setText(ttText);
        else
            ttText = str;
        ttCodes[14] = Integer.parseInt(ttText);
        ttText = tmp14.getText().toString().trim();
        str = grd14.getText().toString().trim();
        if (str.length() == 0)
            grd14.setText(yyText);
        else
            yyText = str;
        yyCodes[14] = Integer.parseInt(yyText);
        yyText = grd14.getText().toString().trim();
        str = spd14.getText().toString().trim();
        if (str.length() == 0)
            spd14.setText(ssText);
        else
            ssText = str;
        ssCodes[14] = Integer.parseInt(ssText);
        ssText = spd14.getText().toString().trim();

        // 18
        str = tmp18.getText().toString().trim();
        if (str.length() == 0)
            tmp18.setText(ttText);
        else
            ttText = str;
        ttCodes[15] = Integer.parseInt(ttText);
        ttText = tmp18.getText().toString().trim();
        str = grd18.getText().toString().trim();
        if (str.length() == 0)
            grd18.setText(yyText);
        else
            yyText = str;
        yyCodes[15] = Integer.parseInt(yyText);
        yyText = grd18.getText().toString().trim();
        str = spd18.getText().toString().trim();
        if (str.length() == 0)
            spd18.setText(ssText);
        else
            ssText = str;
        ssCodes[15] = Integer.parseInt(ssText);
        ssText = spd18.getText().toString().trim();

        // 22
        str = tmp22.getText().toString().trim();
        if (str.length() == 0)
            tmp22.setText(ttText);
        else
            ttText = str;
        ttCodes[16] = Integer.parseInt(ttText);
        ttText = tmp22.getText().toString().trim();
        str = grd22.getText().toString().trim();
        if (str.length() == 0)
            grd22.setText(yyText);
        else
            yyText = str;
        yyCodes[16] = Integer.parseInt(yyText);
        yyText = grd22.getText().toString().trim();
        str = spd22.getText().toString().trim();
        if (str.length() == 0)
            spd22.setText(ssText);
        else
            ssText = str;
        ssCodes[16] = Integer.parseInt(ssText);
        ssText = spd22.getText().toString().trim();

        // 26
        str = tmp26.getText().toString().trim();
        if (str.length() == 0)
            tmp26.setText(ttText);
        else
            ttText = str;
        ttCodes[17] = Integer.parseInt(ttText);
        ttText = tmp26.getText().toString().trim();
        str = grd26.getText().toString().trim();
        if (str.length() == 0)
            grd26.setText(yyText);
        else
            yyText = str;
        yyCodes[17] = Integer.parseInt(yyText);
        yyText = grd26.getText().toString().trim();
        str = spd26.getText().toString().trim();
        if (str.length() == 0)
            spd26.setText(ssText);
        else
            ssText = str;
        ssCodes[17] = Integer.parseInt(ssText);
        ssText = spd26.getText().toString().trim();

        // 300
        str = tmp300.getText().toString().trim();
        if (str.length() == 0)
            tmp300.setText(ttText);
        else
            ttText = str;
        // The top level has nothing above it, so its field is not reread.
        ttCodes[18] = Integer.parseInt(ttText);
        str = grd300.getText().toString().trim();
        if (str.length() == 0)
            grd300.setText(yyText);
        else
            yyText = str;
        yyCodes[18] = Integer.parseInt(yyText);
        str = spd300.getText().toString().trim();
        if (str.length() == 0)
            spd300.setText(ssText);
        else
            ssText = str;
        ssCodes[18] = Integer.parseInt(ssText);
        return true;
    }

    /**
     * Shows the current codes on the bulletin page and copies them into the lists.
     */
    void fillMsrResults()
    {
        // Get current time
        Time curTime;
        int hours, minutes, date;
        curTime = new Time (Time.getCurrentTimezone());
        curTime.setToNow();
        date = curTime.monthDay;
        hours = curTime.hour;
        // The time stamp is day of month, hour and tens of minutes: the 5th at 14:37 gives
        // "05143".
        minutes = curTime.minute/10;
        mmsTime.setText(String.format("%02d%02d%01d",date,hours,minutes));

        // The header height becomes the station height, so a second update finds no height gap and
        // skips the shift.
        mssHHHH.setText(String.format("%04d",hstation));
        mssPPP.setText(String.format("%03d",pressureCode));
        mssTTT.setText(String.format("%02d",ttCodes[0]));
        // Field k takes code k+1 because index 0 of each code array is the ground, shown only
        // through mssTTT for temperature.
        for (int i=0; i<19; i++) {
            ttValues.set(i,String.format("%02d",ttCodes[i+1]));
            yyValues.set(i,String.format("%02d",yyCodes[i+1]));
            ssValues.set(i,String.format("%02d",ssCodes[i+1]));
        }
        
        showFieldValues();
	}

	/**
	 * Rebuilds the level temperatures for the gap between the station temperature and level 0 of
	 * the profile. interpolateProfile must run first, because tempInterpol[0] still holds that
	 * level-0 temperature here. Only levels 1 to 11 (100 m to 5500 m) are changed.
	 */
	void correctTemperature() {
        // mtx[dt][alt] multiplies |tmpK| to the power dt times height to the power alt; the zeros
        // leave out the higher mixed powers.
        double mtx[][] = new double[5][5];
        mtx[0] = new double[] {5.5657E-01, -2.3203E-03, 2.3503E-06, -7.8862E-10, 8.2716E-14};
        mtx[1] = new double[] {27.217E-02, -6.8239E-04, 2.8005E-07, -2.9589E-11, 0};
        mtx[2] = new double[] {8.3877E-02, -2.7314E-05, 1.1315E-09, 0, 0};
        mtx[3] = new double[] {-3.5243E-03, 5.0983E-07, 0, 0, 0};
        mtx[4] = new double[] {1.2068E-04, 0, 0, 0, 0};
        double temp[] = new double[12];
        // Difference between the station temperature, converted with 273, and the decoded ground
        // temperature. Its sign sets the sign of every correction below.
        double tmpK = tstation + 273 - tempInterpol[0];
        // The ground is replaced by the station temperature before the zero check, so it is set
        // even when no correction follows.
        tempInterpol[0] = tstation + 273.15;
        if (tmpK == 0) return; // No correction necessary
        // Up to 10 degrees the polynomial is evaluated once per level, at |tmpK| and
        // hgtLevels[nh], for levels 1 to 11.
        if (Math.abs(tmpK) <= 10) { // Deviation up to 10 degrees
            for (int nh=1; nh<12; nh++) {
                temp[nh] = 0;
                for (int alt=0; alt<5; alt++)
                    for (int dt=0; dt<5; dt++) {
                        temp[nh] += mtx[dt][alt]*Math.pow(Math.abs(tmpK),dt)*Math.pow(hgtLevels[nh],alt);
                    }
                // These two flips force each correction to share the sign of tmpK, whatever sign
                // the polynomial gave.
                if (temp[nh] > 0 && tmpK < 0) temp[nh] = -1*temp[nh];
                if (temp[nh] < 0 && tmpK > 0) temp[nh] = -1*temp[nh];
                tempInterpol[nh] = tempInterpol[nh]+temp[nh];
            }
        } else { // Summed in steps of 10 degrees
            // Beyond 10 degrees each level gets ns+1 passes. Pass 0 uses 10, and every later pass
            // uses the remainder |tmpK| minus 10 times ns; 14 gives one pass at 10 and one at 4.
            double floor = Math.floor(Math.abs(tmpK)/10);
            int ns = (int) floor;
            for (int nh=1; nh<12; nh++) {
                temp[nh] = 0;
                for (int nst = 0; nst < ns+1; nst++) {
                    double t = 10.0;
                    if (nst != 0) // Remainder above the full steps
                        t = Math.abs(tmpK)-floor*10;
                    for (int alt=0; alt<5; alt++)
                        for (int dt=0; dt<5; dt++) {
                            temp[nh] += mtx[dt][alt]*Math.pow(Math.abs(t),dt)*Math.pow(hgtLevels[nh],alt);
                        }
                }
                if (temp[nh] > 0 && tmpK < 0) temp[nh] = -1*temp[nh];
                if (temp[nh] < 0 && tmpK > 0) temp[nh] = -1*temp[nh];
                tempInterpol[nh] = tempInterpol[nh]+temp[nh];
            }
        }
	}

	/**
	 * Puts the surface wind into level 0 and redraws levels 1 to 3 (100, 300 and 600 m) between
	 * the surface and level 4 (1000 m). It must run after correctTemperature and before
	 * computeWindComponents.
	 */
	void interpolateAngles() {
        // Surface wind
        angInterpol[0] = wdGrd*0.017453292519943295; // Wind Dir, grad
        // Level 0 now holds the surface direction in radians and the surface speed. In fall mode
        // both are 0, since validateSurfaceInputs leaves wdGrd and windSpeed at 0.
        spdInterpol[0] = windSpeed;

        // Compute wind data below 700 m by linear interpolation to level 4
        if (Math.abs(angInterpol[4]-angInterpol[0]) > Math.PI) {
            // When the two directions are more than half a turn apart, 2π is added to the smaller
            // so the blend goes the short way round. 350 and 10 degrees become 6.109 and 6.458
            // rad, and level 3 at 600 m lands at 6.318, wrapped to about 2 degrees. angInterpol[4]
            // may stay above 2π, which cos and sin accept.
            if (angInterpol[4] > angInterpol[0])
                angInterpol[0] = angInterpol[0]+2*Math.PI;
            else angInterpol[4] = angInterpol[4]+2*Math.PI;
        }
        // Stops at the first height of 700 or more, so only levels 1 to 3 (100, 300 and 600 m)
        // change.
        for (int i=1; i<20; i++) {
            if (hgtLevels[i] >= 700) break;
            // Speed spreads over 700 m while angle spreads over the 1000 m to level 4. With a
            // surface speed of 2 and level 4 at 9, the 600 m level gets 8.
            spdInterpol[i] = spdInterpol[0] + ((spdInterpol[4]-spdInterpol[0])/700.0)*(hgtLevels[i]-hgtLevels[0]);
            // With no surface wind, the direction of level 4 is copied down.
            if (windSpeed == 0) angInterpol[i] = angInterpol[4];
            else {
                angInterpol[i] = angInterpol[0] + ((angInterpol[4]-angInterpol[0])/(hgtLevels[4]-hgtLevels[0]))*(hgtLevels[i]-hgtLevels[0]);
                // Wraps values pushed past a full turn by the adjustment above.
                if (angInterpol[i] > 2*Math.PI) angInterpol[i] = angInterpol[i]-2*Math.PI;
            }
        }
	}

    // Linear interpolation
    private double interpolate (double y0, double y1, double x0, double x1, double x) {
        // The three tests run in order, and a later match overrides an earlier one. With both ends
        // positive only the first fires, which is plain linear interpolation: y0 2 and y1 4 over x
        // 0 to 10 give 3 at x 5. Two negative ends reach only the third test, which is the same
        // formula.
        double y=0;
        if ((y0>=0) && (y1>=0)) y = (y1-y0)*(x-x0)/(x1-x0)+y0;
        if (y0*y1<=0) y = (Math.abs(y0)+Math.abs(y1))*((x-x0)/(x1-x0))+y0;
        if ((y0*y1>=0) && ((y0<0) || (y1<0))) y = y0+(y1-y0)*((x-x0)/(x1-x0));
        return y;
    }

    /**
     * Linear blend by fraction f: 0 gives a, 1 gives b, and values outside 0 to 1 extrapolate.
     */
    double lerp(double a, double b, double f) {
        return a+(b-a)*f;
    }

    /**
     * Builds a full bulletin from the surface page alone. Direction and speed at 24 working
     * heights come from fixed turn and growth tables. Temperature comes from the ground deviation
     * against a standard lapse. All three are reduced to the 20 bulletin levels and averaged from
     * the ground up, as in computeWindComponents.
     */
    private void calculateFromSurface() {
        // Working heights in metres. Indices 9 to 23 equal hgtLevels 5 to 19, which the reduction
        // below relies on.
        double levels[] = {0.0, 25.0, 75.0, 150.0, 300.0, 500.0, 700.0, 900.0, 1100.0, 1400.0, 1800.0, 2200.0, 2700.0,
                3500.0, 4500.0, 5500.0, 7000.0, 9000.0, 11000.0, 13000.0, 16000.0, 20000.0, 24000.0, 28000.0};
        // Turn of levels 1 to 14 from the surface direction, in sixtieths of a circle at 0.10472
        // rad each.
        double angleSteps[] = {0.2, 0.3, 1.4, 2.7, 3.0, 3.2, 3.4, 3.7, 4.4, 5.2, 5.5, 5.8, 6.2, 6.2};
        // Speed multiple of levels 1 to 14 over the surface speed.
        double speedFactors[] = {1.24, 1.4, 1.6, 2.1, 2.1, 2.15, 2.2, 2.3, 2.4, 2.5, 2.6, 2.6, 2.7, 2.9};
        // Row 0 is temperature in steps of 5; row 1 is the correction that goes with it.
        double virtualCorr[][] = {{-10.0, -5.0, 0.0, 5.0, 10.0, 15.0, 20.0, 25.0, 30.0, 35.0, 40.0, 45.0, 50.0},
                {0.1, 0.2, 0.3, 0.5, 0.6, 0.9, 1.3, 1.8, 2.4, 3.3, 4.4, 5.8, 7.4}};
        double angle[] = new double[24];
        double speed[] = new double[24];
        double temp[] = new double[24];
        double t0 = tstation;
        double dir;
        // Wind mode uses the wind as given. Fall mode turns the direction half a circle, so 30
        // degrees becomes 210. It takes fallWindSpeed when set, else fallSpeed over 18, so 90
        // gives 5.
        if (fallMode == 0) {
            dir = wdGrd*0.017453292519943295;
            speed[0] = windSpeed;
        } else {
            dir = fallDir*0.017453292519943295+Math.PI;
            if (dir >= 2*Math.PI) dir -= 2*Math.PI;
            if (fallWindSpeed > 0.0) speed[0] = fallWindSpeed;
            else speed[0] = fallSpeed/18.0;
        }
        angle[0] = dir;
        // A surface speed of 10 gives 12.4 at level 1 and 29 at level 14. Level 1 turns by 0.2
        // sixtieths, about 0.021 rad.
        for (int i=0; i<14; i++) {
            angle[i+1] = dir+angleSteps[i]*0.10472;
            speed[i+1] = speed[0]*speedFactors[i];
        }
        // Levels above 14 repeat level 14.
        for (int i=15; i<24; i++) {
            angle[i] = angle[14];
            speed[i] = speed[14];
        }

        // Virtual temperature correction
        double corr = tstation >= 50 ? 7.4 : 0.0;
        // Between -10 and 50 the correction is interpolated within its 5-degree step using
        // fraction 0.2*(t0-lower). 12 lies between 10 and 15 at fraction 0.4, giving 0.6 + 0.4*0.3
        // = 0.72. At 50 and above it is 7.4; at -10 and below, 0.
        if (tstation > -10 && tstation < 50) {
            for (int i=0; i<13; i++) {
                if (virtualCorr[0][i] < t0 && virtualCorr[0][i+1] >= t0) {
                    corr = lerp(virtualCorr[1][i], virtualCorr[1][i+1], 0.2*(t0-virtualCorr[0][i]));
                    break;
                }
            }
        }
        // In that example tv is 12 + 0.72 + 273.15 = 285.87 kelvin.
        double tv = t0+corr+273.15;
        // coef[tPow][hPow] multiplies dt to the power tPow times height to the power hPow, the
        // same layout as mtx in correctTemperature.
        double coef[][] = {{-0.19146, 0.00061898, -7.2126e-08, -3.691e-12, 3.9674e-16},
                {0.9554, -6.63e-05, 4.1027e-09, -4.3461e-13, 0.0}, {-0.0034173, 2.4886e-06, -2.7929e-10, 0.0, 0.0},
                {9.1662e-06, -4.439e-09, 0.0, 0.0, 0.0}, {-2.5093e-06, 0.0, 0.0, 0.0, 0.0}};
        // First column: height; first row: temperature deviation
        int corrTable[][] = {{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 20, 30, 40, 50},
                {200, 1, 2, 3, 4, 5, 6, 7, 8, 8, 9, 20, 29, 39, 49},
                {400, 1, 2, 3, 4, 5, 6, 6, 7, 8, 9, 19, 29, 38, 48},
                {800, 1, 2, 3, 4, 5, 6, 6, 7, 7, 8, 18, 28, 37, 46},
                {1200, 1, 2, 3, 4, 4, 5, 5, 6, 7, 8, 17, 26, 35, 44},
                {1600, 1, 2, 3, 3, 4, 4, 5, 6, 7, 7, 17, 25, 34, 42},
                {2000, 1, 2, 3, 3, 4, 4, 5, 6, 6, 7, 16, 24, 32, 40},
                {2400, 1, 2, 2, 3, 4, 4, 5, 5, 6, 7, 15, 23, 31, 38},
                {3000, 1, 2, 2, 3, 4, 4, 4, 5, 5, 6, 15, 22, 30, 37},
                {4000, 1, 2, 2, 3, 4, 4, 4, 4, 5, 6, 14, 20, 27, 34}};
        // Standard temperature of working levels 1 to 14: 288.9 less 6.328 per kilometre, so 1400
        // m gives about 280.04. Index 0 is not used.
        double stdTemp[] = new double[15];
        double addCorr[] = new double[15];
        for (int i=1; i<15; i++) {
            stdTemp[i] = 288.9-levels[i]*0.006328;
        }
        // The ground deviation from 288.9 picks the branch: 0 keeps the standard values, below 0
        // uses the table, and above 0 uses the polynomial. The example gives -3.03.
        double dt = tv-288.9;
        for (int i=1; i<15; i++) {
            if (dt == 0.0) {
                temp[i] = stdTemp[i];
            } else if (!(dt > 0.0)) {
                // Colder than standard: table lookup
                int col;
                // col ends between 2 and 13, at the first index whose preceding header is at least
                // |dt|. With 3.03 it stops at 5, because header 4 is the first at or above 3.03.
                for (col=2; col<corrTable[0].length-2 && !(Math.abs(dt) <= corrTable[0][col-1]); col++) {}
                double h = levels[i];
                int upper;
                int lower;
                // Between 200 and 4000 m, the rows around the height are found. Rows 1 to 9 cover
                // 200 to 4000, so the loop always breaks before upper reaches 10. Lower heights
                // use row 1 alone and higher ones row 9 alone.
                if (h > 200.0 && h <= 4000.0) {
                    upper = 2;
                    while (true) {
                        if (upper >= 10) {
                            lower = 1;
                            break;
                        }
                        lower = upper-1;
                        if (h > corrTable[lower][0] && h <= corrTable[upper][0]) {
                            break;
                        }
                        upper++;
                    }
                } else {
                    if (h > 4000.0) {
                        lower = 9;
                    } else {
                        lower = 1;
                    }
                    upper = lower;
                }
                // Each chosen row is interpolated across the two temperature columns, then the two
                // results across height. At 300 m, rows 1 (200) and 2 (400) are used and the
                // result lies halfway between.
                double corrLow = interpolate(corrTable[lower][col-1], corrTable[lower][col],
                        corrTable[0][col-1], corrTable[0][col], Math.abs(dt));
                double corrHigh = interpolate(corrTable[upper][col-1], corrTable[upper][col],
                        corrTable[0][col-1], corrTable[0][col], Math.abs(dt));
                if (lower != upper) {
                    corrLow = interpolate(corrLow, corrHigh, corrTable[lower][0], corrTable[upper][0], h);
                }
                // Colder air lowers the standard temperature by the table value.
                temp[i] = stdTemp[i]-corrLow;
            } else {
                // Warmer air adds the polynomial value. Since dt is positive here, the sign tests
                // below leave the correction positive.
                addCorr[i] = 0.0;
                for (int hPow=0; hPow<5; hPow++) {
                    for (int tPow=0; tPow<5; tPow++) {
                        addCorr[i] += coef[tPow][hPow]*Math.pow(dt, tPow)*Math.pow(levels[i], hPow);
                    }
                }
                if (addCorr[i] > 0.0 && dt < 0.0) addCorr[i] = addCorr[i]*-1.0;
                if (addCorr[i] < 0.0 && dt > 0.0) addCorr[i] = addCorr[i]*-1.0;
                temp[i] = stdTemp[i]+addCorr[i];
            }
        }
        // The ground takes the corrected temperature itself, and levels above 14 repeat level 14.
        temp[0] = tv;
        for (int i=15; i<24; i++) {
            temp[i] = temp[14];
        }
        // Rounded copies in whole kelvin, whole sixtieths of a circle with 60 wrapped to 0, and
        // whole speed units. The reduction below works from the unrounded temp, angle and speed.
        for (int i=0; i<24; i++) {
            tempInterpol[i] = (int) (temp[i]+0.5);
            double a = (int) (angle[i]*RadToMil+0.5);
            angInterpol[i] = a;
            if (a >= 60.0) angInterpol[i] = a-60.0;
            spdInterpol[i] = (int) (speed[i]+0.5);
        }

        // Reduce to the 20 bulletin levels
        double t20[] = new double[20];
        double a20[] = new double[20];
        double s20[] = new double[20];
        double ux[] = new double[20];
        double uy[] = new double[20];
        double tempDiff[] = new double[20];
        double vx[] = new double[20];
        double vy[] = new double[20];
        double spd[] = new double[20];
        double ac[] = new double[20];
        double ad[] = new double[20];
        double alpha[] = new double[20];
        double tempMean[] = new double[20];
        pressureCode = pstation-750;
        if (pressureCode < 0) pressureCode = Math.abs(pressureCode)+500;
        // Bulletin levels 1 to 3 take working heights 150, 300 and 700 m. Level 4 averages the 900
        // and 1100 m temperatures, takes the 900 m angle and averages the 700 and 900 m speeds.
        // Working levels 9 to 23 fill levels 5 to 19.
        t20[0] = temp[0];
        a20[0] = angle[0];
        s20[0] = speed[0];
        t20[1] = temp[3];
        a20[1] = angle[3];
        s20[1] = speed[3];
        t20[2] = temp[4];
        a20[2] = angle[4];
        s20[2] = speed[4];
        t20[3] = temp[6];
        a20[3] = angle[6];
        s20[3] = speed[6];
        t20[4] = (temp[7]+temp[8])*0.5;
        a20[4] = angle[7];
        s20[4] = (speed[7]+speed[6])*0.5;
        int n = 5;
        for (int i=9; i<24; i++) {
            t20[n] = temp[i];
            a20[n] = angle[i];
            s20[n] = speed[i];
            n++;
        }
        // Only levels 1 to 9 are averaged, and levels 10 to 19 repeat level 9. At level 1 the
        // ground weight is 0, so the code is the level-1 deviation itself.
        tempMean[0] = t20[0];
        for (int i=1; i<10; i++) {
            double h = hgtLevels[i];
            // Same three-part standard profile as interpolateProfile. Levels 1 to 9 reach only
            // 4500 m, so only the first branch applies here.
            if (h <= 9300.0) {
                tempDiff[i] = t20[i]-288.9+h*0.006328;
            } else if (h >= 12000.0) {
                tempDiff[i] = t20[i]-221.5;
            } else {
                tempDiff[i] = t20[i]-288.9+h*0.006328-(h-9300.0)*1.172e-06*(h-9300.0);
            }
            tempMean[i] = tempDiff[i]*(preLevels[i]-preLevels[i-1])/preLevels[i]+tempMean[i-1]*preLevels[i-1]/preLevels[i];
            ttCodes[i] = (int) (tempMean[i]+0.5);
            // Negative means are coded as 50 plus the magnitude, so -3 becomes 53.
            if (ttCodes[i] < 0) ttCodes[i] = Math.abs(ttCodes[i])+50;
        }
        for (int i=10; i<20; i++) {
            ttCodes[i] = ttCodes[9];
        }
        // The ground code is dt truncated: -3.03 gives -3, coded as 53.
        ttCodes[0] = (int) dt;
        if (ttCodes[0] < 0) ttCodes[0] = Math.abs(ttCodes[0])+50;

        // Winds are split into components with a minus sign, averaged with the same preLevels
        // weights and turned back into speed and angle. The angle is rounded to sixtieths, with 60
        // wrapped to 0. Index 0 of ssCodes and yyCodes is not written.
        vx[0] = ux[0] = -s20[0]*Math.cos(a20[0]);
        vy[0] = uy[0] = -s20[0]*Math.sin(a20[0]);
        for (int i=1; i<20; i++) {
            ux[i] = -s20[i]*Math.cos(a20[i]);
            uy[i] = -s20[i]*Math.sin(a20[i]);
            vx[i] = ux[i]*(preLevels[i]-preLevels[i-1])/preLevels[i]+vx[i-1]*preLevels[i-1]/preLevels[i];
            vy[i] = uy[i]*(preLevels[i]-preLevels[i-1])/preLevels[i]+vy[i-1]*preLevels[i-1]/preLevels[i];
            spd[i] = Math.sqrt(vx[i]*vx[i]+vy[i]*vy[i]);
            ssCodes[i] = (int) (spd[i]+0.5);
            if (spd[i] == 0.0) {
                alpha[i] = 0.0;
            } else {
                ac[i] = Math.abs(vx[i]/spd[i]);
                ad[i] = Math.acos(ac[i]);
                if (vx[i] < 0.0 && vy[i] <= 0.0) alpha[i] = ad[i];
                if (vx[i] >= 0.0 && vy[i] < 0.0) alpha[i] = Math.PI-ad[i];
                if (vx[i] <= 0.0 && vy[i] > 0.0) alpha[i] = 2*Math.PI-ad[i];
                if (vx[i] > 0.0 && vy[i] >= 0.0) alpha[i] = ad[i]+Math.PI;
                if (alpha[i] > 2*Math.PI) alpha[i] = alpha[i]-2*Math.PI;
            }
            yyCodes[i] = (int) (alpha[i]*RadToMil+0.5);
            if (yyCodes[i] >= 60) yyCodes[i] = yyCodes[i]-60;
        }
        // Shows the result and fills the lists, as the update path does.
        fillMsrResults();
    }

    /**
     * Turns the entered bulletin (ttCodes, yyCodes and ssCodes, filled by validateMsrInputs)
     * back into absolute temperatures and wind for each level. It then moves the profile by the
     * height gap between the station and the bulletin. It always returns true.
     */
    boolean interpolateProfile() {
        double hpDelta[] = new double[20]; // Temperature deviations, reused as a temporary array

        // Clears all 24 slots so no value from calculateFromSurface or an earlier update carries
        // over.
        for (int i=0; i<24; i++) {
            tempInterpol[i] = 0;
            angInterpol[i] = 0;
            spdInterpol[i] = 0;
        }
        // Temperature offset
        if (tstation >= 15) tempInterpol[0] = tstation-15;
        // With the line above and the one below, tempInterpol[0] becomes tstation minus 15 in
        // every case: 20 gives 5, 10 gives -5 and -3 gives -18.
        if ( (tstation >=0) && (tstation<15) ) tempInterpol[0] = -(15-tstation);
        if (tstation < 0) tempInterpol[0] = -(Math.abs(tstation)+15);

        // Decode TT estimates
        for (int i=1; i<20; i++) {
            // Level i decodes field i-1. Codes below 50 are positive deviations, and a code of 50
            // or more comes out as 50 minus the code, so 55 gives -5. This is the inverse of the
            // encoding in computeWindComponents.
            if (ttCodes[i-1] < 50) tempInterpol[i] = ttCodes[i-1];
            else if ((int) Math.abs(Math.abs(tempInterpol[i])-ttCodes[i-1]) <= 25)
                tempInterpol[i] = -ttCodes[i-1];
            else tempInterpol[i] = 50-ttCodes[i-1];
        }

        // Layer deviations from the mean ones
        hpDelta[0] = tempInterpol[0];
        // Undoes the running mean: the layer value is (mean_i*P_i - mean_i-1*P_i-1)/(P_i - P_i-1).
        // Means 2 at 200 and 3 at 400 give a layer of 4. Level 1 keeps its own value because
        // preLevels[0] is 0.
        for (int i=1; i<20; i++) {
            hpDelta[i] = (tempInterpol[i]*preLevels[i]-tempInterpol[i-1]*preLevels[i-1])/(preLevels[i]-preLevels[i-1]);
        }
        // Absolute temperature
        for (int i=0; i<20; i++) {
            // Adds the standard profile to each deviation. 1000 m gives 282.572 plus its
            // deviation, and the branches agree at 9300 and at 12000 m, where both give 221.5.
            if (hgtLevels[i] <= 9300) {
                tempInterpol[i] = hpDelta[i]+288.9-hgtLevels[i]*0.006328;
            } else if (hgtLevels[i] >= 12000) {
                tempInterpol[i] = hpDelta[i]+221.5;
            } else tempInterpol[i] = hpDelta[i]+288.9-0.006328*hgtLevels[i]+(hgtLevels[i]-9300)*(hgtLevels[i]-9300)*1.172E-6;
        }

        // Convert to x,y wind components
        double wx[] = new double[20]; // Speed
        double wy[] = new double[20]; // Angle
        double ux[], uy[], vx[], vy[];
        ux = new double[20];
        uy = new double[20];
        // Speed and direction codes shift down one index like the temperatures. A direction code
        // becomes radians at 0.10472 per unit.
        for (int i=1; i<20; i++) {
            wx[i] = ssCodes[i-1];
            wy[i] = yyCodes[i-1] * 0.10472;
        }
        // The ground wind is taken as level 1 slowed by a factor of 1.5 and turned back one unit,
        // wrapped into 0 to 2π. Code 00 at level 1 gives 2π minus 0.10472.
        wx[0] = wx[1]/1.5;
        wy[0] = wy[1]-0.10472;
        if (wy[0] < 0) wy[0] = wy[0]+2*Math.PI;
        // Splits each wind with a minus sign: u = -s·cos a and v = -s·sin a.
        for (int i=0; i<20; i++) {
            ux[i] = -wx[i]*Math.cos(wy[i]);
            uy[i] = -wx[i]*Math.sin(wy[i]);
        }
        vx = new double[20];
        vy = new double[20];
        vx[0] = ux[0];
        vy[0] = uy[0];
        // Same inverse of the running mean as for temperature, applied to each component.
        for (int i=1; i<20; i++) {
            vx[i] = (ux[i]*preLevels[i]-ux[i-1]*preLevels[i-1])/(preLevels[i]-preLevels[i-1]);
            vy[i] = (uy[i]*preLevels[i]-uy[i-1]*preLevels[i-1])/(preLevels[i]-preLevels[i-1]);
        }

        // Shift the profile by the height difference between station and bulletin
        int dh = hstation-mpHeight;

        // Shifts only when the station and bulletin heights differ by 200 or more. With the
        // station lower, the lowest levels sample at or below zero. For dh -500, levels 0 to 2 do,
        // so first is 3, and they are extrapolated down from tempInterpol[first] at 6.328 per
        // kilometre.
        if (Math.abs(dh) >= 200 && hstation < mpHeight) {
            int first;
            for (first=0; first<20 && !(hgtLevels[first]+dh > 0); first++) {}
            for (int i=0; i<first; i++) {
                hpDelta[i] = tempInterpol[first]+(hgtLevels[first]-hgtLevels[i])*0.006328;
            }
            for (int i=first; i<20; i++) {
                int j;
                // j is the first level at or above the sampling height hgtLevels[i]+dh. An exact
                // hit copies it, otherwise the value is interpolated from j-1. With dh -500, level
                // 3 samples 100 m and copies level 1.
                for (j=0; j<20; j++) {
                    if (hgtLevels[j]-hgtLevels[i]-dh >= 0) break;
                }
                if (hgtLevels[j]-hgtLevels[i]-dh == 0) hpDelta[i] = tempInterpol[j];
                else hpDelta[i] = (tempInterpol[j]-tempInterpol[j-1])/(hgtLevels[j]-hgtLevels[j-1])
                        *(hgtLevels[i]+dh-hgtLevels[j-1])+tempInterpol[j-1];
            }
            // Copied back only after all levels are done, since the loop reads unshifted values.
            for (int i=0; i<20; i++) tempInterpol[i] = hpDelta[i];
        }
        // With the station higher, each level samples dh metres further up. Levels whose sampling
        // height would pass 28000 repeat the level below, so with dh 500 only level 19 repeats
        // level 18.
        if (Math.abs(dh) >= 200 && hstation > mpHeight) {
            for (int i=0; i<20; i++) {
                if (hgtLevels[19]-hgtLevels[i]-dh >= 0) {
                    int j;
                    for (j=0; j<20; j++) {
                        if (hgtLevels[j]-hgtLevels[i]-dh >= 0) break;
                    }
                    if (hgtLevels[j]-hgtLevels[i]-dh == 0) hpDelta[i] = tempInterpol[j];
                    else hpDelta[i] = (tempInterpol[j]-tempInterpol[j-1])/(hgtLevels[j]-hgtLevels[j-1])
                            *(hgtLevels[i]+dh-hgtLevels[j-1])+tempInterpol[j-1];
                } else hpDelta[i] = hpDelta[i-1];
            }
            for (int i=0; i<20; i++) tempInterpol[i] = hpDelta[i];
        }

        // Same shift for the wind
        double qx[], qy[];
        qx = new double[20];
        qy = new double[20];
        // Winds shift the same way. With the station lower, levels below first keep the zeros of
        // the new arrays, which means zero speed there.
        if (Math.abs(dh) >= 200 && hstation < mpHeight) {
            int first;
            for (first=0; first<20 && !(hgtLevels[first]+dh > 0); first++) {}
            for (int i=first; i<20; i++) {
                int j;
                for (j=0; j<20; j++) {
                    if (hgtLevels[j]-hgtLevels[i]-dh >= 0) break;
                }
                if (hgtLevels[j]-hgtLevels[i]-dh == 0) {
                    qx[i] = vx[j];
                    qy[i] = vy[j];
                } else {
                    qx[i] = (vx[j]-vx[j-1])/(hgtLevels[j]-hgtLevels[j-1])
                            *(hgtLevels[i]+dh-hgtLevels[j-1])+vx[j-1];
                    qy[i] = (vy[j]-vy[j-1])/(hgtLevels[j]-hgtLevels[j-1])
                            *(hgtLevels[i]+dh-hgtLevels[j-1])+vy[j-1];
                }
            }
        }
        if (Math.abs(dh) >= 200 && hstation > mpHeight) {
            for (int i=0; i<20; i++) {
                if (hgtLevels[19]-hgtLevels[i]-dh >= 0) {
                    int j;
                    for (j=0; j<20; j++) {
                        if (hgtLevels[j]-hgtLevels[i]-dh >= 0) break;
                    }
                    if (hgtLevels[j]-hgtLevels[i]-dh == 0) {
                        qx[i] = vx[j];
                        qy[i] = vy[j];
                    } else {
                        qx[i] = (vx[j]-vx[j-1])/(hgtLevels[j]-hgtLevels[j-1])
                                *(hgtLevels[i]+dh-hgtLevels[j-1])+vx[j-1];
                        qy[i] = (vy[j]-vy[j-1])/(hgtLevels[j]-hgtLevels[j-1])
                                *(hgtLevels[i]+dh-hgtLevels[j-1])+vy[j-1];
                    }
                } else {
                    qx[i] = qx[i-1];
                    qy[i] = qy[i-1];
                }
            }
        }
        // Under 200 m of difference the components pass through unchanged.
        if (Math.abs(dh) < 200) {
            for (int i=0; i<20; i++) {
                qx[i] = vx[i];
                qy[i] = vy[i];
            }
        }

        double ad, ac;
        // Back to speed and angle. The quadrant tests invert u = -s·cos a and v = -s·sin a, so
        // (-3, 0) gives speed 3 and angle 0, and (0, -3) gives angle π/2.
        for (int i=0; i<20; i++) {
            spdInterpol[i] = Math.sqrt(qx[i]*qx[i] + qy[i]*qy[i]);
            if (spdInterpol[i] == 0) angInterpol[i] = 0;
            else {
                ac = Math.abs(qx[i]/spdInterpol[i]);
                ad = Math.acos(ac);
                if (qx[i]<0 && qy[i] <= 0) angInterpol[i] = ad;
                if (qx[i]>=0 && qy[i] < 0) angInterpol[i] = Math.PI - ad;
                if (qx[i]<=0 && qy[i] > 0) angInterpol[i] = 2*Math.PI-ad;
                if (qx[i]>0 && qy[i] >= 0) angInterpol[i] = ad + Math.PI;
                if (angInterpol[i] > 2*Math.PI) angInterpol[i] = angInterpol[i]-2*Math.PI;
            }
        }
        // Same pressure coding as calculateFromSurface: 740 gives 510.
        pressureCode = pstation-750;
        if (pressureCode < 0) pressureCode = Math.abs(pressureCode)+500;
        // The value is fixed, and recalculateMsr does not read it.
        return true;
    }

    /**
     * Builds the TT, YY and SS outputs from the absolute profile in tempInterpol, angInterpol and
     * spdInterpol. Each value is a mean from the ground up to the level, weighted by the preLevels
     * spacing.
     */
    void computeWindComponents()
    {
        double ux[] = new double[20];
        double uy[] = new double[20];
        double tempDiff[] = new double[20];
        double vx[] = new double[20];
        double vy[] = new double[20];
        double speed[] = new double[20];
        double ac[] = new double[20];
        double ad[] = new double[20];
        double alpha[] = new double[20];
        double tempMean[] = new double[20];

        // Temperature deviation at the ground
        ttCodes[0] = (int) (tempInterpol[0]-288.9);
        // tempInterpol[0] is the station temperature in kelvin. It is truncated, and negative
        // values are coded as 50 plus the magnitude: 10 gives -5.75, then -5, then 55.
        if (ttCodes[0] < 0)  ttCodes[0] = Math.abs(ttCodes[0])+50;
	        
        // Mean temperature deviations
        for (int i=1; i<20; i++) {
            // Each level's deviation from the standard profile is folded into a mean weighted by
            // preLevels, with tempMean[0] left 0. Deviations 4 at level 1 and 2 at level 2 give
            // means 4 and 3.
            if (hgtLevels[i] <= 9300) tempDiff[i] = tempInterpol[i]-288.9+hgtLevels[i]*0.006328;
            else if ( hgtLevels[i] >= 12000) tempDiff[i] = tempInterpol[i]-221.5;
            else tempDiff[i] = tempInterpol[i]-288.9+0.006328*hgtLevels[i] - (hgtLevels[i]-9300)*1.172e-06*(hgtLevels[i]-9300);
            tempMean[i] = tempDiff[i]*(preLevels[i]-preLevels[i-1])/preLevels[i]+tempMean[i-1]*preLevels[i-1]/preLevels[i];
            // Adding 0.5 before truncation rounds positive values to the nearest whole but moves
            // negatives toward zero: -2.6 gives -2, then 52.
            ttCodes[i] = (int) (tempMean[i]+0.5);
            if (ttCodes[i] < 0) ttCodes[i] = Math.abs(ttCodes[i])+50;
        }
        // Mean winds
        for (int i=1; i<20; i++) {
            // Same component split, weights and quadrant inversion as in interpolateProfile. Index
            // 0 of ssCodes and yyCodes keeps what validateMsrInputs put there, and fillMsrResults
            // does not read it.
            ux[i] = -spdInterpol[i]*Math.cos(angInterpol[i]);
            uy[i] = -spdInterpol[i]*Math.sin(angInterpol[i]);
            vx[i] = ux[i]*(preLevels[i]-preLevels[i-1])/preLevels[i]+vx[i-1]*preLevels[i-1]/preLevels[i];
            vy[i] = uy[i]*(preLevels[i]-preLevels[i-1])/preLevels[i]+vy[i-1]*preLevels[i-1]/preLevels[i];
            speed[i] = Math.sqrt(vx[i]*vx[i]+vy[i]*vy[i]);
            ssCodes[i] = (int) (speed[i]+0.5);
            if (speed[i]==0) alpha[i]=0;
            else {
                ac[i] = Math.abs(vx[i]/speed[i]);
                ad[i] = Math.acos(ac[i]);
                if ( (vx[i]<0) && (vy[i]<=0) ) alpha[i] = ad[i];
                if ( (vx[i]>=0) && (vy[i]<0) ) alpha[i] = Math.PI-ad[i];
                if ( (vx[i]<=0) && (vy[i]>0) ) alpha[i] = 2*Math.PI-ad[i];
                if ( (vx[i]>0) && (vy[i]>=0) ) alpha[i] = ad[i]+Math.PI;
                if (alpha[i] > 2*Math.PI) alpha[i] = alpha[i]-2*Math.PI;
            }
            // 6.2 rad gives 59.2 and is stored as 59. 6.25 rad gives 59.7, rounds to 60 and is
            // stored as 0.
            yyCodes[i] = (int) (alpha[i]*RadToMil+0.5);
            if ( yyCodes[i] >= 60 ) yyCodes[i] = yyCodes[i]-60;
        }
    }
}
