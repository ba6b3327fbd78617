/*
 * Keeps the most recent encoded frames, at most 180 of them and spanning no more than the window
 * by presentation timestamp, so a clip can begin before its request.
 */
package de.garsarix.camperdvr.events;

import de.garsarix.camperdvr.stream.EncodedFrame;
import de.garsarix.camperdvr.stream.EncodedFrameConsumer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public class EncodedPrebuffer implements EncodedFrameConsumer {
    private final ArrayDeque<EncodedFrame> q = new ArrayDeque<EncodedFrame>();
    private final long windowUs;
    public volatile long frames = 0; public volatile long dropped = 0;
    /**
     * Windows under one second are raised to one second; 3000 ms becomes 3,000,000 µs.
     */
    public EncodedPrebuffer(long windowMs){ windowUs = Math.max(1000, windowMs) * 1000; }

    @Override public synchronized void onFrame(EncodedFrame f) {
        frames++;
        q.addLast(f);
        // The cutoff follows the newest frame: with pts 10,000,000 µs and a 3 s window, frames
        // stamped before 7,000,000 µs are dropped.
        long cutoff = f.ptsUs - windowUs;
        while (!q.isEmpty() && q.peekFirst().ptsUs < cutoff) { q.removeFirst(); dropped++; }
        while (q.size() > 180) { q.removeFirst(); dropped++; } // hard cap on buffered frames
    }

    public synchronized int size(){ return q.size(); }
    /**
     * Returns a copy, so callers can iterate while new frames arrive.
     */
    public synchronized List<EncodedFrame> snapshot(){ return new ArrayList<EncodedFrame>(q); }
}
