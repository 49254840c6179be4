/*
 * Declares an empty class with no fields or methods.
 */
package com.draratia.android.common;

public class Constants {
}
