/*
 * Holds no members, and the private constructor prevents creating instances.
 */
package org.chromium.arc.display;

/**
 * Constants and utilities for ARC display layout.
 */
public class ArcDisplayLayoutUtils {
  private ArcDisplayLayoutUtils() {}
}
