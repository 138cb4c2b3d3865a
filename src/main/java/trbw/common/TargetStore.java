/*
 * Moves point data in both directions between an XML file at filePath and the app's
 * SharedPreferences, plus a Room table for focus points. The constructor captures the coordinate
 * offsets, and load() starts either TargetExportTask or TargetImportTask on an AsyncTask. The
 * export reads indexed settings keys and serializes them as sections. The import pull-parses the
 * file, turns grid coordinates into latitude and longitude through toLatLng, and fills
 * index-parallel lists. It merges those lists with the stored ones and writes them back with the
 * same key names the export reads. FP tags pass through a set of scalar fields that saveCurrentFp
 * and addKeptFpState copy out, so each tag must be fully parsed before the next one overwrites
 * those fields.
 */
package trbw.common;

import ForRoomDB.AppRoomDB;

import entity.FocusPoint;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import caltaro.anote.App_Application;

import app.adapter.GaussKrugerInverse;
import app.adapter.GaussKrugerConverter;
import app.adapter.OtnCorrector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

import trbw.note152.R;

/**
 * The lint suppression covers the String.format calls that format indexed keys with the default
 * locale. loadTargets and saveTargets pass Locale.getDefault() explicitly and the export passes
 * nothing, so both sides build the same key text for a given index.
 */
@SuppressLint("DefaultLocale")
public class TargetStore
{
    final int limit=200;
    /**
     * The cap comes from MainTrg.maxPoints and limits how many targets saveTargets writes. Entries
     * past it in a merged list are dropped from storage.
     */
    final int maxTargets= MainTrg.maxPoints;
    final int capacity=200;
    /**
     * At most this many FP entries (40) are written by saveKeptFps, while Keep_FP still records
     * the full list size.
     */
    final int maxKeptFps=40;

    /**
     * Used for settings, resources, dialogs and toasts. The import's onPostExecute recreates it
     * when it is a MainTrg, and each task builds its ProgressDialog on it.
     */
    Context context;
    String filePath;
    /**
     * True makes load() write the stored data to filePath. False makes it read filePath into
     * storage.
     */
    boolean exportMode;
    /**
     * Variant 0 keeps the stored targets and appends the imported ones, and also makes the import
     * task read only trg tags. Any other value replaces the stored targets with the imported ones.
     * In the export, variant 0 also adds the sections after targets.
     */
    int variant;
    /**
     * Read from the dX and dY settings once, in the constructor, and passed to every
     * GaussKrugerConverter. load() does not reread them.
     */
    int offsetX;
    int offsetY;
    /**
     * Read from SysKrd in load() and used to pick a branch in toLatLng: 0 and 1 go through
     * GaussKrugerConverter, 2 through OtnCorrector, and any other value yields (0,0).
     */
    int sysKrd;
    /**
     * Set true at the end of the constructor, so load() starts one of its two tasks on any
     * constructed instance.
     */
    boolean loaded=false;

    /**
     * Index-parallel import lists: entry i of each describes the i-th trg tag parsed in this run,
     * and mergeImportedTargets reads them all by one shared index.
     */
    ArrayList<String> importNumbers=null;
    ArrayList<String> importNames=null;
    ArrayList<String> importXs=null;
    ArrayList<String> importZs=null;
    ArrayList<String> importYs=null;
    ArrayList<String> importHeights=null;
    ArrayList<Float> importLats=null;
    ArrayList<Float> importLngs=null;
    ArrayList<String> importWidths=null;
    ArrayList<String> importDepths=null;
    ArrayList<Integer> importHemis=null;
    ArrayList<Integer> importImages=null;
    /**
     * Stored targets in the same parallel layout. loadTargets fills them from settings (variant 0
     * only), mergeImportedTargets appends to them, and saveTargets writes them back under N%d,
     * Name%d, X%d and the other indexed keys.
     */
    ArrayList<String> numbers = null;
    ArrayList<String> names = null;
    ArrayList<String> xs = null;
    ArrayList<String> zs = null;
    ArrayList<String> ys = null;
    ArrayList<String> heights = null;
    ArrayList<Float> lats = null;
    ArrayList<Float> lngs = null;
    ArrayList<String> widths = null;
    ArrayList<String> depths = null;
    ArrayList<Integer> hemis = null;
    ArrayList<Integer> images = null;
    ArrayList<String> reservedNames=null;
    ArrayList<String> reservedTexts = null;
    ArrayList<String> reservedCodes = null;
    ArrayList<String> reservedLabels=null;
    ArrayList<String> reservedKinds=null;
    ArrayList<Integer>reservedCounts=null;
    /**
     * One entry per FP tag, appended by addKeptFpState and written by index in saveKeptFps. Every
     * one of these lists must grow by exactly one per tag, or saveKeptFps pairs fields from
     * different tags.
     */
    ArrayList<String> fpNames=null;
    ArrayList<String> fpDirections=null;
    ArrayList<String> fpXs=null;
    ArrayList<String> fpZs=null;
    ArrayList<String> fpYs=null;
    ArrayList<Integer> fpHemis=null;
    ArrayList<String> fpHeights=null;
    ArrayList<String> fpGuns=null;
    ArrayList<String> fpWidths=null;
    ArrayList<String>fpTimeZones=null;
    ArrayList<String>fpDVos=null;
    ArrayList<String>fpDovs=null;
    ArrayList<Float> fpLats=null;
    ArrayList<Float> fpLngs=null;
    ArrayList<Integer>fpArts=null;
    ArrayList<Integer>fpOtns=null;
    ArrayList<String>fpOtnXs=null;
    ArrayList<String>fpOtnZs=null;
    ArrayList<String>fpOtnYs=null;
    /**
     * The OTN value from the latest addKeptFpState call. -1 stands for absent or unparsable, the
     * same default the export uses to leave the OTN attribute out.
     */
    int parsedOtn=-1;

    /**
     * Attributes of the most recent CurrFP or FP tag. load() blanks them before an import, and
     * they are copied out to settings or to the fp lists right after each tag is parsed.
     */
    String name;
    String posX;
    String posY;
    String posZ;
    String hemi;
    String height;
    String direction;
    String width;
    String guns;
    String sector;
    String timeZone;
    String dVo;
    String dMax;
    String dMin;
    String depth;
    String otnX;
    String otnY;
    String otnText;
    String lastOtnNz;
    String gunFlag;

    /**
     * Stores the arguments and reads only the offsets. SysKrd is read later, in load(), so a
     * change made between construction and load() is picked up.
     */
    TargetStore(Context context, boolean exportMode, int variant, String filePath)
    {
        this.context=context;
        this.exportMode=exportMode;
        this.variant=variant;
        this.filePath=filePath;
        offsetX=0;
        offsetY=0;
        // Every method here reads and writes this one preferences file, named by
        // R.string.Pref_FileName.
        SharedPreferences settingsCore = context.getSharedPreferences(context.getResources().getString(R.string.Pref_FileName),  Activity.MODE_PRIVATE);
        if(settingsCore!=null)
        {
            offsetX=settingsCore.getInt("dX",  0);
            offsetY=settingsCore.getInt("dY",  0);
        }
        loaded=true;
    }

    /**
     * Starts the chosen task and returns before it finishes. Results appear in settings, in a
     * toast, and (for an import into a MainTrg) through an activity recreate. sysKrd is read first
     * so that toLatLng, which runs on the import task's thread, uses the current setting.
     */
    void load()
    {
        SharedPreferences settingsCore  =context.getSharedPreferences(context.getResources().getString(R.string.Pref_FileName), Activity.MODE_PRIVATE);
        sysKrd=settingsCore.getInt("SysKrd",  0);
        File f=new File(filePath);
        // exportMode and its negation are tested separately but exclude each other, so exactly one
        // task is started.
        if(exportMode && loaded)
        {
            TargetExportTask task = new TargetExportTask();
            task.execute();
        }
        if(!exportMode && loaded)
        {
            // New lists and blank FP fields before each import, so a second load() on the same
            // instance does not carry over points from an earlier run.
            resetLists();
            sector="";
            dVo="";
            depth="";
            timeZone="";
            width="";
            guns="";
            direction="";
            height="";
            posY="";
            posZ="";
            posX="";
            name="";
            gunFlag="";
            otnText="";
            lastOtnNz="";
            otnY="";otnX="";
            // variant 0 passes true, which limits this import to trg tags.
            TargetImportTask task=new TargetImportTask(variant==0);
            task.execute();
        }
    }

