package de.garsarix.camperdvr;

/**
 * Zeitfenster, in dem ein anderer Besitzer die Kameras beansprucht.
 * Das Fenster l\u00e4uft automatisch ab.
 */
public final class CamYield {
  /**
   * Zero, or any time already past, means not held. The field is volatile so readers on other
   * threads see hold() and release() at once.
   */
  private static volatile long heldUntilMs;

  private CamYield() {}

  /** Kameras f\u00fcr die n\u00e4chsten durationMs freigeben. */
  public static void hold(long durationMs) { heldUntilMs = System.currentTimeMillis() + Math.max(0, durationMs); }

  /** Sofort freigeben, statt den Ablauf abzuwarten. */
  public static void release() { heldUntilMs = 0L; }

  /** True = ein anderer Besitzer beansprucht den Kameradienst gerade. */
  public static boolean held() { return System.currentTimeMillis() < heldUntilMs; }
}
