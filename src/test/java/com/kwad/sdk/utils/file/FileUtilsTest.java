/*
 * Unit tests for FileUtils on the JVM, inside a TemporaryFolder that JUnit removes after each
 * test.
 */
package com.kwad.sdk.utils.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

public class FileUtilsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void safeWriteReplacesTheFileAndReadsBack() throws Exception {
        File file = new File(temp.getRoot(), "a/b/data.bin");
        // A missing file reads back as null instead of throwing.
        assertNull(FileUtils.readBytes(file));
        assertTrue(FileUtils.writeBytesSafely(file, new byte[]{1, 2, 3, 4}));
        // The shorter second write replaces the whole file, so no bytes of the first write remain.
        assertTrue(FileUtils.writeBytesSafely(file, new byte[]{9}));
        assertArrayEquals(new byte[]{9}, FileUtils.readBytes(file));
        // No .tmp sibling is left behind after the write.
        assertFalse(new File(file.getPath() + ".tmp").exists());
    }

    @Test
    public void deleteSafelyRemovesAWholeTree() throws Exception {
        File folder = new File(temp.getRoot(), "tree");
        // createFile also makes the missing x/y parent folders.
        assertTrue(FileUtils.createFile(new File(folder, "x/y/z.txt")));
        FileUtils.deleteSafely(folder);
        assertFalse(folder.exists());
    }

    @Test
    public void binarySearchFindsPairsAndTheOneBelow() {
        // The array holds flat key,value pairs, and the result is the index of the pair whose key
        // is the largest not above the target. So 4 gives pair 1 (key 3), 9 gives pair 2 (key 5),
        // and 0, below every key, gives -1.
        int[] pairs = {1, 10, 3, 30, 5, 50};
        assertEquals(1, FileUtils.binarySearch(pairs, 3));
        assertEquals(1, FileUtils.binarySearch(pairs, 4));
        assertEquals(-1, FileUtils.binarySearch(pairs, 0));
        assertEquals(2, FileUtils.binarySearch(pairs, 9));
    }

    @Test
    public void randomHexIsThirtyTwoHexDigits() {
        assertTrue(FileUtils.randomHexString().matches("[0-9a-f]{32}"));
    }
}
