/*
 * The kinds of item PhotoEditor places over the drawing.
 */
package com.burhanrashid52.imageeditor.photoeditor;

public enum ViewType {
    TEXT, IMAGE, EMOJI
}
