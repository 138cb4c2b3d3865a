package caltaro.anote;

import android.app.ActionBar;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.util.ArrayList;
import app.adapter.ImageToast;
import app.adapter.ResultAdapter;
import offline.OfflineMapController;
import note.mapboxproxy.ProxyMapBox;
import maps.OfflineMapCache;

import trbw.common.DrawPlacePoints;
import trbw.common.FireReportSender;
import trbw.common.Utils;
import trbw.note152.R;

/**
 * Fire task screen built on a ViewFlipper. The activity itself is the click, touch, item, tab and
 * check listener for its views.
 */
@SuppressWarnings("deprecation")
public class MainTrgFire extends FragmentActivity implements View.OnTouchListener, AdapterView.OnItemSelectedListener,
	ActionBar.TabListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
	
	//для расчета при подготовке стрельбы
	Spinner fpSpinner, snarSpinner, vzrSpinner, zarSpinner,vsSpinner;

	CheckBox shockCheck;
	EditText amendmentValue1, amendmentValue2, amendmentValue3;
	int lastGoniometer = -1;
	
	String lastTrgText;
	Switch prepSwitch;
	int fireStep; // шаг ввода
	public int calcMode;
	TextView detailText, errorText;
	LinearLayout buttonLayout;
	LinearLayout mainLayout;
	boolean calcEnabled;
	LinearLayout extraPanel;
	TextView dalMinText,  dalText1, counterText;
	public TextView atlasInfoText;
	EditText angleA, angleB, angleC, distanceHField,  angleEdit, bearingEdit, 
		gInput;
	Spinner optionSpinner, knpSpinner, correctionPanelView; 
	Spinner correctionInfoView;
	Spinner distanceSpinner;
	Button knpSendButton;
	Button addCorrectionButton;
	ScrollView scrollView;
	DrawPlacePoints drawPoints;
	ProxyMapBox mapBoxFragment=null;
	/**
	 * Parallel coordinate lists. Only entry 0 is read here, and a 0 value counts as no position.
	 */
	public ArrayList <Float> fireLatitudes=null;
	public ArrayList <Float> fireLongitudes=null;
	ImageView  resultIcon,  pointPhotoImage, prepIconView;
	ImageButton deleteButton;

	public CheckBox   offlineDistCheck; 

	ActionBar actionBar;
	/**
	 * Page size handed to ResultAdapter.
	 */
	int pageSize = 25;
	ResultAdapter resultAdapter = null;
	/**
	 * Parallel correction lists: the name, value, unit and note of one correction share an index.
	 */
	ArrayList <String > corrNames  = null;
	ArrayList <String > corrValues = null;
	ArrayList <String > corrUnits  = null;
	ArrayList <String > corrNotes  = null;
	String  lastResult="";
	
	int  mapService;
	public int screenHeight, screenWidth;
	
	public int state = 0;
	public int fpDov;
	OfflineMapController atlasMap;

	boolean firstRun;
	ViewFlipper flipper;
	LayoutInflater inflater;
	ArrayList<String>pointNames=null;
	ArrayList<String>planNames=null;
	ArrayList<String>planCodes=null;
	
	ArrayList<String>distanceLabels=null;
	ArrayList<String>angleLabels=null;
	ArrayList<String>listU=null;
	ArrayList<Float>listFloatV=null;
	ArrayList<Integer>codeList=null;
	ArrayList<String>descriptions=null;
	ArrayList<String>radioFlags=null;
	ArrayList<String>radioIds=null;
	ArrayList<String>radioLabels=null;
	
	public String  depotCode, fileKey, fireText1,  fireText2, fireText6,  fireText5;
	Context appContext;
	public int currentPage;
	String addedFireText="";
	ArrayList<String> lastPrepText = new ArrayList<>();
	ArrayList<String> pendingList = new ArrayList<>();
	boolean isFlipped;
	boolean flagS;
	int correctionCount;
	String fpCategory;
	long lastClickTime ;
	
	@Override  // OnClickListener
	public void onClick(View v) {

		switch (v.getId()){
		case R.id.Pr1_img_Write:
		case R.id.Pr2_img_Write:
		case R.id.Pr3_img_Write:
		case R.id.Pr4_img_Write:
			String fpTmp="";
			String fpRest="";
			String title;
      
			// With "12" in angleEdit, the title is the Number string, then "12  ", then the
			// selected item of fpSpinner. An empty field puts "-  " in place of the number.
			title=appContext.getResources().getString(R.string.Number)+(!angleEdit.getText().toString().isEmpty()?
						  angleEdit.getText().toString()+"  ":"-  " )+fpSpinner.getSelectedItem().toString();
			
			// corrNames, corrValues, corrUnits and corrNotes are parallel lists read by the same
			// index. With no names, nothing is saved and no toast appears.
			if(corrNames==null || corrNames.isEmpty() )
				return;
			// Entry 0 becomes the main text without its note. Each later entry adds name, value,
			// unit and note, followed by a blank line, so fpRest stays empty when there is only
			// one entry.
			fpTmp = corrNames.get(0)+"\n"+corrValues.get(0)+"  "+corrUnits.get(0);
			 if(corrNames.size() > 1)
				 for(int i1=1; i1<corrNames.size();i1++){
					fpRest += corrNames.get(i1)+"\n"+corrValues.get(i1)+"\n"+corrUnits.get(i1)+
							"\n"+corrNotes.get(i1)+"\n\n";
				 }

			FireReportSender frpSender = new FireReportSender(MainTrgFire.this);
			frpSender.saveReport(fpTmp, title, snarSpinner.getSelectedItem().toString(), vzrSpinner.getSelectedItem().toString(),  fpRest);

			ImageToast infoToast = new ImageToast(appContext, (ViewGroup) findViewById(R.id.ImgToast),
					getResources().getString(R.string.DataSaved), 2);
			infoToast.showToast();
			break;
		// Hides the icon and shows the toast before saving. This report holds the status text and
		// lastResult rather than the correction lists.
		case R.id.fire_trg_img_Write:
			pointPhotoImage.setVisibility(View.INVISIBLE);
			ImageToast infoToast0 = new ImageToast(appContext, (ViewGroup) findViewById(R.id.ImgToast),
					getResources().getString(R.string.DataSaved), 2);
			infoToast0.showToast();
						  title=appContext.getResources().getString(R.string.Number)+(!angleEdit.getText().toString().isEmpty()?
						  angleEdit.getText().toString()+"  ":"-  " )+fpSpinner.getSelectedItem().toString();
			

					FireReportSender frpSender0 = new FireReportSender(MainTrgFire.this);
					frpSender0.saveReport(errorText.getText().toString(),  title, snarSpinner.getSelectedItem().toString(),
							vzrSpinner.getSelectedItem().toString(),  lastResult);
		    break;
			
		// Only the offline atlas layout sets this activity as the checkbox's click listener, so
		// this case runs only when MapsService is 4. That is also the only case that assigns
		// offlineDistCheck and prepIconView.
		case R.id.OffAtlasOnDist:
			if(offlineDistCheck.isChecked()){
				if( fireLatitudes!=null && !fireLatitudes.isEmpty()){
					prepIconView.setVisibility(View.VISIBLE);
					// A zero latitude or longitude in entry 0 counts as no position, so target
					// selection is skipped and only the icon is shown. fireLongitudes is read at
					// the same index and must be at least as long.
					if(fireLatitudes!=null && !fireLatitudes.isEmpty() && fireLatitudes.get(0)!=0
							&& fireLongitudes.get(0)!=0)
						atlasMap.beginTargetSelect(fireLatitudes.get(0), fireLongitudes.get(0), currentPage );
				}	
			}else {
				prepIconView.setVisibility(View.INVISIBLE);
				atlasMap.hideInfo();
			}
		
			break;
		// Falls through to default, which only breaks.
		case R.id.img_ShowPopr:
			showInfoDialog();
		default:
			break;
		}    
		
	}
	
	@Override
	@SuppressWarnings({  "unchecked", "rawtypes" })
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_trg_fire);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// Locked to portrait. The height-over-width checks below still pick the landscape widths
		// if the size read says otherwise.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setTitle(getString(R.string.lab_trg5));
		
		appContext = this;
		
		lastClickTime = System.currentTimeMillis();
		readScreenSize();
		// Only a positive AddedFire becomes text, e.g. 7 gives "7". Zero, negatives and a missing
		// extra leave addedFireText empty.
		int  mAFT=getIntent().getIntExtra("AddedFire",-1); //передаваемый номер добавляемой цели
		addedFireText = (mAFT>0? String.format("%d", mAFT) : "");
		lastTrgText ="";
		fpCategory ="";
		fireText6 = fireText5 = fileKey = depotCode  = fireText2 = fireText1 = "";
		firstRun = true;
		flagS = true;
		calcEnabled =  false;
		correctionCount = -1;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// MapsService is stored as a string. 3 selects the MapBox layout, 4 the offline atlas, and
		// any other number the Google map layout. A non-numeric value makes parseInt throw, so
		// onCreate fails.
		mapService = Integer.parseInt(prefs.getString("MapsService", "0"));
		flipper = (ViewFlipper)this.findViewById(R.id.trg_fire_flipper);
		inflater = ( LayoutInflater )this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Flipper children are added in a fixed order: 0 plan, 1 scheme, 2 the map chosen below, 3
		// pristrelka_dlnmr. setDisplayedChild(1) relies on this order.
		View plan = inflater.inflate(R.layout.trg_fire_plan, null);
        flipper.addView(plan);
        View scheme = inflater.inflate(R.layout.trg_fire, null);
        flipper.addView(scheme);
        View offlineAtlasView, googleMapView, mapBoxView, pristrelkaDlnmrView; 
        switch(mapService){
        default:
            googleMapView = inflater.inflate(R.layout.g_map_main, null);
            flipper.addView(googleMapView);
            counterText = (TextView)findViewById(R.id.map_lab);
            dalText1 = (TextView)findViewById(R.id.map_Dal1);
            dalMinText = (TextView)findViewById(R.id.map_DalMin);
            break;
        case 3:
            mapBoxView = inflater.inflate(R.layout.content_mapbox_2, null);
            flipper.addView(mapBoxView);
            atlasInfoText = (TextView)findViewById(R.id.mapMB2_lab);
            counterText = (TextView)findViewById(R.id.mapMB2_lab);
            dalText1 = (TextView)findViewById(R.id.mapMB2_Dal1);
            dalMinText = (TextView)findViewById(R.id.mapMB2_DalMin);
        	mapBoxFragment =  new ProxyMapBox(); 
        	FragmentManager fragmentManager = getSupportFragmentManager();
		   	FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        	fragmentTransaction.add(R.id.fr_MapBox2, mapBoxFragment);
        	// With the transaction on the back stack, Back first removes the map fragment before
        	// the activity closes.
        	fragmentTransaction.addToBackStack(null);
		   	fragmentTransaction.commit();
            break;
        case 4:
        	OfflineMapCache.getInstance().setCacheDir(new File(MainActivity.offlineMapsPath+"/OffLineMaps"));
            offlineAtlasView = inflater.inflate(R.layout.content_offline_atlas, null);
            flipper.addView(offlineAtlasView);
            dalText1 = (TextView)findViewById(R.id.OffAtlas_Dal1);
            dalMinText = (TextView)findViewById(R.id.OffAtlas_DalMin);
            atlasInfoText = (TextView)findViewById(R.id.OffAtlas_lab);
            
            // offlineDistCheck, deleteButton and prepIconView are only looked up here and stay
            // null under the other map services.
            offlineDistCheck = (CheckBox)findViewById(R.id.OffAtlasOnDist);
            offlineDistCheck.setOnClickListener(this);
            offlineDistCheck.setVisibility(View.VISIBLE);
            offlineDistCheck.setText(getResources().getString(R.string.OtklRazr));
        	offlineDistCheck.setBackgroundColor(Color.argb(200, 200, 200, 200));
        	deleteButton = (ImageButton)findViewById(R.id.OffAtlasBtDelete);
            deleteButton.setVisibility(View.INVISIBLE);
            
            prepIconView = (ImageView)findViewById(R.id.OffAtlas_TrgLoc);
        break;
        }
        pristrelkaDlnmrView = inflater.inflate(R.layout.pristrelka_dlnmr, null);
        flipper.addView(pristrelkaDlnmrView);

        // The flipper pages are part of the content view, so findViewById below reaches views
        // inside them.
        flipper.setDisplayedChild(1);
        // Replaces any counterText picked in the map switch; from here on it refers to the scheme
        // hint.
        counterText = (TextView)findViewById(R.id.trg_fire_hint);
        errorText = (TextView)findViewById(R.id.fire_trg_state);
      
        detailText = (TextView)findViewById(R.id.Main_trg_fire_state); 
		
		mainLayout = (LinearLayout)findViewById(R.id.trg_fire_main_layout);
					
		buttonLayout = (LinearLayout)findViewById(R.id.trg_fireLayoutImg);
        buttonLayout.setOnTouchListener(this);
        ImageView iViewToRight = (ImageView) findViewById(R.id.trg_fireImgToRght);
        iViewToRight.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
		        flipper.setInAnimation(AnimationUtils.loadAnimation(
		                appContext, R.anim.go_next_in));
		        flipper.setOutAnimation(AnimationUtils.loadAnimation(
		                appContext, R.anim.go_next_out));
		        flipper.showNext();
		        updateTitleForPage();
			}
        });
        
        ImageView iViewToLeft = (ImageView) findViewById(R.id.trg_fireimageImgToLeft);
        iViewToLeft.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
		        flipper.setInAnimation(AnimationUtils.loadAnimation(
		                appContext, R.anim.go_prev_in));
		        flipper.setOutAnimation(AnimationUtils.loadAnimation(
		                appContext, R.anim.go_prev_out));
		        flipper.showPrevious();
		        updateTitleForPage();
		
			}
   
        });
        
        scrollView = (ScrollView) findViewById(R.id.fire_trg_sw);
        angleA = (EditText)findViewById(R.id.fire_trg_X);
		angleB = (EditText)findViewById(R.id.fire_trg_NZ);
		angleC = (EditText)findViewById(R.id.fire_trg_Y);
        distanceHField = (EditText)findViewById(R.id.fire_trg_H);
        angleEdit = (EditText)findViewById(R.id.fire_trg_N);
        bearingEdit = (EditText)findViewById(R.id.fire_trg_F);
        gInput = (EditText)findViewById(R.id.fire_trg_G);
        knpSendButton = (Button)findViewById(R.id.fire_trg_pgz);
        addCorrectionButton = (Button)findViewById(R.id.fire_trg_BtCalculate);
        shockCheck = (CheckBox)findViewById(R.id.isShock);
        
	    initLists();	    
	    initCorrectionLists();
	    initSpinners();
        
        optionSpinner = (Spinner)findViewById(R.id.fire_trg_Selectpoint);
        knpSpinner = (Spinner)findViewById(R.id.fire_trg_SelectKNP);
        fpSpinner = (Spinner)findViewById(R.id.fire_fp);
        // appContext is this activity, so the cast hands selections to its own onItemSelected.
        fpSpinner.setOnItemSelectedListener((AdapterView.OnItemSelectedListener) appContext); 
        // Two controls share the row after 18 px of spacing. A 1080 px wide screen gives (1080 -
        // 18) / 2 = 531 px each.
        optionSpinner.getLayoutParams().width = (screenWidth - 5 - 5 - 8) / 2;
        knpSendButton.getLayoutParams().width = (screenWidth - 5 - 5 - 8) / 2;
        fpSpinner.getLayoutParams().width = (screenWidth - 5 - 5 - 8) / 2;        
        knpSpinner.getLayoutParams().width = (screenWidth - 5 - 5 - 8) / 2;

        loadPreferences(optionSpinner, knpSpinner);
        
        drawPoints = (DrawPlacePoints)findViewById(R.id.fire_trg_img);
