/*
 * Screen that tabulates firing corrections over a run of distances from a firing position stored
 * in shared preferences. onCreate finds the views, then loadSettings reads the coordinate system,
 * ring type, colour mode and firing position data, disabling the calculate button when no position
 * is stored. After that, onCreate sets up the spinners, colours and a result adapter that shares
 * the three result lists. GRP_Calculate checks the spinner choices and text fields, builds one
 * FireCalculation per distance and appends to those lists a row holding either distance, range and
 * azimuth deviation or an error message. Choosing a shell in onItemSelected swaps the charge list
 * and presets or locks the fuze.
 */
package caltaro.anote;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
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

import app.adapter.CoordinateParser;
import trbw.common.SummaryListAdapter;
import trbw.note152.R;

public class GrpActivity extends Activity  implements AdapterView.OnItemSelectedListener  {

	Spinner   snarSpinner;
	Spinner   vzrSpinner;
	Spinner   zarSpinner;
	Spinner   vidSpinner;
	CheckBox  shockCheck;
	int stepValue;
    /**
     * Firing position from CoordinateParser, with fpZ taking its zone; all stay 0 when no position
     * is stored or parsing fails.
     */
    int fpX,fpY,fpZ;
    int targetAzimuth;   // полный азимут на цель
    int tzValue;    // значение ТЗ
    float   deviationValue;  // отклонение из настроек ОП
    int startValue;
    String  fpXText;
    String  fpNzText;
    String  fpYText;
    String  tzText;
    String otklVText;
    int    fpHemisphere;
    String msrPppText;
    String msrTttText;

    int colorMode;
    int coordSystem;
    /**
     * Set to 60 or 64 from the ring setting; the large-division field must be below it.
     */
    int milRange;
    ArrayList<String>  dataLines=null; // дальности
    ArrayList<String>  deltaDLines=null; // отклонения по дальности или сообщения об ошибках
    ArrayList<String>  deltaAzLines=null; // отклонения по азимуту
    // сохраненные значения TT, YY, SS
    ArrayList<String> ttValues = null;
    /**
     * These three lists get 19 entries each from loadSavedPoints and are passed to every
     * FireCalculation; they stay null when no firing position is stored.
     */
    ArrayList<String> yyValues = null;
    ArrayList<String> ssValues = null;

    LinearLayout mlLayout;
    TextView     ringLabel;
    TextView     fpLabel;
    TextView     ballLabel;

    EditText startInput;
	EditText stepInput;
	EditText bduInput;
	EditText mduInput;
    Button calculateButton;
	ListView resultList;
    /**
     * Caps the table; the loop in GRP_Calculate stops at the last index, so at most 99 rows are
     * filled.
     */
    final int maxRows = 100;
    SharedPreferences prefs = null;
    SummaryListAdapter resultAdapter = null;

    
    String[] chargeOptions = {"02", "04", "08", "12", "16", "20","24", "30", "40", "50", "60","80","10","12","14", "18", "22", "26", "30"};
    double[] distanceTable ={0, 200, 400, 800, 1200, 1600, 2000, 2400, 3000, 4000, 5000,6000,8000,10000,12000,14000,18000,22000,26000,30000};




	/**
	 * Only the shell spinner gets this activity as listener; the fuze, charge and mode spinners
	 * are read only when a calculation runs.
	 */
	private void initSpinners() {
        snarSpinner =  (Spinner) findViewById(R.id.grp_Sel_Snar);
        vzrSpinner =  (Spinner) findViewById(R.id.grp_Sel_Vzr);
        zarSpinner =  (Spinner) findViewById(R.id.grp_Sel_Zar);
        vidSpinner =  (Spinner) findViewById(R.id.grp_Sel_Vid);

        ArrayAdapter<CharSequence> snarAdapter = ArrayAdapter.createFromResource(this,
	          R.array.Snarad, android.R.layout.simple_spinner_item);
	    snarAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    snarSpinner.setAdapter(snarAdapter);	    
	    snarSpinner.setOnItemSelectedListener(this);

	    ArrayAdapter<CharSequence> vzrAdapter = ArrayAdapter.createFromResource(this,
	  	          R.array.Fuze, android.R.layout.simple_spinner_item);
	    vzrAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    vzrSpinner.setAdapter(vzrAdapter);

	    ArrayAdapter<CharSequence> zaradAdapter = ArrayAdapter.createFromResource(this,
		          R.array.Zarad, android.R.layout.simple_spinner_item);
	    zaradAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    zarSpinner.setAdapter(zaradAdapter);	

	    ArrayAdapter<CharSequence> vidAdapter = ArrayAdapter.createFromResource(this,
		          R.array.VidStrel, android.R.layout.simple_spinner_item);
	    vidAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    vidSpinner.setAdapter(vidAdapter);
	
	}

