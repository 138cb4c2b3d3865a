/*
 * A bound service that lets other processes read and merge records kept as indexed keys in the
 * app's shared preferences file. The records are targets, KNP entries and FP entries. Each export
 * serializes one record family to a scratch file in the files directory and returns that file's
 * text. The import parses trg elements and converts grid coordinates to latitude and longitude
 * according to the SysKrd setting. It updates stored targets whose number matches and appends the
 * rest, raising the count kept under the Points key. Each appended target is announced to
 * MainTrg.handler on the main thread.
 */
package trbw.note152;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.util.Xml;

import com.google.android.gms.maps.model.LatLng;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import caltaro.anote.App_Application;

import app.adapter.GaussKrugerInverse;
import app.adapter.GaussKrugerConverter;
import app.adapter.OtnCorrector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

import trbw.common.MainTrg;
import trbw.common.TargetStore;
import trbw.common.Utils;

public  class   OutGateService extends Service  {
    public OutGateService() { }

    @Override
    public IBinder onBind(Intent intent) {
        // Every binder call is forwarded to the enclosing service; each onBind call builds a new
        // stub that reaches the service through OutGateService.this.
        OutAidlInterface.Stub binder = new OutAidlInterface.Stub() {
            @Override
            public String exportKnpXml() { return  OutGateService.this.exportKnpXml(); }

            @Override   public String exportFpXml(){ return  OutGateService.this.exportFpXml(); }

            @Override
            public String exportTargetsXml() {
                return OutGateService.this.exportTargetsXml();
            }

            @Override
            public String getDeviceCode() {
                // the device id is read but a fixed code is returned
                Settings.Secure.getString(OutGateService.this.getContentResolver(), Settings.Secure.ANDROID_ID);
                return "2bc765";
            }

            @Override
            public int importTargetsXml(String xmlText) {
                // The import is static and writes through App_Application.appContext rather than
                // this service's context.
                return  OutGateService.importTargetsFromXml(xmlText);
            }

            @Override
            public String[] getArrayByType(int arrLoadNum) {
                // Values 1, 2 and 3 select one of three resource string arrays; any other value
                // returns null, which the Stub sends as a null array.
                switch (arrLoadNum) {
                    case 1:  return  OutGateService.this.getResources().getStringArray(R.array.Fuze);
                    case 2:  return  OutGateService.this.getResources().getStringArray(R.array.Zarad);
                    case 3:  return  OutGateService.this.getResources().getStringArray(R.array.Snarad);
                    default: return  null;
                }
            }
        };
        return   binder;
    }

    /**
     * One parsed trg element. The constructor's empty strings are overwritten by
     * getAttributeValue, which returns null for an absent attribute.
     */
    static  class Target {
        /**
         * hemiSouth is 0 for north and 1 for south; imageIndex comes from the img attribute and
         * defaults to 0.
         */
        int      imageIndex, hemiSouth ;
        double   latitude, longitude;
        String   number , name , spare;
        String   x, y,  zone, height, width,  depth, hemi;
        public   Target(){ hemi="";  height=""; zone = ""; y=""; x=""; spare="";  depth=""; width=""; number=""; name="";  }
    }

    /**
     * Converts grid coordinates to latitude and longitude using the SysKrd preference. With zone >
     * 0 and SysKrd below 2 it takes the Gauss-Kruger path. With zone > 0 and SysKrd 2 it uses
     * OtnCorrector and the hemisphere. In every other case it returns (0, 0); for example, zone 0
     * or SysKrd 3 gives LatLng(0, 0).
     */
    static LatLng toLatLng(int zone, int x, int y, int hemiIndex) {
        double lat = 0;
        double lng = 0;
        // Requires App_Application.appContext to be set before any call.
        Context mContext = App_Application.appContext;
        SharedPreferences pref = mContext.getSharedPreferences(mContext.getResources().getString(R.string.Pref_FileName), 0);
        int sistKrd = pref.getInt("SysKrd", 0);
        if(zone > 0 && sistKrd < 2 ) {
            GaussKrugerConverter gkc = new GaussKrugerConverter(x, zone, y, true, 0, 0);
            gkc.convert();
            // The forward converter's latitude and longitude are fed into the inverse converter,
            // and only the inverse's output is used.
            GaussKrugerInverse gki = new GaussKrugerInverse(gkc.latitude, gkc.longitude);
            gki.convert();
            // Values pass through float before being stored in the doubles, so they keep only
            // single precision.
            lat = (float) gki.latitude;
            lng = (float) gki.longitude;
        } else if(zone > 0 && sistKrd == 2) {
            OtnCorrector utmc = new OtnCorrector(x, y, zone,  hemiIndex);
            // If the conversion reports failure, lat and lng stay 0.
            if (utmc.toLatLng()) {
                lat = (float) utmc.latitude;
                lng = (float) utmc.longitude;
            }
        }
        return new LatLng(lat, lng);
    }

