/*
 * Static file helpers plus a random hex generator, a page-size probe and a search over an int
 * array read as pairs. readBytes sizes a buffer from the file length and hands it to readFully,
 * which keeps reading until the buffer is full or the file ends. writeBytesSafely uses createFile
 * to make a sibling ".tmp" file, writes it, then renames it over the target. deleteSafely wraps
 * deleteRecursively, and closeQuietly closes every RandomAccessFile opened here.
 */
package com.kwad.sdk.utils.file;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.SecureRandom;

final class FileUtils {

    /** 生成 32 位随机十六进制字符串 */
    public static String randomHexString() {
        // Sixteen random bytes give two hex characters each, so the result always has exactly 32
        // characters.
        byte[] salt = new byte[16];
        RandomHex.random.nextBytes(salt);
        char[] result = new char[32];
        for (int i = 0; i < 16; ++i) {
            // The high nibble goes to the even slot and the low nibble to the odd slot, so byte
            // 0xA3 becomes "a3"; masking with 0xf after the shift strips the sign bits of negative
            // bytes.
            result[i << 1] = RandomHex.hexDigits[(salt[i] >> 4) & 0xf];
            result[(i << 1) + 1] = RandomHex.hexDigits[salt[i] & 0xf];
        }
        return new String(result);
    }

    /** 通过 Unsafe 获取内存页大小，失败时返回 4096 */
    public static int getPageSize() {
        try {
            // Any failure along the reflective chain, such as a missing class or refused access,
            // lands in the catch and yields 4096.
            Class unsafeClass = Class.forName("sun.misc.Unsafe");
            Field unsafeField = unsafeClass.getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            Method method = unsafeClass.getDeclaredMethod("pageSize");
            method.setAccessible(true);
            Object unSafe = unsafeField.get(null);
            return (Integer) method.invoke(unSafe);
        } catch (Throwable throwable) {
        }
        return 4096;
    }

    public static void readFully(File file, byte[] buffer, int readable) throws IOException {
        RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r");
        try {
            int len;
            // A single read may return fewer bytes than asked, so offset advances by each count
            // until readable bytes are in or read returns -1; a shorter file leaves the rest of
            // the buffer untouched.
            for (int offset = 0; offset < readable && (len = randomAccessFile.read(buffer, offset, readable - offset)) >= 0; offset += len) ;
        } finally {
            FileUtils.closeQuietly(randomAccessFile);
        }
    }

    /** 文件不存在时创建文件及其父目录 */
    public static boolean createFile(File file) throws IOException {
        // True at once for an existing regular file; false when the path has no parent, or when
        // createNewFile finds something already there. IOException from createNewFile propagates.
        return file.isFile() || (file.getParentFile() != null && (file.getParentFile().isDirectory() || file.getParentFile().mkdirs()) && file.createNewFile());
    }

    public static byte[] readBytes(File file) throws IOException {
        // Missing paths and directories give null rather than an exception.
        if (!file.isFile()) {
            return null;
        }
        long size = file.length();
        // Rejects sizes that do not fit in an int.
        if ((size >> 31) != 0) {
            throw new IllegalArgumentException("file too large, path:" + file.getPath());
        }
        int length = (int) size;
        byte[] content = new byte[length];
        FileUtils.readFully(file, content, length);
        return content;
    }

    /**
     * Children are removed first because File.delete fails on a non-empty directory; failed
     * deletes are ignored.
     */
    private static void deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    FileUtils.deleteRecursively(child);
                }
            }
        }
        file.delete();
    }

    /**
     * Only even slots a[0], a[2], ... are compared, and the pair index is returned. With
     * {10,x,20,y,30,z}, key 20 returns 1, key 25 returns 1, and key 5 returns -1. Even slots must
     * be ascending.
     */
    public static int binarySearch(int[] a, int key) {
        int low = 0;
        int high = (a.length >> 1) - 1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            int midVal = a[mid << 1];

            if (midVal < key) low = mid + 1;
            else if (midVal > key) high = mid - 1;
            else return mid; // key found
        }
        return high;  // key not found.
    }

    public static void deleteSafely(File file) {
        try {
            if (file.exists()) {
                FileUtils.deleteRecursively(file);
            }
        } catch (Exception e) {
        }
    }

    public static boolean writeBytesSafely(File file, byte[] bytes) {
        try {
            // "data.bin" is written first as "data.bin.tmp" in the same directory.
            File tmpFile = new File(file.getParent(), file.getName() + ".tmp");
            if (!FileUtils.createFile(tmpFile)) {
                return false;
            }

            RandomAccessFile rf = new RandomAccessFile(tmpFile, "rw");
            try {
                // setLength drops leftover bytes from an older, longer temp file.
                rf.setLength(bytes.length);
                rf.write(bytes);
            } finally {
                FileUtils.closeQuietly(rf);
            }

            // The rename is tried only once the target is absent; if deleting it fails, false is
            // returned and the temp file stays.
            if (!file.exists() || file.delete()) {
                return tmpFile.renameTo(file);
            }
        } catch (Exception e) {
        }
        return false;
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
            }
        }
    }

    public static final class RandomHex {
        public static final SecureRandom random = new SecureRandom();
        public static final char[] hexDigits = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    }
}
