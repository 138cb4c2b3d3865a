/*
 * Shows stored points on one of three map back ends, chosen by the MapService preference: an
 * offline atlas (4), a Mapbox fragment (3), or a Google map (0, whose layout is also used for any
 * other value). onCreate fills parallel lists from a named SharedPreferences file through
 * initLists and loadPrefs. It then either hands those lists to the offline controller or the
 * Mapbox fragment, or waits for onMapReady, which draws the saved route, target markers, plan and
 * kept points with range circles, sectors and an optional km grid. Taps on the Google map go to
 * onPointPicked, which either shows the tapped point's grid coordinates or, while the distance box
 * is checked, appends the point to the dist lists and updates the track, leg and total through
 * drawTrackLine, addSegment and updateDistanceText. The dist lists stay index-aligned, one entry
 * per picked point, and resetPicks rebuilds them empty.
 */
package trbw.common;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.SphericalUtil;
import org.osmdroid.config.Configuration;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import app.adapter.Ck42Point;
import app.adapter.GaussKrugerConverter;
import app.adapter.GaussKrugerInverse;
import app.adapter.IconBitmapFactory;
import app.adapter.ImageToast;
import app.adapter.OtnCorrector;

import note.mapboxproxy.ProxyMapBox;
import caltaro.anote.MainActivity;
import caltaro.anote.MainTrgFire;
import offline.OfflineMapController;

import org.osmdroid.views.MapView;

/**
 * The activity is itself the listener for Google map taps, view clicks and map readiness, so one
 * instance receives callbacks from the map fragment and from the buttons and check boxes wired in
 * onCreate.
 */
