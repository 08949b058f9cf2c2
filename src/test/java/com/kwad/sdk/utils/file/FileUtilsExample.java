/*
 * Runs FileUtils end to end from the command line and prints each result instead of asserting it.
 */
package com.kwad.sdk.utils.file;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * Writes the text (second argument) safely to a file in the folder (first argument), reads it
 * back, prints a random hex string and the page size, then deletes the folder.
 */
public class FileUtilsExample {
    public static void main(String[] args) {
        File folder = new File(args[0]);
        File file = new File(folder, "data.txt");
        String text = args.length > 1 ? args[1] : "hello";
        try {
            System.out.println("written: " + FileUtils.writeBytesSafely(file, text.getBytes(StandardCharsets.UTF_8)) + " -> " + file);
            System.out.println("read back: " + new String(FileUtils.readBytes(file), StandardCharsets.UTF_8));
        } catch (Exception e) {
            System.out.println("failed: " + e);
        }
        System.out.println("random hex: " + FileUtils.randomHexString());
        System.out.println("page size: " + FileUtils.getPageSize());
        // Removes the folder with the file inside it, so the next line prints false.
        FileUtils.deleteSafely(folder);
        System.out.println("folder exists after delete: " + folder.exists());
    }
}
