/*
 * Turns each encoded H.264 access unit into RTP packets. On key frames it first queues the given
 * SPS and PPS NAL units, then the NAL units split from the frame data. Each NAL goes into one
 * packet if it fits in 1200 bytes, otherwise into a series of FU-A fragments. The sequence number
 * and SSRC are instance state shared by every call, so one instance's packets form one numbered
 * stream.
 */
package de.garsarix.camperdvr.stream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** Sends SPS/PPS unfragmented ahead of IDR frames; no STAP-A. Fixed MTU 1200. */
public final class RtpH264Packetizer {
    public interface Sender { void send(byte[] packet) throws IOException; }
    private static final int MTU = 1200, PT = 96;
    /**
     * Starts at a random value and is raised once per packet in header; only the low 16 bits are
     * written, so it wraps.
     */
    private int seq = (int) (Math.random() * 65535);
    private final int ssrc = new Random().nextInt();

    public void sendFrame(EncodedFrame f, byte[] sps, byte[] pps, Sender sender) throws IOException {
        List<H264NalParser.Nal> nals = new ArrayList<>();
        if (f.keyFrame) {
            if (sps != null) nals.add(new H264NalParser.Nal(sps));
            if (pps != null) nals.add(new H264NalParser.Nal(pps));
        }
        nals.addAll(H264NalParser.split(f.data));
        // Converts microseconds to the 90 kHz RTP clock: a ptsUs of 1,000,000 gives 90,000. Every
        // packet of the frame gets this same timestamp.
        long ts = f.ptsUs * 90000L / 1000000L;
        for (int i = 0; i < nals.size(); i++) {
            H264NalParser.Nal n = nals.get(i);
            // marker bit only on the last NAL of the access unit
            boolean marker = i == nals.size() - 1;
            // The int cast keeps the low 32 bits, which is what header writes.
            packetizeNal(n.data, (int) ts, marker, sender);
        }
    }

    private void packetizeNal(byte[] n, int ts, boolean marker, Sender sender) throws IOException {
        // A NAL that fits is sent whole after the 12-byte header, its own header byte included.
        if (n.length <= MTU) {
            byte[] pkt = header(ts, marker, n.length);
            System.arraycopy(n, 0, pkt, 12, n.length);
            sender.send(pkt);
            return;
        }
        // Fragments drop the original NAL header byte, since off starts at 1, and carry its NRI
        // bits in the FU indicator and its type in the FU header.
        int nri = n[0] & 0x60, type = n[0] & 0x1f;
        boolean first = true;
        int off = 1;
        while (off < n.length) {
            // Two FU bytes precede each fragment, so a fragment holds at most 1198 bytes. A
            // 3000-byte NAL leaves 2999 bytes, sent as 1198, 1198 and 603.
            int payload = Math.min(MTU - 2, n.length - off);
            boolean end = off + payload >= n.length;
            byte[] pkt = header(ts, marker && end, payload + 2);
            pkt[12] = (byte) (nri | 28);
            // 0x80 is the start bit on the first fragment and 0x40 is the end bit on the last.
            pkt[13] = (byte) ((first ? 0x80 : 0) | (end ? 0x40 : 0) | type);
            System.arraycopy(n, off, pkt, 14, payload);
            sender.send(pkt);
            off += payload;
            first = false;
        }
    }

    /**
     * Builds a packet buffer with the fixed 12-byte RTP header: version 2, no padding, extension
     * or CSRCs, payload type 96 with the marker in the top bit, then sequence, timestamp and SSRC,
     * all big-endian.
     */
    private byte[] header(int ts, boolean marker, int payloadLen) {
        byte[] h = new byte[12 + payloadLen];
        h[0] = (byte) 0x80;
        h[1] = (byte) (PT | (marker ? 0x80 : 0));
        h[2] = (byte) (seq >> 8);
        h[3] = (byte) seq++;
        h[4] = (byte) (ts >> 24);
        h[5] = (byte) (ts >> 16);
        h[6] = (byte) (ts >> 8);
        h[7] = (byte) ts;
        h[8] = (byte) (ssrc >> 24);
        h[9] = (byte) (ssrc >> 16);
        h[10] = (byte) (ssrc >> 8);
        h[11] = (byte) ssrc;
        return h;
    }
}
