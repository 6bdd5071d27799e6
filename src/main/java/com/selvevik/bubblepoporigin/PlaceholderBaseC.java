/*
 * Declares an empty abstract class with no members or behavior.
 */
package com.selvevik.bubblepoporigin;

public abstract class PlaceholderBaseC {}
