package de.garsarix.camperdvr.stream;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Fan-out for encoded frames. Besides passing frames on unchanged, it
 * remembers the latest SPS/PPS found in the published data.
 */
public final class EncodedFrameDistributor {
    private static final EncodedFrameDistributor instance=new EncodedFrameDistributor();
    /** Optional separate WebRTC hub (default false = shared `instance`). */
    public static final EncodedFrameDistributor WEBRTC=new EncodedFrameDistributor();
    /**
     * Chooses which hub getWebrtc returns. Changing it does not move existing subscribers.
     */
    public static volatile boolean DEDICATED=false;
    /** Returns the hub WebRTC consumers should subscribe to (WEBRTC when dedicated, else shared). */
    public static EncodedFrameDistributor getWebrtc(){return DEDICATED?WEBRTC:instance;}
    public static EncodedFrameDistributor get(){return instance;}
    public interface IntSink { void accept(int v); }
    private final CopyOnWriteArrayList<EncodedFrameConsumer> consumers=new CopyOnWriteArrayList<>();
    public volatile byte[] sps,pps;
    public volatile int channel=-1,width=1280,height=720;
    public volatile long frames=0,keyFrames=0,lastPtsUs=0;
    /** Hook to ask the encoder for a keyframe. */
    public volatile Runnable onKeyframeRequest;
    /** Hook to update the encoder bitrate. */
    public volatile IntSink onBitrateRequest;
    /**
     * Skips null and duplicates. Copy-on-write lets publish iterate while subscribers change.
     */
    public void add(EncodedFrameConsumer c){ if(c!=null && !consumers.contains(c)) consumers.add(c); }
    public int count(){ return consumers.size(); }
    public void remove(EncodedFrameConsumer c){ consumers.remove(c); }
    public synchronized void resetCodecConfig(){ sps=null; pps=null; frames=0; keyFrames=0; }
    /**
     * Not synchronized, so counters can race with resetCodecConfig. A consumer's exception is
     * swallowed so the other consumers still get the frame.
     */
    public void publish(EncodedFrame f){ if(f==null||f.data==null) return; channel=f.channel; width=f.width; height=f.height; frames++; if(f.keyFrame) keyFrames++;
        // Keeps the last SPS and PPS seen. A frame that carries neither does not clear them.
        H264NalParser.CodecConfig cfg=H264NalParser.extractConfig(f.data); if(cfg.sps!=null) sps=cfg.sps; if(cfg.pps!=null) pps=cfg.pps;
        for(EncodedFrameConsumer c:consumers) { try{c.onFrame(f);}catch(Exception ignored){} }
        // Codec-config buffers do not advance lastPtsUs.
        if(!f.codecConfig) lastPtsUs=f.ptsUs; }
}