    /**
     * Parses trg elements, then merges them into the preferences, and returns the number of
     * distinct trg numbers parsed, not the number of slots written. Example: trg numbers 5, 7, 5
     * give two targets. If slot 0 already holds N0 "7", slot 0 is rewritten with the target
     * numbered 7. Target 5 is appended at slot 1, Points becomes 2, and message 1 is posted one
     * second later. The method returns 2.
     */
    public  static   int  importTargetsFromXml(String xmlText){
        ArrayList<Target>  targets = new ArrayList<Target>();
        // Maps a target number to its position in targets. After the update loop, it holds only
        // the numbers not found among the stored slots.
        Map<String,  Integer> indexByNumber = new HashMap<String,  Integer>();
        try{
            XmlPullParserFactory parserFactory  = XmlPullParserFactory.newInstance();
            XmlPullParser        parser         = parserFactory.newPullParser();
            // A null xmlText makes StringReader throw; the outer catch logs it and the method
            // returns 0 with nothing stored.
            parser.setInput(new StringReader ( xmlText ));

            int      eventType = parser.getEventType();
            Target   parsedTarget = null;

            while (eventType != XmlPullParser.END_DOCUMENT) {

                switch (eventType){

                    case  XmlPullParser.START_DOCUMENT: break;

                    case  XmlPullParser.START_TAG:

                        // Only trg start tags are read; other elements, such as a wrapping targets
                        // element, are skipped. Each trg replaces parsedTarget with a fresh
                        // object.
                        if(parser.getName().equals("trg") ) {
                            try {
                                parsedTarget = new Target();
                                parsedTarget.number = parser.getAttributeValue(null, "number");
                                parsedTarget.name   = parser.getAttributeValue(null, "name");
                                // Commas are turned into dots so a value like "12,5" becomes
                                // "12.5" for Float.parseFloat. A missing x or y is null here and
                                // throws into the catch below.
                                parsedTarget.x = parser.getAttributeValue(null, "x").replace(",", ".");
                                parsedTarget.y = parser.getAttributeValue(null, "y").replace(",", ".");
                                parsedTarget.zone = parser.getAttributeValue(null, "z");
                                parsedTarget.height   = parser.getAttributeValue(null, "h");
                                parsedTarget.width =  parser.getAttributeValue(null, "width");//Ф
                                parsedTarget.depth = parser.getAttributeValue(null, "depth"); //Γ
                                parsedTarget.hemi = parser.getAttributeValue(null, "hemi");
                                // An absent, empty or "N" hemi gives 0; any other value, such as
                                // "S" or "n", gives 1.
                                parsedTarget.hemiSouth = (parsedTarget.hemi == null  ||  parsedTarget.hemi.isEmpty()  ||  parsedTarget.hemi.equals("N"))? 0:  1;
                                String img_num = parser.getAttributeValue(null, "img");
                                // A non-numeric img throws NumberFormatException into the catch,
                                // so the fields after it are never set for this target.
                                parsedTarget.imageIndex = (img_num == null  || img_num.isEmpty())? 0 :  Integer.parseInt(img_num);
                                // Conversion runs only when x, y and zone are all non-empty. Each
                                // value is truncated to an int after float parsing, so "5432100.7"
                                // becomes 5432100 and "7.0" becomes 7.
                                if(!parsedTarget.x.isEmpty() && !parsedTarget.y.isEmpty() && !parsedTarget.zone.isEmpty() ) {
                                    LatLng latLng = toLatLng((int) Float.parseFloat(parsedTarget.zone), (int) Float.parseFloat(parsedTarget.x), (int) Float.parseFloat(parsedTarget.y), parsedTarget.hemiSouth);
                                    parsedTarget.latitude = latLng.latitude;
                                    parsedTarget.longitude = latLng.longitude;
                                }
                            } catch (Exception e){
                                // A failing trg is logged and parsing continues. The object keeps
                                // whatever fields were set before the error and still reaches the
                                // closing-tag branch.
                                Log.e("XML trg import",e.toString()); Utils.appendLog(App_Application.appContext, "XML trg import Err: " + e.toString());
                            }
                        }
                        break;

                    case  XmlPullParser.END_TAG:
                        // parsedTarget is null only before the first opening trg tag, since it is
                        // never reset afterwards.
                        if ( parser.getName().equals("trg") && parsedTarget != null ){
                            // When a number repeats, the first target is kept and later ones are
                            // dropped. A null number counts as one key in the HashMap.
                            if( !indexByNumber.containsKey(parsedTarget.number) )
                            {   targets.add(parsedTarget);  indexByNumber.put(parsedTarget.number, targets.size()-1);  }
                        }
                        break;
                }
                eventType = parser.next();
            }
            Context mContext        = App_Application.appContext;
            final SharedPreferences pref = mContext.getSharedPreferences(mContext.getResources().getString(R.string.Pref_FileName), 0);
            SharedPreferences.Editor editor = pref.edit();

            // Points holds how many target slots exist; slot i uses the keys N{i}, Name{i}, X{i}
            // and so on.
            int  array_size = pref.getInt(App_Application.appContext.getResources().getString(R.string.Points), 0);
            // Stored slots whose N matches an imported number are overwritten in place, keeping
            // their N. The number is then removed from the map so it is not appended again.
            for(int i = 0; i < array_size; i++) {
                String trgNum = pref.getString(String.format("N%d", i), "");
                if( indexByNumber.containsKey(trgNum) ){
                    int  newTrgNum= indexByNumber.get(trgNum);
                    // Each field is committed on its own, so the file is written field by field
                    // rather than once per record.
                    editor.putString(String.format("Name%d", i), targets.get(newTrgNum).name ).commit();
                    editor.putString(String.format("X%d", i), targets.get(newTrgNum).x).commit();
                    editor.putString(String.format("Y%d", i), targets.get(newTrgNum).y).commit();
                    editor.putString(String.format("Z%d", i), targets.get(newTrgNum).zone).commit();
                    editor.putString(String.format("H%d", i), targets.get(newTrgNum).height).commit();
                    editor.putString(String.format("F%d", i), targets.get(newTrgNum).width).commit();
                    editor.putString(String.format("G%d", i), targets.get(newTrgNum).depth).commit();
                    editor.putFloat (String.format("Lat%d", i), (float) targets.get(newTrgNum).latitude).commit();
                    editor.putFloat (String.format("Lng%d", i), (float) targets.get(newTrgNum).longitude).commit();
                    editor.putInt   (String.format("Hemi%d",i), targets.get(newTrgNum).hemiSouth).commit();
                    editor.putInt   (String.format("Img%d", i), targets.get(newTrgNum).imageIndex).commit();
                    indexByNumber.remove(trgNum);
                }
            }
            Log.e("New Trgs", ""+ indexByNumber.size() );
            // Appended targets take the slots that follow the current count.
            int   num = array_size;

            // HashMap iteration order is unrelated to the XML order, so the appended slots can
            // come out in any order.
            for (Map.Entry<String, Integer> entry : indexByNumber.entrySet()) {
                int newTrgNum= entry.getValue();
                editor.putString(String.format("N%d",    num), targets.get(newTrgNum).number).commit();
                editor.putString(String.format("Name%d", num), targets.get(newTrgNum).name  ).commit();
                editor.putString(String.format("X%d",    num), targets.get(newTrgNum).x).commit();
                editor.putString(String.format("Y%d",    num), targets.get(newTrgNum).y).commit();
                editor.putString(String.format("Z%d",    num), targets.get(newTrgNum).zone).commit();
                editor.putString(String.format("H%d",    num), targets.get(newTrgNum).height).commit();
                editor.putString(String.format("F%d",    num), targets.get(newTrgNum).width).commit();
                editor.putString(String.format("G%d", num), targets.get(newTrgNum).depth).commit();
                editor.putFloat (String.format("Lat%d", num), (float) targets.get(newTrgNum).latitude)  .commit();
                editor.putFloat (String.format("Lng%d", num), (float) targets.get(newTrgNum).longitude) .commit();
                editor.putInt   (String.format("Hemi%d",num), targets.get(newTrgNum).hemiSouth) .commit();
                editor.putInt   (String.format("Img%d", num), targets.get(newTrgNum).imageIndex).commit();
                num++;
                // The count is raised only after all fields of a record are committed. If a later
                // put throws, Points still covers just the complete appended slots.
                editor.putInt(App_Application.appContext.getResources().getString(R.string.Points), num).commit();
                // Copies the new slot index into a local that the Runnable can capture.
                int finalNum = num - 1;
                // One message per appended target, whose what is the slot index, is posted on the
                // main looper after one second. It is skipped if MainTrg.handler is null when it
                // runs.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() { @Override  public void run() { if (MainTrg.handler != null) MainTrg.handler.sendEmptyMessage(finalNum); }  }, 1000);
            }

        } catch (Exception e) {
            // A parse failure is caught before any preference is written, and the method returns
            // the number of targets gathered so far.
            Log.e("Targets ImportFromXml  Err.", e.toString() );
        }
        return targets.size();
    }

