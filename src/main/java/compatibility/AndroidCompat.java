/*
 * Declares an empty class with no fields or methods.
 */
package compatibility;

public class AndroidCompat {

}
