package com.selberia.radioAcidJazz;

public class ObjectUtils {

	/** equals that takes nulls: two nulls are equal. */
	public static boolean equal(Object a, Object b) {
		return a == b || (a != null && a.equals(b));
	}
}
