/*
 * Reduces a transport stream to its video. filter passes PAT packets unchanged and replaces each
 * PMT packet with one rebuilt to list only the video stream. It drops the audio PID and every PID
 * other than video and PCR. parsePat and then parsePmt fill the PID fields all of this depends on,
 * so until a PAT and a PMT have been seen only PAT packets pass. learn feeds PSI without output,
 * and patPacket, pmtPacket and discontinuityPacket give packets a caller can emit once ready()
 * holds.
 */
package de.garsarix.camperdvr.web;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class VideoOnlyTsFilter {
  private static final int TS = 188;
  private static final int H264_STREAM_TYPE = 0x1b;
  private static final int HEVC_STREAM_TYPE = 0x24;
  private static final int M4_AUDIO_ADTS = 0x0f, M4_AUDIO_LATM = 0x11;

  public int pmtPid = -1, videoPid = -1, audioPid = -1, pcrPid = -1;
  /**
   * Starts as H.264 and takes the type of the video entry the PMT names.
   */
  private int videoType = H264_STREAM_TYPE;
  public int programNumber = 1;
  public long inPackets, outPackets, droppedAudio, syncErrors;
  public int continuityErrorsPat, continuityErrorsPmt, continuityErrorsVideo;

  /**
   * Shared by filter and pmtPacket, so each rebuilt PMT packet advances it.
   */
  private int ccPmt = 0;
  /**
   * Holds the last counter per PID only for error counts; packets are never changed by it.
   */
  private final Map<Integer, Integer> lastCc = new HashMap<>();
  private byte[] lastPat;

  public byte[] filter(byte[] packet) {
    if (packet == null || packet.length != TS || (packet[0] & 0xff) != 0x47) { syncErrors++; return null; }
    // Packets with the transport error flag are dropped without touching inPackets or syncErrors.
    if ((packet[1] & 0x80) != 0) return null;
    inPackets++;
    int pid = pid(packet);
    boolean pusi = (packet[1] & 0x40) != 0;
    // Continuity is checked for every PID before routing, including PIDs then dropped.
    trackContinuity(packet, pid);
    // The PAT reaches the final return and goes out unchanged; a copy is kept for patPacket.
    if (pid == 0) { parsePat(packet, pusi); lastPat = packet.clone(); }
    else if (pid == pmtPid) { parsePmt(packet, pusi); byte[] out = makePmtPacket(false); if (out != null) { outPackets++; return out; } return null; }
    else if (pid == audioPid) { droppedAudio++; return null; }
    // A PCR on a PID of its own passes, as the rebuilt PMT still names it.
    else if (pid != videoPid && pid != pcrPid) return null;
    outPackets++; return packet.clone();
  }

  /**
   * Parses PAT and PMT as filter does but updates no counters or continuity state and returns
   * nothing.
   */
  public void learn(byte[] packet) {
    if (packet == null || packet.length != TS || (packet[0] & 0xff) != 0x47) return;
    int pid = pid(packet); boolean pusi = (packet[1] & 0x40) != 0;
    if (pid == 0) { parsePat(packet, pusi); lastPat = packet.clone(); }
    else if (pid == pmtPid) parsePmt(packet, pusi);
  }

  public byte[] patPacket() { return lastPat == null ? null : lastPat.clone(); }
  public byte[] pmtPacket() { return makePmtPacket(true); }
  /**
   * Matches the condition under which makePmtPacket builds a packet.
   */
  public boolean ready() { return pmtPid >= 0 && videoPid >= 0; }

  // Adaptation-field-only packet on the video PID with the discontinuity indicator set.
  public byte[] discontinuityPacket() {
    // Adaptation length 183 fills the packet after the 5-byte header, flags 0x80 sets only the
    // discontinuity indicator, the rest is 0xff stuffing and the counter is 0.
    if (videoPid < 0) return null;
    byte[] out = new byte[TS]; Arrays.fill(out, (byte) 0xff);
    out[0] = 0x47; out[1] = (byte) ((videoPid >> 8) & 0x1f); out[2] = (byte) (videoPid & 0xff);
    out[3] = 0x20; out[4] = (byte) 183; out[5] = (byte) 0x80; return out;
  }

  static boolean hasAdapt(byte[] p) { return (p[3] & 0x20) != 0; }
  static boolean hasPayload(byte[] p) { return (p[3] & 0x10) != 0; }
  /**
   * Can return 188 when the adaptation field fills the packet; the parsers reject that offset
   * before reading a section.
   */
  static int payloadOffset(byte[] p) { int off = hasAdapt(p) ? 5 + (p[4] & 0xff) : 4; return hasPayload(p) && off <= TS ? off : -1; }
  static int pid(byte[] p) { return ((p[1] & 0x1f) << 8) | (p[2] & 0xff); }

  private void trackContinuity(byte[] p, int pid) {
    if (!hasPayload(p)) return;
    int cc = p[3] & 0x0f; Integer prev = lastCc.get(pid);
    // Previous 15 expects 0; only PAT, PMT and video gaps are counted, other PIDs are tracked but
    // never reported.
    if (prev != null && cc != ((prev + 1) & 0x0f)) {
      if (pid == 0) continuityErrorsPat++; else if (pid == pmtPid) continuityErrorsPmt++; else if (pid == videoPid) continuityErrorsVideo++;
    }
    lastCc.put(pid, cc);
  }

  void parsePat(byte[] p, boolean pusi) {
    try { int off = payloadOffset(p); if (off < 0) return; if (pusi) { if (off >= TS) return; off += (p[off] & 0xff) + 1; }
      if (off + 12 > TS || p[off] != 0x00) return; int sec = 3 + (((p[off + 1] & 0x0f) << 8) | (p[off + 2] & 0xff));
      int end = Math.min(TS, off + sec - 4);
      for (int i = off + 8; i + 4 <= end; i += 4) { int prog = ((p[i] & 0xff) << 8) | (p[i + 1] & 0xff); int pmt = ((p[i + 2] & 0x1f) << 8) | (p[i + 3] & 0xff);
        // programNumber keeps 1 until a PAT names a non-zero program.
        if (prog != 0) { programNumber = prog; pmtPid = pmt; break; } }
    } catch (Exception e) { }
  }

  void parsePmt(byte[] p, boolean pusi) {
    try { int off = payloadOffset(p); if (off < 0) return; if (pusi) { if (off >= TS) return; off += (p[off] & 0xff) + 1; }
      if (off + 16 > TS || p[off] != 0x02) return; int sec = 3 + (((p[off + 1] & 0x0f) << 8) | (p[off + 2] & 0xff));
      // Taken as given here and redirected after the loop: a PCR on audio PID 257 with video 256
      // becomes 256.
      pcrPid = ((p[off + 8] & 0x1f) << 8) | (p[off + 9] & 0xff);
      int progLen = ((p[off + 10] & 0x0f) << 8) | (p[off + 11] & 0xff); int pos = off + 12 + progLen; int end = Math.min(TS, off + sec - 4);
      while (pos + 5 <= end) { int st = p[pos] & 0xff; int el = ((p[pos + 1] & 0x1f) << 8) | (p[pos + 2] & 0xff);
        int esLen = ((p[pos + 3] & 0x0f) << 8) | (p[pos + 4] & 0xff);
        // A later video or audio entry replaces an earlier one, so one of each is kept.
        if (st == H264_STREAM_TYPE || st == HEVC_STREAM_TYPE) { videoPid = el; videoType = st; }
        if (st == M4_AUDIO_ADTS || st == M4_AUDIO_LATM) audioPid = el;
        pos += 5 + esLen; }
      // audio is dropped, so the PCR must come from the video PID
      if (pcrPid == audioPid && videoPid >= 0) pcrPid = videoPid;
    } catch (Exception e) { }
  }

  // Builds a PMT packet that lists only the video stream.
  byte[] makePmtPacket(boolean unitStart) {
    // The section is table 0x02 with length 18: five header bytes, PCR PID and empty program info
    // (4), one stream entry (5) and the CRC (4), making 21 bytes. The CRC is computed over the
    // first 17, and the PCR PID falls back to video when unknown.
    if (pmtPid < 0 || videoPid < 0) return null;
    ByteArrayOutputStream s = new ByteArrayOutputStream();
    s.write(0x02); s.write(0xb0); s.write(18); s.write((programNumber >> 8) & 0xff); s.write(programNumber & 0xff);
    s.write(0xc1); s.write(0); s.write(0); int pcrEff = pcrPid >= 0 ? pcrPid : videoPid; s.write(0xe0 | ((pcrEff >> 8) & 0x1f));
    s.write(pcrEff & 0xff); s.write(0xf0); s.write(0);
    // The stream type is the source's, 0x1b for H.264 or 0x24 for HEVC.
    s.write(videoType); s.write(0xe0 | ((videoPid >> 8) & 0x1f)); s.write(videoPid & 0xff); s.write(0xf0); s.write(0);
    int crc = crc(s.toByteArray()); s.write((crc >> 24) & 0xff); s.write((crc >> 16) & 0xff); s.write((crc >> 8) & 0xff); s.write(crc & 0xff);
    // Unit start and payload-only are set, a zero pointer field at byte 4 puts the section at byte
    // 5, and ccPmt wraps through 0 to 15.
    byte[] pkt = new byte[TS]; Arrays.fill(pkt, (byte) 0xff); pkt[0] = 0x47; pkt[1] = (byte) (0x40 | ((pmtPid >> 8) & 0x1f));
    pkt[2] = (byte) (pmtPid & 0xff); pkt[3] = (byte) (0x10 | (ccPmt++ & 0x0f)); pkt[4] = 0; byte[] sec = s.toByteArray();
    System.arraycopy(sec, 0, pkt, 5, Math.min(sec.length, TS - 5)); return pkt;
  }

  // CRC-32/MPEG-2 as used in PSI sections.
  public static int crc(byte[] d) {
    // Each byte is shifted in most significant bit first with polynomial 0x04c11db7 from an
    // all-ones start and no final inversion; callers append the result big-endian.
    int crc = 0xffffffff;
    for (byte b : d) { crc ^= (b & 0xff) << 24;
      for (int i = 0; i < 8; i++) { boolean hi = (crc & 0x80000000) != 0; crc <<= 1; if (hi) crc ^= 0x04c11db7; } }
    return crc;
  }
}
