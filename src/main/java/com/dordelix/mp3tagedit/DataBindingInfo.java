/*
 * Declares an empty public class with no members.
 */
package com.dordelix.mp3tagedit;

public class DataBindingInfo {

}
