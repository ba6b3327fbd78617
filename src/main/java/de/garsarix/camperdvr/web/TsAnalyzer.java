/*
 * Analyzes an MPEG transport stream file packet by packet and prints a text or JSON summary of its
 * layout and errors. analyze reads 188-byte packets and hands each to accept, which updates the
 * public counters and a per-PID PidStats map. Recognition is staged through shared fields. A PAT
 * packet sets pmtPid, and only then are PMT packets parsed to fill videoPid, stream types and
 * audio PIDs. Only after that are video PES starts and NAL units counted. report and json render
 * the collected state once reading is done.
 */
package de.garsarix.camperdvr.web;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class TsAnalyzer {

  public long fileSize, fullPackets, restBytes;
  public int syncErrors, transportErrors, discontinuities;
  public int patCount, pmtCount, patCrcErrors, pmtCrcErrors;
  /**
   * Each stays -1 until a PAT or PMT supplies it, and stays -1 if the stream never carries one.
   */
  public int pmtPid = -1, programNumber = -1, pcrPid = -1, videoPid = -1;
  /**
   * TreeMaps and the TreeSet keep PIDs in ascending order, so both outputs list them sorted;
   * streamTypes maps each elementary PID named by a PMT to its stream type.
   */
  public final Map<Integer,PidStats> pids = new TreeMap<>();
  public final Set<Integer> audioPids = new TreeSet<>();
  public final Map<Integer,Integer> streamTypes = new TreeMap<>();

  /** Per-PID packet statistics. */
  static class PidStats {
    /**
     * pes counts unit starts on the video PID only, ccErr counts counter gaps, disc counts
     * discontinuity flags and lastCc is -1 until the first packet with payload.
     */
    long packets, payload, adaptOnly, disc, pcr, pes, sps, pps, idr, tei, pusi, ccErr;
    int lastCc = -1; Long firstPcr = null, lastPcr = null;
  }

  /**
   * The first argument is the file and a second argument of "json" selects JSON, anything else the
   * text report; no packet limit is applied.
   */
  public static void main(String[] a) throws Exception {
    if (a.length < 1) { System.err.println("usage: TsAnalyzer file.ts [json|text]"); return; }
    TsAnalyzer r = analyze(new File(a[0]), Long.MAX_VALUE);
    System.out.println(a.length > 1 && "json".equals(a[1]) ? r.json() : r.report());
  }

  /**
   * Reading stops after maxPackets packets or at the first read returning fewer than 188 bytes, so
   * the trailing restBytes are never parsed.
   */
  public static TsAnalyzer analyze(File f, long maxPackets) throws IOException {
    TsAnalyzer r = new TsAnalyzer(); r.fileSize = f.length(); r.restBytes = r.fileSize % 188;
    try (FileInputStream fin = new FileInputStream(f)) {
      byte[] buf = new byte[188]; long idx = 0, off = 0;
      while (idx < maxPackets && fin.read(buf) == 188) { r.accept(buf.clone(), off); idx++; off += 188; }
    }
    return r;
  }

  public void accept(byte[] p, long off188) {
    // A packet lacking the 0x47 sync byte only raises syncErrors: it is neither in fullPackets nor
    // in any PID's stats.
    if (p == null || p.length != 188 || p[0] != 0x47) { syncErrors++; return; }
    fullPackets++;
    // The PID is 13 bits from the low five bits of byte 1 and all of byte 2, e.g. bytes 0x41 0x00
    // give 0x100, PID 256.
    int pid = ((p[1] & 0x1f) << 8) | (p[2] & 0xff);
    PidStats s = pids.computeIfAbsent(pid, k -> new PidStats()); s.packets++;
    boolean tei = (p[1] & 0x80) != 0, pusi = (p[1] & 0x40) != 0;
    boolean pay = (p[3] & 0x10) != 0, ada = (p[3] & 0x20) != 0;
    if (tei) { transportErrors++; s.tei++; }
    if (pusi) s.pusi++;
    // A packet carrying both adaptation field and payload counts only as payload.
    if (pay) s.payload++; else if (ada) s.adaptOnly++;
    if (ada) {
      int len = p[4] & 0xff;
      // A length of 0 means an adaptation field with no flags byte, so nothing more is read.
      if (len > 0) {
        int af = p[5] & 0xff;
        if ((af & 0x80) != 0) { discontinuities++; s.disc++; }
        // len >= 7 ensures the flags byte plus the six PCR bytes lie inside the adaptation field.
        if ((af & 0x10) != 0 && len >= 7) {
          // 33-bit PCR base
          long base = ((long)(p[6] & 0xff) << 25) | ((long)(p[7] & 0xff) << 17)
              | ((long)(p[8] & 0xff) << 9) | ((long)(p[9] & 0xff) << 1) | ((p[10] & 0x80) >> 7);
          // Only the 90 kHz base is kept, bytes 6 to 9 giving its upper 32 bits and the top bit of
          // byte 10 the last; the 9-bit extension is ignored.
          s.pcr++; if (s.firstPcr == null) s.firstPcr = base; s.lastPcr = base;
        }
      }
    }
    if (pay) {
      int cc = p[3] & 0x0f;
      // The expected counter is the previous one plus one modulo 16, so 15 then 0 is fine and 15
      // then 1 an error; once the PID has carried any discontinuity flag, s.disc stays above zero
      // and no further CC errors are counted for it.
      if (s.lastCc >= 0 && cc != ((s.lastCc + 1) & 0x0f) && s.disc == 0) s.ccErr++;
      s.lastCc = cc;
    }
    // PMT packets are recognized only after a PAT has set pmtPid; every PAT or PMT packet is
    // CRC-checked, so one whose section does not fit in it counts as a CRC error.
    if (pid == 0) { parsePat(p, pusi); patCount++; if (!crcOk(p, pusi)) patCrcErrors++; }
    else if (pid == pmtPid) { parsePmt(p, pusi); pmtCount++; if (!crcOk(p, pusi)) pmtCrcErrors++; }
    // videoPid is -1 until the PMT is parsed, so PES and NAL counts start only then.
    if (pid == videoPid && pusi) s.pes++;
    int payOff = payloadOffset(p);
    if (pid == videoPid && payOff >= 0) scanNal(p, payOff, s);
  }

  /**
   * Returns the first payload index, or -1 when there is no payload or the adaptation field
   * reaches the end: length 7 gives 12, length 183 gives 188 and so -1.
   */
  int payloadOffset(byte[] p) {
    boolean ada = (p[3] & 0x20) != 0, pay = (p[3] & 0x10) != 0; int off = 4;
    if (ada) { int len = p[4] & 0xff; if (5 + len > 188) return -1; off = 5 + len; }
    if (pay && off < 188) return off; return -1;
  }

  /**
   * Skips the pointer field when a section starts here, takes the 12-bit section length plus the
   * three bytes before it, and compares the last four bytes with the CRC of the rest; a section
   * not wholly in this packet, or any bad index, gives false.
   */
  boolean crcOk(byte[] p, boolean pusi) {
    try {
      int off = payloadOffset(p); if (off < 0) return false;
      if (pusi) off += (p[off] & 0xff) + 1; if (off + 8 > 188) return false;
      int sec = 3 + (((p[off + 1] & 0x0f) << 8) | (p[off + 2] & 0xff)); if (off + sec > 188) return false;
      byte[] s = Arrays.copyOfRange(p, off, off + sec);
      int got = ((s[s.length - 4] & 0xff) << 24) | ((s[s.length - 3] & 0xff) << 16)
          | ((s[s.length - 2] & 0xff) << 8) | (s[s.length - 1] & 0xff);
      return VideoOnlyTsFilter.crc(Arrays.copyOf(s, s.length - 4)) == got;
    } catch (Exception e) { return false; }
  }

  /**
   * Entries are 4 bytes from offset 8 up to the CRC, and program 0, the network PID entry, is
   * skipped; e.g. section length 13 gives end = off + 12, room for exactly one entry.
   */
  void parsePat(byte[] p, boolean pusi) {
    try {
      int off = payloadOffset(p); if (off < 0) return; if (pusi) off += (p[off] & 0xff) + 1;
      if (off + 12 > 188 || p[off] != 0) return;
      int sec = 3 + (((p[off + 1] & 0x0f) << 8) | (p[off + 2] & 0xff)); int end = Math.min(188, off + sec - 4);
      for (int i = off + 8; i + 4 <= end; i += 4) {
        int prog = ((p[i] & 0xff) << 8) | (p[i + 1] & 0xff);
        int pmt = ((p[i + 2] & 0x1f) << 8) | (p[i + 3] & 0xff);
        if (prog != 0) { programNumber = prog; pmtPid = pmt; break; }
      }
    } catch (Exception e) { }
  }

  /**
   * Reads the PCR PID at offset 8, skips program info of the length at offset 10, then walks
   * 5-byte stream entries, each followed by its descriptors. A later video entry replaces
   * videoPid, while streamTypes and audioPids are only added to, so entries from earlier PMTs
   * remain.
   */
  void parsePmt(byte[] p, boolean pusi) {
    try {
      int off = payloadOffset(p); if (off < 0) return; if (pusi) off += (p[off] & 0xff) + 1;
      if (off + 16 > 188 || p[off] != 2) return;
      int sec = 3 + (((p[off + 1] & 0x0f) << 8) | (p[off + 2] & 0xff));
      pcrPid = ((p[off + 8] & 0x1f) << 8) | (p[off + 9] & 0xff);
      int prog = ((p[off + 10] & 0x0f) << 8) | (p[off + 11] & 0xff);
      int pos = off + 12 + prog; int end = Math.min(188, off + sec - 4);
      while (pos + 5 <= end) {
        int st = p[pos] & 0xff; int el = ((p[pos + 1] & 0x1f) << 8) | (p[pos + 2] & 0xff);
        int es = ((p[pos + 3] & 0x0f) << 8) | (p[pos + 4] & 0xff); streamTypes.put(el, st);
        if (st == 0x1b || st == 0x24) videoPid = el; if (st == 0x0f || st == 0x11) audioPids.add(el); pos += 5 + es;
      }
    } catch (Exception e) { }
  }

  // Counts SPS, PPS and IDR NAL units that start within this packet's payload.
  void scanNal(byte[] p, int payStart, PidStats s) {
    // Whether to use the HEVC header layout is decided anew per packet from the stream type
    // recorded for videoPid.
    boolean hevc = Integer.valueOf(0x24).equals(streamTypes.get(videoPid));
    // i stays below 183, so reads up to i + 4 stay inside the packet; a start code split across
    // packets is not seen.
    for (int i = payStart; i < p.length - 5; i++) {
      if (p[i] != 0 || p[i + 1] != 0) continue;
      boolean s3 = p[i + 2] == 1, s4 = i < p.length - 4 && p[i + 2] == 0 && p[i + 3] == 1;
      if (!s3 && !s4) continue;
      // The low five bits of the NAL header give the type: 7 is SPS, 8 PPS, 5 an IDR slice. HEVC
      // keeps it in bits 1-6 (33 SPS, 34 PPS, 19 and 20 IDR), mapped here to the H.264 numbers.
      int h = s3 ? i + 3 : i + 4; if (h >= p.length) continue; int nal = p[h] & 0x1f;
      if (hevc) { nal = (p[h] >> 1) & 0x3f; nal = nal == 33 ? 7 : nal == 34 ? 8 : nal == 19 || nal == 20 ? 5 : 0; }
      if (nal == 7) s.sps++; else if (nal == 8) s.pps++; else if (nal == 5) s.idr++;
      i = h; // a 4-byte start code holds a 3-byte one at i+1: count it once
    }
  }

  /**
   * Unset PIDs print -1 and a PID without PCR prints null for firstPcr and lastPcr.
   */
  public String report() {
    StringBuilder sb = new StringBuilder();
    sb.append("fileSize=").append(fileSize).append(" fullPackets=").append(fullPackets).append(" restBytes=").append(restBytes).append('\n');
    sb.append("programNumber=").append(programNumber).append(" pmtPid=").append(pmtPid).append(" pcrPid=").append(pcrPid)
      .append(" videoPid=").append(videoPid).append(" audioPids=").append(audioPids).append(" streamTypes=").append(streamTypes).append('\n');
    sb.append("syncErrors=").append(syncErrors).append(" transportErrors=").append(transportErrors)
      .append(" discontinuities=").append(discontinuities).append(" patCount=").append(patCount).append(" pmtCount=").append(pmtCount)
      .append(" patCrcErrors=").append(patCrcErrors).append(" pmtCrcErrors=").append(pmtCrcErrors).append('\n');
    for (Map.Entry<Integer,PidStats> e : pids.entrySet()) { PidStats s = e.getValue();
      sb.append("pid=").append(e.getKey()).append(" packets=").append(s.packets).append(" payload=").append(s.payload)
        .append(" adaptOnly=").append(s.adaptOnly).append(" pusi=").append(s.pusi).append(" ccErr=").append(s.ccErr)
        .append(" disc=").append(s.disc).append(" tei=").append(s.tei).append(" pcr=").append(s.pcr)
        .append(" firstPcr=").append(s.firstPcr).append(" lastPcr=").append(s.lastPcr)
        .append(" pes=").append(s.pes).append(" sps=").append(s.sps).append(" pps=").append(s.pps).append(" idr=").append(s.idr).append('\n'); }
    return sb.toString();
  }

  /**
   * Only a subset of fields is written, and audioPids appears as the quoted string form of the
   * set, such as "[257]", not as a JSON array.
   */
  public String json() {
    StringBuilder sb = new StringBuilder("{\n");
    sb.append("\"fileSize\":").append(fileSize).append(",\"fullPackets\":").append(fullPackets).append(",\"restBytes\":").append(restBytes)
      .append(",\"syncErrors\":").append(syncErrors).append(",\"patCrcErrors\":").append(patCrcErrors)
      .append(",\"pmtCrcErrors\":").append(pmtCrcErrors).append(",\"programNumber\":").append(programNumber)
      .append(",\"pmtPid\":").append(pmtPid).append(",\"pcrPid\":").append(pcrPid)
      .append(",\"videoPid\":").append(videoPid).append(",\"audioPids\":\"").append(audioPids).append("\",\"pids\":[");
    boolean first = true; for (Map.Entry<Integer,PidStats> e : pids.entrySet()) { if (!first) sb.append(','); first = false;
      PidStats s = e.getValue();
      sb.append("{\"pid\":").append(e.getKey()).append(",\"packets\":").append(s.packets).append(",\"ccErr\":").append(s.ccErr)
        .append(",\"disc\":").append(s.disc).append(",\"pcr\":").append(s.pcr).append(",\"pes\":").append(s.pes)
        .append(",\"sps\":").append(s.sps).append(",\"pps\":").append(s.pps).append(",\"idr\":").append(s.idr).append('}'); }
    return sb.append("]}\n").toString();
  }
}
