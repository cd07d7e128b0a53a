/*
 * Declares an empty public class with no fields or methods.
 */
package com.lanvonix;

public class GoogleDrive {
}
