/*
 * Verifies OTA package containers against Ed25519 root keys. A container is, in order:
 *   "NSHP" (4 bytes) | app id length (int32) | app id (UTF-8) | build (int32) | content |
 *   Ed25519 signature (64 bytes) over every byte before it.
 * Integers are big-endian; the content runs from the build to the signature.
 */
package com.melritec.nsh;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;

public final class NshTrust implements AutoCloseable {
  static final byte[] MAGIC = {0x4E, 0x53, 0x48, 0x50};
  private static final int SIGNATURE = 64;
  // The X.509 prefix that turns a raw 32-byte Ed25519 key into the encoding KeyFactory reads.
  private static final byte[] SPKI = {
    0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00};

  private final ArrayList<PublicKey> roots = new ArrayList<>();

  /** The roots live in memory for this instance's life; the directory is not written. */
  public NshTrust(File trustDir) {}

  /** Adds a root given as base64 of its 32 raw bytes; false when it is no Ed25519 key. */
  public boolean addRoot(String base64PublicKey) {
    try {
      byte[] raw = Base64.getDecoder().decode(base64PublicKey.trim());
      if (raw.length != 32) return false;
      byte[] spki = Arrays.copyOf(SPKI, SPKI.length + 32);
      System.arraycopy(raw, 0, spki, SPKI.length, 32);
      roots.add(KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(spki)));
      return true;
    } catch (IllegalArgumentException | GeneralSecurityException e) {
      return false;
    }
  }

  /** Opens a container signed by one of the roots; anything else throws SecurityException. */
  public NshPackage openPackage(File file) throws IOException {
    byte[] bytes = Files.readAllBytes(file.toPath());
    int signed = bytes.length - SIGNATURE;
    if (signed < MAGIC.length + 8 || !Arrays.equals(Arrays.copyOf(bytes, MAGIC.length), MAGIC))
      throw new SecurityException("not an NSH package");
    if (!signedByRoot(bytes, signed)) throw new SecurityException("NSH package not signed by a root");
    ByteBuffer cursor = ByteBuffer.wrap(bytes, MAGIC.length, signed - MAGIC.length);
    int idLength = cursor.getInt();
    if (idLength < 0 || idLength > cursor.remaining() - 4)
      throw new SecurityException("malformed NSH package");
    String appId = new String(bytes, cursor.position(), idLength, StandardCharsets.UTF_8);
    cursor.position(cursor.position() + idLength);
    int build = cursor.getInt();
    return new NshPackage(appId, build, Arrays.copyOfRange(bytes, cursor.position(), signed));
  }

  private boolean signedByRoot(byte[] bytes, int signed) {
    for (PublicKey root : roots) {
      try {
        Signature verifier = Signature.getInstance("Ed25519");
        verifier.initVerify(root);
        verifier.update(bytes, 0, signed);
        if (verifier.verify(bytes, signed, SIGNATURE)) return true;
      } catch (GeneralSecurityException ignored) {
        // A root that cannot verify simply does not vouch for the package.
      }
    }
    return false;
  }

  @Override
  public void close() {
    roots.clear();
  }
}
