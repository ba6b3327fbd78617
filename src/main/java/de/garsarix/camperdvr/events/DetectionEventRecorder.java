/*
 * Captures event clips from the encoded frame stream. start registers a rolling prebuffer with the
 * frame distributor. clip copies the frames buffered so far and attaches a one-off consumer that
 * keeps appending frames until the post-roll deadline passes. That consumer or a fallback timer
 * thread then finalizes the clip: it detaches the consumer and writes a copy of the frames on its
 * own thread.
 */
package de.garsarix.camperdvr.events;

import android.content.Context;

import de.garsarix.camperdvr.common.AppLog;
import de.garsarix.camperdvr.stream.EncodedFrame;
import de.garsarix.camperdvr.stream.EncodedFrameConsumer;
import de.garsarix.camperdvr.stream.EncodedFrameDistributor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/** Subscribes to the encoded distributor, keeps a pre-roll ring, and on clip request hands the
 *  pre-roll plus post-roll frames to the clip writer. */
public class DetectionEventRecorder {
    private final EncodedPrebuffer prebuffer = new EncodedPrebuffer(3000);
    private final EventClipWriter writer;
    /**
     * Holds event ids that are already finalized; add returning false stops the consumer and the
     * fallback thread from writing the same clip twice.
     */
    private final Set<String> finalized = Collections.synchronizedSet(new HashSet<String>());
    private static final long POST_MS = 17000; // ~3s pre-roll + 17s post-roll = ~20s clip
    public DetectionEventRecorder(Context ctx){ writer=new EventClipWriter(ctx); }

    private void finalizeClip(final String eventId, final String camera, final ArrayList<EncodedFrame> acc, final EncodedFrameConsumer fc) {
        if (!finalized.add(eventId)) return;
        try { EncodedFrameDistributor.get().remove(fc); } catch (Exception e) {}
        final ArrayList<EncodedFrame> copy;
        // The consumer may still be appending on the distributor's thread, so the list is copied
        // under its lock before the writer thread reads it.
        synchronized (acc) { copy = new ArrayList<EncodedFrame>(acc); }
        new Thread(new Runnable(){ public void run(){ try { writer.write(eventId, camera, copy); } catch (Exception e) { AppLog.i("event clip write failed " + eventId + " " + e); } } }, "evt-clip-write").start();
    }

    public JSONObject clip(final String eventId, final String camera) {
        try {
            final ArrayList<EncodedFrame> acc = new ArrayList<EncodedFrame>(prebuffer.snapshot());
            final long deadline = System.currentTimeMillis() + POST_MS;
            // The one-element holder lets the anonymous consumer pass itself to finalizeClip for
            // removal.
            final EncodedFrameConsumer[] cons = new EncodedFrameConsumer[1];
            // At most 1400 frames are kept; frames past the cap are dropped, but they still check
            // the deadline.
            cons[0] = new EncodedFrameConsumer(){ public void onFrame(EncodedFrame f){ synchronized(acc){ if(acc.size()<1400) acc.add(f);} if (System.currentTimeMillis() >= deadline) finalizeClip(eventId, camera, acc, cons[0]); } };
            EncodedFrameDistributor.get().add(cons[0]);
            // Fallback in case no further frames arrive after the deadline
            new Thread(new Runnable(){ public void run(){ try { Thread.sleep(POST_MS + 2000); } catch (Exception e) {} finalizeClip(eventId, camera, acc, cons[0]); } }, "evt-postroll").start();
            // Returns immediately with pending set, since the clip is written later; null is
            // returned if setup throws.
            return new JSONObject().put("clipUrl","/api/v1/events/"+eventId+"/clip").put("camera",camera).put("pending",true);
        } catch (Exception e) { return null; }
    }

    /**
     * Ready once at least ten frames are buffered.
     */
    public boolean ready(){ return prebuffer.size()>=10; }
    private boolean registered=false;
    /**
     * The registered flag makes repeated start or stop calls add or remove the prebuffer only
     * once.
     */
    public synchronized void start(){ if(!registered){ EncodedFrameDistributor.get().add(prebuffer); registered=true; } }
    public JSONObject status(){ try { return new JSONObject().put("registered",registered).put("framesBuffered",prebuffer.size()).put("framesSeen",prebuffer.frames).put("framesDropped",prebuffer.dropped).put("windowMs",3000); } catch(Exception e){ return new JSONObject(); } }
    public synchronized void stop(){ if(registered){ EncodedFrameDistributor.get().remove(prebuffer); registered=false; } }

    public EventClipWriter writer(){ return writer; }
}
