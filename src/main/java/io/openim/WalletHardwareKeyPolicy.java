/*
 * A pure check with no Android types; the hardware key handler passes in values read from a
 * Keystore KeyInfo.
 */
package io.openim;

/**
 * Release policy for hardware-backed wallet keys. A key qualifies only if it lives in secure
 * hardware, requires user authentication enforced by that hardware, and has a validity duration of
 * 0 or -1, so that every use needs a fresh authentication.
 */
final class WalletHardwareKeyPolicy {
  private WalletHardwareKeyPolicy() {}

  static boolean isAuthPerUse(
      boolean insideSecureHardware,
      boolean userAuthenticationRequired,
      int durationSeconds,
      boolean enforcedByHardware) {
    // Example: a key in hardware, with authentication required and enforced but a 30-second
    // duration, gives false.
    return insideSecureHardware
        && userAuthenticationRequired
        && enforcedByHardware
        && (durationSeconds == -1 || durationSeconds == 0);
  }
}
