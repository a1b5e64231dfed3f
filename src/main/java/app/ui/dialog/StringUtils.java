/*
 * String helpers: camelCase to snake_case, which lowercases the first character and puts an
 * underscore before each later capital ("featureContext" becomes "feature_context"), and a
 * case-insensitive comparison that treats two nulls as equal.
 */
package app.ui.dialog;

public abstract class StringUtils {
	public static String toSnakeCase(String camelCase) {
		camelCase = camelCase.substring(0, 1).toLowerCase() + camelCase.substring(1);
		String snakeCase = "";

		for (int i = 0; i < camelCase.length(); i++) {
			char c = camelCase.charAt(i);
			if (Character.isUpperCase(c)) {
				snakeCase += "_" + Character.toLowerCase(c);
			}
			else {
				snakeCase += c;
			}
		}
		return snakeCase;
	}
	
	public static boolean equalsIgnoreCaseNullSafe(String s1, String s2) {
		if (s1 == null)
			return s2 == null;
		return s1.equalsIgnoreCase(s2);
	}
	
}