	/**
	 * Mode 0 tints the layout and input backgrounds and uses blue text, and mode 1 makes the
	 * layout transparent with black text. Any other mode returns before touching the inputs. The
	 * views found in onCreate must exist first.
	 */
	private void applyColorScheme(){
        int tcolor = Color.BLACK;
        switch (colorMode) {
        case 0:
            mlLayout.setBackgroundColor(Color.argb(120, 180,180, 120));  //  цвет фона
            startInput.setBackgroundColor(Color.argb(120, 230, 230, 230));
            stepInput.setBackgroundColor(Color.argb(120, 230, 230, 230));
            bduInput.setBackgroundColor(Color.argb(120, 230, 230, 230));
            mduInput.setBackgroundColor(Color.argb(120, 230, 230, 230));
            tcolor = Color.BLUE;
            break;
        case 1:
            	mlLayout.setBackgroundColor(Color.TRANSPARENT);
            break;
        default:
            return;
        }

        startInput.setTextColor(tcolor);
        stepInput.setTextColor(tcolor);
        bduInput.setTextColor(tcolor);
        mduInput.setTextColor(tcolor);
    }
    /*
     *  функция, срабатывает при нажатии на кнопку РАСЧЕТ
     */

    public void GRP_Calculate(View view) {    // расчет ГРП
    	// Clearing first removes old results even when a check below rejects the input; these are
    	// the same list objects the adapter holds, so they are cleared, not replaced.
    	dataLines.clear();
		deltaDLines.clear();
        deltaAzLines.clear();
		resultAdapter.notifyDataSetChanged();   // очистили лист вывода !!!
        hideKeyboard();
        // Index 0 is shown when no shell is chosen and index 1 when a fuze is missing; failed rows
        // later read index errorCode-1.
        String[] errorMessages = getResources().getStringArray(R.array.ErrRU); // русские тексты сообщений
        /// выбран снаряд ?
		if (snarSpinner.getSelectedItemPosition()==0)
		{		Toast.makeText(getApplicationContext(), errorMessages[0],
                    Toast.LENGTH_SHORT).show();
            return;
		}
		///  не забыли взрыватель?
		if ((snarSpinner.getSelectedItemPosition() !=9)&&(vzrSpinner.getSelectedItemPosition()==0))
		{		Toast.makeText(getApplicationContext(), errorMessages[1],
                Toast.LENGTH_SHORT).show();
            return;
		}
		if (zarSpinner.getSelectedItemPosition()==0)   /// выбрал заряд
		{		Toast.makeText(getApplicationContext(), getResources().getString(R.string.SelectCharge),
                Toast.LENGTH_SHORT).show();
            return;
		}

        // Non-numeric text makes parseInt throw; the catch below shows the exception text as a
        // toast.
        try{       // пытаемся выполнить расчет - могут быть исключения
		    int bdu,mdu;
		    if (bduInput.getText().toString().trim().length()==0)
               bdu=0;
          else{
              bdu=Integer.parseInt(bduInput.getText().toString().trim());
              if (bdu>=milRange)   // большие деления угломера вне допустимого диапазона
              {
                  bduInput.requestFocus();
                  Toast.makeText(getApplicationContext(),getResources().getString(R.string.SelectAzimut),Toast.LENGTH_SHORT).show();
                  return;
              }
              }
		    // Blank fields count as 0. Large and small divisions combine as bdu*100+mdu, e.g. 12
		    // and 50 give 1250.
		    if (mduInput.getText().toString().trim().length()==0)
				mdu=0;
			else 
				mdu=Integer.parseInt(mduInput.getText().toString().trim()); 
			// если в полях не осталось цифр (стерли их ?), то работаем со значением 0

			targetAzimuth=bdu*100+mdu;
			
			
			if (startInput.getText().toString().trim().length()==0)
					{
					startValue=0;
					startInput.setText("0");  // восстанавливаем цифру в случае пустого поля
					}
				else 
					startValue=Integer.parseInt(startInput.getText().toString().trim());
			// если в поле ввода не было цифр, принимаем 0, и восстанавливаем цифру на экране
			
			if (stepInput.getText().toString().trim().length()==0)
					{
					stepValue=200;
					stepInput.setText("200");
					}
				else 
					stepValue=Integer.parseInt(stepInput.getText().toString().trim());
			// если в поле ввода не было цифр, принимаем 200, и восстанавливаем цифру на экране

			calculateButton.setEnabled(false);  /// кнопка расчета недоступна на время расчета
			// Each pass builds a fresh FireCalculation, so no state carries over between
			// distances; only the distance changes, as start + step*i, e.g. start 1000 and step
			// 200 give 1600 m at i = 3.
			for(int i=0;i<maxRows;i++){          /// цикл расчета
			    FireCalculation fc = new FireCalculation(this,ttValues,yyValues,ssValues,msrPppText,msrTttText,tzText,otklVText);
			    fc.shellType=snarSpinner.getSelectedItemPosition();  // код выбранного снаряда
			    fc.fuzeType=vzrSpinner.getSelectedItemPosition();  // код выбранного взрывателя
			    fc.chargeType=zarSpinner.getSelectedItemPosition();  // код выбранного заряда
			    // Shells below 8 always use fire mode 1, and shells 8 and 9 take the mode spinner
			    // position; for higher positions fireMode is not set here.
			    if (snarSpinner.getSelectedItemPosition()<8)
			    	fc.fireMode=1;
			    else
				    if ((snarSpinner.getSelectedItemPosition()==8)||(snarSpinner.getSelectedItemPosition()==9))
				    	fc.fireMode=vidSpinner.getSelectedItemPosition();
			    fc.targetAzimuth=targetAzimuth;   //// полный азимут на цель

                fc.preparation=false;  /// в режиме расчета выставить отклонения по азимуту, дальности на цель равными 0!

                fc.fpX=fpX;
                    fc.fpY=fpY;
                    fc.fpZ=fpZ;

                fc.slopeAngle=0;    // угол наклона 0
			    fc.targetH=fc.fpH;    // превышение 0
		    	fc.shock=shockCheck.isChecked();   /// состояние флажка

                fc.activity=this;
			    fc.distance=startValue+stepValue*i;
			    if (i+1>=maxRows)   // последняя строка не рассчитывается
			    	break;

			   	// A zero return is success, and the row shows distance, deltaD, deltaAz and the
			   	// computed z. A non-zero return leaves errorCode set, and its message fills the
			   	// deltaD column.
			   	if (fc.calculate()==0)
			    		{
			    		String distanceLine="D:"+String.format("%d",fc.distance)+"м";
                            String deltaDLine = getResources().getString(R.string.deltaD) + String.format("%d", fc.deltaD) + "м";
                            String deltaAzLine = getResources().getString(R.string.deltaAz) + String.format("%d", fc.deltaAz) + "     " + String.format("Z:%d", fc.z);
			    			
			    			dataLines.add(distanceLine);
                            deltaDLines.add(deltaDLine);
                            deltaAzLines.add(deltaAzLine);

                            resultAdapter.notifyDataSetChanged();
						 }
			    else      ///   ошибочный выстрел, вывод сообщения
			    	{ 

			    		String distanceLine="D:"+String.format("%d",fc.distance)+"м";
			    		// errorCode counts from 1, so code 1 maps to array index 0.
			    		String deltaDLine=errorMessages[fc.errorCode-1];
			    		String deltaAzLine="";

			    		
			    		dataLines.add(distanceLine);
                        deltaDLines.add(deltaDLine);
                        deltaAzLines.add(deltaAzLine);
                        
                        resultAdapter.notifyDataSetChanged();
			    		if ((fc.errorCode==FireCalculation.ERR_BALLISTIC)||(fc.errorCode==FireCalculation.ERR_TOO_FAR)||(fc.errorCode==FireCalculation.ERR_METEO))  // расчет прекращается только при ошибках 5,3,4
			    			{
			    			break;
			    			}
		    		}
			} // for

			resultAdapter.notifyDataSetChanged();
			calculateButton.setEnabled(true);
        }
        catch (Exception e1) 
		 {
        		Toast.makeText(getApplicationContext(),e1.toString(),Toast.LENGTH_SHORT).show();
		 }
		
	}

