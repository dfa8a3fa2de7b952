/*
 * Reads Android system properties by reflection. The constructor looks up the static get(String)
 * method of android.os.SystemProperties once, and get invokes it. get returns the trimmed value,
 * or an empty string when the key is null, the method was not found, the result is null or the
 * call throws.
 */
package com.pribezo.screen;

import java.lang.reflect.Method;

public class SystemPropertiesHelper {
	private static Method getMethod = null;
	private static SystemPropertiesHelper instance = null;

	private SystemPropertiesHelper() {
		Class systemPropertiesClass = loadClassByName("android.os.SystemProperties");
		getMethod = findGetMethod(systemPropertiesClass);
	}

	public static SystemPropertiesHelper getInstance() {
		if (instance == null) {
			synchronized (SystemPropertiesHelper.class) {
				instance = new SystemPropertiesHelper();
			}
		}

		return instance;
	}

	private Method findGetMethod(Class systemPropertiesClass) {
		Method _getMethod = null;
		if (systemPropertiesClass != null) {
			try {
				// Any lookup failure leaves the method null, so every later get call returns an
				// empty string.
				_getMethod = systemPropertiesClass.getMethod("get", new Class[] { String.class });
			} catch (Exception e) {
			}
		}

		return _getMethod;
	}

	private Class loadClassByName(String classname) {
		try {
			return Class.forName(classname);
		} catch (ClassNotFoundException e) {
		}

		try {
			return ClassLoader.getSystemClassLoader().loadClass(classname);
		} catch (ClassNotFoundException e) {
		}

		return null;
	}

	public final String get(String key) {
		if (key == null)
			return "";
		try {
			String value = (String) (getMethod != null ? getMethod.invoke(null, new Object[] { key }) : null);
			return value != null ? value.trim() : "";
		} catch (Exception e) {
		}

		return "";
	}
}