    /**
     * Returns (0,0) unless z is positive and sysKrd is 0, 1 or 2. For example, a point with z 0 or
     * an empty z attribute, which the import turns into no call at all, ends up at (0,0) on the
     * map. Both results are narrowed to float before the LatLng is built, so about seven
     * significant digits survive.
     */
    public LatLng toLatLng(int z, int x, int y, int hemi)
    {
        float pointLat=0;
        float pointLng=0;
        if(z>0 && sysKrd<2)
        {
            // The converter takes x, z, y in that order, unlike this method's z, x, y. The boolean
            // is true only for sysKrd 1, and the stored offsets are applied here.
            GaussKrugerConverter sk42=new GaussKrugerConverter(x, z, y, (sysKrd==1),  offsetX, offsetY);
            sk42.convert();
            if(sysKrd==0)
            {
                pointLat=(float)sk42.latitude;
                pointLng=(float)sk42.longitude;
            }
            else
            {
                // For sysKrd 1 the first converter's latitude and longitude feed
                // GaussKrugerInverse, and only its result is returned.
                GaussKrugerInverse wgs84Converter=new GaussKrugerInverse(sk42.latitude,  sk42.longitude);
                wgs84Converter.convert();
                pointLat=(float)wgs84Converter.latitude;
                pointLng=(float)wgs84Converter.longitude;
            }
        }
        if(z>0 && sysKrd==2)
        {
            // OtnCorrector takes x, y, z and the hemisphere index. If its toLatLng() returns
            // false, the point stays at (0,0).
            OtnCorrector polar=new OtnCorrector(x,y,z,hemi);
            if(polar.toLatLng())
            {
                pointLat=(float)polar.latitude;
                pointLng=(float)polar.longitude;
            }
        }
        return new LatLng(pointLat,pointLng);
    }

    /**
     * Copies the current FP fields plus the given position and hemisphere into the fp lists as one
     * new entry. It is called only for FP tags inside AllFPs and relies on gunFlag having been set
     * by the parse just before.
     */
    private void addKeptFpState(float lat, float lng,  int hemiIdx)
    {
        fpNames.add(name);
        fpXs.add(posX);
        fpZs.add(posZ);
        fpYs.add(posY);
        fpHeights.add(height);
        fpWidths.add(width);
        fpDirections.add(direction);
        fpLats.add(lat);
        fpLngs.add(lng);
        fpGuns.add(guns);
        fpTimeZones.add(timeZone);
        fpDVos.add(dVo);
        fpDovs.add(sector);
        fpHemis.add(hemiIdx);
        // gunFlag "1" is stored as 1, and anything else as 0.
        fpArts.add(gunFlag.equals("1")?1:0);
        fpOtnXs.add(otnX);
        fpOtnZs.add(lastOtnNz);
        fpOtnYs.add(otnY);
        parsedOtn=-1;
        try
        {
            // Every '-' is removed before parsing. "12-34" becomes 1234, "-" becomes empty and
            // keeps -1, and "x7" throws; the exception is logged and -1 is kept.
            if(otnText!=null && !otnText.replace("-", "").trim().isEmpty())
                parsedOtn=Integer.parseInt(otnText.replace("-","").trim());
        }
        catch(Exception e)
        {
            Log.e("Parsing sOTN",e.toString());
        }
        finally
        {
            // Adding in finally makes fpOtns grow even when parsing fails, keeping it the same
            // length as the other fp lists.
            fpOtns.add(parsedOtn);
        }
    }

    /**
     * Renames clashing imported numbers, then appends every imported entry after the stored ones.
     * It requires each import list to have the same length, since all twelve are read by the same
     * index.
     */
    private void mergeImportedTargets()
    {
        int i=0;
        //Если новые точки содержат номер, совпадающий с номером имеющихся (старых) точек, то поставить в конце номера (2)
        for(i=0;i<importNumbers.size();i++)
        {
            // Each imported number is compared only with stored numbers, not with other imports.
            // Two imports both numbered "5" against a stored "5" both become "5(2)", and two
            // imports numbered "7" with no stored "7" keep their shared number.
            int j=0;
            for(j=0; j<numbers.size(); j++)
            {
                if(importNumbers.get(i).equals(numbers.get(j)))
                {
                    // The break stops the search after the first match, so the suffix is added
                    // once: "5" becomes "5(2)", never "5(2)(2)".
                    importNumbers.set(i, importNumbers.get(i)+"(2)");
                    break;
                }
            }
        }
        //Объединение: старые + новые точки
        int z;
        // Imported entries get the indexes after the stored ones, so they are the first to be cut
        // by maxTargets. With S stored targets, only the first maxTargets − S imports reach
        // storage.
        for(z=0;z<importNumbers.size();z++)
        {
            numbers.add(importNumbers.get(z));
            names.add(importNames.get(z));
            xs.add(importXs.get(z));
            zs.add(importZs.get(z));
            ys.add(importYs.get(z));
            heights.add(importHeights.get(z));
            widths.add(importWidths .get(z));
            depths.add(importDepths.get(z));
            lats.add(importLats.get(z));
            lngs.add(importLngs.get(z));
            hemis.add(importHemis.get(z));
            images.add(importImages.get(z));
        }
    }

    /**
     * Reads the whole file into memory, one byte per read() call, and decodes it with the platform
     * default charset (UTF-8 on Android), which matches the UTF-8 the export declares. It returns
     * null after logging the path if the file cannot be opened or read.
     */
    public static String readFileText(String filePath)
    {
        File file = new File(filePath);
        InputStream in_s = null;
        try
        {
            in_s = new FileInputStream(file);
        }
        catch(IOException e)
        {
            Log.e("XmlFromFile Err0",filePath+" " +e.toString());
            // A null result makes new StringReader(null) throw in the import task, where the outer
            // catch logs it and the import stops before any tag is handled.
            return null;
        }
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try
        {
            for (int b; (b = in_s.read()) != -1; )
            {
                bo.write(b);
            }
            in_s.close();
            return bo.toString();
        }
        catch(IOException e)
        {
            Log.e("XmlFromFile Err1",filePath+" "+e.toString());
            return null;
        }
    }



