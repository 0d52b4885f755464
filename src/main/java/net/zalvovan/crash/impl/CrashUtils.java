/*
 * Gathers device, app and crash details for crash reports and prepares payloads for upload. The
 * helpers read battery, orientation, root indicators, CPU ABI, storage and memory sizes, native
 * library hashes, dump files and recent logcat output, and they gzip and Base64-encode data. Two
 * shared static fields anchor a server clock, and syncServerTime must run before
 * getServerTimeMillis can return a server-based value. Storage queries go through one StatFs
 * helper, and the logcat reader sizes its buffer from the storage block size. Many helpers return
 * a fallback such as -1, 0, 50 or an empty value instead of throwing.
 */
package net.zalvovan.crash.impl;

import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

class CrashUtils
{
    /**
     * Server epoch milliseconds, and the System.nanoTime reading taken at the same moment. When
     * both are zero, no sync has happened yet.
     */
    static long baseEpochMillis;
    static long baseNanoTime;

    /**
     * Only the first call takes effect. Once the base fields are set, later calls are ignored, so
     * the anchor never moves to a later sample.
     */
    static void syncServerTime(long serverEpochMillis, long nanoTime)
    {
        if (baseEpochMillis == 0 && baseNanoTime == 0) {
            baseEpochMillis = serverEpochMillis;
            baseNanoTime = nanoTime;
        }
    }

    /**
     * Formats the zone offset with pattern "Z", e.g. "+0900", then inserts a colon after the sign
     * and hours to give "+09:00".
     */
    static String getTimezoneOffset() {
        Date today = Calendar.getInstance().getTime();
        SimpleDateFormat nowDatetime = new SimpleDateFormat("Z", Locale.US);
        String timeZone = nowDatetime.format(today);
        return timeZone.substring(0, 3) + ":" + timeZone.substring(3);
    }

    /**
     * Adds the monotonic time since the anchor to the server base, e.g. base 1,000,000 ms plus
     * 2,500,000 ns elapsed gives 1,000,002 ms after truncation. Before any sync both bases are
     * zero, so the result is just System.nanoTime in milliseconds.
     */
    static long getServerTimeMillis()
    {
        long elapsedNanos = System.nanoTime() - baseNanoTime;
        long elapsedMilli = (long) ((double) elapsedNanos / 1000000);
        return baseEpochMillis + elapsedMilli;
    }

    static byte[] gzipCompressBytes(byte[] input)
    {
        try {
            ByteArrayOutputStream byteArrayos = new ByteArrayOutputStream(input.length);
            GZIPOutputStream zos = new GZIPOutputStream(byteArrayos);
            zos.write(input);

            // Closing the GZIP stream writes its trailer, so the bytes are read only after close.
            // Any IOException yields an empty array.
            zos.close();
            byte[] gzipBytes = byteArrayos.toByteArray();

            byteArrayos.close();
            return gzipBytes;

        } catch (IOException e) {
            return new byte[0];
        }
    }

    /**
     * Same as gzipCompressBytes, applied to the string's bytes in the platform default charset.
     */
    static byte[] gzipCompressString(String input)
    {
        try {
            ByteArrayOutputStream byteArrayos = new ByteArrayOutputStream(input.length());
            GZIPOutputStream zos = new GZIPOutputStream(byteArrayos);
            zos.write(input.getBytes());

            zos.close();
            byte[] gzipBytes = byteArrayos.toByteArray();

            byteArrayos.close();
            return gzipBytes;

        } catch (IOException e) {
            return new byte[0];
        }
    }

