package de.garsarix.camperdvr.detection;

import java.util.List;

/** Finds objects in a frame; results already honour the config's class switches and confidences. */
public interface ObjectDetector {
    boolean loaded();
    List<DetectedObject> detect(DetectionFrame frame, DetectionConfig cfg) throws Exception;
    String modelName();
    String modelVersion();
    String runtime();
}
