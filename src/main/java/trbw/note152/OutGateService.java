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
            public int importTargetsXml(String XmlTargets) {
                return  OutGateService.importTargetsFromXml(XmlTargets);
            }

            @Override
            public String[] getArrayByType(int arrLoadNum) {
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

    static  class Target {
        int      imageIndex, hemiSouth ;
        double   latitude, longitude;
        String   number , name , spare;
        String   x, y,  altitude, height, width,  depth, hemi;
        public   Target(){ hemi="";  height=""; altitude = ""; y=""; x=""; spare="";  depth=""; width=""; number=""; name="";  }
    }

    static LatLng toLatLng(int zone, int x, int y, int hemi_sud) {
        double lat = 0;
        double lng = 0;
        Context mContext = App_Application.appContext;
        SharedPreferences pref = mContext.getSharedPreferences(mContext.getResources().getString(R.string.Pref_FileName), 0);
        int sistKrd = pref.getInt("SysKrd", 0);
        if(zone > 0 && sistKrd < 2 ) {
            GaussKrugerConverter gkc = new GaussKrugerConverter(x, zone, y, true, 0, 0);
            gkc.convert();
            GaussKrugerInverse gki = new GaussKrugerInverse(gkc.latitude, gkc.longitude);
            gki.convert();
            lat = (float) gki.latitude;
            lng = (float) gki.longitude;
        } else if(zone > 0 && sistKrd == 2) {
            OtnCorrector utmc = new OtnCorrector(x, y, zone,  hemi_sud);
            if (utmc.toLatLng()) {
                lat = (float) utmc.latitude;
                lng = (float) utmc.longitude;
            }
        }
        return new LatLng(lat, lng);
    }

    public  static   int  importTargetsFromXml(String XmlTargets){
        ArrayList<Target>  targets = new ArrayList<Target>();
        Map<String,  Integer> LddTargetsNum = new HashMap<String,  Integer>();
        try{
            XmlPullParserFactory parserFactory  = XmlPullParserFactory.newInstance();
            XmlPullParser        parser         = parserFactory.newPullParser();
            parser.setInput(new StringReader ( XmlTargets ));

            int      eventType = parser.getEventType();
            Target   tmp_trg = null;

            while (eventType != XmlPullParser.END_DOCUMENT) {

                switch (eventType){

                    case  XmlPullParser.START_DOCUMENT: break;

                    case  XmlPullParser.START_TAG:

                        if(parser.getName().equals("trg") ) {
                            try {
                                tmp_trg = new Target();
                                tmp_trg.number = parser.getAttributeValue(null, "number");
                                tmp_trg.name   = parser.getAttributeValue(null, "name");
                                tmp_trg.x = parser.getAttributeValue(null, "x").replace(",", ".");
                                tmp_trg.y = parser.getAttributeValue(null, "y").replace(",", ".");
                                tmp_trg.altitude = parser.getAttributeValue(null, "z");
                                tmp_trg.height   = parser.getAttributeValue(null, "h");
                                tmp_trg.width =  parser.getAttributeValue(null, "width");//Ф
                                tmp_trg.depth = parser.getAttributeValue(null, "depth"); //Γ
                                tmp_trg.hemi = parser.getAttributeValue(null, "hemi");
                                tmp_trg.hemiSouth = (tmp_trg.hemi == null  ||  tmp_trg.hemi.isEmpty()  ||  tmp_trg.hemi.equals("N"))? 0:  1;
                                String img_num = parser.getAttributeValue(null, "img");
                                tmp_trg.imageIndex = (img_num == null  || img_num.isEmpty())? 0 :  Integer.parseInt(img_num);
                                if(!tmp_trg.x.isEmpty() && !tmp_trg.y.isEmpty() && !tmp_trg.altitude.isEmpty() ) {
                                    LatLng latLng = toLatLng((int) Float.parseFloat(tmp_trg.altitude), (int) Float.parseFloat(tmp_trg.x), (int) Float.parseFloat(tmp_trg.y), tmp_trg.hemiSouth);
                                    tmp_trg.latitude = latLng.latitude;
                                    tmp_trg.longitude = latLng.longitude;
                                }
                            } catch (Exception e){
                                Log.e("XML trg import",e.toString()); Utils.appendLog(App_Application.appContext, "XML trg import Err: " + e.toString());
                            }
                        }
                        break;

                    case  XmlPullParser.END_TAG:
                        if ( parser.getName().equals("trg") && tmp_trg != null ){
                            if( !LddTargetsNum.containsKey(tmp_trg.number) )
                            {   targets.add(tmp_trg);  LddTargetsNum.put(tmp_trg.number, targets.size()-1);  }
                        }
                        break;
                }
                eventType = parser.next();
            }
            Context mContext        = App_Application.appContext;
            final SharedPreferences pref = mContext.getSharedPreferences(mContext.getResources().getString(R.string.Pref_FileName), 0);
            SharedPreferences.Editor editor = pref.edit();

            int  array_size = pref.getInt(App_Application.appContext.getResources().getString(R.string.Points), 0);
            for(int i = 0; i < array_size; i++) {
                String trgNum = pref.getString(String.format("N%d", i), "");
                if( LddTargetsNum.containsKey(trgNum) ){
                    int  newTrgNum= LddTargetsNum.get(trgNum);
                    editor.putString(String.format("Name%d", i), targets.get(newTrgNum).name ).commit();
                    editor.putString(String.format("X%d", i), targets.get(newTrgNum).x).commit();
                    editor.putString(String.format("Y%d", i), targets.get(newTrgNum).y).commit();
                    editor.putString(String.format("Z%d", i), targets.get(newTrgNum).altitude).commit();
                    editor.putString(String.format("H%d", i), targets.get(newTrgNum).height).commit();
                    editor.putString(String.format("F%d", i), targets.get(newTrgNum).width).commit();
                    editor.putString(String.format("G%d", i), targets.get(newTrgNum).depth).commit();
                    editor.putFloat (String.format("Lat%d", i), (float) targets.get(newTrgNum).latitude).commit();
                    editor.putFloat (String.format("Lng%d", i), (float) targets.get(newTrgNum).longitude).commit();
                    editor.putInt   (String.format("Hemi%d",i), (int) targets.get(newTrgNum).hemiSouth).commit();
                    editor.putInt   (String.format("Img%d", i), (int) targets.get(newTrgNum).imageIndex).commit();
                    LddTargetsNum.remove(trgNum);
                }
            }
            Log.e("New Trgs", ""+ LddTargetsNum.size() );
            int   num = array_size;

            for (Map.Entry<String, Integer> entry : LddTargetsNum.entrySet()) {
                int newTrgNum= entry.getValue();
                editor.putString(String.format("N%d",    num), targets.get(newTrgNum).number).commit();
                editor.putString(String.format("Name%d", num), targets.get(newTrgNum).name  ).commit();
                editor.putString(String.format("X%d",    num), targets.get(newTrgNum).x).commit();
                editor.putString(String.format("Y%d",    num), targets.get(newTrgNum).y).commit();
                editor.putString(String.format("Z%d",    num), targets.get(newTrgNum).altitude).commit();
                editor.putString(String.format("H%d",    num), targets.get(newTrgNum).height).commit();
                editor.putString(String.format("F%d",    num), targets.get(newTrgNum).width).commit();
                editor.putString(String.format("G%d", num), targets.get(newTrgNum).depth).commit();
                editor.putFloat (String.format("Lat%d", num), (float) targets.get(newTrgNum).latitude)  .commit();
                editor.putFloat (String.format("Lng%d", num), (float) targets.get(newTrgNum).longitude) .commit();
                editor.putInt   (String.format("Hemi%d",num), (int)   targets.get(newTrgNum).hemiSouth) .commit();
                editor.putInt   (String.format("Img%d", num), (int)   targets.get(newTrgNum).imageIndex).commit();
                num++;
                editor.putInt(App_Application.appContext.getResources().getString(R.string.Points), num).commit();
                int finalNum = num - 1;
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() { @Override  public void run() { if (MainTrg.handler != null) MainTrg.handler.sendEmptyMessage(finalNum); }  }, 1000);
            }

        } catch (Exception e) {
            Log.e("Targets ImportFromXml  Err.", e.toString() );
        }
        return targets.size();
    }

    String  exportFpXml() {
        String fileExport    = getFilesDir() + "/exptmp";
        String prefNameConst = getResources().getString(R.string.Pref_FileName);
        SharedPreferences pref_filename = getSharedPreferences(prefNameConst, 0);
        if (pref_filename == null) { return  "error"; }
        try {
            XmlSerializer    xmlSerializer = Xml.newSerializer();
            FileOutputStream fileos = new FileOutputStream(fileExport);
            xmlSerializer.setOutput(fileos, "UTF-8");
            xmlSerializer.startDocument(null, Boolean.valueOf(true));
            xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            int ff_len = pref_filename.getInt("Keep_FP", 0);
            if(ff_len > 0) {
                xmlSerializer.startTag(null, "AllFPs");
                for (int i = 0; i < ff_len; i++) {

                    if(!pref_filename.getString(String.format("FP_Name%d", i), "").isEmpty()) {
                        xmlSerializer.startTag(null, "FP");
                        xmlSerializer.attribute(null, "name", pref_filename.getString(String.format("FP_Name%d", i), ""));
                        xmlSerializer.attribute(null, "x",    pref_filename.getString(String.format("FP_X%d", i),    ""));
                        xmlSerializer.attribute(null, "y",    pref_filename.getString(String.format("FP_Y%d", i),    ""));
                        if(!pref_filename.getString(String.format("FP_Z%d", i), "").isEmpty()) {
                            xmlSerializer.attribute(null, "z",      pref_filename.getString(String.format("FP_Z%d",    i), ""));
                        }
                        if(pref_filename.getInt("SysKrd", 0) == 2) {
                            int hemi = pref_filename.getInt(String.format("FP_Hemi%d", i), 0);
                            String hemi_name = (hemi == 0)? "N" : "S";
                            xmlSerializer.attribute(null, "hemi",   hemi_name);
                        }
                        if (!pref_filename.getString(String.format("FP_H%d",    i), "").isEmpty()) {
                            xmlSerializer.attribute(null, "h",         pref_filename.getString(String.format("FP_H%d",    i), ""));
                        }
                        if (!pref_filename.getString(String.format("FP_ON%d",   i), "").isEmpty()) {
                            xmlSerializer.attribute(null, "direction", pref_filename.getString(String.format("FP_ON%d",   i), ""));
                        }
                        if (!pref_filename.getString(String.format("FP_F%d",    i), "").isEmpty()) {
                            xmlSerializer.attribute(null, "width",     pref_filename.getString(String.format("FP_F%d",    i), ""));
                        }
                        if (!pref_filename.getString(String.format("FP_Guns%d", i), "").isEmpty()) {
                            xmlSerializer.attribute(null, "guns",      pref_filename.getString(String.format("FP_Guns%d", i), ""));
                        }
                        if (!pref_filename.getString(String.format("FP_Dov%d",  i), "").isEmpty()) {
                            xmlSerializer.attribute(null, "sector",    pref_filename.getString(String.format("FP_Dov%d",  i), ""));
                        }
                        if (!pref_filename.getString(String.format("FP_TZ%d",   i), "").isEmpty()) {
                            xmlSerializer.attribute(null, "tz",        pref_filename.getString(String.format("FP_TZ%d",   i), ""));
                        }
                        if (!pref_filename.getString(String.format("FP_dV%d",   i), "").isEmpty()) {
                            xmlSerializer.attribute(null, "dVo",       pref_filename.getString(String.format("FP_dV%d",   i), ""));
                        }
                        if (pref_filename.getInt(String.format("FP_OTN%d",   i), -1) >= 0)         {
                            xmlSerializer.attribute(null, "OTN",        "" + pref_filename.getInt(String.format("FP_OTN%d",  i), -1));
                        }
                        int fp_type = pref_filename.getInt(String.format("FP_Art%d",   i), 0);
                        String fp_type_s = (fp_type == 1)? "gun" : "batr";
                        xmlSerializer.attribute(null, "type",fp_type_s);
                        if (!pref_filename.getString(String.format("FP_X_OTN%d", i), "").isEmpty()) {
                            xmlSerializer.attribute(null, "OTN_X", pref_filename.getString(String.format("FP_X_OTN%d", i), ""));
                        }
                        if (!pref_filename.getString(String.format("FP_Y_OTN%d", i), "").isEmpty()) {
                            xmlSerializer.attribute(null, "OTN_Y", pref_filename.getString(String.format("FP_Y_OTN%d", i), ""));
                        }
                        if (!pref_filename.getString(String.format("FP_Z_OTN%d", i), "").isEmpty()) {
                            xmlSerializer.attribute(null, "OTN_NZ", pref_filename.getString(String.format("FP_Z_OTN%d", i), ""));
                        }
                        xmlSerializer.endTag(null, "FP");
                    }
                }
                xmlSerializer.endTag(null, "AllFPs");
            }
            xmlSerializer.endDocument();
            xmlSerializer.flush();
            fileos.close();
            String  XmlTargets = TargetStore.readFileText(fileExport);
            Log.e(" AIDL, XmlTargets", XmlTargets);
            return  XmlTargets;
        } catch (IOException e) {  Log.e("AIDL,ExportTrgsToXml ", e.toString()); return e.toString();  }
    }

    String  exportKnpXml() {
        String fileExport    = getFilesDir() + "/exptmp";
        String prefNameConst = getResources().getString(R.string.Pref_FileName);
        SharedPreferences pref_filename = getSharedPreferences(prefNameConst, 0);
        if (pref_filename == null) { return  "error"; }
        try {
            XmlSerializer    xmlSerializer = Xml.newSerializer();
            FileOutputStream fileos = new FileOutputStream(fileExport);
            xmlSerializer.setOutput(fileos, "UTF-8");
            xmlSerializer.startDocument(null, Boolean.valueOf(true));
            xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            int  knp_len = pref_filename.getInt("Keep_KNP", 0);
            if(knp_len>0){
                xmlSerializer.startTag(null, "AllKNPs");
                for (int i = 0; i < knp_len; i++) {
                    if(!pref_filename.getString(String.format("KNP_NAME%d", i), "").isEmpty()) {
                        xmlSerializer.startTag(null, "KNP");
                        xmlSerializer.attribute(null, "name", pref_filename.getString(String.format("KNP_NAME%d", i), ""));
                        xmlSerializer.attribute(null, "x",    pref_filename.getString(String.format("KNP_X%d",    i), ""));
                        xmlSerializer.attribute(null, "y",    pref_filename.getString(String.format("KNP_Y%d",    i), ""));
                        if(!pref_filename.getString(String.format("KNP_Z%d",    i), "").isEmpty()) {
                            xmlSerializer.attribute(null, "z",      pref_filename.getString(String.format("KNP_Z%d",    i), ""));
                        }
                        if(!pref_filename.getString(String.format("KNP_H%d",    i), "").isEmpty()) {
                            xmlSerializer.attribute(null, "h",      pref_filename.getString(String.format("KNP_H%d",i), ""));
                        }
                        if(pref_filename.getInt("SysKrd", 0) == 2) {
                            int hemi = pref_filename.getInt(String.format("KNP_Hemi%d", i), 0);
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
            String  XmlTargets = TargetStore.readFileText(fileExport);
            Log.e(" AIDL, XmlTargets", XmlTargets);
            return  XmlTargets;
        } catch (IOException e) {  Log.e("AIDL,ExportTrgsToXml ", e.toString()); return e.toString();  }
    }

    String  exportTargetsXml() {
        String  fileExport = getFilesDir() + "/exptmp";
        String prefNameConst = getResources().getString(R.string.Pref_FileName);
        SharedPreferences pref_filename = getSharedPreferences(prefNameConst, 0);
        if (pref_filename == null) { return  "error"; }
        try {
            XmlSerializer xmlSerializer = Xml.newSerializer();
            FileOutputStream fileos = new FileOutputStream(fileExport);
            xmlSerializer.setOutput(fileos, "UTF-8");
            xmlSerializer.startDocument(null, Boolean.valueOf(true));
            xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            int trg_len = pref_filename.getInt(getResources().getString(R.string.Points), 0);
            if(trg_len>0){
                xmlSerializer.startTag(null, "targets");
                for (int i = 0; i < trg_len; i++) {
                    xmlSerializer.startTag(null, "trg");
                    xmlSerializer.attribute(null, "number", pref_filename.getString(String.format("N%d", i), ""));
                    xmlSerializer.attribute(null, "name",   pref_filename.getString(String.format("Name%d", i), "").replace(" ", "_"));
                    xmlSerializer.attribute(null, "x",pref_filename.getString(String.format("X%d", i), ""));
                    xmlSerializer.attribute(null, "y",pref_filename.getString(String.format("Y%d", i), ""));
                    if(!pref_filename.getString(String.format("Z%d", i), "").isEmpty()) {
                        xmlSerializer.attribute(null, "z", pref_filename.getString(String.format("Z%d", i), ""));
                    }
                    if(pref_filename.getInt("SysKrd", 0) == 2) {
                        int hemi = pref_filename.getInt(String.format("Hemi%d", i), 0);
                        String hemi_name = (hemi == 0)? "N" : "S";
                        xmlSerializer.attribute(null, "hemi",   hemi_name);
                    }
                    if(!pref_filename.getString(String.format("H%d", i), "").isEmpty()) {
                        xmlSerializer.attribute(null, "h",      pref_filename.getString(String.format("H%d", i), ""));
                    }
                    if (!pref_filename.getString(String.format("F%d", i), "").isEmpty()) {
                        xmlSerializer.attribute(null, "width",  pref_filename.getString(String.format("F%d", i), ""));
                    }
                    if (!pref_filename.getString(String.format("G%d", i), "").isEmpty()) {
                        xmlSerializer.attribute(null, "depth",  pref_filename.getString(String.format("G%d", i), ""));
                    }
                    int index = pref_filename.getInt(String.format("Img%d", i), 0);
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
            Log.e("AIDL,ExportTrgsToXml ", e.toString());   return e.toString();
        }
    }

}