    /**
     * Builds a short reason from a crash log, usually its first line plus the trimmed line after
     * it, joined by ":\n". For example, "java.lang.NullPointerException: x\n\tat
     * a.B.c(B.java:10)\n" gives "java.lang.NullPointerException: x:\nat a.B.c(B.java:10)". A log
     * with no newline keeps "Unknown Exception".
     */
    static String extractCrashReason(String crashLogString)
    {
        String crashReason = "Unknown Exception";

        // reasonEndIndex marks the newline that ends the reason; the line after it becomes the
        // goal, and -1 means no goal is taken.
        int reasonEndIndex = crashLogString.indexOf('\n');
        if (reasonEndIndex != -1) {

            String crashHeadMessage = crashLogString.substring(0, reasonEndIndex);
            // For a fatal-exception wrapper, the reason is the first "Caused by: " line; 11 is the
            // length of that prefix. reasonEndIndex then moves to that line's newline, so the
            // following frame becomes the goal.
            if (crashHeadMessage.startsWith("java.lang.Error: FATAL EXCEPTION")) {

                int causedByIndex = crashLogString.indexOf("Caused by: ");
                if (causedByIndex != -1) {
                    reasonEndIndex = causedByIndex + 11;
                    String causedBy = crashLogString.substring(reasonEndIndex);
                    int causedByEndIndex = causedBy.indexOf('\n');
                    if (causedByEndIndex != -1) {
                        crashReason = causedBy.substring(0, causedByEndIndex);
                        reasonEndIndex += causedByEndIndex;
                    }
                }
                else {
                    // With no "Caused by: ", the wrapper line itself is the reason and no goal is
                    // added.
                    crashReason = crashHeadMessage;
                    reasonEndIndex = -1;
                }

            }
            else if (crashHeadMessage.startsWith("Native Crash Reason :")) {
                // Native crash headers are used whole, with no goal line.
                crashReason = crashHeadMessage;
                reasonEndIndex = -1;
            }
            else {
                crashReason = crashHeadMessage;
            }

            String crashGoal = "";
            if (reasonEndIndex != -1) {
                String finalErrorMessage = crashLogString.substring(reasonEndIndex + 1);
                int finalErrorMessageEnd = finalErrorMessage.indexOf('\n');
                // The goal is taken only if a newline follows it, so a final line without one is
                // not used.
                if (finalErrorMessageEnd != -1) {
                    crashGoal = finalErrorMessage.substring(0, finalErrorMessageEnd);
                    crashGoal = crashGoal.trim();
                }
            }

            crashReason = crashReason.trim();
            if (crashGoal.length() > 0) {
                crashReason += ":\n" + crashGoal;
            }
        }

        // Reasons longer than 256 characters are cut to their first 255.
        if (crashReason.length() > 256) {
            crashReason = crashReason.substring(0, 255);
        }

        return crashReason;
    }

    /**
     * Reflectively calls getSDKVersion on a configuration class looked up by name. Any missing
     * class or method, or a failed call, leaves the empty string.
     */
    static String getSdkVersion()
    {
        String sdkVersion = "";
        try {
            Class<?> clazz = Class.forName("com.zalvovan.Configuration");
            Method method = clazz.getDeclaredMethod("getSDKVersion");
            if (method != null) {
                method.setAccessible(true);
                sdkVersion = (String)method.invoke(clazz);
            }
        }
        catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
                                                                           | InvocationTargetException ignore) {}

