/*
 * Reports free and total space for the internal data partition and the primary external storage
 * using StatFs. Each size is the block count times the block size, returned as raw bytes or as
 * text from formatSize. The external-storage queries return ERROR when that storage is not
 * mounted. spaceAvailable compares free internal bytes with a threshold given in gigabytes.
 */
package com.quatafen;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class PBDevice {
    /**
     * Returned by both external-size methods when storage is not mounted. It is public and
     * non-final, so callers get whatever value it holds at that moment.
     */
    public static String ERROR = "";

    /**
     * Only MEDIA_MOUNTED counts; storage mounted read-only reports a different state and so counts
     * as unavailable.
     */
    public static boolean externalMemoryAvailable() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    /**
     * Counts only blocks available to the app, via getAvailableBlocksLong; it gives the same text
     * as getFreeDiskSpaceString.
     */
    public static String getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        return formatSize(availableBlocks * blockSize);
    }
    /**
     * Free internal bytes as a raw number; spaceAvailable compares against this.
     */
    public static long getFreeDiskSpace(){
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();

        return (availableBlocks * blockSize);
    }
    public static String getFreeDiskSpaceString(){
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();

        return formatSize(availableBlocks * blockSize);
    }
    /**
     * Uses getBlockCountLong, so it counts all blocks, both used and free.
     */
    public static String getTotalInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long totalBlocks = stat.getBlockCountLong();
        return formatSize(totalBlocks * blockSize);
    }

    /**
     * Same calculation as the internal version, but on the external storage directory and only
     * when it is mounted.
     */
    public static String getAvailableExternalMemorySize() {
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getAvailableBlocksLong();
            return formatSize(availableBlocks * blockSize);
        } else {
            return ERROR;
        }
    }

    public static String getTotalExternalMemorySize() {
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSizeLong();
            long totalBlocks = stat.getBlockCountLong();
            return formatSize(totalBlocks * blockSize);
        } else {
            return ERROR;
        }
    }

    /**
     * Divides by 1024 at most twice with truncating integer division, adds thousands separators
     * and a suffix. For example, 5,368,709,120 bytes becomes 5,242,880 KB, then 5120 MB, giving
     * "5,120MB"; 1536 gives "1KB" and 512 gives "512".
     */
    public static String formatSize(long size) {
        String suffix = null;

        if (size >= 1024) {
            suffix = "KB";
            size /= 1024;
            if (size >= 1024) {
                suffix = "MB";
                size /= 1024;
            }
        }

        StringBuilder resultBuffer = new StringBuilder(Long.toString(size));

        // Insert thousands separators
        int commaOffset = resultBuffer.length() - 3;
        // Inserting from the right leaves the earlier offsets valid: "1234567" has offset 4,
        // giving "1234,567", then offset 1, giving "1,234,567".
        while (commaOffset > 0) {
            resultBuffer.insert(commaOffset, ',');
            commaOffset -= 3;
        }

        if (suffix != null) resultBuffer.append(suffix);
        return resultBuffer.toString();
    }
    /**
     * Converts gigabytes to bytes with 1024³, so 1.5 becomes 1,610,612,736 bytes, then checks that
     * free internal space is at least that. Free space is read again for the log line.
     */
    public static boolean spaceAvailable(float minUnityMemorySpaceGB){
        long unitySpace = (long)(minUnityMemorySpaceGB * 1024 * 1024 * 1024);
        boolean isAvailable = PBDevice.getFreeDiskSpace()>=unitySpace;
        PBLogger.log("Required space : "+ (unitySpace) + " & available space : "+ PBDevice.getFreeDiskSpace());
        return  isAvailable;
    }
}
