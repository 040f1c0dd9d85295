/*
 * Finds a file by checking a folder under each external storage root in turn, and decrypts Base64
 * text with keys derived from strings. locate builds its list of roots from the primary storage
 * and from the app's external files directories, each cut back to its volume root. decrypt hashes
 * the key and the seed with MD5 to get the AES key and the IV.
 */
package com.bridelin.mauritius.eduapp.files;

import android.content.Context;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Finds content on the SD card and opens the encrypted curriculum.
 */
public class FileLocator {

    /**
     * Returns the first existing root/folder/name over the external storage roots, the primary
     * one first and then removable cards, or null when none has it.
     */
    public static File locate(Context context, String folder, String name) {
        List<File> roots = new ArrayList<>();
        // The primary storage is checked first, so if both it and a card hold the file, the copy
        // on primary storage wins.
        roots.add(Environment.getExternalStorageDirectory());
        // An app folder such as /storage/1234-5678/Android/data/<package>/files lies on each card.
        for (File appDir : ContextCompat.getExternalFilesDirs(context, null)) {
            // An entry can be null for a volume that isn't mounted. A path without "/Android/"
            // can't be cut back to a root, so it is skipped.
            if (appDir != null && appDir.getAbsolutePath().contains("/Android/")) {
                String path = appDir.getAbsolutePath();
                // Example: /storage/1234-5678/Android/data/pkg/files becomes /storage/1234-5678.
                // The primary volume gives its own root again here, so it may be checked twice,
                // but the first match is returned.
                roots.add(new File(path.substring(0, path.indexOf("/Android/"))));
            }
        }
        for (File root : roots) {
            File file = new File(new File(root, folder), name);
            if (file.exists()) {
                return file;
            }
        }
        return null;
    }

    /**
     * Decrypts Base64 text made with AES-128/CBC/PKCS5Padding, the key being MD5(key) and the IV
     * MD5(seed) of their UTF-8 bytes.
     */
    public static String decrypt(String key, String seed, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // MD5 gives 16 bytes, which is exactly the size of an AES-128 key and of a CBC IV. With
        // the wrong key or seed, doFinal usually fails its padding check and throws.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(md5(key), "AES"), new IvParameterSpec(md5(seed)));
        // Base64.DEFAULT accepts line breaks in the input. The decrypted bytes are read as UTF-8.
        return new String(cipher.doFinal(Base64.decode(text, Base64.DEFAULT)), StandardCharsets.UTF_8);
    }

    private static byte[] md5(String value) throws Exception {
        return MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
    }
}
