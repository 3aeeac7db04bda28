/*
 * Declares an empty abstract class with no members or behavior.
 */
package com.lorsalin.rummy;

public abstract class UnusedPlaceholder {
}
