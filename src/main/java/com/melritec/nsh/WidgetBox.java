package com.melritec.nsh;

/** A hosted widget surface; like inputs and components it handles its own focus. */
interface WidgetBox {
}