        return sdkVersion;
    }

    /**
     * Reads the sticky battery broadcast without registering a receiver, then scales level by
     * scale to a percentage, e.g. 45 of 100 gives 45. A missing extra (-1) gives 50.
     */
    static int getBatteryLevel(Context context)
    {
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int batteryLevel = 0;
        int batteryScale = 0;

        try {
            batteryLevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            batteryScale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        }
        catch (NullPointerException nullPointer) {
            CrashLog.logError("NullPointerException was occurred. Error Message : " + nullPointer.getMessage());
        }

        if (batteryLevel == -1 || batteryScale == -1) {
            return 50;
        }
        return (int)(((float)batteryLevel / (float)batteryScale) * 100.0f);
    }

    /**
     * Reports root if the build tags contain "test-keys", a su binary exists at a listed path, or
     * "which su" prints a line. Any failure running the command counts as not rooted.
     */
    static boolean isDeviceRooted()
    {
        boolean rooted = false;

        String buildTags = android.os.Build.TAGS;
        if (buildTags != null && buildTags.contains("test-keys")) {
            rooted = true;
        }
        else {
            String[] rootFileList = {
                    "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
                    "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
                    "/system/bin/failsafe/su", "/data/local/su"
            };
            for (String rootFilePath : rootFileList) {
                if ((new File(rootFilePath)).exists()) {
                    rooted = true;
                    break;
                }
            }
        }

        if (rooted == false) {
            Process proc = null;
            try {
                proc = Runtime.getRuntime().exec(new String[] { "/system/xbin/which", "su" });
                BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream()));
                rooted = (in.readLine() != null);
            }
            catch (Throwable ignore) {
                rooted = false;
            }
            finally {
                if (proc != null) {
                    proc.destroy();
                }
            }
        }

        return rooted;
    }

    /**
     * Returns 1 for portrait and 0 for every other orientation, including undefined.
     */
    static int getScreenOrientation(Context context)
    {
        int screenRotation = context.getResources().getConfiguration().orientation;
        if (screenRotation != Configuration.ORIENTATION_PORTRAIT) {
            return 0;
        }
        return 1;
    }

    /**
     * Null or empty input gives ""; Base64.DEFAULT output contains line breaks.
     */
    static String encodeBase64(byte[] gzipBytes)
    {
        if (gzipBytes == null || gzipBytes.length == 0) {
            return "";
        }
        return Base64.encodeToString(gzipBytes, Base64.DEFAULT);
    }

    /**
     * Returns every resolved address as text. A lookup failure is rethrown, and an empty result
     * becomes an UnknownHostException naming the host.
     */
    static String[] resolveHostAddresses(String hostname) throws UnknownHostException
    {
        InetAddress[] inetHostAddresses;
        try {
            inetHostAddresses = Inet4Address.getAllByName(hostname);
        }
        catch (UnknownHostException uhe) {
            throw uhe;
        }

        if (inetHostAddresses.length < 1) {
            throw new UnknownHostException("No such ip address from domain[" + hostname + "]");
        }

        String[] hostAddresses = new String[inetHostAddresses.length];
        for (int i = 0; i < inetHostAddresses.length; i++) {
            hostAddresses[i] = inetHostAddresses[i].getHostAddress();
        }
        return hostAddresses;
    }

    /**
     * Naive search for the first offset where pattern occurs. An empty pattern matches at 0, and a
     * pattern longer than buffer never enters the loop, giving -1.
     */
    static int indexOfBytes(byte[] buffer, byte[] pattern)
    {
        boolean founded;
        for (int i = 0; i < buffer.length - pattern.length + 1; i++) {
            founded = true;
            for (int j = 0; j < pattern.length; j++) {
                if (buffer[i + j] != pattern[j]) {
                    founded = false;
                    break;
                }
            }
            if (founded) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns null when the package manager is missing, the package is not found (logged), or any
     * RuntimeException is thrown.
     */
    static PackageInfo getPackageInfo(Context context)
    {
        PackageInfo pInfo = null;
        PackageManager pManager = context.getPackageManager();
        if (pManager == null) {
            return null;
        }
        try {
            pInfo = pManager.getPackageInfo(context.getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException pne) {
            CrashLog.logDebug("Failed to find PackageInfo for current App : " + context.getPackageName());
        }
        catch (RuntimeException rte) {}
        return pInfo;
    }

    /**
     * Hashes the file in 8 KB blocks. Returns "" if MD5 is unavailable, the file cannot be opened,
     * or a read fails.
     */
    static String computeMd5(File file)
    {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException nsae) {
            return "";
        }

        InputStream in = null;
        try {
            in = new FileInputStream(file);
        }
        catch (FileNotFoundException fnfe) {
            return "";
        }

        byte[] block = new byte[8192];
        int length;
        try {
            while ((length = in.read(block)) > 0) {
                digest.update(block, 0, length);
            }
            block = digest.digest();
            // BigInteger drops leading zero digits, so the hex is right-aligned to 32 characters
            // and the padding spaces become zeros; a digest starting 0x0a keeps its leading "0".
            return String.format("%32s", new BigInteger(1, block).toString(16)).replace(' ', '0');

        }
        catch (IOException ioe) {
            return "";
        }
        finally {
            // Runs on every path after the file opens, including the success return; a close
            // failure is only logged.
            try {
                in.close();
            }
            catch (IOException ioe) {
                CrashLog.logError("Failed to close inputstream. Exception message : " + ioe.getMessage());
            }
        }
    }

    /**
     * Checks os.arch first: "armv7l" gives armeabi-v7a and "aarch64" gives arm64-v8a, and x86_64
     * is tested before x86 because it also contains "x86". Otherwise /system/lib64 means
     * arm64-v8a. If neither applies, SUPPORTED_ABIS (or CPU_ABI below API 21) picks armeabi-v7a,
     * falling back to armeabi.
     */
    static String getCpuAbi()
    {
        String abi = "";
        String systemArch = System.getProperty("os.arch");

        if (systemArch.contains("v7")) {
            abi = "armeabi" + "-v7a";
        }
        else if (systemArch.contains("aarch64")) {
            abi = "arm64-v8a";
        }
        else if (systemArch.contains("x86_64")) {
            abi = "x86_64";
        }
        else if (systemArch.contains("x86") || systemArch.contains("i686")) {
            abi = "x86";
        }
        else if (new File("/system/lib64").exists()) {
            abi = "arm64-v8a";
        }
        else {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                for (String archName : android.os.Build.SUPPORTED_ABIS) {
                    if (archName.contains("v7")) {
                        abi = "armeabi" + "-v7a";
                        break;
                    }
                }
                if (abi.isEmpty()) {
                    abi = "armeabi";
                }
            }
            else {
                @SuppressWarnings("deprecation")
                String buildCpuAbi = android.os.Build.CPU_ABI;

                if (!TextUtils.isEmpty(buildCpuAbi) && buildCpuAbi.contains("v7")) {
                    abi = "armeabi" + "-v7a";
                }
                else {
                    abi = "armeabi";
                }
            }
        }

        return abi;
    }

    /**
     * Returns the first app-specific external directory whose path lacks "emulated", skipping null
     * entries for unavailable volumes. Returns "" when none qualifies.
     */
    static String getExternalStoragePath(Context context)
    {
        String realExternalStorage = "";
        File[] externalStorages = context.getExternalFilesDirs(null);

        for (File externalStorage : externalStorages) {
            if (externalStorage != null && !externalStorage.getAbsolutePath().contains("emulated")) {
                realExternalStorage = externalStorage.getAbsolutePath();
                break;
            }
        }
        return realExternalStorage;
    }

    /**
     * Internal queries always use the data directory and ignore path. External queries use path,
     * except below API 19, where primary external storage replaces it.
     */
    @SuppressWarnings("deprecation")
    private static StatFs getStatFs(boolean isExternal, String path)
    {
        StatFs statFs = null;
        if (isExternal) {
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                // If api num less than API 19, call deprecated method.
                path = Environment.getExternalStorageDirectory().getAbsolutePath();
            }
        }
        else {
            path = Environment.getDataDirectory().getPath();
        }
        return (statFs = new StatFs(path));
    }

    /**
     * Block count times block size in MB, multiplied as long before dividing, e.g. 1,000,000
     * blocks of 4096 bytes give 3906. Returns -1 if a StatFs method is missing.
     */
    @SuppressWarnings("deprecation")
    static int getTotalStorageMb(boolean isExternal, String path)
    {
        int length = -1;
        try {
            StatFs statFs = getStatFs(isExternal, path);
            // If api num less than API 18, get blocks using deprecated methods.
            length = (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) ?
                    (int) ((long) statFs.getBlockCount() * statFs.getBlockSize()/1024/1024)
                :
                    (int) (statFs.getBlockCountLong() * statFs.getBlockSizeLong()/1024/1024);
        }
        catch (NoSuchMethodError noSuchMethod) {}
        return length;
    }

    /**
     * Same calculation using available blocks, giving the free space usable by apps in MB, or -1.
     */
    @SuppressWarnings("deprecation")
    static int getAvailableStorageMb(boolean isExternal, String path)
    {
        int length = -1;
        try {
            StatFs statFs = getStatFs(isExternal, path);
            // If api num less than API 18, get blocks using deprecated methods.
            length = (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) ?
                (int) ((long) statFs.getAvailableBlocks() * statFs.getBlockSize()/1024/1024)
            :
                (int) (statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong()/1024/1024);
        }
        catch (NoSuchMethodError noSuchMethod) {}
        return length;
    }

    /**
     * Block size in bytes of the data partition, or 4096 if a method is missing. readLogcat uses
     * it as its reader buffer size.
     */
    @SuppressWarnings("deprecation")
    static int getStorageBlockSize()
    {
        int length = 4096;
        try {
            StatFs statFs = getStatFs(false, "");
            // If api num less than API 18, get blocks using deprecated methods.
            length = (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) ?
                statFs.getBlockSize()
            :
                (int) statFs.getBlockSizeLong();
        }
        catch (NoSuchMethodError noSuchMethod) {}
        return length;
    }

    /**
     * Total device RAM in MB. Returns -1 if the service is null or the totalMem field is absent on
     * the running release.
     */
    static long getTotalMemoryMb(Context context)
    {
        long totalMemSize = -1;
        ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        MemoryInfo memInfo = new MemoryInfo();

        try {
            actManager.getMemoryInfo(memInfo);
            totalMemSize = memInfo.totalMem/1024/1024;
        }
        catch (NoSuchFieldError | NullPointerException exception) {
            totalMemSize = -1;
        }
        return totalMemSize;
    }

    /**
     * Available device RAM in MB, with the same -1 fallback.
     */
    static long getAvailableMemoryMb(Context context)
    {
        long availableMemSize = -1;
        ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        MemoryInfo memInfo = new MemoryInfo();

        try {
            actManager.getMemoryInfo(memInfo);
            availableMemSize = memInfo.availMem/1024/1024;
        }
        catch (NoSuchFieldError | NullPointerException exception) {
            availableMemSize = -1;
        }
        return availableMemSize;
    }

    /**
     * Heap limit of this process in MB, e.g. 268,435,456 bytes gives 256.
     */
    static long getMaxMemoryMb()
    {
        return Runtime.getRuntime().maxMemory()/1024/1024;
    }

    /**
     * Heap limit minus the heap currently reserved by the runtime, in MB.
     */
    static long getUsedMemoryMb()
    {
        long usedMemSize;
        long maxMemSize = Runtime.getRuntime().maxMemory();
        long totalMemSize = Runtime.getRuntime().totalMemory();

        usedMemSize = (maxMemSize - totalMemSize)/1024/1024;
        return usedMemSize;
    }

    /**
     * Recursively collects files ending in ".so". An unreadable or empty directory yields an empty
     * list.
     */
    private static List<File> listSharedObjects(File dirFile)
    {
        List<File> libraryList = new ArrayList<File>();
        File[] listFile = dirFile.listFiles();

        if (listFile == null || listFile.length == 0) {
            return libraryList;
        }

        for (File subFile : listFile) {
            if (subFile.isDirectory()) {
                libraryList.addAll(listSharedObjects(subFile));
            }
            else {
                if (subFile.getName().endsWith(".so")) {
                    libraryList.add(subFile);
                }
            }
        }
        return libraryList;
    }

    /**
     * Maps file name to MD5 hex. Native library directory entries are hashed first, and a
     * data-directory library whose name is already present is skipped. Files whose hash is empty
     * are left out.
     */
    static Map<String, String> getLibraryHashes(Context context)
    {
        Map<String, String> libraryHashes = new HashMap<String, String>();

        // listing lib
        String nativeLibraryDir = context.getApplicationInfo().nativeLibraryDir;
        String dataDir = context.getApplicationInfo().dataDir;

        List<File> nativeLibList = listSharedObjects(new File(nativeLibraryDir));
        List<File> loadedLibList = listSharedObjects(new File(dataDir));

        // compute md5
        for (File lib : nativeLibList) {
            String hash = computeMd5(lib);
            if (!TextUtils.isEmpty(hash)) {
                libraryHashes.put(lib.getName(), hash);
            }
        }

        // map to key-value
        for (File lib : loadedLibList) {
            if (libraryHashes.containsKey(lib.getName()) == true) {
                continue;
            }
            String hash = computeMd5(lib);
            if (!TextUtils.isEmpty(hash)) {
                libraryHashes.put(lib.getName(), hash);
            }
        }

        return libraryHashes;
    }

    /**
     * Reads the whole dump, then deletes the file whether or not reading succeeded. A missing file
     * or an IOException yields an empty array.
     */
    static byte[] readDumpFile(String dmpFilePath)
    {
        File file = new File(dmpFilePath);

        if (file.exists()) {
            DataInputStream in = null;
            byte[] dumpData = null;
            try {
                in = new DataInputStream(new FileInputStream(file));
                byte[] dumpBytes = new byte[in.available()];

                in.readFully(dumpBytes);
                dumpData = new byte[dumpBytes.length];
                System.arraycopy(dumpBytes, 0, dumpData, 0, dumpBytes.length);

                in.close();
            } 
            catch (IOException e) {
                CrashLog.logError("Error to write dumpData. Error message : " + e.getMessage());
                return new byte[0];
            }
            finally {
                file.delete();
            }
            
            return dumpData;
        }
        else {
            return new byte[0];
        }
    }

    /**
     * Runs logcat for the last logLines entries in time format, with stderr merged in, and appends
     * a newline to each line. Values below 1 return "", and an IOException returns what was read
     * so far.
     */
    static String readLogcat(int logLines) {

        if (logLines < 1) {
            return "";
        }

        // - Logcat bufferid
        // main : The default buffer. The most common log messages are written here.
        // system: Messages originating from the SO internals (low-level debugging messages) are written here.
        // radio: Messages from the telephony stack (phone, SMS, etc) are written here.
        // events: A representation of the (binary) events log; these structures are displayed in Logcat as textual representations.

   	    StringBuilder builder = new StringBuilder();
   	    try {
   	        Process process = new ProcessBuilder()
   	                        .command("logcat", "-v", "time", "-t", String.valueOf(logLines))
   	                        .redirectErrorStream(true)
   	                        .start();
            BufferedReader bufferedReader = new BufferedReader(
                                                             new InputStreamReader(process.getInputStream()),
                                                             getStorageBlockSize()
                                                           );
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                builder.append(line + "\n");
            }
	    }
        catch (IOException ioe) {
            CrashLog.logError("IO exception occurred. Exception message : " + ioe.getMessage());
            return builder.toString();
        }
        return builder.toString();
    }
}
