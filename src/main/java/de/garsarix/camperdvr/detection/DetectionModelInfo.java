/*
 * Describes the bundled detection model for status output. probe lists the models asset folder; on
 * the first .tflite name it fills in fixed metadata and streams the file through SHA-256 to get
 * its size and hex checksum.
 */
package de.garsarix.camperdvr.detection;

import android.content.Context;

import java.io.InputStream;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetectionModelInfo {
    public String modelName="none", modelVersion="not-installed", license="not-installed", runtime="none", quantization="unknown", checksum="", status="missing_model";
    public int inputWidth=300, inputHeight=300; public long modelBytes=0; public String[] classes={"person","car","truck","bus","motorcycle","bicycle","dog","cat","bird"};
    /**
     * With no .tflite asset, the defaults report missing_model. Input size and classes are never
     * read from the model. On failure, status reports probe_failed with the exception name, and
     * fields already set are kept.
     */
    public static DetectionModelInfo probe(Context c){DetectionModelInfo i=new DetectionModelInfo();try{String[] names=c.getAssets().list("models");if(names==null)return i;for(String n:names) if(n.endsWith(".tflite")){i.status="model_present";i.modelName="SSD MobileNet v1 COCO quant";i.modelVersion="2018-06-29";i.license="Apache-2.0 (TensorFlow model); COCO label names";i.runtime="tensorflow-lite";i.quantization="uint8";try(InputStream in=c.getAssets().open("models/"+n)){byte[] b=new byte[8192];MessageDigest md=MessageDigest.getInstance("SHA-256");long total=0;int r;while((r=in.read(b))>0){total+=r;md.update(b,0,r);}i.modelBytes=total;StringBuilder s=new StringBuilder();for(byte x:md.digest())s.append(String.format("%02x",x&255));i.checksum=s.toString();}break;}}catch(Exception e){i.status="probe_failed:"+e.getClass().getSimpleName();}return i;}
    /**
     * Returns an empty object if building fails.
     */
    public JSONObject json(){try{return new JSONObject().put("modelName",modelName).put("modelVersion",modelVersion).put("license",license).put("runtime",runtime).put("inputWidth",inputWidth).put("inputHeight",inputHeight).put("quantization",quantization).put("modelBytes",modelBytes).put("checksum",checksum).put("status",status).put("supportedClasses",new JSONArray(classes));}catch(Exception e){return new JSONObject();}}
}
