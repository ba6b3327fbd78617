/*
 * Callback run for each published frame; the distributor swallows its exceptions.
 */
package de.garsarix.camperdvr.stream;

public interface EncodedFrameConsumer { void onFrame(EncodedFrame frame); }
