/*
 * Holds a single public static mutable string and no methods.
 */
package app.util;

public class AppStrings {

	public static String value;

}