    /**
     * Replaces every list with a new empty one, so references held from an earlier run are not
     * touched and nothing from it is merged again.
     */
    private void resetLists()
    {
        importNumbers=new ArrayList<String>();
        importNames=new ArrayList<String>();
        importXs=new ArrayList<String>();
        importZs=new ArrayList<String>();
        importYs=new ArrayList<String>();
        importHeights=new ArrayList<String>();
        importLngs=new ArrayList<Float>();
        importLats=new ArrayList<Float>();
        importWidths=new ArrayList<String>();
        importDepths=new ArrayList<String>();
        importImages=new ArrayList<Integer>();
        importHemis=new ArrayList<Integer>();
        importNumbers.clear();
        importNames.clear();
        importXs.clear();
        importZs.clear();
        importYs.clear();
        importHeights.clear();
        importLats.clear();
        importLngs.clear();
        importWidths.clear();
        importDepths.clear();
        importHemis.clear();
        importImages.clear();
        numbers=new ArrayList<String>();
        names=new ArrayList<String>();
        xs=new ArrayList<String>();
        zs=new ArrayList<String>();
        ys=new ArrayList<String>();
        heights=new ArrayList<String>();
        lngs=new ArrayList<Float>();
        lats=new ArrayList<Float>();
        widths=new ArrayList<String>();
        depths=new ArrayList<String>();
        hemis=new ArrayList<Integer>();
        images=new ArrayList<Integer>();
        names.clear();
        xs.clear();
        zs.clear();
        ys.clear();
        heights.clear();
        widths.clear();
        depths.clear();
        lats.clear();
        lngs.clear();
        hemis.clear();
        images.clear();
        reservedNames =new ArrayList<String>();
        reservedTexts=new ArrayList<String>();
        reservedCodes=new ArrayList<String>();
        reservedKinds=new ArrayList<String>();
        reservedLabels=new ArrayList<String>();
        reservedCounts =new ArrayList<Integer>();
        reservedNames.clear();
        reservedTexts.clear();
        reservedCodes.clear();
        reservedKinds.clear();
        reservedLabels.clear();
        reservedCounts.clear();
        fpNames=new ArrayList<String>();
        fpXs=new ArrayList<String>();
        fpZs=new ArrayList<String>();
        fpYs=new ArrayList<String>();
        fpHeights=new ArrayList<String>();
        fpDirections=new ArrayList<String>();
        fpGuns=new ArrayList<String>();
        fpTimeZones=new ArrayList<String>();
        fpDVos=new ArrayList<String>();
        fpDovs=new ArrayList<String>();
        fpHemis=new ArrayList<Integer>();
        fpLats=new ArrayList<Float>();
        fpLngs=new ArrayList<Float>();
        fpWidths=new ArrayList<String>();
        fpOtnXs =new ArrayList<String>();
        fpOtnZs=new ArrayList<String>();
        fpOtnYs=new ArrayList<String>();
        fpArts=new ArrayList<Integer>();
        fpOtns =new ArrayList<Integer>();
        fpNames.clear();
        fpXs.clear();
        fpZs.clear();
        fpYs.clear();
        fpHeights.clear();
        fpDirections.clear();
        fpGuns.clear();
        fpTimeZones.clear();
        fpDVos.clear();
        fpDovs.clear();
        fpHemis.clear();
        fpLats.clear();
        fpLngs.clear();
        fpWidths.clear();
    }

    /**
     * Reads the count stored under the R.string.Points key (0 if absent), then that many entries
     * under the same indexed keys saveTargets writes. Missing keys default to "" or 0, so all
     * twelve lists gain one entry per index and stay aligned.
     */
    private void loadTargets(SharedPreferences settings)
    {
        int i=0;
        int N= settings.getInt(context.getResources().getString(R.string.Points), 0);
        for(i=0; i<N; i++)
        {
            numbers.add(settings.getString(String.format(Locale.getDefault(),  "N%d",  i),  ""));
            names.add(settings.getString(String.format(Locale.getDefault(),  "Name%d",  i),  ""));
            xs.add(settings.getString(String.format(Locale.getDefault(),  "X%d",  i),  ""));
            zs.add(settings.getString(String.format(Locale.getDefault(),  "Z%d",  i),  ""));
            ys.add(settings.getString(String.format(Locale.getDefault(),  "Y%d",  i),  ""));
            heights.add(settings.getString(String.format(Locale.getDefault(),  "H%d",  i),  ""));
            widths.add(settings.getString(String.format(Locale.getDefault(),  "F%d",  i),  ""));
            depths.add(settings.getString(String.format(Locale.getDefault(),  "G%d",  i),  ""));
            lats.add(settings.getFloat(String.format(Locale.getDefault(),  "Lat%d",  i),  0));
            lngs.add(settings.getFloat(String.format(Locale.getDefault(),  "Lng%d",  i),  0));
            hemis.add(settings.getInt(String.format(Locale.getDefault(),  "Hemi%d",  i),  0));
            images.add(settings.getInt(String.format(Locale.getDefault(),  "Img%d",  i),  0));
        }
    }

    /**
     * Writes the CurrFP fields straight into settings as soon as that tag is parsed, with a
     * synchronous commit after each put. putString with a null value removes the key, so an
     * attribute missing from the tag clears the earlier value, and the export then leaves it out.
     */
    private void saveCurrentFp(SharedPreferences.Editor editor, float lat, float lng, int hemiIdx)
    {
        editor.putString("FP_NAME", name);
        editor.commit();
        editor.putString("FP_X", posX);
        editor.commit();
        editor.putString("FP_NZ", posZ);
        editor.commit();
        editor.putString("FP_Y", posY);
        editor.commit();
        editor.putString("FP_H", height);
        editor.commit();
        editor.putString("FP_ON", direction);
        editor.commit();
        editor.putString("FP_CANONES", guns);
        editor.commit();
        editor.putString("FP_F", width);
        editor.commit();
        editor.putString("FP_TZ", timeZone);
        editor.commit();
        editor.putString("FP_OTKLV", dVo);
        editor.commit();
        editor.putString("FP_DOV", sector);
        editor.commit();
        editor.putFloat("Lat_FP", lat);
        editor.commit();
        editor.putFloat("Lng_FP", lng);
        editor.commit();
        editor.putInt("FP_Hemi", hemiIdx);
        editor.commit();
        editor.putString("LastOTN_X",otnX).commit();
        editor.putString("LastOTN_Y",otnY).commit();
        editor.putString("LastOTN_NZ",lastOtnNz).commit();
        // Stored as 1 only when gunFlag is "1", and the export turns 1 back into type "gun".
        editor.putInt("FP_Art", gunFlag.equals("1") ? 1 : 0).commit();
        try
        {
            // Uses the same '-' stripping as addKeptFpState. If the text is empty or does not
            // parse, FP_OTN is not written and its earlier value stays in settings.
            if(otnText!=null && !otnText.replace("-", "").trim().isEmpty()) editor.putInt("FP_OTN", Integer.parseInt(otnText.replace("-", "").trim())).commit();
        }
        catch(Exception e)
        {
            Log.e("Parsing sOTN",e.toString());
        }
    }

    /**
     * Writes the collected FP entries under FP_*%d keys. Keep_FP gets the full list size even past
     * 40, but indexes 40 and above are not written. The export loops up to Keep_FP and skips any
     * index whose FP_Name is empty.
     */
    private void saveKeptFps(SharedPreferences.Editor editor)
    {
        int e_i=0;
        editor.putInt("Keep_FP", fpNames.size());
        editor.commit();
        for(e_i=0; e_i<fpNames.size() && e_i<maxKeptFps; e_i++)
        {
            editor.putString(String.format(Locale.getDefault(),  "FP_Name%d", e_i),  fpNames.get(e_i));
            editor.commit();
            editor.putString(String.format(Locale.getDefault(),  "FP_X%d", e_i),  fpXs.get(e_i));
            editor.commit();
            editor.putString(String.format(Locale.getDefault(),  "FP_Z%d", e_i),  fpZs.get(e_i));
            editor.commit();
            editor.putString(String.format(Locale.getDefault(),  "FP_Y%d", e_i),  fpYs.get(e_i));
            editor.commit();
            editor.putString(String.format(Locale.getDefault(),  "FP_H%d", e_i),  fpHeights.get(e_i));
            editor.commit();
            editor.putString(String.format(Locale.getDefault(),  "FP_F%d", e_i),  fpWidths.get(e_i));
            editor.commit();
            editor.putString(String.format(Locale.getDefault(),  "FP_ON%d", e_i),  fpDirections.get(e_i));
            editor.commit();
            editor.putString(String.format(Locale.getDefault(),  "FP_Guns%d", e_i),  fpGuns.get(e_i));
            editor.commit();
            editor.putString(String.format(Locale.getDefault(),  "FP_TZ%d", e_i),  fpTimeZones.get(e_i));
            editor.commit();
            editor.putString(String.format(Locale.getDefault(),  "FP_dV%d", e_i),  fpDVos.get(e_i));
            editor.commit();
            editor.putString(String.format(Locale.getDefault(),  "FP_Dov%d", e_i),  fpDovs .get(e_i));
            editor.commit();
            editor.putInt(String.format(Locale.getDefault(),  "FP_Hemi%d", e_i),  fpHemis .get(e_i));
            editor.commit();
            editor.putFloat(String.format(Locale.getDefault(),  "FP_Lat%d", e_i),  fpLats .get(e_i));
            editor.commit();
            editor.putFloat(String.format(Locale.getDefault(),  "FP_Lng%d", e_i),  fpLngs .get(e_i));
            editor.commit();
            // These keys are formatted without a Locale argument, which uses the same default
            // locale as the calls above, so the key text is the same.
            editor.putInt(String.format("FP_Art%d", e_i), fpArts.get(e_i)).commit();
            editor.putInt(String.format("FP_OTN%d", e_i), fpOtns.get(e_i)).commit();
            editor.putString(String.format("FP_X_OTN%d", e_i), fpOtnXs .get(e_i)).commit();
            editor.putString(String.format("FP_Z_OTN%d", e_i), fpOtnZs .get(e_i)).commit();
            editor.putString(String.format("FP_Y_OTN%d", e_i), fpOtnYs .get(e_i)).commit();
        }
    }

