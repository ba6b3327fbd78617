package de.garsarix.camperdvr.detection;

import java.util.ArrayList;
import java.util.List;

/** Stands in when no model is loaded: object detection stays off. */
public class NoOpObjectDetector implements ObjectDetector {
    @Override public boolean loaded() { return false; }
    @Override public List<DetectedObject> detect(DetectionFrame frame, DetectionConfig cfg) { return new ArrayList<>(); }
    @Override public String modelName() { return "none"; }
    @Override public String modelVersion() { return "not-installed"; }
    @Override public String runtime() { return "none"; }
}