public class MapMainActivity extends FragmentActivity implements GoogleMap.OnMapClickListener
		, GoogleMap.OnMapLongClickListener, View.OnClickListener, OnMapReadyCallback, OnMapsSdkInitializedCallback{

	/**
	 * Static so the anonymous info-window listener can start activities from it; onCreate sets it
	 * to the current activity.
	 */
	static Context appContext;
	public  CheckBox 		onDistBox, keepLineBox;
	ImageButton 			deleteButton;
	LinearLayout 			mapGLayout;
	ProxyMapBox mapBoxFragment;
	OfflineMapController atlasMap;
	/**
	 * Maps each trimmed target title to its Google marker. It is filled only for flag 0 markers in
	 * addMarker, and the info-window listener reads it to tell target markers from the others.
	 */
	private HashMap<String,Marker> markerMap;
	
	private GoogleMap googleMap;
	
	LatLng 		centerLatLng; 
	/**
	 * Index of the first marker drawn by drawRouteAndMarkers, or -1 when none was drawn;
	 * onMapReady only checks its sign to choose the camera position.
	 */
	int 		firstIndex;
	float 		firstLat, firstLng;

	/**
	 * Plan point grid texts read from FP_X, FP_NZ and FP_Y. They stay empty when Lat_FP holds -1,
	 * and drawGridLines parses them as integers.
	 */
	public String 	fpX,  fpNz, fpY, fpName;
	String 			fpH;
	Float 			fpLat, fpLng;
	/**
	 * fpOn is the plan direction in rangeDiv divisions, -1 when FP_ON is empty; fpHemi is the
	 * plan's hemisphere index, passed to the grid conversion.
	 */
	public int 		fpOn, fpHemi;
	int 			pointCount;
	/**
	 * Marker of the last tapped point, despite the name. onPointPicked removes it before adding a
	 * new one, and the info-window listener compares against it.
	 */
	Marker fpMarker;
	/**
	 * Radii in metres of the two circles drawn around plan points, also printed in dalText and
	 * dalMinText; outerRange is also the base length of the sector rays.
	 */
	public final int outerRange=17410;
	public final int innerRange=13400;
    /**
     * Spread in degrees that drawSector adds on each side of the plan direction; it stays 0 unless
     * FP_DOV holds a number.
     */
    public int fpDov=0;
	/**
	 * Offsets read from the dX and dY keys and passed to every Ck42Point and GaussKrugerConverter.
	 */
	public int dX=0, dY=0;

	/**
	 * coordSystem is 0 for WGS84, 1 for SK42 and 2 for UTM. mapType values 1, 2 and 3 select
	 * satellite, hybrid and normal; any other value keeps terrain.
	 */
	public int 	coordSystem, mapType;
	float 	 	zeroF;
	/**
	 * rangeDiv is the number of divisions in a full circle, 60 or 64 depending on the PrefBDU
	 * setting, and is used to turn every stored direction into degrees.
	 */
	public int    spareInt, mapGrid, rangeDiv, markerCount, screenWidth, screenHeight;
	int    		mapService;
	/**
	 * Bearing of the newest leg in hundredths form (big part times 100 plus small part).
	 * addSegment sets it and updateDistanceText splits it back into two numbers.
	 */
	int			distanceCode;

	/**
	 * The single polyline for the measured track. drawTrackLine removes the previous one before
	 * drawing a new one, and resetPicks may keep or remove it.
	 */
	Polyline routeOverlay;
	public TextView labelText;
	TextView dalText, dalMinText;

    public boolean showTrgSize=false, showAllFp=false, showTrgNum=false;
    SharedPreferences prefs=null;
	
	/**
	 * Parallel lists with one entry per stored point i, read from the Name, Lat, Lng, N, X, Z, Y,
	 * F, G, Hemi and Img keys. addMarker reads them by the same index, so all of them must stay
	 * the same length.
	 */
	public  ArrayList<String>  	markerNames = null, markerCodes=null ;
	public ArrayList<Float>   	markerLats=null, markerLngs=null;
	public  ArrayList<Integer> 	markerWidths=null, markerDepths=null;
	public  ArrayList<String> 	markerXStrs=null, markerZStrs=null, markerYStrs=null;
	public ArrayList<Integer>  	markerHemis=null;
	public ArrayList<Integer> 		markerImgs=null;
	
	/**
	 * Saved route points from the FL_Lat and FL_Lng keys; drawRouteAndMarkers draws them once.
	 */
	public ArrayList<Float> routeLats=null,routeLngs=null;
	/**
	 * Plan point lists; loadPrefs adds at most one entry, named with the FP_1 string.
	 */
	public ArrayList<String>	fpNames=null;
	public ArrayList<Float>		fpLats=null, fpLngs=null;

	/**
	 * KNP data, rebuilt on each call to loadKnpMarkers. knpMarkers gets entries only when a Google
	 * map exists.
	 */
	ArrayList<String>	knpXs=null, knpYs=null, knpZs=null, knpHs=null, knpNames=null;
	ArrayList<Float>	knpLats=null, knpLngs=null;
	ArrayList<Integer>	knpHemis=null;
	ArrayList<Marker> knpMarkers=null;
	
/**
 * Measured-track lists, created only by clearPointLists and holding one entry per picked point.
 * distValues holds 0 for the first point and, for each later point, the length of the leg leading
 * to it, or a negative fault code.
 */
ArrayList<Integer> distXs=null, distZones=null, distYs=null;
ArrayList<Float> distLats=null, distLngs=null;
ArrayList<Integer> distHemis=null, distValues=null;
	
/**
 * Other saved plan points from the FP_*%d keys. They are filled only when showAllFp is set, and
 * entries matching the current plan X and Y are left out.
 */
public ArrayList<String>   fpKeepNames=null;
public ArrayList<Float>    fpKeepLats=null, fpKeepLngs=null;
public ArrayList<Integer>	fpKeepOn=null, fpKeepDov=null;

	/**
	 * Posted with a 2 s delay after a tap to close the info window of the tapped-point marker.
	 */
	Runnable recenterTask = new Runnable() {
		@Override
		public void run() {
			if (fpMarker != null) fpMarker.hideInfoWindow();
		}
	};

	
	/**
	 * Screen size and preferences are read first because the map service, the list contents and
	 * the text widths all depend on them; only then is one of three layouts built.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		screenWidth=size.x; screenHeight=size.y;

		appContext=this;
		
		// initLists must run before loadPrefs, which appends to the lists that initLists creates.
		initLists();
		loadPrefs();
		
		markerCount=0; firstIndex=0;
	
		
		try{

			switch(mapService){

			case 4:
				// The osmdroid base path is set before the layout inflates its MapView and points
				// at the OffLineMaps folder under the app's offline maps path.
				Configuration.getInstance().setOsmdroidBasePath(new File(MainActivity.offlineMapsPath+"/OffLineMaps"));
				setContentView(trbw.note152.R.layout.content_offline_atlas);
				deleteButton = (ImageButton)findViewById(trbw.note152.R.id.OffAtlasBtDelete);
				deleteButton.setOnClickListener(this);
				deleteButton.setVisibility(ImageButton.INVISIBLE);
				onDistBox = (CheckBox)findViewById(trbw.note152.R.id.OffAtlasOnDist);
				onDistBox.setOnClickListener(this);
				keepLineBox  = (CheckBox)findViewById(trbw.note152.R.id.OffAtlas_KeepLine); 
				keepLineBox.setVisibility(CheckBox.INVISIBLE);
				dalText = (TextView)findViewById(trbw.note152.R.id.OffAtlas_Dal1);
				dalMinText = (TextView)findViewById(trbw.note152.R.id.OffAtlas_DalMin);
				labelText = (TextView)findViewById(trbw.note152.R.id.OffAtlas_lab);
				atlasMap = new OfflineMapController(this, 2);
				atlasMap.setMapView((MapView)findViewById(trbw.note152.R.id.OffAtlasMapView));
				atlasMap.setInfoView(labelText, coordSystem);
				String baseFolder = MainActivity.offlineMapsPath+"/OffLineMaps";
				// These offline settings come from the default shared preferences, a different
				// store from the named file that loadPrefs reads.
				String selectedFolder = PreferenceManager.getDefaultSharedPreferences(this)
						.getString("SelectedAtlasFolder", "");
				// The selected folder replaces the default one only when MapFolder is not "0" and
				// a folder name is stored.
				if (PreferenceManager.getDefaultSharedPreferences(this)
						.getString("MapFolder", "0").equals("0") == false && !selectedFolder.isEmpty()) {
					baseFolder = selectedFolder;
				}
				atlasMap.setAtlasFolder(baseFolder);
				String atlasName = PreferenceManager.getDefaultSharedPreferences(appContext)
						.getString("Atlas", "");
				if (!atlasName.isEmpty()) {
					String atlasPath = baseFolder + "/" + atlasName;
					// Markers, centring and the tap overlay are set up only when an Atlas name is
					// stored and loadAtlas returns true.
					if (atlasMap.loadAtlas(atlasPath)) {
						atlasMap.drawInitialMarkers();
						atlasMap.centerOnTarget();
						atlasMap.refreshTapOverlay();
					}
				}
				atlasMap.setAtlasSpinner((Spinner)findViewById(trbw.note152.R.id.OffAtlas_SelectMaps));
				break;
			case 3:
				setContentView(trbw.note152.R.layout.content_mapbox_2);
				labelText = (TextView)findViewById(trbw.note152.R.id.mapMB2_lab);
				dalText = (TextView)findViewById(trbw.note152.R.id.mapMB2_Dal1);
				dalMinText = (TextView)findViewById(trbw.note152.R.id.mapMB2_DalMin);
				mapBoxFragment = new ProxyMapBox();
				// Grid offsets are passed to the Mapbox fragment only for SK42.
				if (coordSystem == 1) {
					mapBoxFragment.setGridOffsets(dX, dY);
				}
				mapBoxFragment.configure(rangeDiv, coordSystem, MainActivity.largeScreen,
						labelText, showTrgNum, showAllFp, showTrgSize, mapGrid, mapType);
				// When no plan point was read, fpLat is null and both coordinates fall back to
				// 0.0.
				mapBoxFragment.setPlanData(fpName,
						fpLat != null ? (double) fpLat.floatValue() : 0.0,
						fpLat != null ? (double) fpLng.floatValue() : 0.0,
						fpOn, fpDov, outerRange, innerRange,
						fpKeepNames, fpKeepLats, fpKeepLngs, fpKeepOn, fpKeepDov);
				loadKnpMarkers();   // fills the KNP lists; there is no Google map to draw on here
				mapBoxFragment.setKnpLists(knpNames, knpXs, knpYs, knpZs, knpHemis, knpLats, knpLngs);
				mapBoxFragment.setRouteCoords(routeLats, routeLngs);
				mapBoxFragment.setPointLists(markerNames, markerCodes,
						markerXStrs, markerZStrs, markerYStrs,
						markerWidths, markerDepths, null, null,
						markerLats, markerLngs, markerHemis, markerImgs);
				// The fragment goes into fr_MapBox2 and onto the back stack; onBackPressed
				// finishes the whole activity rather than popping it.
				getSupportFragmentManager().beginTransaction().add(trbw.note152.R.id.fr_MapBox2, mapBoxFragment).addToBackStack(null).commit();
				break;
			default:
				setContentView(trbw.note152.R.layout.g_map_main);
				labelText = (TextView)findViewById(trbw.note152.R.id.map_lab);
				dalText = (TextView)findViewById(trbw.note152.R.id.map_Dal1);
				dalMinText = (TextView)findViewById(trbw.note152.R.id.map_DalMin);
				// The keep-line box starts hidden and is shown only while the distance box is
				// checked.
				keepLineBox  = (CheckBox)findViewById(trbw.note152.R.id.GoogleMap_KeepLine); keepLineBox.setVisibility(CheckBox.INVISIBLE);
				keepLineBox.setBackgroundColor(Color.argb(100,200,200,200));
				keepLineBox.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/libertine_it.ttf"));
				break;
			}
			
			dalText.setTextColor(Color.RED);
			// The label takes 93% of the screen width, and each range text takes 7%.
			labelText.setWidth((int) (screenWidth*0.93));
			labelText.setText("");
			labelText.setTextSize(11);
			dalText.setWidth((int) (screenWidth*0.07));
			dalText.setText("");
			dalText.setTextColor(Color.RED);
			dalMinText.setTextColor(Color.rgb(255, 0, 255));
			dalMinText.setWidth((int) (screenWidth*0.07));
			dalMinText.setText("");
			setTitle(getString(trbw.note152.R.string.Map));
			
			
			// The Google map is requested only for service 0. onMapReady arrives later and does
			// all the Google drawing.
			if(mapService==0){
				((SupportMapFragment)getSupportFragmentManager().findFragmentById(trbw.note152.R.id.map)).getMapAsync(this);
				deleteButton = (ImageButton)findViewById(trbw.note152.R.id.GoogleMapBtDelete); deleteButton.setVisibility(ImageButton.INVISIBLE);
				deleteButton.setOnClickListener(this);
				onDistBox = (CheckBox)findViewById(trbw.note152.R.id.OnDistGoogle);
				mapGLayout = (LinearLayout)findViewById(trbw.note152.R.id.mapG_LMes); mapGLayout.setBackgroundColor(Color.argb(100,200,200,200));
				onDistBox.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/libertine_it.ttf"));
				onDistBox.setOnClickListener(this);
				
			} 

		} catch(Exception e){
			// Any failure while building the layout or finding views is shown as a toast instead
			// of being thrown out of onCreate.
			Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
		}
		// The range texts are filled after the try block, whatever the service.
		dalText.setText(String.format("%d", outerRange));
		dalMinText.setText(String.format("%d", innerRange));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

    @Override
    public void onMapReady(GoogleMap map) {

        googleMap = map;

        if (googleMap == null) {
	    	labelText.setText("ERROP : map loading");
	    } else {

		    // Without either fine or coarse location permission the method returns here, so no map
		    // type, listeners, markers, camera move, KNP markers or info-window listener are set
		    // up.
		    if (androidx.core.content.ContextCompat.checkSelfPermission(this,
		            Manifest.permission.ACCESS_FINE_LOCATION) != android.content.pm.PackageManager.PERMISSION_GRANTED 
		            && androidx.core.content.ContextCompat.checkSelfPermission(this,
		            Manifest.permission.ACCESS_COARSE_LOCATION) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
	    		    return;
    		    }

            // Terrain is the base type; the mapType checks below replace it for values 1, 2 and 3.
            googleMap.setMyLocationEnabled(true);
            googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);

            googleMap.setOnMapClickListener(this);
            googleMap.setOnMapLongClickListener(this);
		
            googleMap.setBuildingsEnabled(true);
            googleMap.setIndoorEnabled(true);

			UiSettings uiSettings = googleMap.getUiSettings();
            uiSettings.setZoomControlsEnabled(true);
            uiSettings.setCompassEnabled(true);
            uiSettings.setMapToolbarEnabled(false);
		    
			if(mapType==1) googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);

			if(mapType==2) googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);

			if(mapType==3) googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

			// Drawing sets firstIndex, firstLat and firstLng, which the camera code below depends
			// on.
			drawRouteAndMarkers();
			

	    	// When a marker was drawn, the camera jumps to it at zoom 15 and animates out to 12
	    	// over 2 s. When none was drawn, it starts at 30,30 and animates to zoom 3.
	    	if(firstIndex>=0){
				centerLatLng = new LatLng(firstLat,firstLng);
				googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(centerLatLng, 15));
			    
			    googleMap.animateCamera(CameraUpdateFactory.zoomTo(12), 2000, null);
	    	} else {
				centerLatLng =  new LatLng(30, 30);
				googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(centerLatLng, 10));
				googleMap.animateCamera(CameraUpdateFactory.zoomTo(3), 2000, null);
	    	}
	    	
	    }

	    // Runs after drawRouteAndMarkers with googleMap already set, so the KNP markers are
	    // actually added to the map.
	    loadKnpMarkers();

	    googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener(){
			
			@Override
			public void onInfoWindowClick(Marker marker) {
				
				try{
					// Target markers are those stored in markerMap. Tapping their info window
					// opens MainTrgFire with the trimmed title.
					if(mapOf(MapMainActivity.this)!=null && markersOf(MapMainActivity.this)!=null &&  markersOf(MapMainActivity.this).containsValue(marker)){
						Intent intent=new Intent(appContext, MainTrgFire.class);
					    intent.putExtra("TRG",marker.getTitle().trim());
					    startActivity(intent);
					    return;
					} 
					
					// The tapped-point marker instead opens MainTrgFire with NOT_PLAN_TRG and the
					// grid coordinates of its position.
					if(mapOf(MapMainActivity.this)!=null && fpMarker!=null && marker.equals(fpMarker)){

						Intent intent=new Intent(appContext, MainTrgFire.class);
					    intent.putExtra("NOT_PLAN_TRG",true);
					    LatLng pos=marker.getPosition();
					    	
						Double lat=pos.latitude;
						// Negative longitudes are shifted into 0–360 before conversion, so -10
						// becomes 350, the same as in onPointPicked.
						Double lng=pos.longitude; if(lng<0) lng=lng+360d;
	
						if(coordSystem<2){
							// WGS84 (0) passes true and SK42 (1) passes false.
							boolean wgs= coordSystem!=1;
							Ck42Point ck42 = new Ck42Point(lat, lng, wgs, dX, dY);
							ck42.convert();
							intent.putExtra("X", String.format("%d", ck42.x));
							// Only the last six digits of y are sent, so 4412345 becomes 412345;
							// the zone is sent separately in NZ.
							intent.putExtra("Y", String.format("%d", ck42.y%1000000));
							intent.putExtra("NZ", String.format("%d", ck42.zone));
							startActivity(intent);
							
							return;
						} 
						
						if(coordSystem==2){
							
							OtnCorrector utm=new OtnCorrector(pos.latitude, pos.longitude);
							
							if(utm.toUtm()){
								// Northing and easting are rounded to whole metres by adding 0.5
								// before truncating, so 123.6 gives 124. When toUtm returns false,
								// no activity is started.
								intent.putExtra("X", String.format("%d", (int)(utm.northing+0.5)));
								intent.putExtra("Y", String.format("%d", (int)(utm.easting+0.5)));
								intent.putExtra("NZ", String.format("%d", utm.zone));
								intent.putExtra("HS", utm.hemisphereIndex);
								
								startActivity(intent);
								
								return;
							}
						} 
					} 
				
				} catch(java.lang.Exception e){

					// Any failure while building or starting the intent is only logged.
					Log.e( "add Marker Tag", e.toString());
				}
			}
		});
	}
	
    /**
     * Static accessors that let the anonymous listener read the activity's map and marker table.
     */
    static HashMap markersOf(MapMainActivity a){return a.markerMap;}
    static GoogleMap mapOf(MapMainActivity a){return a.googleMap;} 

	/**
	 * Required by OnMapsSdkInitializedCallback; does nothing here.
	 */
	@Override
	public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {
		
	}

	/**
	 * Long taps and short taps both go through onPointPicked, so they behave the same.
	 */
	@Override
	public void onMapLongClick(LatLng point) {
		
		onPointPicked(point);

	}
	
	@Override
	public void onMapClick(LatLng point) {
		
		onPointPicked(point);
	}

	/***********************************************************
	 * Redraw Line
	 **********************************************************/
	public void refreshRoute(){	drawTrackLine(); }

	/**
	 * Finishes directly, so the Mapbox fragment's back-stack entry is never popped on its own.
	 */
	@Override
	public void onBackPressed()
	{
		finish();
	}


	/******************************************************
	 * Handling Button - Deleted Points and On / Off-track selection
	 * @param v
	 ****************************************************/
	 
	@Override
	public void onClick(View v) {
		
        // One handler serves the delete buttons and distance boxes of both the Google and the
        // offline layouts.
        switch (v.getId()){       

        case trbw.note152.R.id.GoogleMapBtDelete:
        	// Removes the last picked point and measures the track again.
        	deleteLastPoint();
        	return;

			case trbw.note152.R.id.OffAtlasBtDelete:
				// The offline delete acts only while the offline atlas is the active service.
				if (mapService == 4 && atlasMap != null) {
					atlasMap.removeLastPoint();
				}
				return;

			case trbw.note152.R.id.OffAtlasOnDist:
				// Checking shows the delete and keep-line controls and clears the atlas track;
				// unchecking hides them and also clears the atlas info.
				if(onDistBox.isChecked()){
					deleteButton.setVisibility(ImageButton.VISIBLE);
					keepLineBox.setVisibility(CheckBox.VISIBLE);
					atlasMap.clearTrack();
				}
				else {
					deleteButton.setVisibility(ImageButton.INVISIBLE);
					keepLineBox.setVisibility(CheckBox.INVISIBLE);
					atlasMap.clearTrackAndInfo();
				}
				return;

        case trbw.note152.R.id.OnDistGoogle:
    		
        	// Starting a measurement clears the label so the first distance text replaces the
        	// coordinates.
        	if(onDistBox.isChecked()){
        		deleteButton.setVisibility(ImageButton.VISIBLE);
        		keepLineBox.setVisibility(CheckBox.VISIBLE);
            	labelText.setText("");
			}
        	else {
        		deleteButton.setVisibility(ImageButton.INVISIBLE);
        		keepLineBox.setVisibility(CheckBox.INVISIBLE);
        		// With keep-line checked, the last distance text stays on screen after measuring
        		// ends.
        		if(!keepLineBox.isChecked()) labelText.setText("");
   				if(fpMarker!=null) fpMarker.remove();
        	}
        	
        	// Runs for both states, so every toggle starts from empty dist lists; the first toggle
        	// is also what creates those lists.
        	resetPicks();
        	return;

			default:
			}
	}
	
	
	/**
	 * Creates fresh empty marker, plan and route lists and the marker table, so loadPrefs can
	 * append from index 0.
	 */
	void initLists(){
		markerNames = new ArrayList<String>(); markerCodes=new ArrayList<String>(); markerLngs=new ArrayList<Float>(); markerLats=new ArrayList<Float>();
		markerLats.clear(); markerLngs.clear(); markerNames.clear(); markerCodes.clear();
		markerMap=new HashMap<String,Marker>();
		fpNames=new ArrayList<String>(); fpLngs=new ArrayList<Float>(); fpLats=new ArrayList<Float>();
		fpLats.clear(); fpLngs.clear(); fpNames.clear();
		markerXStrs= new ArrayList<String>(); markerZStrs=new ArrayList<String>(); markerYStrs = new ArrayList<String>();
		markerWidths=new ArrayList<Integer>(); markerDepths = new ArrayList<Integer>();
		markerXStrs.clear(); markerZStrs.clear(); markerYStrs.clear();  markerWidths.clear(); markerDepths.clear();
		markerHemis=new ArrayList<Integer>(); markerImgs=new ArrayList<Integer>();
		markerHemis.clear();markerImgs.clear();
		
		routeLats = new ArrayList<Float>(); routeLngs=new ArrayList<Float>();
		routeLats.clear(); routeLngs.clear();
	}
	
    /**
     * Reads everything from the named preferences file. Any exception, for example a non-numeric F
     * or FP_ON text, is caught and shown as a toast, leaving the lists filled only up to that
     * point.
     */
    void loadPrefs(){

    	prefs =  getSharedPreferences(getResources().getString(trbw.note152.R.string.Pref_FileName), Context.MODE_PRIVATE); 
        
        try{
        	mapService=prefs.getInt("MapService",0);
        	mapType = prefs.getInt(getResources().getString(trbw.note152.R.string.MapPref),0);
        	pointCount= prefs.getInt(getResources().getString(trbw.note152.R.string.Points),0);
        	coordSystem= prefs.getInt("SysKrd",1);
        	mapGrid= prefs.getInt("MapGrid",0);

			int bduSetting = prefs.getInt(getResources().getString(trbw.note152.R.string.PrefBDU), 0);
			if (bduSetting == 1) {
				// A PrefBDU value of 1 selects 60 divisions; any other value selects 64.
				rangeDiv = 60;
			} else {
				rangeDiv = 64;
			}
         
        	// Points are read by index from 0 to Points-1; missing keys give empty strings or 0.
        	for(int i=0;i<pointCount;i++){

        		markerNames.add(prefs.getString(String.format("Name%d", i), ""));
            	markerLats.add(prefs.getFloat(String.format("Lat%d", i),0));
            	markerLngs.add(prefs.getFloat(String.format("Lng%d", i),0));
            	markerCodes.add(prefs.getString(String.format("N%d", i), ""));

            	markerXStrs.add(prefs.getString(String.format("X%d", i), ""));
            	markerZStrs.add(prefs.getString(String.format("Z%d", i), ""));
             	markerYStrs.add(prefs.getString(String.format("Y%d", i), ""));
             	
             	String fText=prefs.getString(String.format("F%d", i), "");
             	// Empty F and G texts count as size 0, which addMarker treats as having no size.
             	if(fText.length()>0) markerWidths.add(Integer.parseInt(fText));
             	 else markerWidths.add(0);
             	
             	String gText=prefs.getString(String.format("G%d", i), "");
             	if(gText.length()>0) markerDepths.add(Integer.parseInt(gText));
             	 else markerDepths.add(0);

            	markerHemis.add(prefs.getInt(String.format("Hemi%d", i), 0));
            	markerImgs.add(prefs.getInt(String.format("Img%d", i), 0));
        	}
        	
        	//add Plan Trg             
            fpH = ""; fpY=""; fpNz=""; fpX = "";
             // -1 marks that there is no plan point. A missing key reads as 0, so this block still
             // runs and adds a plan entry at 0,0, which drawRouteAndMarkers then skips.
             if(prefs.getFloat("Lat_FP", 0)!=-1f){
             
            	fpX = prefs.getString("FP_X", ""); 
            	fpNz = prefs.getString("FP_NZ", "");
            	fpY = prefs.getString("FP_Y", "");
            	fpH = prefs.getString("FP_H", "");

            	fpNames.add(getResources().getString(trbw.note152.R.string.FP_1));
            	fpLats.add(prefs.getFloat("Lat_FP",0));
            	fpLngs.add(prefs.getFloat("Lng_FP",0));
            	fpLat = prefs.getFloat("Lat_FP",0);
            	fpLng = prefs.getFloat("Lng_FP",0);
            	fpOn =-1;
            	// An empty FP_ON leaves fpOn at -1, which keeps drawFootprintRect from running for
            	// targets.
            	if(prefs.getString("FP_ON", "").length()>0){
					   fpOn =Integer.parseInt(prefs.getString("FP_ON", ""));
            	}
            	fpHemi = prefs.getInt("FP_Hemi",0);
            	fpName = prefs.getString("FP_NAME", "");
             }

             fpDov = 0;
             String dovText=prefs.getString("FP_DOV", "");
             // A blank FP_DOV leaves the spread at 0.
             if(dovText.trim().length()>0) fpDov=Integer.parseInt(dovText);

             showTrgSize=prefs.getBoolean("ShowTrgSize", true);
             showAllFp=prefs.getBoolean("bShowAllFP", false);

			// The keep lists are recreated here rather than in initLists.
			fpKeepNames = new ArrayList<String>(); fpKeepLats = new ArrayList<Float>(); fpKeepLngs = new ArrayList<Float>();
			fpKeepOn = new ArrayList<Integer>(); fpKeepDov = new ArrayList<Integer>();
			fpKeepNames.clear(); fpKeepLats.clear(); fpKeepLngs.clear();
			if(showAllFp){
				int KeepPointCount= prefs.getInt("Keep_FP",  0);

				for (int i = 0; i < KeepPointCount; i++) {

					// A kept point with the same X and Y as the current plan is skipped so it is
					// not drawn twice. With no plan point, fpX and fpY are empty, so kept points
					// with empty texts are skipped instead.
					if(fpX.equals(prefs.getString(String.format("FP_X%d", i), "")) && fpY.equals(prefs.getString(String.format("FP_Y%d", i), ""))){
						continue;
					}
					fpKeepNames.add(prefs.getString(String.format("FP_Name%d", i), ""));
					fpKeepLats.add(prefs.getFloat(String.format("FP_Lat%d", i), 0));
					fpKeepLngs.add(prefs.getFloat(String.format("FP_Lng%d", i), 0));

					String fpOnText = prefs.getString(String.format("FP_ON%d", i), "");
					if (!fpOnText.isEmpty()) {
						fpKeepOn.add(Integer.parseInt(fpOnText));
					} else {
						// A missing direction becomes 1000 and a missing spread becomes -1. Both
						// fail the checks in addMarker, so no sector is drawn for such points.
						fpKeepOn.add(1000);
					}
					String keepDov = prefs.getString(String.format("FP_Dov%d", i), "");
					if (!keepDov.isEmpty()) {
						fpKeepDov.add(Integer.parseInt(keepDov));
					} else {
						fpKeepDov.add(-1);
					}
				}
			}

			dX = prefs.getInt("dX", 0);
			dY = prefs.getInt("dY", 0);

			
			   // The saved route point count comes from FrLine.
			   int nCount= prefs.getInt("FrLine", 0);
				
				for(int i=0;i< nCount;i++){
					routeLats.add(prefs.getFloat(String.format("FL_Lat%d", i), 0));
					routeLngs.add(prefs.getFloat(String.format("FL_Lng%d", i), 0));
					
				}

				showTrgNum= prefs.getBoolean("ShowTrgNum", false);

        }  catch(Exception e){
			Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
		}
    
    }
    
    
    
    /**
     * Resets the counters and the first position, then draws the saved route, the target markers,
     * the plan markers and the kept markers in that order. firstIndex keeps the index of whichever
     * marker was drawn first, counted in that marker's own list.
     */
    void drawRouteAndMarkers(){
    	
    	markerCount=0;  firstIndex=-1; firstLng=0; firstLat=0;

	     // A route needs at least two points to be drawn.
	     if(routeLats.size()>1){
	        	
	        	LatLng[] l = new LatLng[routeLats.size()]; 
	        	int ii=0;
	        	for(int k=0; k<routeLats.size();k++){
	        		// Points with a zero latitude or longitude are treated as unset and skipped;
	        		// copyOf then trims the array to the ii points that were kept.
	        		if(routeLats.get(k)==0 || routeLngs.get(k)==0) continue;
	        		l[ii]=new LatLng(routeLats.get(k), routeLngs.get(k));
	        		ii++;
	        	}
	        	l = java.util.Arrays.copyOf(l, ii); // only the kept points, no empty slots
	        	  	
	        	// A light line is used on satellite or hybrid and a dark line otherwise, the same
	        	// as in drawTrackLine.
	        	if(mapType==1 || mapType==2) 
	        		googleMap.addPolyline(new PolylineOptions() 
	            	  .add(l) 
	            	  .width(6) 
	            	  .color(Color.argb(140, 250, 250, 250)));
            	        		        		
	        	else 
		            	googleMap.addPolyline(new PolylineOptions() 
		            	.add(l) 
		            	.width(6) 
		            	.color(Color.argb(100, 20, 20, 20)));

		        }
        
        	    //Target marker
            
        	    for(int i=0;i<markerCodes.size();i++){
        	       	            	    	
        	    	// The same zero rule applies to markers, so markerCount counts only markers
        	    	// that are drawn.
        	    	if(markerLats.get(i)==0 || markerLngs.get(i)==0 ) continue;
	
        	    	markerCount++;
        	    	if(firstIndex==-1){
        	    		 firstIndex=i;
        	    		 firstLat = markerLats.get(i);
        	    		 firstLng = markerLngs.get(i);
        	    	}
        	    	addMarker(new LatLng(markerLats.get(i), markerLngs.get(i)), markerCodes.get(i),  markerNames.get(i), 0, i);
        	    }
                
            //PLAN (signing trg) marker
          for(int i=0; i<fpNames.size();i++){

        	  if(fpLats.get(i)==0 || fpLngs.get(i)==0) continue;
        	  
      	    	markerCount++;
      	    	if(firstIndex==-1){
      	    		 firstIndex=i;
      	    		 firstLat = fpLats.get(i);
      	    		 firstLng = fpLngs.get(i);
      	    	}
        	  
        	  String fpNm = ""; int flag = 2; //KNP
        	  // Only an entry named with the FP_1 string gets flag 1 and the plan name; any other
        	  // entry gets flag 2 and an empty label.
        	  if(fpNames.get(i).equals(getResources().getString(trbw.note152.R.string.FP_1))){
        		  flag = 1; // FPTrg
        		  fpNm = fpName;
        	  }
        	  addMarker(new LatLng(fpLats.get(i), fpLngs.get(i)), fpNames.get(i), fpNm, flag, 0);
          }

          // other fp markers
        	 if(showAllFp){
	             for(int t=0; t<fpKeepNames.size();t++){

	     			if(fpKeepLats.get(t)==0 || fpKeepLngs.get(t)==0) continue;
	     			
	         	  	markerCount++;
	      	    	if(firstIndex==-1){
	      	    		 firstIndex=t;
	      	    		 firstLat = fpKeepLats.get(t);
	      	    		 firstLng = fpKeepLngs.get(t);
	      	    	}
	     			
	     			// Kept points pass their own index so addMarker can read their direction and
	     			// spread.
	     			addMarker(new LatLng(fpKeepLats.get(t), fpKeepLngs.get(t)), fpKeepNames.get(t), "", 3, t);
	     		}
        	 }
      
    }
	
	/*************************************************
	 * 
	 * @param markerPosition
	 * @param markerTag
	 * @param label
	 * @param flag  0: target, 1: plan FP, 2: KNP, 3: kept FP
	 * @param index
	 ***********************************************/
		private  void addMarker( LatLng markerPosition, String markerTag, String label, int flag, int index){ 

			float lineWidth;
			// lineWidth is 3 on screens over 1300 px in either dimension, otherwise 2. It is passed
			// to the range rings and to drawSector.
			if(screenWidth>1300 || screenHeight>1300){lineWidth=3;} else {lineWidth=2;}

			// The marker options are built first, flag-specific overlays such as circles, sectors,
			// grid and footprint are added to the map as they come up, and the marker itself is
			// added last.
			MarkerOptions marker = new MarkerOptions();
			marker.position(markerPosition);
			marker.title(markerTag);
			
			if(flag==0){
				 
				 // A size is added to the label only when both width and depth are positive, for example
				 // "name  300x400".
				 if(markerWidths.get(index)>0 && markerDepths.get(index)>0){
					 String s = label +"  "+String.format("%d", markerWidths.get(index))+"x"+String.format("%d", markerDepths.get(index));
	        		 marker.snippet(s);
					 if(showTrgSize){
						// The footprint is drawn only when the plan direction fpOn lies between 0
						// and rangeDiv-1, and every target uses that plan direction.
						if(fpOn<rangeDiv && fpOn>=0){
							drawFootprintRect(index);
						}
					 }
				 } else marker.snippet(label);
				 
				 if(!showTrgNum) marker.alpha(0.45f);
			 } else marker.snippet(label);


			 if(flag==0){
				 if(showTrgNum){
					 // With numbering on, the icon is generated from the target's code and image
					 // index and scaled to 60%; if no bitmap comes back, marker1 is used.
					 IconBitmapFactory iconFactory =new IconBitmapFactory(this, markerCodes.get(index), markerImgs.get(index));
					 android.graphics.Bitmap iconBmp =iconFactory.createBitmap();
					 if(iconBmp!=null){
						 iconBmp = android.graphics.Bitmap.createScaledBitmap(iconBmp, (int)(iconBmp.getWidth()*0.6), (int)(iconBmp.getHeight()*0.6), true);
						 marker.icon(BitmapDescriptorFactory.fromBitmap(iconBmp));
					 } else {
						 marker.icon(BitmapDescriptorFactory.fromResource(trbw.note152.R.drawable.marker1));
					 }
				 } else {
				 
					 // An image index from 1 to 7 picks a stock marker; any other value picks the
					 // red one.
					 switch (markerImgs.get(index)) {
              case 1: marker.icon(BitmapDescriptorFactory.fromResource(trbw.note152.R.drawable.marker1)); break;
              case 2: marker.icon(BitmapDescriptorFactory.fromResource(trbw.note152.R.drawable.marker2)) ;break;
              case 3: marker.icon(BitmapDescriptorFactory.fromResource(trbw.note152.R.drawable.marker3));break;
              case 4: marker.icon(BitmapDescriptorFactory.fromResource(trbw.note152.R.drawable.marker4)); break;
					 case 5: marker.icon(BitmapDescriptorFactory.fromResource(trbw.note152.R.drawable.marker5)); break;
					 case 6: marker.icon(BitmapDescriptorFactory.fromResource(trbw.note152.R.drawable.marker6)); break;
            case 7: marker.icon(BitmapDescriptorFactory.fromResource(trbw.note152.R.drawable.marker7)); break;
					 default: marker.icon(BitmapDescriptorFactory.fromResource(trbw.note152.R.drawable.redmarker));
					 }
					 marker.alpha(0.75f);
				 }
			 }
			
			if(flag==1){
					
					// Rotation turns divisions into degrees: fpOn 15 with rangeDiv 60 gives 90,
					// and fpOn -1 gives -6.
					marker.rotation((int)((float)(fpOn)/rangeDiv*360f));
					marker.icon(BitmapDescriptorFactory.fromResource((screenWidth<=1300 && screenHeight<=1300)? trbw.note152.R.drawable.fp_marker : trbw.note152.R.drawable.fp_marker2));

			        // Circle radii are in metres; the outer circle is red and the inner one
			        // magenta.
			        googleMap.addCircle(new CircleOptions().center(new LatLng(markerPosition.latitude,markerPosition.longitude)).radius(outerRange).strokeColor(Color.argb(200, 255, 0, 0)).strokeWidth(lineWidth));
			        googleMap.addCircle(new CircleOptions().center(new LatLng(markerPosition.latitude,markerPosition.longitude)).radius(innerRange).strokeColor(Color.argb(200, 255, 0, 255)).strokeWidth(lineWidth));
			        dalText.setText(String.format("%d", outerRange));
					dalMinText.setText(String.format("%d", innerRange));

			        drawSector(googleMap, rangeDiv, outerRange, fpDov, fpOn, markerPosition, lineWidth, true);
			        // The grid spans 20000 m around the plan point and uses the plan grid texts;
			        // it is skipped when MapGrid is 0 or above 2.
			        drawGridLines(fpOn,20000, fpX, fpNz, fpY, fpHemi, coordSystem, mapGrid, mapType, googleMap);

 			} 
			
			if(flag==2) marker.icon(BitmapDescriptorFactory.fromResource((screenWidth<=1300 && screenHeight<=1300)? trbw.note152.R.drawable.knp_marker : trbw.note152.R.drawable.knp_marker2));

			if(flag==3){

				marker.icon(BitmapDescriptorFactory.fromResource(trbw.note152.R.drawable.fp_marker_add));

				// This option and ShowSectorAllFP are read from the default shared preferences,
				// not from the named file.
				boolean showRange=PreferenceManager.getDefaultSharedPreferences(this).getBoolean("ShowRangeAllFP", false);
				if(showRange){
					float rangeLineWidth = 2;
					if((screenWidth<=1300 && screenHeight<=1300)) rangeLineWidth = 1.5f;

					googleMap.addCircle(new CircleOptions().center(new LatLng(markerPosition.latitude,markerPosition.longitude)).radius(outerRange).strokeColor(Color.argb(120, 255, 0, 0)).strokeWidth(rangeLineWidth));
					googleMap.addCircle(new CircleOptions().center(new LatLng(markerPosition.latitude,markerPosition.longitude)).radius(innerRange).strokeColor(Color.argb(120, 255, 0, 255)).strokeWidth(rangeLineWidth));
				}

				boolean showSector = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("ShowSectorAllFP", false);
				// A kept marker first takes the plan direction and is turned to its own direction
				// only when its sector is drawn.
				marker.rotation((int) ((float) (fpOn) / rangeDiv * 360f));
				if(showSector && fpOn<rangeDiv) {
					// The sector needs a direction from 0 to rangeDiv inclusive and a positive
					// spread.
					if (fpKeepOn.get(index) >= 0 && fpKeepOn.get(index) <= rangeDiv && fpKeepDov.get(index)>0) {
						int keepDov = fpKeepDov.get(index);
						drawSector(googleMap, rangeDiv, outerRange, keepDov, fpKeepOn.get(index), markerPosition, lineWidth, false);
						marker.rotation((int) ((float) (fpKeepOn.get(index)) / rangeDiv * 360f));
					}
				}
			}
			
			if(flag==0){
				 Marker trgMarker ;
				
				 try {
		                trgMarker = googleMap.addMarker(marker);
		                // The first marker with a given trimmed title stays in the table. A later
		                // marker with the same title is drawn but not stored, so its info window
		                // does not open MainTrgFire.
		                if(markerMap != null && !markerMap.containsKey(markerTag.trim())){
		                    markerMap.put(markerTag.trim(), trgMarker);
		                }
		            }
		            catch(java.lang.Exception e){
		                Log.e( "add Marker Tag", e.toString());
		            }
				
			} else {
				// Plan, KNP and kept markers are not stored, so tapping their info windows does
				// nothing.
				googleMap.addMarker(marker);
			}
		}
	

		
		/*************************************************************************************
		 * Draws the km grid (step = mGrid km) around the fire position,
		 * laid out according to the firing direction.
		 *
		 * @param direction  firing direction in range divisions
		 * @param vRange
		 * @param xText
		 * @param zoneText
		 * @param yText
		 * @param hemisphere
		 ************************************************************************************/


		private void drawGridLines(int direction,  int halfSpan, String xText, String zoneText, String yText, int hemisphere, int refSys, int mGrid, int mType, GoogleMap map){
			
			int parsedX, zoneNumber, parsedY;
			// Only grid settings 1 and 2 draw; 0 and values above 2 return before any work is
			// done.
			if(mGrid==0 || mGrid>2) return;
			
			// step is the grid spacing in metres and d is the number of steps across twice halfSpan.
			// halfSpan 20000 with mGrid 1 gives step 1000 and d 40, so 41 lines each way. With mGrid
			// 2 it gives step 2000 and d 20.
			int step=mGrid * 1000;
			// For example, halfSpan 20000 with step 1000 gives d 40, so 41 rows of line ends.
			int d=halfSpan*2/step;
			
			// Each row holds the ends of two lines, ends 0–1 and ends 2–3, one along each grid
			// axis, so d+1 rows give d+1 lines each way.
			LatLng[][] gridPoints=new LatLng[d+1][4];
		
		try {
					    // Empty or non-numeric plan texts throw here; the catch shows a toast and
					    // no grid is drawn.
					    parsedX=Integer.parseInt(xText);
					    zoneNumber=Integer.parseInt(zoneText);
					    parsedY=Integer.parseInt(yText);
		
					    // Rounds to the nearest km: 5432600 gives 5433 and 5432400 gives 5432.
					    int x00=(parsedX+500)/1000, y00=( parsedY+500)/1000;
				    
				    // For a 2 km grid, an odd km count drops to the even one below, 5433 to 5432,
				    // so the lines fall on even kilometres.
				    if(mGrid==2){
								if(x00%2==1) x00-=1;
								if(y00%2==1) y00-=1;
				    }
				    
				    	x00=x00*1000; y00=y00*1000;

		    // The direction bands are fixed at 8, 23, 38 and 53 divisions, and each band chooses
		    // where the square starts. In this band Y is centred by d/2 steps (20 km when d is 40)
		    // and the square runs from the rounded point toward larger X.
		    if(direction>53 || direction <8){
		    	 y00=(y00-(gridPoints.length-1)/2*step);
		    	for(int i=0;i<gridPoints.length;i++){
		    		gridPoints[i][0]=toLatLng(coordSystem,x00,zoneNumber,y00+step*i, hemisphere);
		    		gridPoints[i][1]=toLatLng(coordSystem,x00+step*d,zoneNumber,y00+step*i, hemisphere);
		    		gridPoints[i][2]=toLatLng(coordSystem,x00+i*step,zoneNumber,y00, hemisphere);
		    		gridPoints[i][3]=toLatLng(coordSystem,x00+i*step,zoneNumber,y00+d*step, hemisphere);
		    	}
		    }
		    
		    // Here X is centred, and the square starts one step below the point in Y and runs
		    // toward larger Y.
		    if(direction>=8 && direction <23){
		    	 x00=(x00+(gridPoints.length-1)/2*step);
		    	 y00=y00-step;
		    	for(int i=0;i<gridPoints.length;i++){
		    		gridPoints[i][0]=toLatLng(coordSystem,x00-i*step,zoneNumber, y00, hemisphere);
		    		gridPoints[i][1]=toLatLng(coordSystem,x00-i*step,zoneNumber, y00 + step*d, hemisphere);
		    		gridPoints[i][2]=toLatLng(coordSystem,x00,zoneNumber,y00+i*step, hemisphere);
		    		gridPoints[i][3]=toLatLng(coordSystem,x00-d* step,zoneNumber,y00+i*step, hemisphere);
		    	}
		    }
		    
		    // Here Y is centred, and the square starts one step above the point in X and runs
		    // toward smaller X.
		    if(direction>=23 && direction <38){
		    	 x00=x00+step;
		    	 y00=(y00+(gridPoints.length-1)/2*step);
		    	for(int i=0;i<gridPoints.length;i++){
		    		gridPoints[i][0]=toLatLng(coordSystem,x00, zoneNumber,y00-i*step, hemisphere);
		    		gridPoints[i][1]=toLatLng(coordSystem,x00-step*d, zoneNumber, y00-i*step, hemisphere);
		    		gridPoints[i][2]=toLatLng(coordSystem,x00- i*step,zoneNumber,y00, hemisphere);
		    		gridPoints[i][3]=toLatLng(coordSystem,x00- i*step,zoneNumber,y00-step*d, hemisphere);
		    	}
		    }
		    
		    // Here X is centred, and the square starts one step above the point in Y and runs
		    // toward smaller Y.
		    if(direction>=38 && direction <=53){
		    	 x00=(x00-(gridPoints.length-1)/2*step);
		    	 y00=y00+step;
		    	 	    	for(int i=0;i<gridPoints.length;i++){
		    		gridPoints[i][0]=toLatLng(coordSystem,x00+i*step,zoneNumber, y00, hemisphere);
		    		gridPoints[i][1]=toLatLng(coordSystem,x00+step*i ,zoneNumber, y00-d*step, hemisphere);
		    		gridPoints[i][2]=toLatLng(coordSystem,x00,zoneNumber, y00- i*step, hemisphere);
		    		gridPoints[i][3]=toLatLng(coordSystem,x00+d* step,zoneNumber, y00- i*step, hemisphere);
		    	}
		    }
		
		
		/*** Draw Grid ***/
		
		int linewidth=1;
		// Lines are 2 px wide on screens over 2000 px in either dimension and 1 px otherwise.
		if(screenWidth > 2000 || screenHeight>2000) linewidth=2;
		else linewidth=1;
		for(int i=0;i<=d;i++){
			
			 // Map types other than 0 and 3 (satellite and hybrid) get light grey lines; types 0
			 // and 3 get black ones.
			 if(mType!=0 && mType!=3) {
				 map.addPolyline(new PolylineOptions()
				    .add(gridPoints[i][0], gridPoints[i][1])
				    .width(linewidth)
				    .color(Color.argb(120, 240, 240, 240)));
				 map.addPolyline(new PolylineOptions()
				    .add(gridPoints[i][2], gridPoints[i][3])
				    .width(linewidth)
				    .color(Color.argb(160, 240, 240, 240)));
				 continue;
			 }
			 
			 map.addPolyline(new PolylineOptions()
				    .add(gridPoints[i][0], gridPoints[i][1])
				    .width(linewidth)
				    .color(Color.argb(160, 0, 0, 0)));
			 map.addPolyline(new PolylineOptions()
				    .add(gridPoints[i][2], gridPoints[i][3])
				    .width(linewidth)
				    .color(Color.argb(160, 0, 0, 0)));
		}

				} catch(Exception e){
					Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
				}
	}
		
	/**
	 * Draws three rays from center: a blue centre ray along centerDirection and two yellow edges
	 * at plus and minus spreadDegrees. Each ray is 1.4 times sectorRadius long, so 17410 gives
	 * about 24374 m. When fp is false the rays are 10% thinner and more transparent.
	 */
	public static void drawSector(GoogleMap map, int  circleDivisions, int sectorRadius, int spreadDegrees, int centerDirection, LatLng center, float baseWidth, boolean fp) {
		 /*** draw Footpoint Range ***/
			
		double h=1.4f*sectorRadius;
		float lineWidth=baseWidth;
		
		if(!fp){	lineWidth=(float)(lineWidth*0.9); }
	
		int lineAlpha=200;
		if(!fp) lineAlpha=120;
				
		// centerDirection is in divisions of the circle and is converted to degrees for the centre
		// ray: 15 of 60 divisions gives 90.
		LatLng loc=SphericalUtil.computeOffset(center ,  h, (double) centerDirection/circleDivisions*360);		  
		map.addPolyline(new PolylineOptions()
				.add(center,loc)
				.width(lineWidth)
				.color(Color.argb(lineAlpha, 0, 0, 255)));
			
		// sector edges
			
		double d;
			
		// spreadDegrees is added in degrees, not in divisions. The result is wrapped once into 0–360,
		// which is enough while spreadDegrees stays within ±360. For example, 350 plus 20 gives 370,
		// which becomes 10.
		d=(double)centerDirection/circleDivisions*360 + spreadDegrees;
			
		if(d>=360) d=d-360; 
				
		if(d<0) d=d+360;
				    
		loc =SphericalUtil.computeOffset(center ,  h, d);
				  
		map.addPolyline(new PolylineOptions()
				.add(center,loc)
				.width(lineWidth)
				.color(Color.argb(lineAlpha, 255, 255, 0)));
				
		// The other edge subtracts the spread; 10 minus 20 gives -10, which the check below turns
		// into 350.
		d=(double) centerDirection/circleDivisions*360 - spreadDegrees;
				
		if(d>=360) d=d-360; 
					
		if(d<0) d=d+360;

		loc =SphericalUtil.computeOffset(center ,  h, d);
				
		map.addPolyline(new PolylineOptions()
				.add(center,loc)
				.width(lineWidth)
				.color(Color.argb(lineAlpha, 255, 255, 0)));
	}

	/*************************************************************************************
	 *
	 * @param targetIndex  the target index
	 ************************************************************************************/

	private void drawFootprintRect(int targetIndex) {

		// Reads the target's stored width and depth; if either is 0, no footprint is drawn.
		int width = markerWidths.get(targetIndex);
		int height = markerDepths.get(targetIndex);
		if (width == 0 || height == 0) return;

		try {
			LatLng center = new LatLng(markerLats.get(targetIndex), markerLngs.get(targetIndex));

			// The cast happens before the division, so the half diagonal is in whole metres: 300
			// by 400 gives 500, then 250.
			int halfDiagonal = (int) Math.sqrt(width * width + height * height) / 2;
			// This is the angle of the diagonal from the plan direction, in degrees; atan(300/400)
			// is about 36.87.
			double diagAngle = Math.atan(((float) width) / height) / (2f * Math.PI) * 360;
			double angle;
			//left upper
			angle = (double) (fpOn) * 360 / rangeDiv - diagAngle;
			if (angle < 0) angle = angle + 360;
			LatLng p1 = SphericalUtil.computeOffset(center, halfDiagonal, angle);
			//right upper
			angle = (double) (fpOn) * 360 / rangeDiv + diagAngle;
			if (angle >= 360) angle = angle - 360;
			LatLng p2 = SphericalUtil.computeOffset(center, halfDiagonal, angle);

			//right lower
			angle = (float) ((fpOn - rangeDiv / 2) * 360) / rangeDiv - diagAngle;
			if (angle < 0) angle = angle + 360;
			LatLng p3 = SphericalUtil.computeOffset(center, halfDiagonal, angle);

			//left lower
			angle = (float) ((fpOn - rangeDiv / 2) * 360) / rangeDiv + diagAngle;
			if (angle > 360) angle = angle - 360;
			else if (angle < 0) angle = angle + 360;
			LatLng p4 = SphericalUtil.computeOffset(center, halfDiagonal, angle);

			// A lighter fill is used on satellite or hybrid maps.
			if (mapType == 1 || mapType == 2) {
				googleMap.addPolygon(new PolygonOptions()
						.add(p1, p2, p3, p4, p1)
						.strokeColor(Color.WHITE)
						.strokeWidth(2.0f)
						.fillColor(Color.argb(64, 220, 220, 220)));
			} else {
				googleMap.addPolygon(new PolygonOptions()
						.add(p1, p2, p3, p4, p1)
						.strokeColor(Color.WHITE)
						.strokeWidth(2.0f)
						.fillColor(Color.argb(100, 220, 220, 220)));

			}

		} catch (Exception ex) {
			Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT).show();
		}
	}

	/************************************************************************************
	 * 
	 * @param pick
	 ***********************************************************************************/
	
	private void onPointPicked(LatLng pick){
		
		// The label prefix is chosen from the coordinate system and stays empty for any other
		// value.
		String systemCoordName="";
		if(coordSystem==0) systemCoordName=getResources().getString(trbw.note152.R.string.WGS84);
		if(coordSystem==1) systemCoordName=getResources().getString(trbw.note152.R.string.SK42_short);
		if(coordSystem==2) systemCoordName=getResources().getString(trbw.note152.R.string.UTM);
		
		if(coordSystem<2){
			
			boolean wgs=true; if(coordSystem==1) wgs=false;
			
			double lat=pick.latitude;
			// Negative longitudes are shifted into 0–360, as in the info-window listener.
			double lng=pick.longitude; if(lng<0) lng=lng+360d;
			
			Ck42Point ck42 = new Ck42Point(lat, lng, wgs, dX, dY);
        	ck42.convert();
    		
    		// Only one tapped-point marker exists at a time.
    		if(fpMarker!=null) fpMarker.remove();

    		 
            MarkerOptions markerOpt = new MarkerOptions();
  
            markerOpt.position(pick);
            // X is padded to seven digits and the zone to two, and y is reduced to its last six
            // digits.
            markerOpt.title(String.format("%s%07d  %s %02d %06d", getResources().getString(trbw.note152.R.string.lab_X), ck42.x, getResources().getString(trbw.note152.R.string.lab_Y), ck42.zone, ck42.y%1000000));
        	markerOpt.snippet(String.format("%s:%06f"+"   %s:%06f", getResources().getString(trbw.note152.R.string.Lat), ck42.latitude, getResources().getString(trbw.note152.R.string.Lng), ck42.longitude));
       
            android.graphics.Bitmap iconBmp = BitmapFactory.decodeResource(getResources(), trbw.note152.R.drawable.curr_place);

			if (iconBmp != null) {
				iconBmp = android.graphics.Bitmap.createScaledBitmap(iconBmp, (int) (iconBmp.getWidth() * 1.25), (int) (iconBmp.getHeight() * 1.25), true);
				markerOpt.icon(BitmapDescriptorFactory.fromBitmap(iconBmp));
			}

            markerOpt.alpha(0.6f);
            fpMarker = googleMap.addMarker(markerOpt); 
        	
            // Outside measuring, the tap shows its coordinates in the label and opens the info
            // window, which recenterTask closes after 2 s.
            if(!onDistBox.isChecked()){
            	labelText.setText(String.format("%s X:%07d Y: %02d %06d", systemCoordName, ck42.x, ck42.zone, ck42.y%1000000)+System.getProperty("line.separator")+
            			String.format("%s:%06f"+"   %s:%06f", getResources().getString(trbw.note152.R.string.Lat), ck42.latitude, getResources().getString(trbw.note152.R.string.Lng), ck42.longitude));
            	fpMarker.showInfoWindow();
				Handler handler = new Handler();
				handler.postDelayed(recenterTask, 2000);


            } else {
	            // All six dist lists are appended before addSegment, which reads the last two
	            // entries and appends the matching distValues entry; WGS84 and SK42 points store
	            // hemisphere 0.
	            distXs.add(ck42.x); distZones.add(ck42.zone); distYs.add(ck42.y%1000000);
	        	distLats.add((float)pick.latitude); distLngs.add((float)pick.longitude);
	            distHemis.add(0);
	            	    			
	        	// refreshRoute redraws the whole track, including the new point.
	        	refreshRoute();
	            addSegment();
            	updateDistanceText();
	        	
            }
    		
    	}

		
		if(coordSystem==2){

			double otnLat = pick.latitude;
			double otnLng = pick.longitude;
			
			OtnCorrector utm=new OtnCorrector(otnLat,otnLng);
			
			// When toUtm fails, nothing is stored and the label is not changed, but the marker
			// below is still placed.
			if(utm.toUtm()){

				int otnNorth = (int)(utm.northing+0.5);
	            int otnEast = (int)(utm.easting+0.5);
	            
				if(!onDistBox.isChecked()){
					labelText.setText(String.format("UTM  N:%07d "+ " E:%06d" + "  %02d%s", otnNorth, otnEast, utm.zone, utm.zoneLetter)+System.getProperty("line.separator")+
							String.format("%s:%06f"+"   %s:%06f", getResources().getString(trbw.note152.R.string.Lat), pick.latitude, getResources().getString(trbw.note152.R.string.Lng), pick.longitude));
					
	            } else {
			            // UTM points store northing in distXs and easting in distYs, with the
			            // hemisphere index from the conversion.
			            distXs.add((int)(utm.northing+0.5)); distZones.add(utm.zone); distYs.add((int)(utm.easting+0.5));
			        	distLats.add((float)pick.latitude); distLngs.add((float)pick.longitude);
			        	distHemis.add(utm.hemisphereIndex);
			            	    			
			        	refreshRoute();
			            addSegment();
		            	updateDistanceText();
			        	
	            }
			}
					
    		if(fpMarker!=null) fpMarker.remove();
            MarkerOptions markerOpt = new MarkerOptions();
            markerOpt.position(pick);
            markerOpt.title(String.format("UTM  N:%07d   " + " E:%06d" + "  %02d%s  ", (int)(utm.northing+0.5), (int)(utm.easting+0.5), utm.zone, utm.zoneLetter));
        	markerOpt.snippet(String.format("%s:%06f"+"   %s:%06f", getResources().getString(trbw.note152.R.string.Lat), pick.latitude, getResources().getString(trbw.note152.R.string.Lng), pick.longitude));
	
            android.graphics.Bitmap iconBmp = BitmapFactory.decodeResource(getResources(), trbw.note152.R.drawable.curr_place);

			if (iconBmp != null) {
				iconBmp = android.graphics.Bitmap.createScaledBitmap(iconBmp, (int) (iconBmp.getWidth() * 1.25), (int) (iconBmp.getHeight() * 1.25), true);
				markerOpt.icon(BitmapDescriptorFactory.fromBitmap(iconBmp));
			}

            markerOpt.alpha(0.6f);
            fpMarker = googleMap.addMarker(markerOpt); 
        	
            // While measuring, no info window is opened; outside measuring, it closes after 2 s.
            if(!onDistBox.isChecked()){
            	fpMarker.showInfoWindow();
				Handler handler = new Handler();
				handler.postDelayed(recenterTask, 2000);
			}
		} 	
	}
	
	/*************************************************************************************
	 * 
	 ************************************************************************************/
	
	private void resetPicks() {


		// Ending a measurement removes the track unless keep-line is checked, and starting one
		// always removes it; both apply only to service 0.
		if (!onDistBox.isChecked()) {

			if (mapService == 0 && routeOverlay != null && !keepLineBox.isChecked()) {
				routeOverlay.remove();
				routeOverlay = null;
			}
		} else {
			if (mapService == 0 && routeOverlay != null) {
				routeOverlay.remove();
				routeOverlay = null;
			}
		}

		zeroF = 0;

		// New empty dist lists, so the next tap starts a fresh track.
		clearPointLists();

	}

	/*************************************************************************************
	 *
	 * @param coordSystem  0 = WGS84, 1 = SK42, 2 = UTM
	 ************************************************************************************/

	private LatLng toLatLng(int coordSystem, int gridX, int zone, int gridY, int hemiIndex){

		// Returns 0,0 when the zone is not positive, when the system is above 2, or when the UTM
		// conversion fails.
		float lat=0, lng=0;

		if(zone>0 && coordSystem<2){
			// SK42 values are converted with the Pulkovo flag and the result is passed through
			// GaussKrugerInverse; WGS84 values use the converter's result as it is.
			boolean bPulkovo= (coordSystem==1);

			GaussKrugerConverter cnv = new GaussKrugerConverter(gridX, zone, gridY, bPulkovo, dX, dY);
			cnv.convert();

			if(coordSystem==0){
				lat=(float)cnv.latitude;
				lng=(float)cnv.longitude;

			} else  {
				GaussKrugerInverse inv = new GaussKrugerInverse(cnv.latitude,cnv.longitude);
				inv.convert();
				lat=(float)inv.latitude;
				lng=(float)inv.longitude;
			}
		}
		
		if(zone>0 && coordSystem==2){
			// The UTM conversion also takes the hemisphere index.
			OtnCorrector otn = new OtnCorrector(gridX, gridY, zone,hemiIndex);
			if(otn.toLatLng()){
				lat=(float)otn.latitude;
				lng=(float)otn.longitude;
			}
			
		}

	return new LatLng(lat,lng);
}


	/*************************************************************************************
	 *
	 ************************************************************************************/

	private void drawTrackLine() {

		// Removing the old overlay first keeps a single track line on the map.
		if (routeOverlay != null) routeOverlay.remove();

		// The track needs two points, and zero coordinates are skipped as in the saved route.
		if (distLats.size() > 1) {
			LatLng[] l = new LatLng[distLats.size()];
			int ii = 0;
			for (int i = 0; i < distLats.size(); i++) {

				if (distLats.get(i) == 0 || distLngs.get(i) == 0) continue;

				l[ii] = new LatLng(distLats.get(i), distLngs.get(i)); //Lat, lng
				ii++;
			}
			l = java.util.Arrays.copyOf(l, ii); // only the kept points, no empty slots

			if (mapType == 1 || mapType == 2)
				routeOverlay = googleMap.addPolyline(new PolylineOptions()
						.add(l)
						.width(6)
						.color(Color.argb(140, 250, 250, 250)));
			else
				routeOverlay = googleMap.addPolyline(new PolylineOptions()
						.add(l)
						.width(6)
						.color(Color.argb(100, 20, 20, 20)));
		}
	}

	/*************************************************************************************
	 *
	 ************************************************************************************/

	private void addSegment() {

		if (distLats.size() > 1) {

			// The leg runs between the last two points, with the newer point passed first.
			int last = distLats.size() - 1;
			DistanceBearing calc = new DistanceBearing(distXs.get(last), distZones.get(last), distYs.get(last), 0,
					distXs.get(last - 1), distZones.get(last - 1), distYs.get(last - 1), 0);
			// The resulting bearing is given in rangeDiv form.
			calc.format = rangeDiv;
			calc.compute();
			if (calc.isValid()) {
				distValues.add(calc.distance);
				if (distLats.size() > 1) {
					// Half a circle (rangeDiv times 50 in hundredths form) is added, then wrapped.
					// With rangeDiv 60, 10-25 becomes 40-25; 40-00 would give 7000, which is at
					// least 6000, so the code uses 40-00 minus 30-00 instead, which is 10-00.
					int div = (calc.bearingBig * 100 + calc.bearingSmall) + rangeDiv * 50;
					if (div >= 100 * rangeDiv) div = (calc.bearingBig * 100 + calc.bearingSmall) - 50 * rangeDiv;
					distanceCode = div;
				}
			} else {
				// A failed leg is stored as a negative distance so updateDistanceText can show its
				// text; the toast uses entry faultCode-1 when the array is long enough.
				distValues.add(calc.faultCode * -1);
				String[] mFaultCodes = getResources().getStringArray(trbw.note152.R.array.FaultCod);
				if (calc.faultCode <= mFaultCodes.length) {
					ImageToast toast = new ImageToast(this, (ViewGroup) findViewById(trbw.note152.R.id.ImgToast), mFaultCodes[calc.faultCode - 1], 3);
					toast.showToast();
				}
			}
		} else {
			// The first point gets distance 0, which keeps distValues the same length as the other
			// dist lists.
			distValues.add(0);
		}

	}

	/*************************************************************************************
	 *
	 ************************************************************************************/

	private void deleteLastPoint() {
		// At least two points are needed, so the first point is never deleted here.
		if (distLats.size() > 1) {

			int i = distLats.size() - 1;
			distXs.remove(i);
			distZones.remove(i);
			distYs.remove(i);
			distLats.remove(i);
			distLngs.remove(i);
			distHemis.remove(i);
			distValues.remove(i);
			// The new last leg is measured again, so distanceCode holds its bearing.
			distValues.remove(i - 1);
			// For example, values [0, a, b] for three points become [0, a] after the last removal
			// and [0] after the previous leg is dropped; addSegment then measures the remaining
			// last two points again and the list is back to [0, a].
			addSegment();
			refreshRoute();
			updateDistanceText();
		}
	}

	/*************************************************************************************
	 *
	 ************************************************************************************/

	private void updateDistanceText() {

		int totalDistance = 0;
		if (distLats.size() > 1) {

			for (int i = 0; i < distLats.size(); i++) {
				// The first stored fault ends the loop and shows its text. Codes from 1 to the
				// array length minus 1 have text; other codes show "Map Error".
				if (distValues.get(i) < 0) {
					String[] mFaultCodes = getResources().getStringArray(trbw.note152.R.array.FaultCod);
					int err = distValues.get(i) * -1;
					if (err > 0 && err < mFaultCodes.length) {
						labelText.setText(mFaultCodes[err - 1]);
					} else {
						labelText.setText("Map Error");
					}
					return;
				}
				totalDistance = totalDistance + distValues.get(i);
			}
		}
		// Needs at least two entries, so a single point leaves the label unchanged. totalDistance is
		// in metres: 12345 shows as 12.345km.
		if (distValues.size() > 1) {
			// distanceCode 4025 prints as 40-25.
			labelText.setText(String.format("%s %.3fkm, %s %02d-%02d",
					getString(trbw.note152.R.string.distanse), ((float) totalDistance / 1000),
					getString(trbw.note152.R.string.DU), distanceCode / 100, distanceCode % 100));
		}
	}

	/*************************************************************************************
	 *
	 ************************************************************************************/

	private void clearPointLists() {
		// Assigns new lists rather than clearing old ones, which also creates them before the
		// first measurement.
		distXs = new ArrayList<Integer>();
		distZones = new ArrayList<Integer>();
		distYs = new ArrayList<Integer>();
		distLats = new ArrayList<Float>();
		distLngs = new ArrayList<Float>();
		distHemis = new ArrayList<Integer>();
		distValues = new ArrayList<Integer>();
		distXs.clear();
		distZones.clear();
		distYs.clear();
		distLats.clear();
		distLngs.clear();
		distHemis.clear();
		distValues.clear();
	}
	
	void loadKnpMarkers(){
		// Reopens the same named file as loadPrefs. All KNP lists are rebuilt, so repeated calls
		// do not duplicate entries.
		prefs =  getSharedPreferences(getResources().getString(trbw.note152.R.string.Pref_FileName), Context.MODE_PRIVATE); 
    	
    	knpMarkers =new ArrayList<Marker>();
		knpNames=new ArrayList<String>(); knpXs=new ArrayList<String>(); knpYs=new ArrayList<String>(); knpHs = new ArrayList<String>();knpZs=new ArrayList<String>();
		knpLngs=new ArrayList<Float>(); knpLats=new ArrayList<Float>(); knpHemis = new ArrayList<Integer>();
		knpMarkers.clear(); knpNames.clear(); knpXs.clear(); knpYs.clear(); knpHs.clear(); knpZs.clear();
		knpLngs.clear(); knpLats.clear(); knpHemis.clear();
		int nCount= prefs.getInt("Keep_KNP", 0);
		for(int i=0;i<nCount;i++){
			knpNames.add(prefs.getString(String.format("KNP_NAME%d", i), ""));
			knpXs.add(prefs.getString(String.format("KNP_X%d", i), ""));
			knpZs.add(prefs.getString(String.format("KNP_Z%d", i), ""));
			knpYs.add(prefs.getString(String.format("KNP_Y%d", i), ""));
			knpHs.add(prefs.getString(String.format("KNP_H%d", i), ""));
			knpLats.add(prefs.getFloat(String.format("Lat_KNP%d", i), 0));
			knpLngs.add(prefs.getFloat(String.format("Lng_KNP%d", i), 0));
			knpHemis.add(prefs.getInt(String.format("KNP_Hemi%d", i), 0));
			// Without a Google map, as in the Mapbox case, only the lists are filled.
			if (googleMap == null) continue;
		
		
			LatLng  knpPosition =new LatLng(prefs.getFloat(String.format("Lat_KNP%d", i), 0), prefs.getFloat(String.format("Lng_KNP%d", i), 0));
			
			MarkerOptions marker = new MarkerOptions();
            marker.position(knpPosition);
            // Titles are 1-based positions, so the first KNP shows "1"; these markers are not put
            // into markerMap.
            marker.title(String.format("%d", i+1));
            marker.icon(BitmapDescriptorFactory.fromResource(trbw.note152.R.drawable.knp_marker));
            marker.snippet(knpNames.get(i));
            marker.alpha(0.8f);
            Marker knpTrgMarker = googleMap.addMarker(marker);
            knpMarkers.add(knpTrgMarker);
		}
	}




}