    private void saveFrontLine(SharedPreferences.Editor editor)
    {
    }

    /**
     * Writes the merged targets over the indexed keys and then stores their count.
     */
    private void saveTargets(SharedPreferences settings)
    {
        if(settings==null) return;
        SharedPreferences.Editor ED;
        ED = settings.edit();
        int N=0;
        // N serves as both loop index and saved count. After the loop it equals the smaller of the
        // list size and maxTargets; for 7 targets, keys 0 to 6 are written and Points becomes 7.
        if(ED!=null)
            for(N=0; N<numbers.size() && N<maxTargets; N++)
            {
                ED.putString(String.format(Locale.getDefault(),  "N%d",  N),  numbers.get(N));
                ED.commit();
                ED.putString(String.format(Locale.getDefault(),  "Name%d",  N),  names.get(N));
                ED.commit();
                ED.putString(String.format(Locale.getDefault(), "X%d", N),  xs.get(N));
                ED.commit();
                ED.putString(String.format(Locale.getDefault(), "Z%d",  N),  zs.get(N));
                ED.commit();
                ED.putString(String.format(Locale.getDefault(), "Y%d",  N),  ys.get(N));
                ED.commit();
                ED.putString(String.format(Locale.getDefault(), "H%d",  N),  heights.get(N));
                ED.commit();
                ED.putString(String.format(Locale.getDefault(), "F%d",  N),  widths.get(N));
                ED.commit();
                ED.putString(String.format(Locale.getDefault(), "G%d",  N),  depths.get(N));
                ED.commit();
                ED.putFloat(String.format(Locale.getDefault(), "Lat%d",  N),  lats.get(N));
                ED.commit();
                ED.putFloat(String.format(Locale.getDefault(), "Lng%d",  N),  lngs.get(N));
                ED.commit();
                ED.putInt(String.format(Locale.getDefault(), "Hemi%d",  N),  hemis.get(N));
                ED.commit();
                ED.putInt(String.format(Locale.getDefault(), "Img%d",  N),  images.get(N));
                ED.commit();
            }
        // The count is written after the entries. Keys left from a longer earlier list remain in
        // the file, but they lie past Points, so loadTargets and the export never read them.
        ED.putInt(context.getResources().getString(R.string.Points), N);
        ED.commit();
    }

    /**
     * Parses filePath on a background thread and routes each tag either to the import lists or
     * straight into settings and Room. Targets are saved at the closing targets tag and kept FPs
     * at the closing AllFPs tag. Anything committed before a parse error stays stored.
     */
    private class TargetImportTask extends AsyncTask<Void, Integer, Void>
    {
        ProgressDialog progressDlg;
        String statusStr="";
        String filePath;
        int targetNumber=0;
        String loadSet="";
        /**
         * True (variant 0) limits parsing to trg tags. FP, CurrFP, KNP, FLpoint and Focus tags are
         * then ignored.
         */
        boolean importAsPoints=false;
        /**
         * Counts entries in the current section. It is reset to 0 at each targets, AllFPs, AllKNPs
         * and FrontLine start tag, and it is the index of the KNP and FLpoint keys written below.
         */
        int pointNumber=0;

        TargetImportTask(boolean asPoints)
        {
            importAsPoints=asPoints;
        }

        /**
         * Called from the lambda queued on AppRoomDB.databaseWriteExecutor. This task does not
         * wait for the insert.
         */
        private void insertFocus(FocusPoint object)
        {
            // Runs on AppRoomDB.databaseWriteExecutor, not on this task's thread.
            App_Application.getDatabase().focusPointDao().insert(object);
        }

