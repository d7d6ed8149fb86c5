package com.melritec.nsh;

/**
 * An opened OTA package whose signature NshTrust has verified. NshView.runPackage hands its content
 * to the engine and closes it.
 */
public final class NshPackage implements AutoCloseable {
  public final String appId;
  public final int build;
  /** The app's content, as the engine reads it; null once closed. */
  byte[] content;

  NshPackage(String appId, int build, byte[] content) {
    this.appId = appId;
    this.build = build;
    this.content = content;
  }

  @Override
  public void close() {
    content = null;
  }
}