    /**
     * Writes FP slots 0 to Keep_FP−1 as FP elements inside AllFPs, skipping slots with an empty
     * FP_Name. The optional attributes are written only when their stored strings are non-empty.
     */
    String  exportFpXml() {
        String fileExport    = getFilesDir() + "/exptmp";
        String prefNameConst = getResources().getString(R.string.Pref_FileName);
        SharedPreferences storedPrefs = getSharedPreferences(prefNameConst, 0);
        if (storedPrefs == null) { return  "error"; }
        try {
            XmlSerializer    xmlSerializer = Xml.newSerializer();
            FileOutputStream fileos = new FileOutputStream(fileExport);
            xmlSerializer.setOutput(fileos, "UTF-8");
            // The indent feature is set after startDocument so the XML declaration is already
            // emitted before indentation applies.
            xmlSerializer.startDocument(null, true);
            xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            int ff_len = storedPrefs.getInt("Keep_FP", 0);
            // With a zero count, the result holds only the XML declaration and no root element.
            if(ff_len > 0) {
                xmlSerializer.startTag(null, "AllFPs");
                for (int i = 0; i < ff_len; i++) {

                    // Slots with an empty name are left out entirely, so output order skips those
                    // indices.
                    if(!storedPrefs.getString(String.format("FP_Name%d", i), "").isEmpty()) {
                        xmlSerializer.startTag(null, "FP");
                        xmlSerializer.attribute(null, "name", storedPrefs.getString(String.format("FP_Name%d", i), ""));
                        xmlSerializer.attribute(null, "x",    storedPrefs.getString(String.format("FP_X%d", i),    ""));
                        xmlSerializer.attribute(null, "y",    storedPrefs.getString(String.format("FP_Y%d", i),    ""));
                        if(!storedPrefs.getString(String.format("FP_Z%d", i), "").isEmpty()) {
                            xmlSerializer.attribute(null, "z",      storedPrefs.getString(String.format("FP_Z%d",    i), ""));
                        }
                        // The hemi attribute is written only when SysKrd is 2: a stored 0 becomes
                        // "N" and any other value "S", matching how the import reads hemi.
                        if(storedPrefs.getInt("SysKrd", 0) == 2) {
                            int hemi = storedPrefs.getInt(String.format("FP_Hemi%d", i), 0);
                            String hemi_name = (hemi == 0)? "N" : "S";
                            xmlSerializer.attribute(null, "hemi",   hemi_name);
                        }
                        if (!storedPrefs.getString(String.format("FP_H%d",    i), "").isEmpty()) {
                            xmlSerializer.attribute(null, "h",         storedPrefs.getString(String.format("FP_H%d",    i), ""));
                        }
                        if (!storedPrefs.getString(String.format("FP_ON%d",   i), "").isEmpty()) {
                            xmlSerializer.attribute(null, "direction", storedPrefs.getString(String.format("FP_ON%d",   i), ""));
                        }
                        if (!storedPrefs.getString(String.format("FP_F%d",    i), "").isEmpty()) {
                            xmlSerializer.attribute(null, "width",     storedPrefs.getString(String.format("FP_F%d",    i), ""));
                        }
                        if (!storedPrefs.getString(String.format("FP_Guns%d", i), "").isEmpty()) {
                            xmlSerializer.attribute(null, "guns",      storedPrefs.getString(String.format("FP_Guns%d", i), ""));
                        }
                        if (!storedPrefs.getString(String.format("FP_Dov%d",  i), "").isEmpty()) {
                            xmlSerializer.attribute(null, "sector",    storedPrefs.getString(String.format("FP_Dov%d",  i), ""));
                        }
                        if (!storedPrefs.getString(String.format("FP_TZ%d",   i), "").isEmpty()) {
                            xmlSerializer.attribute(null, "tz",        storedPrefs.getString(String.format("FP_TZ%d",   i), ""));
                        }
                        if (!storedPrefs.getString(String.format("FP_dV%d",   i), "").isEmpty()) {
                            xmlSerializer.attribute(null, "dVo",       storedPrefs.getString(String.format("FP_dV%d",   i), ""));
                        }
                        // A stored FP_OTN of −1, which is also the default, means absent; 0 or
                        // more is written as a decimal string.
                        if (storedPrefs.getInt(String.format("FP_OTN%d",   i), -1) >= 0)         {
                            xmlSerializer.attribute(null, "OTN",        "" + storedPrefs.getInt(String.format("FP_OTN%d",  i), -1));
                        }
                        int fp_type = storedPrefs.getInt(String.format("FP_Art%d",   i), 0);
                        // FP_Art 1 is exported as "gun"; any other value, including a missing key,
                        // becomes "batr".
                        String fp_type_s = (fp_type == 1)? "gun" : "batr";
                        xmlSerializer.attribute(null, "type",fp_type_s);
                        if (!storedPrefs.getString(String.format("FP_X_OTN%d", i), "").isEmpty()) {
                            xmlSerializer.attribute(null, "OTN_X", storedPrefs.getString(String.format("FP_X_OTN%d", i), ""));
                        }
                        if (!storedPrefs.getString(String.format("FP_Y_OTN%d", i), "").isEmpty()) {
                            xmlSerializer.attribute(null, "OTN_Y", storedPrefs.getString(String.format("FP_Y_OTN%d", i), ""));
                        }
                        if (!storedPrefs.getString(String.format("FP_Z_OTN%d", i), "").isEmpty()) {
                            xmlSerializer.attribute(null, "OTN_NZ", storedPrefs.getString(String.format("FP_Z_OTN%d", i), ""));
                        }
                        xmlSerializer.endTag(null, "FP");
                    }
                }
                xmlSerializer.endTag(null, "AllFPs");
            }
            xmlSerializer.endDocument();
            xmlSerializer.flush();
            fileos.close();
            // The scratch file is read back to form the returned text. On IOException the caller
            // receives the exception text in place of XML.
            String  xmlText = TargetStore.readFileText(fileExport);
            Log.e(" AIDL, XmlTargets", xmlText);
            return  xmlText;
        } catch (IOException e) {  Log.e("AIDL,ExportTrgsToXml ", e.toString()); return e.toString();  }
    }