        /**
         * Walks the XML events, handling each start tag with a set of independent tag-name checks,
         * and reacts to three closing section tags. Any exception outside the per-tag catches,
         * such as malformed XML or an unreadable file, is logged and ends the walk.
         */
        @Override
        protected Void doInBackground(Void... params)
        {
            int eventType = 0;
            String Tag="";
            SharedPreferences settings=null;
            SharedPreferences.Editor ED=null;
            try
            {
                settings=context.getSharedPreferences(context.getResources().getString(R.string.Pref_FileName),  Activity.MODE_PRIVATE);
                // ED serves saveCurrentFp and the KNP and FLpoint writes. The closing AllFPs and
                // FrontLine tags get a new editor from settings.edit().
                ED= context.getSharedPreferences(context.getResources().getString(R.string.Pref_FileName), Activity.MODE_PRIVATE).edit();
                if(settings==null) return null;
                filePath=TargetStore.this.filePath;
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser xpp = factory.newPullParser();
                // The whole file is read into a string first, so readFileText decides the charset.
                xpp.setInput(new StringReader(readFileText(filePath)));
                eventType = xpp.getEventType();
                while (eventType!= XmlPullParser.END_DOCUMENT)
                {
                    switch (eventType)
                    {
                        case XmlPullParser.START_DOCUMENT:

                            break;
                        case XmlPullParser.START_TAG:
                            Tag = xpp.getName();
                            // Each section start resets the index, so the KNP and FLpoint indexes
                            // in settings begin at 0 for each section.
                            if (Tag.equals("targets")||Tag.equals("AllFPs")||Tag.equals("AllKNPs")||Tag.equals("FrontLine"))
                            {
                                loadSet = Tag;
                                pointNumber=0;
                            }
                            if (Tag.equals("trg"))
                                try
                                {
                                    // All attributes are read before any list grows, so a bad tag leaves the lists aligned
                                    String numberStr=xpp.getAttributeValue(null,  "number");
                                    String nameStr=xpp.getAttributeValue(null, "name");
                                    String xAttr=xpp.getAttributeValue(null,  "x");
                                    xAttr=xAttr.replace(",",".");
                                    String yAttr=xpp.getAttributeValue(null,  "y");
                                    yAttr=yAttr.replace(",",".");
                                    String zAttr=xpp.getAttributeValue(null, "z");
                                    if(zAttr==null) zAttr="";
                                    String hAttr=xpp.getAttributeValue(null,  "h");
                                    String hemi=xpp.getAttributeValue(null, "hemi");
                                    String widthAttr=xpp.getAttributeValue(null,  "width");
                                    String depthAttr=xpp.getAttributeValue(null,  "depth");
                                    String img=xpp.getAttributeValue(null, "img");
                                    importNumbers.add((numberStr!=null && !numberStr.isEmpty())?numberStr:"");
                                    importNames.add((nameStr!=null && !nameStr.isEmpty())?nameStr:"");
                                    importXs.add((xAttr!=null && !xAttr.isEmpty())?xAttr:"");
                                    importYs.add((yAttr!=null && !yAttr.isEmpty())?yAttr:"");
                                    importZs.add((zAttr!=null && !zAttr.isEmpty())?zAttr:"");
                                    importHeights.add((hAttr!=null && !hAttr.isEmpty())?hAttr:"");
                                    importWidths.add((widthAttr!=null && !widthAttr.isEmpty())?widthAttr:"");
                                    importDepths.add((depthAttr!=null && !depthAttr.isEmpty())?depthAttr:"");
                                    // "S" gives 1 and anything else 0, as the export writes
                                    // hemisphere 0 as "N".
                                    int hemiIndex=(hemi!=null && !hemi.isEmpty() &&  hemi.equals("S")) ? 1 : 0;
                                    importHemis.add(hemiIndex);
                                    // img must be a whole number when present. "3" gives 3, and a
                                    // missing or empty img gives 0.
                                    int imgIndex= (img!=null && !img.isEmpty()) ? Integer.parseInt(img) : 0;
                                    importImages.add(imgIndex);

                                    LatLng pos_i;
                                    // A missing or empty x, y or z gives the target position
                                    // (0,0). Otherwise the value is parsed as a float and
                                    // truncated: "6012345,7" becomes "6012345.7" at the replace
                                    // above, then 6012345 here.
                                    if(!xAttr.isEmpty() && !yAttr.isEmpty() && !zAttr.isEmpty())
                                    {
                                        pos_i = toLatLng((int)Float.parseFloat(zAttr),(int)Float.parseFloat(xAttr),(int)Float.parseFloat(yAttr),hemiIndex);
                                        importLats.add((float) pos_i.latitude);
                                        importLngs.add((float) pos_i.longitude);
                                    }
                                    else
                                    {
                                        importLats.add(0.0f);
                                        importLngs.add(0.0f);
                                    }

                                    // Counted for the section, but trg entries are placed by list
                                    // position, not by this index.
                                    pointNumber++;
                                }
                                catch (Exception e)
                                {
                                    Log.e("XML target import",e.toString());
                                }
                            // CurrFP and FP share this parsing. Only the destination differs,
                            // chosen below.
                            if ((Tag.equals("CurrFP")||Tag.equals("FP")) && !importAsPoints)
                            {
                                try
                                {
                                    // A later FP tag overwrites every one of these fields, with
                                    // null for any attribute it lacks ("" for z). A missing x or y throws at
                                    // replace and drops the tag, but the fields read before that
                                    // point are already overwritten.
                                    name=xpp.getAttributeValue(null, "name");
                                    posX=xpp.getAttributeValue(null, "x");
                                    posX=posX.replace(",",".");
                                    posY=xpp.getAttributeValue(null, "y");
                                    posY=posY.replace(",",".");
                                    posZ=xpp.getAttributeValue(null, "z");
                                    if(posZ==null) posZ="";
                                    height=xpp.getAttributeValue(null, "h");
                                    hemi=xpp.getAttributeValue(null, "hemi");
                                    width=xpp.getAttributeValue(null, "width");
                                    direction=xpp.getAttributeValue(null, "direction");
                                    guns=xpp.getAttributeValue(null, "guns");
                                    sector=xpp.getAttributeValue(null, "sector");
                                    timeZone=xpp.getAttributeValue(null, "tz");
                                    dVo=xpp.getAttributeValue(null, "dVo");
                                    otnX=xpp.getAttributeValue(null, "OTN_X");
                                    otnY=xpp.getAttributeValue(null, "OTN_Y");
                                    lastOtnNz=xpp.getAttributeValue(null, "OTN_NZ");
                                    otnText=xpp.getAttributeValue(null, "OTN");
                                    String artStr=xpp.getAttributeValue(null, "type");
                                    // Type "gun" sets the flag to "1", as the export writes
                                    // FP_Art 1; any other value or none gives "0".
                                    gunFlag=(artStr!=null && artStr.equals("gun"))?"1":"0";

                                    // Only an exact "S" gives index 1. "N", "s", empty or absent
                                    // give 0.
                                    int hemiIndex = (hemi!=null && !hemi.isEmpty() && hemi.equals("S")) ? 1 : 0;
                                    LatLng pos = null;
                                    if (!posX.isEmpty() && !posY.isEmpty() && !posZ.isEmpty())
                                    {
                                        pos = toLatLng((int)Float.parseFloat(posZ), (int)Float.parseFloat(posX), (int)Float.parseFloat(posY), hemiIndex);
                                    } else
                                    {
                                        pos = new LatLng(0.0, 0.0);
                                    }
                                    // A null editor ends the whole import here, skipping every
                                    // later tag.
                                    if (ED == null) return null;
                                    if (Tag.equals("CurrFP"))
                                    {
                                        // CurrFP goes straight to settings under the FP_* keys. A
                                        // second CurrFP in the file overwrites the first.
                                        saveCurrentFp(ED, (float)pos.latitude, (float) pos.longitude, hemiIndex);
                                    }
                                    else
                                    {
                                        // FP entries are held in the fp lists until the closing
                                        // AllFPs tag, where saveKeptFps writes them.
                                        addKeptFpState((float)pos.latitude, (float) pos.longitude, hemiIndex);
                                        pointNumber++;
                                    }
                                }
                                catch (Exception e){Log.e("FPs XML import",e.toString());}
                            }
                            // Each KNP is written to settings at once under the current index, and
                            // nothing waits for the closing AllKNPs tag.
                            if (Tag.equals("KNP") && !importAsPoints)
                            {
                                try
                                {
                                    String oname=xpp.getAttributeValue(null, "name");
                                    String xAttr=xpp.getAttributeValue(null, "x");
                                    xAttr=xAttr.replace(",",".");
                                    String yAttr=xpp.getAttributeValue(null, "y");
                                    yAttr=yAttr.replace(",",".");
                                    String zAttr=xpp.getAttributeValue(null, "z");
                                    if(zAttr==null) zAttr="";
                                    String hAttr=xpp.getAttributeValue(null, "h");
                                    String hemi=xpp.getAttributeValue(null, "hemi");
                                    int  hemiIndex=(hemi!=null && !hemi.isEmpty() &&  hemi.equals("S")) ? 1:0;
                                    LatLng pos;
                                    if(!xAttr.isEmpty() && !yAttr.isEmpty() && !zAttr.isEmpty())
                                        pos = toLatLng((int)Float.parseFloat(zAttr),(int)Float.parseFloat(xAttr),(int)Float.parseFloat(yAttr), hemiIndex);
                                    else
                                        pos = new LatLng(0.0, 0.0);
                                    importHemis.add(hemiIndex);
                                    ED.putString(String.format(Locale.getDefault(), "KNP_NAME%d", pointNumber),  oname).commit();
                                    ED.putString(String.format(Locale.getDefault(), "KNP_X%d", pointNumber),  xAttr).commit();
                                    ED.putString(String.format(Locale.getDefault(), "KNP_Z%d", pointNumber),  zAttr).commit();
                                    ED.putString(String.format(Locale.getDefault(), "KNP_Y%d", pointNumber),  yAttr).commit();
                                    ED.putString(String.format(Locale.getDefault(), "KNP_H%d", pointNumber),  hAttr).commit();
                                    ED.putInt(String.format(Locale.getDefault(), "KNP_Hemi%d", pointNumber),  hemiIndex).commit();
                                    ED.putFloat(String.format(Locale.getDefault(), "Lat_KNP%d", pointNumber),  (float)pos.latitude).commit();
                                    ED.putFloat(String.format(Locale.getDefault(), "Lng_KNP%d", pointNumber),  (float)pos.longitude).commit();
                                    // Keep_KNP is raised after every successful KNP, so it equals
                                    // the last index plus one even if the file ends early. A KNP
                                    // that throws at replace or parseFloat writes no keys and
                                    // leaves the index unchanged, so the next KNP takes its place
                                    // without a gap.
                                    ED.putInt("Keep_KNP", pointNumber+1).commit();
                                    pointNumber++;
                                }
                                catch (Exception e)
                                {
                                    Log.e("KNP XML import",e.toString());
                                }
                            }
                            if (Tag.equals("FLpoint") && !importAsPoints)
                            {
                                try
                                {
                                    String xAttr=xpp.getAttributeValue(null,  "x");
                                    xAttr=xAttr.replace(",",".");
                                    String yAttr=xpp.getAttributeValue(null,  "y");
                                    yAttr=yAttr.replace(",",".");
                                    String zAttr=xpp.getAttributeValue(null,  "z");
                                    if(zAttr==null) zAttr="";
                                    String hemi=xpp.getAttributeValue(null, "hemi");
                                    int hemiIndex=(hemi!=null && !hemi.isEmpty() && hemi.equals("S")) ? 1:0;
                                    LatLng pos_i;
                                    if(!xAttr.isEmpty() && !yAttr.isEmpty() && !zAttr.isEmpty())
                                        pos_i = toLatLng((int)Float.parseFloat(zAttr), (int)Float.parseFloat(xAttr), (int)Float.parseFloat(yAttr), hemiIndex);
                                    else
                                        pos_i = new LatLng(0.0, 0.0);
                                    // The keys match the ones the export reads back for the
                                    // FrontLine section. A failed FLpoint writes nothing and its
                                    // index is reused, as with KNP.
                                    ED.putString(String.format("FL_X%d", pointNumber), xAttr).commit();
                                    ED.putString(String.format("FL_Z%d", pointNumber), zAttr).commit();
                                    ED.putString(String.format("FL_Y%d", pointNumber), yAttr).commit();
                                    ED.putInt(String.format("FL_Hemi%d", pointNumber),hemiIndex).commit();
                                    ED.putFloat(String.format("FL_Lat%d", pointNumber), (float)pos_i.latitude).commit();
                                    ED.putFloat(String.format("FL_Lng%d", pointNumber), (float)pos_i.longitude).commit();
                                    // Raised after each point, like Keep_KNP.
                                    ED.putInt("FrLine",pointNumber+1).commit();
                                    pointNumber++;
                                }catch(Exception e){Log.e("FLpoint XML import",e.toString());}
                            }
                            // Focus points go into the Room table, not settings, and they are
                            // added to any rows already stored.
                            if (Tag.equals("Focus") && !importAsPoints)
                            {
                                FocusPoint object;
                                try
                                {
                                    object = new FocusPoint();
                                    object.name = xpp.getAttributeValue(null, "name");
                                }
                                catch(Exception e)
                                {
                                    Log.e("FocusPoints XML import",e.toString());
                                    // This break leaves the switch, not the while loop, so parsing
                                    // goes on with the next event.
                                    break;
                                }
                                try
                                {
                                    // x, y and a present nz must all be integers. A missing or non-numeric
                                    // value drops the point without logging; a missing nz leaves 0.
                                    object.x = Integer.parseInt(xpp.getAttributeValue(null, "x"));
                                    object.y = Integer.parseInt(xpp.getAttributeValue(null, "y"));
                                    if(xpp.getAttributeValue(null, "nz")!=null)
                                        object.nz = Integer.parseInt(xpp.getAttributeValue(null, "nz"));
                                    // Calling equals on the literal makes a missing hemi attribute
                                    // give 0 instead of throwing.
                                    object.hemi = "S".equals(xpp.getAttributeValue(null, "hemi")) ? 1 : 0;
                                    App_Application.getDatabase();
                                    // The insert is queued and runs on the executor thread. The
                                    // import carries on, and may finish, before the row is stored.
                                    AppRoomDB.databaseWriteExecutor.execute(() -> insertFocus(object));
                                }
                                catch(Exception e) {}
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            Tag = xpp.getName();
                            if (Tag.equals("targets"))
                            {
                                //Если нужно, то загрузить старые точки
                                if(variant==0) loadTargets(settings);
                                //Объединить старые и новые точки
                                mergeImportedTargets();
                                // Targets are saved as soon as their section closes, so a parse
                                // error in a later section does not undo them.
                                saveTargets(settings);
                            }
                            else if(Tag.equals("AllFPs") && !importAsPoints)
                                saveKeptFps(settings.edit());
                            else if(Tag.equals("AllKNPs") && !importAsPoints)
                            {

                            }
                            else if(Tag.equals("FrontLine") && !importAsPoints)
                                saveFrontLine(settings.edit());
                            break;
                        case XmlPullParser.TEXT:
                            break;
                        default:
                            break;
                    }
                    // next() throws on malformed XML. The outer catch then ends the import, and
                    // earlier commits are kept.
                    eventType = xpp.next();
                }
            }
            catch (Exception e)
            {
                Log.e("Task_ExportToXml  Err.", e.toString());
            }
            return null;
        }

        /**
         * Runs on the UI thread after doInBackground. importNames.size() counts trg tags that got
         * past the name step in this run, including any later cut by maxTargets. filePath is still
         * null only if doInBackground returned before copying it, and in that case no toast is
         * shown.
         */
        @Override
        protected void onPostExecute(Void result)
        {
            progressDlg.dismiss();
            if(filePath!=null && importAsPoints)
                Toast.makeText(context.getApplicationContext(),
                        String.format("%s -  %d",context.getResources().getString(R.string.Added), importNames.size()),
                        Toast.LENGTH_SHORT).show();
            if(filePath!=null && !importAsPoints)
                Toast.makeText(context.getApplicationContext(),
                        String.format("%s",context.getResources().getString(R.string.Readed)),
                        Toast.LENGTH_SHORT).show();
            // The target list reads the stored targets again, now with the imported ones.
            if(context instanceof MainTrg) ((MainTrg) context).recreate();
        }

        /**
         * Shows a spinner that cannot be cancelled, which stays until onPostExecute dismisses it.
         */
        @Override
        protected void onPreExecute()
        {
            progressDlg = new ProgressDialog(context);
            progressDlg.setTitle(context.getResources().getString(R.string.ReadData));
            progressDlg.setMessage("");
            progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDlg.setIndeterminate(true);
            progressDlg.setCancelable(false);
            progressDlg.show();
            statusStr="";
        }
    }

