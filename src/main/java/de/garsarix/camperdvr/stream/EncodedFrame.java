/*
 * Holds one encoded unit with its timing and flags. The constructor clones data, so later writes
 * to the caller's buffer do not reach consumers, and a null buffer stays null.
 */
package de.garsarix.camperdvr.stream;

public final class EncodedFrame {
    public final byte[] data;
    public final long ptsUs;
    public final boolean keyFrame;
    public final boolean codecConfig;
    public final int channel;
    public final int width;
    public final int height;
    public EncodedFrame(byte[] data,long ptsUs,boolean key,boolean config,int channel,int width,int height){this.data=data==null?null:data.clone();this.ptsUs=ptsUs;this.keyFrame=key;this.codecConfig=config;this.channel=channel;this.width=width;this.height=height;}
}