    /**
     * Writes KNP slots 0 to Keep_KNP−1 as KNP elements inside AllKNPs, skipping slots with an
     * empty KNP_NAME. It follows the same scratch-file steps as the FP export.
     */
    String  exportKnpXml() {
        String fileExport    = getFilesDir() + "/exptmp";
        String prefNameConst = getResources().getString(R.string.Pref_FileName);
        SharedPreferences storedPrefs = getSharedPreferences(prefNameConst, 0);
        if (storedPrefs == null) { return  "error"; }
        try {
            XmlSerializer    xmlSerializer = Xml.newSerializer();
            FileOutputStream fileos = new FileOutputStream(fileExport);
            xmlSerializer.setOutput(fileos, "UTF-8");
            xmlSerializer.startDocument(null, true);
            xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            int  knp_len = storedPrefs.getInt("Keep_KNP", 0);
            if(knp_len>0){
                xmlSerializer.startTag(null, "AllKNPs");
                for (int i = 0; i < knp_len; i++) {
                    if(!storedPrefs.getString(String.format("KNP_NAME%d", i), "").isEmpty()) {
                        xmlSerializer.startTag(null, "KNP");
                        xmlSerializer.attribute(null, "name", storedPrefs.getString(String.format("KNP_NAME%d", i), ""));
                        xmlSerializer.attribute(null, "x",    storedPrefs.getString(String.format("KNP_X%d",    i), ""));
                        xmlSerializer.attribute(null, "y",    storedPrefs.getString(String.format("KNP_Y%d",    i), ""));
                        if(!storedPrefs.getString(String.format("KNP_Z%d",    i), "").isEmpty()) {
                            xmlSerializer.attribute(null, "z",      storedPrefs.getString(String.format("KNP_Z%d",    i), ""));
                        }
                        // z and h are written only when non-empty, and hemi only under SysKrd 2,
                        // so a KNP can carry just name, x and y.
                        if(!storedPrefs.getString(String.format("KNP_H%d",    i), "").isEmpty()) {
                            xmlSerializer.attribute(null, "h",      storedPrefs.getString(String.format("KNP_H%d",i), ""));
                        }
                        if(storedPrefs.getInt("SysKrd", 0) == 2) {
                            int hemi = storedPrefs.getInt(String.format("KNP_Hemi%d", i), 0);
                            String hemi_name = (hemi == 0)? "N" : "S";
                            xmlSerializer.attribute(null, "hemi",   hemi_name);
                        }
                        xmlSerializer.endTag(null, "KNP");
                    }
                }
                xmlSerializer.endTag(null, "AllKNPs");
            }
            xmlSerializer.endDocument();
            xmlSerializer.flush();
            fileos.close();
            String  xmlText = TargetStore.readFileText(fileExport);
            Log.e(" AIDL, XmlTargets", xmlText);
            return  xmlText;
        } catch (IOException e) {  Log.e("AIDL,ExportTrgsToXml ", e.toString()); return e.toString();  }
    }

