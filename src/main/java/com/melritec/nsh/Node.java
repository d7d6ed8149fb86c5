package com.melritec.nsh;

/** A view that is a mounted node: hit testing, focus, keys and mirroring find its id here. */
interface Node {
  int nodeId();
}
