/*
 * Holds no members, and the private constructor prevents creating instances.
 */
package org.chromium.arc.display;

/**
 * Constants and utilities for ARC displays.
 */
public class ArcDisplayUtils {
  private ArcDisplayUtils() {}
}
