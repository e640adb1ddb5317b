/*
 * Checked exception type with no members of its own.
 */
package com.calvaza.location.uploadlocation;

public class EpathNavigationException extends Exception {
}
