/*
 * Builds Ed25519-signed package containers and checks that NshTrust opens one signed by an added
 * root but rejects it once a header byte changes after signing, so the signature must cover the
 * header as well as the content.
 */
package com.melritec.nsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NshTrustTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  public static KeyPair keys() throws GeneralSecurityException {
    return KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
  }

  /** The 32 raw public key bytes, base64. */
  public static String root(KeyPair keys) {
    byte[] spki = keys.getPublic().getEncoded();
    // An X.509 SubjectPublicKeyInfo for Ed25519 ends with the 32-byte raw key, so the last 32
    // bytes are taken.
    return Base64.getEncoder().encodeToString(Arrays.copyOfRange(spki, spki.length - 32, spki.length));
  }

  /** A container as NshTrust documents it, signed by keys. */
  public static byte[] container(KeyPair keys, String appId, int build, byte[] content)
    throws IOException, GeneralSecurityException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    byte[] id = appId.getBytes(StandardCharsets.UTF_8);
    // Layout: magic, id length and id, build, content, then a signature over all bytes written so
    // far.
    out.write(NshTrust.MAGIC);
    out.writeInt(id.length);
    out.write(id);
    out.writeInt(build);
    out.write(content);
    Signature signer = Signature.getInstance("Ed25519");
    signer.initSign(keys.getPrivate());
    signer.update(bytes.toByteArray());
    // Ed25519 signatures are 64 bytes, appended after the signed bytes.
    out.write(signer.sign());
    return bytes.toByteArray();
  }

  @Test
  public void theSignatureCoversTheHeader() throws Exception {
    KeyPair keys = keys();
    NshTrust trust = new NshTrust(folder.getRoot());
    assertTrue(trust.addRoot(root(keys)));
    byte[] signed = container(keys, "com.veldanor.app", 138, new byte[] {1, 2, 3});
    File file = folder.newFile();
    Files.write(file.toPath(), signed);
    NshPackage pkg = trust.openPackage(file);
    assertEquals(138, pkg.build);
    assertEquals(3, pkg.content.length);
    // The build's last byte changed after signing.
    signed[4 + 4 + 16 + 3] = (byte) 139;
    Files.write(file.toPath(), signed);
    assertThrows(SecurityException.class, () -> trust.openPackage(file));
  }
}