(counterText).setText(getResources().getString(R.string.scheme));
		detailText.setText("");
		fireStep = 0;
		actionBar = getActionBar();
		// Tabs are built and then the bar is hidden at once. The tabs keep this activity as their
		// listener while hidden.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.GRAY));
		
		ActionBar.Tab tabN1 = actionBar.newTab();
		tabN1.setText(getResources().getString(R.string.ClearFireTask));
		tabN1.setTabListener(this);
		actionBar.addTab(tabN1);
		
		ActionBar.Tab tabN3 = actionBar.newTab();
		tabN3.setText(getResources().getString(R.string.PristrDalnmr));
		tabN3.setTabListener(this);
		actionBar.addTab(tabN3);
		
		ActionBar.Tab tabN6 = actionBar.newTab();
		tabN6.setText(getResources().getString(R.string.PristrSopr));
		tabN6.setTabListener(this);
		actionBar.addTab(tabN6);
		
		ActionBar.Tab tabN9 = actionBar.newTab();
		tabN9.setText(getResources().getString(R.string.PristrOtkl));
		tabN9.setTabListener(this);
		actionBar.addTab(tabN9);
		
		ActionBar.Tab tabN12 = actionBar.newTab();
		tabN12.setText(getResources().getString(R.string.PristrNZR));
		tabN12.setTabListener(this);
		actionBar.addTab(tabN12);
		actionBar.hide();
		counterText.setText(getResources().getString(R.string.Plan_Map));
		resultAdapter = new ResultAdapter(this, corrNames, corrValues, corrUnits,
				corrNotes, pageSize);
		// -1 is not a page index, so setPage(1) below starts from no current page.
		currentPage =-1;

		setPage(1);
		flipper.setDisplayedChild(1);
		ArrayAdapter<CharSequence> distanceAdapter = ArrayAdapter.createFromResource(this, R.array.HemiS, android.R.layout.simple_spinner_item);
		distanceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		distanceSpinner = (Spinner)findViewById(R.id.fire_trg_hemi2);
		distanceSpinner.setAdapter(distanceAdapter);
		distanceSpinner.setSelection(0);
		// distanceSpinner is visible only for calcMode 2 and above.
		if (calcMode  <2){
			distanceSpinner.setVisibility(View.GONE);
		}else{
			distanceSpinner.setVisibility(View.VISIBLE);
		}
	
		resultIcon = (ImageView)findViewById(R.id.img_ShowPopr);
		resultIcon.setOnClickListener(this);
		// 8 percent of width, e.g. 86 px on a 1080 px screen. It is used for both sides, so the
		// icon is square.
		resultIcon.getLayoutParams().width = (int) (screenWidth*0.08);
		resultIcon.getLayoutParams().height = (int) (screenWidth*0.08);
        resultIcon.setVisibility(View.INVISIBLE); 
        
		pointPhotoImage = (ImageView)findViewById(R.id.fire_trg_img_Write);
		pointPhotoImage.setOnClickListener(this);
		pointPhotoImage.getLayoutParams().width = (int) (screenWidth*0.08);
		pointPhotoImage.getLayoutParams().height = (int) (screenWidth*0.08);
        pointPhotoImage.setVisibility(View.INVISIBLE);
        
        addCorrectionButton.getLayoutParams().width =  (int) (screenWidth*0.5);
        getResources();
        // русская локаль системы
		if(Resources.getSystem().getConfiguration().locale.toString().substring(0, 2).equals("ru"))
        	isFlipped = true;
        
        snarSpinner.getLayoutParams().width = (int) (screenWidth*0.4);
        vzrSpinner.getLayoutParams().width = (int) (screenWidth*0.4);
        zarSpinner.getLayoutParams().width = (int) (screenWidth*0.4);
        vsSpinner.getLayoutParams().width = (int) (screenWidth*0.4);
        
        // Height over width is treated as portrait, giving the coordinate fields 30 percent of
        // width. Otherwise they get 20 percent.
        if (screenHeight>screenWidth){
            angleA.getLayoutParams().width = (int) (screenWidth*0.3);
            angleC.getLayoutParams().width = (int) (screenWidth*0.3);
            if(!MainActivity.largeScreen)
                addCorrectionButton.getLayoutParams().width = (int) (screenWidth*0.45);
        }else{
            angleA.getLayoutParams().width = (int) (screenWidth*0.2);
            angleC.getLayoutParams().width = (int) (screenWidth*0.2);
        }
        correctionPanelView = (Spinner)findViewById(R.id.btSendSms); //для выбора, кому отправлять данные
        correctionPanelView.setVisibility(View.GONE);
        // Entry 0 is the prompt. Each further entry joins a phone with the name at the same index
        // in subscriberNames, which must be at least as long.
        lastPrepText.add(getResources().getString(R.string.SendingData) );
        if(MainActivity.subscriberPhones!=null && !MainActivity.subscriberPhones.isEmpty()){
        	for(int i=0;i<MainActivity.subscriberPhones.size();i++){
        		lastPrepText.add(MainActivity.subscriberPhones.get(i)+ "  "+MainActivity.subscriberNames.get(i));
        	}
        }

        
        ArrayAdapter<CharSequence> listAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item,  lastPrepText);

        correctionPanelView.setAdapter(listAdapter);
        // A Spinner reports its initial selection once laid out, so onItemSelected also sees
        // position 0, the prompt.
        correctionPanelView.setOnItemSelectedListener(this);  
        
        extraPanel = (LinearLayout)findViewById(R.id.fire_trg_PntPrPopr);
        
        prepSwitch = (Switch)findViewById(R.id.fire_trg_FirePrepMode );
        prepSwitch.setTextOff(getResources().getText(R.string.FullFiringPreparation));
        prepSwitch.setTextOn(getResources().getText(R.string.TargetedAmendments));
        prepSwitch.setText("");
        prepSwitch.setTextColor(Color.WHITE);
        prepSwitch.setThumbDrawable(new ColorDrawable(Color.GRAY));
        prepSwitch.getLayoutParams().height = MainActivity.buttonHeight;
        prepSwitch.setOnCheckedChangeListener(this);
        prepSwitch.setChecked(false);
        extraPanel.setVisibility(View.GONE);
        amendmentValue1 = (EditText)findViewById(R.id.fire_trg_PD);
        amendmentValue2 = (EditText)findViewById(R.id.fire_trg_PN);
        if (screenHeight>screenWidth){
		if(!MainActivity.largeScreen)
	        prepSwitch.setTextSize(12);
        }
        String tt = getIntent().getStringExtra("TRG");
        // Index 0 of optionSpinner is the non-plan entry, so plan i sits at i + 1. If several
        // names match the target, the last match stays selected.
        if(planNames!=null && !planNames.isEmpty() && tt != null ){
        	for(int i=0; i< planNames.size(); i++){
        		if(planNames.get(i).equals(tt)){ 
        		clearCorrections();
        		optionSpinner.setSelection(i+1);
        		}
        	}
        } 
        if (getIntent().getBooleanExtra("NOT_PLAN_TRG", false)){
        	clearCorrections();
    		optionSpinner.setSelection(0);
        	try {
				Thread.sleep(250);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

        	String stringX = getIntent().getStringExtra("X");
        	if (stringX!=null)
        		angleA.setText(stringX);
        	angleB.setText(getIntent().getStringExtra("NZ"));
        	angleC.setText(getIntent().getStringExtra("Y"));
        	// Only 0 or 1 is applied. A missing HS extra reads as -1 and leaves selection 0.
        	if(getIntent().getIntExtra("HS", -1)>=0 && getIntent().getIntExtra("HS", -1)<=1){
        		distanceSpinner.setSelection(getIntent().getIntExtra("HS", -1));
        	}
        }
        
        // Watchers are attached after the intent values are filled in, so that text does not
        // trigger them.
        angleA.addTextChangedListener(new Utils.AutoAdvanceWatcher(angleA, angleB, 7));
        angleB.addTextChangedListener(new Utils.AutoAdvanceWatcher(angleB, angleC, 2));
        angleC.addTextChangedListener(new Utils.AutoAdvanceWatcher(angleC, distanceHField, 6));
        setCurrFireTrgData();
        applyColors();
        initGroupLists();
        
        // Runs on the main thread 1.5 s after onCreate. Nothing cancels it if the activity closes
        // first.
        Handler handler = new Handler();
	    handler.postDelayed(new Runnable() {
       @Override
       public void run() {
   			reloadSettings(MainTrgFire.this);
       }}, 1500);
     
		correctionInfoView = (Spinner)findViewById(R.id.btSendRadio); //для выбора, кому отправлять данные по радио
		correctionInfoView.setVisibility(View.GONE);
			
		// Entry 0 is the prompt. Station names follow in the key iteration order of radioStations.
		pendingList.clear();
		pendingList.add(getResources().getString(R.string.SendByRadio) );
		if(MainActivity.radioStationFound && MainActivity.radioStations!=null 
				&& !MainActivity.radioStations.isEmpty()){
			for(String sttt: MainActivity.radioStations.keySet()){
				pendingList.add(sttt);
			}
		}      
        ArrayAdapter<CharSequence> listRadioAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item,  pendingList);
        correctionInfoView.setAdapter(listRadioAdapter);
        correctionInfoView.setOnItemSelectedListener(this); 
        
	}



}
