/*
 * Maps each crash report type to a numeric code, 1 through 8 in declaration order, either as an
 * int or as its decimal string. The string form is what ReportHeaders.Builder.setCrashTypeValue
 * stores as the Crash-Type header.
 */
package net.zalvovan.crash.impl;

/**
 * Crash report type.
 */
enum CrashType
{
    JAVA_UNCHECKED,
    JAVA_CHECKED,
    NDK,
    UNITY_UNCHECKED,
    UNITY_CHECKED,
    ANR,
    CUSTOM,
    PLATFORM;
    
    static int toTypeCode(CrashType type)
    {
    	if      (type == JAVA_UNCHECKED)  return 1;
    	else if (type == JAVA_CHECKED)    return 2;
    	else if (type == NDK)             return 3;
    	else if (type == UNITY_UNCHECKED) return 4;
    	else if (type == UNITY_CHECKED)   return 5;
    	else if (type == ANR)             return 6;
    	else if (type == CUSTOM)          return 7;
    	else if (type == PLATFORM)        return 8;
    	// Reached only for a null argument, because every constant is matched above.
    	return -1;
    }
    
    static String toTypeCodeString(CrashType type)
    {
    	if      (type == JAVA_UNCHECKED)  return "1";
    	else if (type == JAVA_CHECKED)    return "2";
    	else if (type == NDK)             return "3";
    	else if (type == UNITY_UNCHECKED) return "4";
    	else if (type == UNITY_CHECKED)   return "5";
    	else if (type == ANR)             return "6";
    	else if (type == CUSTOM)          return "7";
    	else if (type == PLATFORM)        return "8";
    	// Same fallback as the int form, returned as the string "-1".
    	return "-1";
    }
}
