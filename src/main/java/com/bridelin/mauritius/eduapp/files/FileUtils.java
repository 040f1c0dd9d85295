/*
 * Static file helpers that share no state, each standing alone. They compute a relative path
 * between two slash-separated paths, delete a file tree, and read a text file into one string.
 * They also extract a zip stream into a folder, adjusting XHTML entries and adding lower-case
 * image copies.
 */
package com.bridelin.mauritius.eduapp.files;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import logging.core.AppLog;

public class FileUtils {

    /**
     * Returns bookPath relative to the location of pageResolved. Both are split on '/', the shared
     * leading elements are skipped, one '..' is added for each remaining directory of
     * pageResolved, and the rest of bookPath is appended. For pageResolved "/a/b/c.html" and
     * bookPath "/a/d/e.html", the common part is "/a/" (elements "" and "a", so commonIndex is 2).
     * A c.html that does not exist counts as a file, giving 4 - 2 - 1 = 1 level up, and the result
     * is "../d/e.html".
     */
    public static String relativePath(String pageResolved, String bookPath) {

        // Null for either input gives null; identical inputs give only the last name element.
        if (pageResolved == null || bookPath == null) {
            return null;
        }
        if (pageResolved.equals(bookPath)) {
            return new File(bookPath).getName();
        }
        String page = bookPath;
        String folder = pageResolved;
        if (page.endsWith("/")) {
            page = page.substring(0, page.length() - "/".length());
        }

        if (folder.endsWith("/")) {
            folder = pageResolved.substring(0, pageResolved.length() - "/".length());
        }
        String[] parts = folder.split(Pattern.quote("/"));

        String[] pageParts = page.split(Pattern.quote("/"));

        StringBuilder common = new StringBuilder();
        int commonIndex = 0;
        for (int i = 0; i < pageParts.length && i < parts.length; i++) {
            if (pageParts[i].equals(parts[i])) {
                common.append(pageParts[i]).append("/");
                commonIndex++;
            }
            else {
                break;
            }
        }

        // Absolute paths always share the empty element before their first '/', so this is reached
        // when the first elements differ, as with "x/y" and "z/y".
        if (commonIndex == 0) {
            throw new RuntimeException(
                    "No common path element found for '" + page + "' and '" + folder + "'");
        }

        // if the last part of the folder path is a file, our descend needs to be
        // without the actual file - basedir only
        boolean file = false;
        File checkFile = new File(folder);
        if (checkFile.exists()) {
            file = checkFile.isFile();
        }
        else {
            // fallback: if the path ends with "/" we assume it's a dir
            file = !pageResolved.endsWith("/");
        }

        // now ascend from the remaining part
        StringBuilder relative = new StringBuilder();

        // When every element of pageResolved is shared, no '..' is added.
        if (parts.length != commonIndex) {

            int numDirsUp = file ? parts.length - commonIndex - 1 : parts.length - commonIndex;

            for (int i = 0; i < numDirsUp; i++) {
                relative.append("..").append("/");
            }
        }

        // lastly, append the remaining page path parts to the ascended path (none when the
        // whole page path is common)
        relative.append(page.substring(Math.min(common.length(), page.length())));

        return relative.toString();
    }

    /**
     * Deletes d and, for a directory, all of its content depth first, since File.delete needs a
     * directory to be empty. A missing d is a no-op, and the first failed delete throws.
     */
    public static void deleteRecursively(File d) throws FileNotFoundException {
        if (d.exists()) {
            if (d.isDirectory()) {
                File[] files = d.listFiles();
                // An unreadable directory lists as null; its delete below then fails.
                if (files != null) {
                    for (File f : files) {
                        deleteRecursively(f);
                    }
                }
            }
            if (!d.delete()) {
                throw new FileNotFoundException("Failed to delete file: " + d);
            }
        }
    }

