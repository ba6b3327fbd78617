/*
 * Splits an H.264 buffer into NAL units. It uses start codes when the buffer begins with one, and
 * otherwise 4-byte big-endian length prefixes. extractConfig runs split and keeps the last SPS
 * (type 7) and PPS (type 8). b64 and profileLevelId format those for output.
 */
package de.garsarix.camperdvr.stream;

import android.util.Base64;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class H264NalParser {
    /**
     * The type is the low 5 bits of the first byte, so 0x67 gives 7; an empty unit gets -1.
     */
    public static final class Nal { public final int type; public final byte[] data; public Nal(byte[] d){data=d;type=d.length>0?(d[0]&0x1f):-1;} }
    public static final class CodecConfig { public byte[] sps,pps; }
    /**
     * Buffers under 4 bytes give an empty list. The start-code path is used only when a code sits
     * at offset 0. Bytes between codes form each unit, and empty units are skipped.
     */
    public static List<Nal> split(byte[] f){ ArrayList<Nal>n=new ArrayList<>(); if(f==null||f.length<4) return n; if(hasStartCode(f)){ int i=0; while(i<f.length){ int s=findStart(f,i); if(s<0)break; int b=s+startLen(f,s); int next=findStart(f,b); if(next<0)next=f.length; if(next>b) n.add(new Nal(Arrays.copyOfRange(f,b,next))); i=next; } return n; }
        // Length-prefixed (AVCC) input; zero-length units are skipped, invalid lengths fall back to the whole buffer
        int i=0; while(i+4<=f.length){ int l=((f[i]&255)<<24)|((f[i+1]&255)<<16)|((f[i+2]&255)<<8)|(f[i+3]&255); i+=4; if(l==0) continue; if(l<0||i+l>f.length){ n.clear(); n.add(new Nal(f)); return n; } n.add(new Nal(Arrays.copyOfRange(f,i,i+l))); i+=l; } if(n.isEmpty()) n.add(new Nal(f)); return n; }
    public static CodecConfig extractConfig(byte[] f){ CodecConfig c=new CodecConfig(); for(Nal n:split(f)){ if(n.type==7)c.sps=n.data; else if(n.type==8)c.pps=n.data; } return c; }
    /**
     * A 3-byte code needs at least one byte after it. The 4-byte form is tested separately because
     * 00 00 00 01 fails the 3-byte test at the same offset.
     */
    private static int findStart(byte[] b,int from){ int i=Math.max(0,from); while(i+3<b.length){ if(b[i]==0&&b[i+1]==0&&b[i+2]==1)return i; if(i+4<b.length&&b[i]==0&&b[i+1]==0&&b[i+2]==0&&b[i+3]==1)return i; i++; } return -1; }
    public static boolean hasStartCode(byte[] f){ return findStart(f,0)==0; }
    /**
     * The byte at s+2 tells the forms apart: 1 means 00 00 01, otherwise 00 00 00 01.
     */
    private static int startLen(byte[] b,int s){ return b[s+2]==1?3:4; }
    public static String b64(byte[] b){ return b==null?"":Base64.encodeToString(b,Base64.NO_WRAP); }
    /**
     * Hex of the three bytes after the NAL header. Example: SPS 67 4d 40 28 gives "4d4028". A
     * missing or short SPS yields the fixed default.
     */
    public static String profileLevelId(byte[] sps){ if(sps==null||sps.length<4) return "42e01f"; return String.format(Locale.US,"%02x%02x%02x",sps[1]&255,sps[2]&255,sps[3]&255); }
}
