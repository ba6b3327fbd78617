/*
 * Callback through which frame producers hand frames to detection.
 */
package de.garsarix.camperdvr.detection;

public interface DetectionFrameSource { void onDetectionFrame(DetectionFrame frame); }