    /**
     * Extracts each entry of stream under targetPath and returns true, or logs and returns false
     * on the first IOException, leaving entries already written in place. Output names are built
     * as targetPath plus the entry name, so targetPath needs a trailing separator to match the
     * paths that the checks below use.
     */
    public static boolean unzipTo(InputStream stream, String targetPath) {

        ZipInputStream zis = null;
        FileOutputStream fout = null;
        FileInputStream fis = null;

        try {

            zis = new ZipInputStream(new BufferedInputStream(stream));
            ZipEntry ze;

            final int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];
            int count;
            // The added separator keeps a sibling such as "/data/book2" from passing the prefix
            // test for "/data/book".
            String targetCanonical = new File(targetPath).getCanonicalPath() + File.separator;
            while ((ze = zis.getNextEntry()) != null) {

                String fileName = ze.getName();

                // skip entries that would be written outside the target directory
                if (!new File(targetPath, fileName).getCanonicalPath().startsWith(targetCanonical)) {
                    continue;
                }

                // Need to create directories if not exists, or
                // it will generate an Exception...
                if (ze.isDirectory()) {
                    new File(targetPath, fileName).mkdirs();
                    continue;
                }
                else {
                    // Parent folders are made here because a zip file need not list directory
                    // entries before the files inside them.
                    new File(targetPath, fileName).getParentFile().mkdirs();
                }

                fout = new FileOutputStream(targetPath + fileName);
                if (fileName.toLowerCase().endsWith(".xhtml")) {
                    // The whole XHTML entry is held in memory and decoded with the platform
                    // default charset before the text test.
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    while ((count = zis.read(buffer)) != -1) {
                        baos.write(buffer, 0, count);
                    }

                    String curContent = new String(baos.toByteArray());

                    // A data-static attribute followed by a space gets an explicit empty value, so
                    // '<div data-static class="x">' becomes '<div data-static="" class="x">'.
                    // Entries without it are written as the original bytes.
                    if (curContent.contains("data-static ")) {
                        curContent = curContent.replaceAll("data-static ", "data-static=\"\" ");
                        fout.write(curContent.getBytes(), 0, curContent.getBytes().length);
                    }
                    else {
                        fout.write(baos.toByteArray(), 0, baos.toByteArray().length);
                    }
                    baos.close();
                }
                else {
                    while ((count = zis.read(buffer)) != -1) {
                        fout.write(buffer, 0, count);
                    }
                }
                fout.close();

                // Only upper-case .PNG and .JPG get a copy with a lower-case extension, e.g.
                // "img/A.PNG" also yields "img/A.png" where that name is not there yet. The
                // original stays.
                boolean reWrite = fileName.endsWith(".PNG") || fileName.endsWith(".JPG");
                if (reWrite) {
                    String newName = fileName.substring(0, fileName.length() - 4)
                            + fileName.substring(fileName.length() - 4).toLowerCase();
                    // On case-insensitive storage the lower-case name is the extracted file
                    // itself, and opening it for output would empty it.
                    if (!new File(targetPath + newName).exists()) {
                        fis = new FileInputStream(targetPath + fileName);
                        fout = new FileOutputStream(targetPath + newName);
                        while ((count = fis.read(buffer)) != -1) {
                            fout.write(buffer, 0, count);
                        }

                        fout.close();
                        fis.close();
                    }
                }

                // Ends the current entry before getNextEntry moves on to the next one.
                zis.closeEntry();
            }
            zis.close();
            return true;
        }
        catch (IOException e) {
            AppLog.log(e, "Exception processing zip file: " + e.getMessage());
            return false;
        }
        finally {

            // Closes whatever is still open when an exception left the loop early.
            if (zis != null) {
                try {
                    zis.close();
                }
                catch (IOException e) {
                    // ignore
                }
            }
            if (fout != null) {
                try {
                    fout.close();
                }
                catch (IOException e) {
                    // ignore
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                }
                catch (IOException e) {
                    // ignore
                }
            }

        }
    }

    /**
     * Reads the file with the platform default charset and joins its lines with no separator, so a
     * file holding the lines "a" and "b" comes back as "ab".
     */
    static public String readFile(File file) throws IOException {
        InputStream is = new FileInputStream(file);
        BufferedReader buf = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        boolean stop = false;
        while (!stop) {
            line = buf.readLine();
            stop = line == null;
            if (line != null) {
                sb.append(line);
            }
        }
        buf.close();
        is.close();

        return sb.toString();
    }
}
