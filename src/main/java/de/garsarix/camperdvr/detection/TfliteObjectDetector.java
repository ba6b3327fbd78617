package de.garsarix.camperdvr.detection;

import android.content.Context;

import org.tensorflow.lite.Interpreter;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * SSD MobileNet v1 COCO quant (uint8 input, outputs boxes/classes/scores/count) from the first
 * assets/models/*.tflite, run by TensorFlow Lite with NNAPI or XNNPACK. Nothing is downloaded.
 */
public class TfliteObjectDetector implements ObjectDetector, AutoCloseable {
    /** Output class index (COCO id - 1) to COCO label; only the classes the app reports. */
    private static final HashMap<Integer, String> LABELS = new HashMap<>();
    static {
        LABELS.put(0, "person"); LABELS.put(1, "bicycle"); LABELS.put(2, "car"); LABELS.put(3, "motorcycle");
        LABELS.put(5, "bus"); LABELS.put(7, "truck"); LABELS.put(15, "bird"); LABELS.put(16, "cat"); LABELS.put(17, "dog");
    }
    private final Interpreter interpreter;
    private final String delegate;
    private final int inW, inH, maxDet;

    public TfliteObjectDetector(Context ctx, String delegate) throws Exception {
        String name = null;
        String[] names = ctx.getAssets().list("models");
        if (names != null) for (String n : names) if (n.endsWith(".tflite")) { name = n; break; }
        if (name == null) throw new FileNotFoundException("no model: assets/models/*.tflite missing");
        if ("gpu".equals(delegate)) throw new UnsupportedOperationException("GPU delegate not available");
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (InputStream in = ctx.getAssets().open("models/" + name)) { byte[] b = new byte[65536]; int r; while ((r = in.read(b)) > 0) bo.write(b, 0, r); }
        ByteBuffer model = ByteBuffer.allocateDirect(bo.size()).order(ByteOrder.nativeOrder());
        model.put(bo.toByteArray()); model.rewind();
        Interpreter.Options o = new Interpreter.Options().setNumThreads(2);
        if ("nnapi".equals(delegate)) o.setUseNNAPI(true); else o.setUseXNNPACK(true);
        this.delegate = delegate;
        // A missing native library is an Error; as an Exception the engine falls back to no detector.
        try { interpreter = new Interpreter(model, o); } catch (LinkageError e) { throw new IllegalStateException("TensorFlow Lite runtime not loadable: " + e, e); }
        int[] s = interpreter.getInputTensor(0).shape(); // [1, h, w, 3]
        inH = s[1]; inW = s[2];
        maxDet = interpreter.getOutputTensor(0).shape()[1];
    }

    @Override public boolean loaded() { return true; }
    @Override public String modelName() { return "SSD MobileNet v1 COCO quant"; }
    @Override public String modelVersion() { return "2018-06-29"; }
    @Override public String runtime() { return "tensorflow-lite/" + delegate; }

    @Override public synchronized List<DetectedObject> detect(DetectionFrame f, DetectionConfig cfg) throws Exception {
        ByteBuffer in = ByteBuffer.allocateDirect(inW * inH * 3).order(ByteOrder.nativeOrder());
        // Nearest-neighbour scaling from the frame; gray is repeated when there is no colour.
        for (int y = 0; y < inH; y++) {
            int sy = y * f.height / inH;
            for (int x = 0; x < inW; x++) {
                int p = sy * f.width + x * f.width / inW;
                if (f.rgb != null && f.rgb.length >= (p + 1) * 3) { in.put(f.rgb[p * 3]); in.put(f.rgb[p * 3 + 1]); in.put(f.rgb[p * 3 + 2]); }
                else { byte g = f.gray[p]; in.put(g); in.put(g); in.put(g); }
            }
        }
        in.rewind();
        float[][][] boxes = new float[1][maxDet][4]; float[][] classes = new float[1][maxDet], scores = new float[1][maxDet]; float[] count = new float[1];
        HashMap<Integer, Object> out = new HashMap<>();
        out.put(0, boxes); out.put(1, classes); out.put(2, scores); out.put(3, count);
        interpreter.runForMultipleInputsOutputs(new Object[]{in}, out);
        ArrayList<DetectedObject> res = new ArrayList<>();
        int n = Math.min(maxDet, (int) count[0]);
        for (int i = 0; i < n; i++) {
            String label = LABELS.get((int) classes[0][i]);
            if (label == null) continue;
            String disp; boolean on; float min;
            if ("person".equals(label)) { disp = "Person"; on = cfg.detectPersons; min = cfg.personConfidence; }
            else if ("dog".equals(label) || "cat".equals(label) || "bird".equals(label)) { disp = "Tier"; on = cfg.detectAnimals; min = cfg.animalConfidence; }
            else { disp = "Fahrzeug"; on = cfg.detectVehicles; min = cfg.vehicleConfidence; }
            if (!on || scores[0][i] < min) continue;
            DetectedObject o = new DetectedObject();
            o.id = "obj-" + f.channel + "-" + f.timestampMs + "-" + i; o.trackId = o.id;
            o.className = label; o.displayClass = disp; o.confidence = scores[0][i];
            o.camera = f.camera; o.channel = f.channel; o.timestamp = f.timestampMs; o.frameWidth = f.width; o.frameHeight = f.height;
            // SSD box order is ymin, xmin, ymax, xmax.
            o.top = clamp(boxes[0][i][0]); o.left = clamp(boxes[0][i][1]); o.bottom = clamp(boxes[0][i][2]); o.right = clamp(boxes[0][i][3]);
            res.add(o);
        }
        return res;
    }

    private static float clamp(float v) { return Math.max(0f, Math.min(1f, v)); }

    @Override public void close() { interpreter.close(); }
}