    /**
     * Writes every target slot from 0 to Points−1 as a trg element, without skipping any. It uses
     * the attribute names that importTargetsFromXml reads, so its output can be fed back to the
     * import.
     */
    String  exportTargetsXml() {
        String  fileExport = getFilesDir() + "/exptmp";
        String prefNameConst = getResources().getString(R.string.Pref_FileName);
        SharedPreferences storedPrefs = getSharedPreferences(prefNameConst, 0);
        if (storedPrefs == null) { return  "error"; }
        try {
            XmlSerializer xmlSerializer = Xml.newSerializer();
            FileOutputStream fileos = new FileOutputStream(fileExport);
            xmlSerializer.setOutput(fileos, "UTF-8");
            xmlSerializer.startDocument(null, true);
            xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            int trg_len = storedPrefs.getInt(getResources().getString(R.string.Points), 0);
            if(trg_len>0){
                xmlSerializer.startTag(null, "targets");
                for (int i = 0; i < trg_len; i++) {
                    xmlSerializer.startTag(null, "trg");
                    xmlSerializer.attribute(null, "number", storedPrefs.getString(String.format("N%d", i), ""));
                    // Spaces in the name become underscores and the import does not reverse this,
                    // so a round trip turns "Hill 2" into "Hill_2".
                    xmlSerializer.attribute(null, "name",   storedPrefs.getString(String.format("Name%d", i), "").replace(" ", "_"));
                    xmlSerializer.attribute(null, "x",storedPrefs.getString(String.format("X%d", i), ""));
                    xmlSerializer.attribute(null, "y",storedPrefs.getString(String.format("Y%d", i), ""));
                    if(!storedPrefs.getString(String.format("Z%d", i), "").isEmpty()) {
                        xmlSerializer.attribute(null, "z", storedPrefs.getString(String.format("Z%d", i), ""));
                    }
                    // hemi appears only under SysKrd 2; when it is absent, the import treats the
                    // target as north.
                    if(storedPrefs.getInt("SysKrd", 0) == 2) {
                        int hemi = storedPrefs.getInt(String.format("Hemi%d", i), 0);
                        String hemi_name = (hemi == 0)? "N" : "S";
                        xmlSerializer.attribute(null, "hemi",   hemi_name);
                    }
                    if(!storedPrefs.getString(String.format("H%d", i), "").isEmpty()) {
                        xmlSerializer.attribute(null, "h",      storedPrefs.getString(String.format("H%d", i), ""));
                    }
                    if (!storedPrefs.getString(String.format("F%d", i), "").isEmpty()) {
                        xmlSerializer.attribute(null, "width",  storedPrefs.getString(String.format("F%d", i), ""));
                    }
                    if (!storedPrefs.getString(String.format("G%d", i), "").isEmpty()) {
                        xmlSerializer.attribute(null, "depth",  storedPrefs.getString(String.format("G%d", i), ""));
                    }
                    // Img defaults to 0, so img is written for every slot unless a negative index
                    // is stored.
                    int index = storedPrefs.getInt(String.format("Img%d", i), 0);
                    if(index >= 0) {
                        xmlSerializer.attribute(null, "img",       ""+ index );
                    }
                    xmlSerializer.endTag(null, "trg");
                }
                xmlSerializer.endTag(null, "targets");
            }
            xmlSerializer.endDocument();
            xmlSerializer.flush();
            fileos.close();
            return  TargetStore.readFileText(fileExport);

        } catch (IOException e) {
            // The caller receives the exception text instead of XML when writing or reading the
            // scratch file fails.
            Log.e("AIDL,ExportTrgsToXml ", e.toString());   return e.toString();
        }
    }

}