    /**
     * Asks the input method manager to toggle the soft keyboard with HIDE_NOT_ALWAYS.
     */
    void hideKeyboard() {   // спрятать экранную клавиатуру
        View v = getCurrentFocus();
        if (v == null) {  v = new View(this);  }
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS,0);
    }

    /**
     * Must run before the SummaryListAdapter is built in onCreate, because the adapter is given
     * these list objects; a later call would create lists the adapter does not see.
     */
    void resetResultLists(){
        dataLines =new ArrayList<String>();  // дальности
        deltaDLines =new ArrayList<String>();// отклонения по дальности или сообщения об ошибках
        deltaAzLines =new ArrayList<String>();// отклонения по азимуту
        dataLines.clear();
        deltaDLines.clear();
        deltaAzLines.clear();
    }

    /**
     * Reads keys TT0..TT18, YY0..YY18 and SS0..SS18, defaulting each to an empty string, plus the
     * two MSR texts; prefs must already be set by loadSettings.
     */
    void loadSavedPoints()// считывание из хранилища 19 точек
    {
        ttValues = new ArrayList<String>();
        yyValues = new ArrayList<String>();
        ssValues = new ArrayList<String>();
        ttValues.clear();
        yyValues.clear();
        ssValues.clear();
        for (int ii=0;ii<19;ii++)
        {
            ttValues.add(ii, prefs.getString(String.format("TT%d", ii), ""));
            yyValues.add(ii, prefs.getString(String.format("YY%d", ii), ""));
            ssValues.add(ii, prefs.getString(String.format("SS%d", ii), ""));
        }
        msrTttText=prefs.getString("MSR_TTT","");
        msrPppText=prefs.getString("MSR_PPP","");
    }

    /**
     * ringLabel, fpLabel, ballLabel and calculateButton must already be found, because this method
     * writes to them.
     */
    void loadSettings(){    // загрузка настроек из SharedPreferences
        coordSystem=0;   // 0 - WGS, 1 - SK42,  2-UTM,
        String systemLabel="";
        prefs = getSharedPreferences(getResources().getString(R.string.Pref_FileName), MODE_PRIVATE);
        coordSystem = prefs.getInt("SysKrd", 0);
        if (coordSystem==0) systemLabel=getResources().getString(R.string.WGS84);
        if (coordSystem==1) systemLabel=getResources().getString(R.string.SK42_short);
        if (coordSystem==2) systemLabel=getResources().getString(R.string.UTM);
        int ringType=prefs.getInt(getResources().getString(R.string.PrefBDU), 0);

        // Ring type 1 selects the 6000 scale with milRange 60; any other stored value selects 64.
        if (ringType==1){ ringLabel.setText(systemLabel+"  "+getResources().getString(R.string.Mil6000)); milRange=60;}
        else {ringLabel.setText(systemLabel+"  "+getResources().getString(R.string.Mil6400)); milRange=64;}

        colorMode=prefs.getInt(getResources().getString(R.string.PrefColor), 0);

        tzValue=0;
        deviationValue = 0;
        tzValue = 15; ////  значение ТЗ по умолчанию
        fpX=0;
        fpY=0;
        fpZ=0;

        // A non-empty FP_X marks a saved firing position; only then are the point lists, the
        // ballistic texts and the coordinates loaded.
        if (prefs.getString("FP_X","").length()>0)
        {
            fpXText=prefs.getString("FP_X","");
            fpNzText=prefs.getString("FP_NZ","");
            fpYText=prefs.getString("FP_Y","");
            fpHemisphere=prefs.getInt("FP_Hemi", 0);
            fpLabel.setText(getResources().getString(R.string.FP_1)+": "+prefs.getString("FP_NAME",""));
            tzText=prefs.getString("FP_TZ","");
            otklVText=prefs.getString("FP_OTKLV","");
            ballLabel.setText(getResources().getString(R.string.TZar)+": "+tzText+"  "+getResources().getString(R.string.OtklV)+":"+otklVText);
            loadSavedPoints();
            CoordinateParser fpParser = new CoordinateParser(this, fpXText, fpNzText, fpYText, "");
            // If parsing fails, fpX, fpY and fpZ keep the 0 set above.
            if (fpParser.parse()){
                fpX=fpParser.x; fpY=fpParser.y; fpZ=fpParser.zone;
            }
            if (tzText.trim().length() > 0)
                tzValue = Integer.parseInt(tzText.trim());  // если в поле ввода не было цифр, принимаем 15

            if (otklVText.trim().length() > 0)
                 deviationValue = Float.parseFloat(otklVText.trim());

        }
        else   ///  данные ОП отсутствуют
        {
            // With no stored position, the calculate button is disabled and the saved-point lists
            // stay null.
            ballLabel.setText(getResources().getString(R.string.noFP_data));
            fpLabel.setText("");
            calculateButton.setEnabled(false);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grp);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);   // ориентация экрана всегда портретная
        
        setTitle(getString(R.string.lab_trg6));
        // Empty defaults keep these texts non-null when loadSettings finds no stored position.
        otklVText="";tzText="";fpYText="";fpNzText="";fpXText="";        
        mlLayout =(LinearLayout) findViewById(R.id.grp_ML);
        ringLabel =(TextView) findViewById(R.id.grp_ring);
        fpLabel =(TextView) findViewById(R.id.grp_FP);
        ballLabel =(TextView) findViewById(R.id.grp_Ball);

        startInput =(EditText) findViewById(R.id.grp_start);
        stepInput =(EditText) findViewById(R.id.grp_step);
	    bduInput =(EditText) findViewById(R.id.grp_bdu);
	    mduInput =(EditText) findViewById(R.id.grp_mdu);
        calculateButton =(Button) findViewById(R.id.grp_Calculate);
	    shockCheck =(CheckBox) findViewById(R.id.grp_isShock);



        // Order matters: the result lists exist before the adapter, the labels and button are
        // found before loadSettings, and the inputs are found before applyColorScheme.
        resultList = (ListView) findViewById(R.id.grp);
     	resetResultLists();    //  результаты расчетов
        loadSettings();        //  подгрузка вводимых настроечных данных
        initSpinners();        // включить спиннеры
        applyColorScheme();    // применить цветовую срему из параметров
        // The adapter shares dataLines, deltaDLines and deltaAzLines by reference, and
        // GRP_Calculate refreshes it after each append.
        resultAdapter = new SummaryListAdapter(this, dataLines, deltaDLines,deltaAzLines,null,maxRows);
        resultAdapter.hideCheckBoxes=true;
        resultList.setAdapter(resultAdapter);
    }

    @Override
    public void onItemSelected(AdapterView<?> spinner, View selectedView, int position, long id) {  // выбрали значение из списка выбора
		// The id check limits this handler to the shell spinner.
		if (spinner.getId() == R.id.grp_Sel_Snar)
		{
			// Default charge list; position 9 swaps it for Zarad_OF38, shows the mode spinner,
			// hides the fuze spinner and relabels the checkbox.
			int chargeArray = R.array.Zarad;

			shockCheck.setVisibility(View.VISIBLE);
			vzrSpinner.setVisibility(View.VISIBLE);
			vidSpinner.setVisibility(View.INVISIBLE);
			shockCheck.setText(R.string.IsShock);

			if (position == 9)
			{
				chargeArray = R.array.Zarad_OF38;
				vidSpinner.setVisibility(View.VISIBLE);
				vzrSpinner.setVisibility(View.INVISIBLE);				
				shockCheck.setText(R.string.D20);

			}
			
			// The charge adapter is replaced before the presets below, so position 7's charge
			// selection applies to the new list.
			ArrayAdapter<CharSequence> zaradAdapter = ArrayAdapter.createFromResource(this,
			          chargeArray, android.R.layout.simple_spinner_item);
			zaradAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			zarSpinner.setAdapter(zaradAdapter);
			if (position==8)   // взрыватель выбирается принудительно и недоступен для изменения
				{ vidSpinner.setVisibility(View.VISIBLE);
				  vzrSpinner.setSelection(5);
				  vzrSpinner.setEnabled(false);
				  shockCheck.setVisibility(View.INVISIBLE);
				}
			   else   // иные типы снарядов - все кнопки доступны и нормализованы
				{
					vidSpinner.setSelection(0);
					vzrSpinner.setSelection(0);
					vzrSpinner.setEnabled(true);
				
				}
			// Positions 5, 6 and 7 preset fuze 4, 5 and 6. Position 5 also hides the shock
			// checkbox, and position 7 also picks charge 1. They run after the resets above, so
			// they override them.
			if (position==5)
			        	{
			        	vzrSpinner.setSelection(4);
			        	shockCheck.setVisibility(View.INVISIBLE);
			        	}
			if (position==6)
			        	{
			        	vzrSpinner.setSelection(5);
			        	}
			if (position==7)
			        	{
			        	vzrSpinner.setSelection(6);
			        	zarSpinner.setSelection(1);
			        	}
			 }
   	}
    /**
     * Nothing is reset when the selection clears.
     */
    @Override	
    	public void onNothingSelected(AdapterView<?> parent) {   // не было никакого выбора из списка
    }

}