    /**
     * Builds the XML file from settings and Room. Targets are written for every variant, and the
     * other sections only for variant 0. The string result reaches onPostExecute as the toast
     * text.
     */
    private class TargetExportTask extends AsyncTask<Void, Integer, String>
    {
        ProgressDialog progressDlg;
        String statusStr="";
        String filePath;
        FileOutputStream fOS_i;
        XmlSerializer serializer_i;
        int pointNumber=0;

        @Override
        protected String doInBackground(Void... params)
        {
            SharedPreferences storedPrefs=null;
            try
            {
                storedPrefs=context.getSharedPreferences(context.getResources().getString(R.string.Pref_FileName),  Activity.MODE_PRIVATE);
                if(storedPrefs==null) return "";
                filePath=TargetStore.this.filePath;
                // Creates the file at filePath, or truncates an existing one, before anything is
                // written.
                fOS_i = new FileOutputStream(filePath);
                serializer_i = Xml.newSerializer();
                serializer_i.setOutput(fOS_i, "UTF-8");
                serializer_i.startDocument(null, true);
                // Turns on indentation, so each tag starts on its own indented line.
                serializer_i .setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
                // A header comment with the app name and the local time of the export.
                serializer_i.comment(context.getResources().getString(R.string.app_name)+"  "+(new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(new Date(System.currentTimeMillis()))));
                // The loop count is the stored Points value, not the in-memory lists, so the
                // export reflects settings as last committed.
                pointNumber=storedPrefs.getInt(context.getResources().getString(R.string.Points), 0);
                if(pointNumber>0)
                {
                    serializer_i.startTag(null, "targets");
                    for(int j=0; j<pointNumber; j++)
                    {
                        serializer_i.startTag(null, "trg");
                        serializer_i.attribute(null, "number",   storedPrefs.getString(String.format("N%d",  j),  ""));
                        // Spaces in names become underscores: "Hill 5" is written as "Hill_5", and
                        // the import keeps the underscore.
                        serializer_i.attribute(null, "name",   storedPrefs.getString(String.format("Name%d",  j),  "").replace(" ","_"));
                        serializer_i.attribute(null, "x",   storedPrefs .getString(String.format("X%d",  j),  ""));
                        serializer_i.attribute(null, "y",   storedPrefs .getString(String.format("Y%d",  j),  ""));
                        if(!storedPrefs .getString(String.format("Z%d",  j),  "").isEmpty())  serializer_i.attribute(null, "z",   storedPrefs .getString(String.format("Z%d",  j),  ""));
                        // hemi is written only when SysKrd is 2, as "N" for index 0 and "S" for
                        // anything else, which the import maps back to 0 and 1.
                        if(storedPrefs.getInt("SysKrd", 0)==2) serializer_i.attribute(null, "hemi",   (storedPrefs .getInt(String.format("Hemi%d",  j),  0)==0) ? "N" : "S");
                        if(!storedPrefs .getString(String.format("H%d",  j),  "").isEmpty())  serializer_i.attribute(null, "h",   storedPrefs .getString(String.format("H%d",  j),  ""));
                        if(!storedPrefs .getString(String.format("F%d",  j),  "").isEmpty())  serializer_i.attribute(null, "width",   storedPrefs .getString(String.format("F%d",  j),  ""));
                        if(!storedPrefs .getString(String.format("G%d",  j),  "").isEmpty())  serializer_i.attribute(null, "depth",   storedPrefs .getString(String.format("G%d",  j),  ""));
                        // The Img default is 0, which passes the >=0 test, so img is written for
                        // every target unless a negative value is stored.
                        if(storedPrefs .getInt(String.format("Img%d",  j),  0)>=0)  serializer_i.attribute(null, "img",   ""+storedPrefs .getInt(String.format("Img%d",  j),  0));
                        serializer_i.endTag(null, "trg");
                    }
                    serializer_i.endTag(null, "targets");
                }
                // Only the first variant also writes fire positions, observation posts, the front line and focus points
                if(variant==0)
                {
                    // The CurrFP tag is written only when FP_NAME is non-empty.
                    if(!storedPrefs.getString("FP_NAME",  "").isEmpty())
                    {
                        serializer_i.startTag(null, "CurrFP");
                        serializer_i.attribute(null, "name",   storedPrefs .getString("FP_NAME",  ""));
                        serializer_i.attribute(null, "x",   storedPrefs .getString("FP_X",  ""));
                        serializer_i.attribute(null, "y",   storedPrefs .getString("FP_Y",  ""));
                        if(!storedPrefs .getString("FP_NZ",  "").isEmpty())  serializer_i.attribute(null, "z",   storedPrefs .getString("FP_NZ",  ""));
                        if(storedPrefs.getInt("SysKrd", 0)==2) serializer_i.attribute(null, "hemi", (storedPrefs .getInt("FP_Hemi",  0)==0)? "N" : "S");
                        if(!storedPrefs .getString("FP_H",  "").isEmpty())  serializer_i.attribute(null, "h",   storedPrefs .getString("FP_H",  ""));
                        if(!storedPrefs .getString("FP_ON",  "").isEmpty())  serializer_i.attribute(null, "direction",   storedPrefs .getString("FP_ON",  ""));
                        if(!storedPrefs .getString("FP_F",  "").isEmpty())  serializer_i.attribute(null, "width",   storedPrefs .getString("FP_F",  ""));
                        if(!storedPrefs .getString("FP_CANONES",  "").isEmpty())  serializer_i.attribute(null, "guns",   storedPrefs .getString("FP_CANONES",  ""));
                        if(!storedPrefs .getString("FP_DOV",  "").isEmpty())  serializer_i.attribute(null, "sector",   storedPrefs .getString("FP_DOV",  ""));
                        if(!storedPrefs .getString("FP_TZ",  "").isEmpty())  serializer_i.attribute(null, "tz",   storedPrefs .getString("FP_TZ",  ""));
                        if(!storedPrefs .getString("FP_OTKLV",  "").isEmpty())  serializer_i.attribute(null, "dVo",   storedPrefs .getString("FP_OTKLV",  ""));
                        // FP_OTN defaults to -1, so OTN is left out when saveCurrentFp never
                        // stored a parsed value.
                        if(storedPrefs.getInt( "FP_OTN",  -1)>=0) serializer_i.attribute(null, "OTN", ""+storedPrefs.getInt("FP_OTN",  -1));
                        // FP_Art 1 (the single gun) is written as "gun", and anything else as "batr".
                        serializer_i.attribute(null, "type",(storedPrefs.getInt( "FP_Art", 0)==1)? "gun":"batr");
                        if (!storedPrefs.getString("LastOTN_X","").isEmpty()) serializer_i.attribute(null,"OTN_X",storedPrefs.getString("LastOTN_X",""));
                        if (!storedPrefs.getString("LastOTN_Y","").isEmpty()) serializer_i.attribute(null,"OTN_Y",storedPrefs.getString("LastOTN_Y",""));
                        if (!storedPrefs.getString("LastOTN_NZ","").isEmpty()) serializer_i.attribute(null,"OTN_NZ",storedPrefs.getString("LastOTN_NZ",""));
                        serializer_i.endTag(null, "CurrFP");
                    }
                    // pointNumber is reused as each section's count.
                    pointNumber = storedPrefs.getInt("Keep_FP",  0);
                    if(pointNumber>0)
                    {
                        serializer_i.startTag(null, "AllFPs");
                        for(int j=0; j<pointNumber; j++)
                        {
                            // Indexes with an empty FP_Name are skipped. These include indexes at
                            // or beyond 40 that saveKeptFps did not write and that hold no earlier
                            // value.
                            if(!storedPrefs.getString(String.format("FP_Name%d",  j),  "").isEmpty())
                            {
                                serializer_i.startTag(null, "FP");
                                serializer_i.attribute(null, "name",   storedPrefs .getString(String.format("FP_Name%d",  j),  ""));
                                serializer_i.attribute(null, "x",   storedPrefs .getString(String.format("FP_X%d",  j),  ""));
                                serializer_i.attribute(null, "y",   storedPrefs .getString(String.format("FP_Y%d",  j),  ""));
                                if(!storedPrefs .getString(String.format("FP_Z%d",  j),  "").isEmpty())  serializer_i.attribute(null, "z",   storedPrefs .getString(String.format("FP_Z%d",  j),  ""));
                                if(storedPrefs.getInt("SysKrd", 0)==2) serializer_i.attribute(null, "hemi", (storedPrefs .getInt(String.format("FP_Hemi%d",  j),  0)==0)? "N" : "S");
                                if(!storedPrefs .getString(String.format("FP_H%d",  j),  "").isEmpty())  serializer_i.attribute(null, "h",   storedPrefs .getString(String.format("FP_H%d",  j),  ""));
                                if(!storedPrefs .getString(String.format("FP_ON%d",  j),  "").isEmpty())  serializer_i.attribute(null, "direction",   storedPrefs .getString(String.format("FP_ON%d",  j),  ""));
                                if(!storedPrefs .getString(String.format("FP_F%d",  j),  "").isEmpty())  serializer_i.attribute(null, "width",   storedPrefs .getString(String.format("FP_F%d",  j),  ""));
                                if(!storedPrefs .getString(String.format("FP_Guns%d",  j),  "").isEmpty())  serializer_i.attribute(null, "guns",   storedPrefs .getString(String.format("FP_Guns%d",  j),  ""));
                                if(!storedPrefs .getString(String.format("FP_Dov%d",  j),  "").isEmpty())  serializer_i.attribute(null, "sector",   storedPrefs .getString(String.format("FP_Dov%d",  j),  ""));
                                if(!storedPrefs .getString(String.format("FP_TZ%d",  j),  "").isEmpty())  serializer_i.attribute(null, "tz",   storedPrefs .getString(String.format("FP_TZ%d",  j),  ""));
                                if(!storedPrefs .getString(String.format("FP_dV%d",  j),  "").isEmpty())  serializer_i.attribute(null, "dVo",   storedPrefs .getString(String.format("FP_dV%d",  j),  ""));
                                if(storedPrefs.getInt( String.format("FP_OTN%d",  j),  -1)>=0) serializer_i.attribute(null, "OTN", ""+storedPrefs.getInt(String.format("FP_OTN%d",  j),  -1));
                                serializer_i.attribute(null, "type",(storedPrefs.getInt(String.format("FP_Art%d",  j), 0)==1)? "gun":"batr");
                                if(!storedPrefs.getString(String.format("FP_X_OTN%d",  j),"").isEmpty()) serializer_i.attribute(null,"OTN_X",storedPrefs.getString(String.format("FP_X_OTN%d",  j),""));
                                if(!storedPrefs.getString(String.format("FP_Y_OTN%d",  j),"").isEmpty()) serializer_i.attribute(null,"OTN_Y",storedPrefs.getString(String.format("FP_Y_OTN%d",  j),""));
                                if(!storedPrefs.getString(String.format("FP_Z_OTN%d",  j),"").isEmpty()) serializer_i.attribute(null,"OTN_NZ",storedPrefs.getString(String.format("FP_Z_OTN%d",  j),""));
                                serializer_i.endTag(null, "FP");
                            }
                        }
                        serializer_i.endTag(null, "AllFPs");
                    }

                    // KNP entries are counted by Keep_KNP, and those with empty names are skipped
                    // like FP entries.
                    pointNumber = storedPrefs.getInt("Keep_KNP",  0);
                    if(pointNumber>0)
                    {
                        serializer_i.startTag(null, "AllKNPs");
                        int j=0;
                        for(j=0; j<pointNumber; j++)
                        {
                            if(!storedPrefs .getString(String.format("KNP_NAME%d",  j),  "").isEmpty())
                            {
                                serializer_i.startTag(null, "KNP");
                                serializer_i.attribute(null, "name",   storedPrefs .getString(String.format("KNP_NAME%d",  j),  ""));
                                serializer_i.attribute(null, "x",   storedPrefs .getString(String.format("KNP_X%d",  j),  ""));
                                serializer_i.attribute(null, "y",   storedPrefs .getString(String.format("KNP_Y%d",  j),  ""));
                                if(!storedPrefs .getString(String.format("KNP_Z%d",  j),  "").isEmpty()) serializer_i.attribute(null, "z",   storedPrefs .getString(String.format("KNP_Z%d",  j),  ""));
                                if(!storedPrefs .getString(String.format("KNP_H%d",  j),  "").isEmpty()) serializer_i.attribute(null, "h",   storedPrefs .getString(String.format("KNP_H%d",  j),  ""));
                                if(storedPrefs.getInt("SysKrd", 0)==2) serializer_i.attribute(null, "hemi", (storedPrefs .getInt(String.format("KNP_Hemi%d",  j),  0)==0) ? "N" : "S");
                                serializer_i.endTag(null, "KNP");
                            }
                        }
                        serializer_i.endTag(null, "AllKNPs");
                    }

                    // Every front-line index up to FrLine is written with no name check. A missing
                    // FL_X or FL_Y gives an empty attribute.
                    pointNumber = storedPrefs.getInt("FrLine",  0);
                    if(pointNumber>0)
                    {
                        serializer_i.startTag(null, "FrontLine");
                        int j=0;
                        for(j=0; j<pointNumber; j++)
                        {
                            serializer_i.startTag(null, "FLpoint");
                            serializer_i.attribute(null, "x",   storedPrefs .getString(String.format("FL_X%d",  j),  ""));
                            serializer_i.attribute(null, "y",   storedPrefs .getString(String.format("FL_Y%d",  j),  ""));
                            if(!storedPrefs .getString(String.format("FL_Z%d",  j),  "").isEmpty()) serializer_i.attribute(null, "z",   storedPrefs .getString(String.format("FL_Z%d",  j),  ""));
                            if(storedPrefs.getInt("SysKrd", 0)==2) serializer_i.attribute(null, "hemi", (storedPrefs .getInt(String.format("FL_Hemi%d",  j),  0)==0) ? "N" : "S");
                            serializer_i.endTag(null, "FLpoint");
                        }
                        serializer_i.endTag(null, "FrontLine");
                    }

                    // Focus points are read from Room on this background thread, and any exception
                    // in this block is logged while the rest of the document is still finished.
                    List<FocusPoint> focusPointList=null;
                    try
                    {
                        focusPointList=  App_Application.getDatabase().focusPointDao().getAll();
                        if(focusPointList!=null)
                            Collections.sort(focusPointList, new Comparator<FocusPoint>() {
                                @Override
                                public int compare(FocusPoint first, FocusPoint second) {

                                    return first.name.compareTo(second.name);
                                }
                            });
                        if(focusPointList!=null && !focusPointList.isEmpty())
                        {
                            serializer_i.startTag(null, "FocusPoints");
                            int j=0;
                            for(j=0; j<focusPointList.size(); j++)
                            {
                                serializer_i.startTag(null, "Focus");
                                serializer_i.attribute(null, "name",   focusPointList.get(j).name);
                                serializer_i.attribute(null, "x",   focusPointList.get(j).x+"");
                                serializer_i.attribute(null, "y",   focusPointList.get(j).y+"");
                                // nz is written only when it lies in 1..60. The import reads a
                                // point written without it back with nz 0.
                                if(focusPointList.get(j).nz>0 && focusPointList.get(j).nz<=60) serializer_i.attribute(null, "nz",   focusPointList.get(j).nz+"");
                                if(storedPrefs.getInt("SysKrd", 0)==2) serializer_i.attribute(null, "hemi", (focusPointList.get(j).hemi==0) ? "N" : "S");
                                serializer_i.endTag(null, "Focus");
                            }
                            serializer_i.endTag(null, "FocusPoints");
                        }
                    }catch (Exception e1){Log.e("M1",e1.toString());}
                }

            }
            catch (Exception e)
            {
                // Returns without closing the document, and onPostExecute shows this text.
                Log.e("Task_ExportToXml  Err.", e.toString());
                return e.toString();
            }
            try
            {
                // endDocument closes any open tags and flushes, and then the stream is closed.
                serializer_i.endDocument();
                serializer_i.flush();
                fOS_i.close();
            }
            catch (Exception e)
            {
                Log.e("Task_ExportToXml  Err.", e.toString());
                return e.toString();
            }
            // The result is empty on success and the error text on failure.
            return "";
        }

        /**
         * Runs on the UI thread and shows either the Saved string or the error text from
         * doInBackground.
         */
        @Override
        protected void onPostExecute(String result)
        {
            progressDlg.dismiss();
            if(filePath!=null)
                Toast.makeText(context.getApplicationContext(),result.isEmpty() ? context.getResources().getString(R.string.Saved) : result, Toast.LENGTH_SHORT).show();
        }

        /**
         * Shows a spinner that cannot be cancelled until onPostExecute dismisses it.
         */
        @Override
        protected void onPreExecute()
        {
            progressDlg = new ProgressDialog(context);
            progressDlg.setTitle(context.getResources().getString(R.string.SaveData));
            progressDlg.setMessage("");
            progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDlg.setIndeterminate(true);
            progressDlg.setCancelable(false);
            progressDlg.show();
            statusStr="";
        }
    }
}
