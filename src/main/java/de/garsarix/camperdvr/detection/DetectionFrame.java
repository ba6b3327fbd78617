/*
 * Holds one frame's grayscale and optional RGB buffers with its size, channel, camera name and
 * timestamp, all final.
 */
package de.garsarix.camperdvr.detection;

public class DetectionFrame { public final byte[] gray; public final byte[] rgb; public final int width,height,channel; public final String camera; public final long timestampMs;
 /**
  * The shorter constructor leaves rgb null.
  */
 public DetectionFrame(byte[] g,int w,int h,int ch,String cam,long ts){this(g,null,w,h,ch,cam,ts);} public DetectionFrame(byte[] g,byte[] rgb,int w,int h,int ch,String cam,long ts){gray=g;this.rgb=rgb;width=w;height=h;channel=ch;camera=cam;timestampMs=ts;} }
