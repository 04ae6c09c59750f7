/*
 * Declares a checked exception type with no members of its own.
 */
package com.dordelix.mp3tagedit;

public class NeedSdcardPermissionException extends Exception {
}
