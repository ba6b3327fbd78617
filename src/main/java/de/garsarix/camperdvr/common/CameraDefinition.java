/*
 * Immutable description of a camera view: name, slug, source channel, rotation in degrees, mirror
 * flags and a quad flag. The constants are defaults; the four single-channel ones rotate 180
 * degrees and mirror horizontally.
 */
package de.garsarix.camperdvr.common;

/** Configurable camera definition: channel, orientation and mirroring. */
public final class CameraDefinition {
  public final String name;
  public final String slug;
  public final int channel;
  public final int rotation;
  public final boolean mirrorHorizontal;
  public final boolean mirrorVertical;
  public final boolean quad;

  public CameraDefinition(String name, String slug, int channel, int rotation, boolean mirrorHorizontal, boolean mirrorVertical) {
    this(name, slug, channel, rotation, mirrorHorizontal, mirrorVertical, false);
  }

  public CameraDefinition(String name, String slug, int channel, int rotation, boolean mirrorHorizontal, boolean mirrorVertical, boolean quad) {
    this.name = name;
    this.slug = slug;
    this.channel = channel;
    this.rotation = rotation;
    this.mirrorHorizontal = mirrorHorizontal;
    this.mirrorVertical = mirrorVertical;
    this.quad = quad;
  }

  /** Default definitions. */
  public static final CameraDefinition FRONT = new CameraDefinition("Front", "front", 0, 180, true, false);
  public static final CameraDefinition LINKS = new CameraDefinition("Links", "links", 2, 180, true, false);
  public static final CameraDefinition RECHTS = new CameraDefinition("Rechts", "rechts", 3, 180, true, false);
  public static final CameraDefinition HECK = new CameraDefinition("Heck", "heck", 1, 180, true, false);
  /**
   * QUAD has channel -1, outside the 0–3 range the other defaults use, and no rotation or
   * mirroring.
   */
  public static final CameraDefinition QUAD = new CameraDefinition("Quad", "quad", -1, 0, false, false, true);

  /**
   * Array order is not channel order: LIVE[1] is LINKS on channel 2 and LIVE[3] is HECK on channel
   * 1, so read .channel rather than the index.
   */
  public static final CameraDefinition[] LIVE = {FRONT, LINKS, RECHTS, HECK};
}
