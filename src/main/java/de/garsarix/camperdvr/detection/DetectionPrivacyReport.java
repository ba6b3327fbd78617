/*
 * Returns a fixed JSON summary of privacy properties; every value is a constant and nothing is
 * checked at runtime.
 */
package de.garsarix.camperdvr.detection;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DetectionPrivacyReport {
    /**
     * Returns an empty object if building fails.
     */
    public static JSONObject json(){try{return new JSONObject().put("localOnly",true).put("cloudUpload",false).put("externalImageUpload",false).put("faceRecognition",false).put("personIdentification",false).put("licensePlateRecognition",false).put("biometricIdentification",false).put("model","SSD MobileNet v1 COCO quant, local TensorFlow Lite").put("dataStored",new JSONArray().put("event metadata").put("event snapshot").put("optional local event MP4 clip")).put("network",new JSONObject().put("inference","none").put("pwaAccess","local LAN only")).put("notes","Detection runs on-device using local frames from the existing safe GL pipeline.");}catch(Exception e){return new JSONObject();}}
}
