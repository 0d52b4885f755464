/*
 * Reflection helpers that find declared fields and methods, make them accessible and read field
 * values, giving null instead of throwing when nothing is found or access fails.
 */
package net.zalvovan.crash.impl;

import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Unsafe reflection utility.
 * Returns natural null.
 */
class ReflectionUtils {

	/**
	 * A null holder reads a static field; a wrong holder type or denied access is logged and
	 * yields null.
	 */
	static Object getFieldValue(Field field, Object holder) {
		if (field == null) {
			return null;
		}

		Object object = null;
		field.setAccessible(true);
		try {
			object = field.get(holder);
		} catch (IllegalAccessException | IllegalArgumentException e) {
			CrashLog.logError("IllegalAccessException Occurred ReflectionUtils.getObjectByFiled. Error Message : " + e.getMessage());
		}

		return object;
	}

	/**
	 * Searches only fields declared on clazz itself, not inherited ones, returning the first, in
	 * getDeclaredFields order, whose type is type or a subtype.
	 */
	static Field findFieldByType(Class<?> clazz, Class<?> type) {
		Field field = null;

		for (Field temp : clazz.getDeclaredFields()) {
			if (type.isAssignableFrom(temp.getType())) {
				field = temp;
				break;
			}
		}

		if (field != null) {
			field.setAccessible(true);
		}

		return field;
	}

	/**
	 * A null parameterTypes takes the first declared method of that name regardless of parameters;
	 * passing no varargs gives an empty array, which looks for a no-argument method.
	 */
	static Method findMethod(final Class<?> clazz, final String methodName, Class<?>... parameterTypes) {
		if (clazz == null || TextUtils.isEmpty(methodName)) return null;

		Method result = null;
		if (parameterTypes == null) {
			for (Method method : clazz.getDeclaredMethods()) {
				if (method.getName().equals(methodName)) {
					method.setAccessible(true);
					result = method;
					break;
				}
			}
		} else {
			try {
				result = clazz.getDeclaredMethod(methodName, parameterTypes);
			} catch (NoSuchMethodException e) {
				CrashLog.logError("NoSuchMethodException Occurred ReflectionUtils.getMethod. Error Message : " + e.getMessage());
			}

			if (result != null) {
				result.setAccessible(true);
			}
		}

		return result;
	}

	static boolean isComponentEnabled(CrashModule component) {
		return component != null && component.isEnabled();
	}
}
