package com.torrazo.utilities;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts of enum keys. The text of a key is in the properties resource named after its enum
 * class (Msgs.properties beside Msgs); a key that has none is shown by its name.
 */
public class StringResource {

	public static String getResourceString(Enum<?> key) {
		try {
			return ResourceBundle.getBundle(key.getDeclaringClass().getName()).getString(key.name());
		} catch (MissingResourceException e) {
			return key.name();
		}
	}
}
