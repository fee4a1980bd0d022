/*
 * Decrypts a DES-encrypted stream into a file, extracts zip archives into a directory while
 * refusing entries that resolve outside it, reports free external storage in megabytes, empties a
 * directory tree, and computes a file's MD5 as lowercase hex. decryptToFile builds its cipher
 * through createDesCipher; unzipFile and unzipStream share extractEntries, which calls
 * ensureParentDirs and writeEntry for each entry. Decryption, MD5 and free-space failures are
 * logged or printed and end in a default result, while zip failures propagate to the caller.
 */
package com.galdarix.library.common.util;

import android.os.Environment;
import android.os.StatFs;

import com.galdarix.library.common.io.CloseUtil;
import com.galdarix.library.common.log.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * file helpers: decrypt, unzip, storage space and md5
 */
public class FileHelper {

    public static final String SDK_TAG = "uSDK";
    /**
     * Created once when the class loads and left null if the algorithm lookup fails; fileMd5
     * creates its own instance per call.
     */
    private static MessageDigest md5Digest;

    static {
        try {
            md5Digest = MessageDigest.getInstance("md5");
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * 创建解密对象
     */
    private static Cipher createDesCipher(String password) throws Exception {
        byte[] passwordBytes = password.getBytes(Charset.forName("UTF-8"));
        // Key length is the password byte length rounded down to a multiple of 8, with a floor of
        // 8: an 11-byte password gives 8 key bytes, a 17-byte one 16, and a 5-byte one 8 with the
        // last 3 bytes left zero.
        int keyLen = 8;
        if(passwordBytes.length >= 8){
            keyLen = (passwordBytes.length / 8) * 8;
        }
        Logger.debug("Encrypt key length is :"+keyLen);
        byte[] keyBytes = new byte[keyLen];
        for (int i = 0; i < keyBytes.length && i < passwordBytes.length; i++) {
            keyBytes[i] = passwordBytes[i];
        }
        Key key = new SecretKeySpec(keyBytes, "DES");
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        // The IV is the first 8 key bytes, so input decrypts correctly only if it was encrypted
        // with that same key-derived IV.
        IvParameterSpec ivSpec = new IvParameterSpec(keyBytes, 0, 8);
        cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
        return cipher;
    }

    /**
     * 解密文件
     */
    public static void decryptToFile(InputStream inputStream, String password, File file) {

        if (inputStream == null) {
            Logger.error("decrypt inputstream is null");
            return;
        }
        OutputStream outputStream = null;
        CipherInputStream cin = null;
        try {
            Cipher cipher = createDesCipher(password);
            cin = new CipherInputStream(inputStream, cipher);
            outputStream = new FileOutputStream(file);
            byte[] bytes = new byte[1024];
            int len = -1;
            // The loop ends on a read of 0 or -1; each chunk is flushed to the file as it is
            // written.
            while ((len = cin.read(bytes)) > 0) {
                outputStream.write(bytes, 0, len);
                outputStream.flush();
            }
            // Streams are closed here on success; the finally block closes all three again through
            // closeQuietly.
            outputStream.close();
            cin.close();
            inputStream.close();
            Logger.debug("decrypt success");
        } catch (Exception ex) {
            Logger.error("decrypt failed");
            StringUtils.stackTraceToString(ex);
            ex.printStackTrace();
            // On failure the partly written output is closed and deleted so no truncated plaintext
            // remains; if the output was never opened the target file is left as it was.
            if (outputStream != null) {
                CloseUtil.closeQuietly(outputStream);
                file.delete();
            }
        } finally {
            CloseUtil.closeQuietly(outputStream);
            CloseUtil.closeQuietly(cin);
            CloseUtil.closeQuietly(inputStream);
        }
    }

    public static void unzipFile(File file, File fileDir) throws Exception {

        CheckedInputStream checksum = new CheckedInputStream(new FileInputStream(file), new CRC32());
        ZipInputStream zis = new ZipInputStream(checksum);
        // Closing zis in finally also closes the FileInputStream beneath it, whether extraction
        // returns or throws.
        try {
            extractEntries(fileDir, zis);
        } finally {
            zis.close();
        }

    }

    public static void unzipStream(InputStream inputStream, File fileDir) throws Exception {

        CheckedInputStream checksum = new CheckedInputStream(inputStream, new CRC32());
        ZipInputStream zis = new ZipInputStream(checksum);
        extractEntries(fileDir, zis);
        // Closing zis also closes the stream the caller passed in.
        zis.close();

    }

    private static void extractEntries(File fileDir, ZipInputStream zis) throws Exception {
        ZipEntry entry;
        // Canonical paths resolve ".." and symbolic links, so an entry named "../x" maps outside
        // baseDir and fails the prefix test below.
        String baseDir = fileDir.getCanonicalPath();
        // The trailing separator stops a sibling such as "/data/out2" from passing as inside
        // "/data/out".
        String basePrefix = baseDir.endsWith(File.separator) ? baseDir : baseDir + File.separator;
        while ((entry = zis.getNextEntry()) != null) {
            String path = fileDir.getPath() + File.separator + entry.getName();
            File file = new File(path);
            String entryPath = file.getCanonicalPath();
            // An entry outside the target aborts the whole extraction with an IOException; entries
            // already written stay on disk.
            if (!entryPath.equals(baseDir) && !entryPath.startsWith(basePrefix)) {
                throw new IOException("Zip entry is outside of the target dir: " + entry.getName());
            }
            // Parents are created even for file entries, since an archive may list a file before
            // its directory or omit directory entries.
            ensureParentDirs(file);
            if (entry.isDirectory()) {
                file.mkdirs();
            } else {
                // output to file
                writeEntry(file, zis);
            }
            zis.closeEntry();
        }
    }

    private static void ensureParentDirs(File file) {
        File parentFile = file.getParentFile();
        // Recursion creates the topmost missing ancestor first and then each level downward, since
        // mkdir creates only one level.
        if (!parentFile.exists()) {
            ensureParentDirs(parentFile);
            parentFile.mkdir();
        }

    }

    private static void writeEntry(File destFile, ZipInputStream zis) throws Exception {
        // Continue decompress files from zip.
        int count;
        int BUFFER = 1024;
        byte data[] = new byte[BUFFER];
        // Write the files to the disk
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(destFile));
        try {
            // ZipInputStream returns -1 at the end of the current entry, not of the whole archive,
            // so only this entry is copied.
            while ((count = zis.read(data, 0, BUFFER)) != -1) {
                bos.write(data, 0, count);
            }
        } finally {
            bos.close();
        }
        Logger.debug("Decompress file : " + destFile.getAbsolutePath() + " success");

    }

    public static float getSdcardAvailableMb() {
        float sdAvailableMb = 0;
        try {

            String sdcard = Environment.getExternalStorageDirectory().getPath();
            StatFs stat = new StatFs(sdcard);
            sdAvailableMb = availableMb(stat);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return sdAvailableMb;
    }

    /**
     * 通过 StatFs 转换 sdcard 剩于空间
     *
     * @return float
     */
    private static float availableMb(StatFs stat) {
        // Block size is turned into megabytes as a float before multiplying, which avoids int
        // overflow of blocks times bytes; 1000 blocks of 4096 bytes give 1000 × 0.00390625 =
        // 3.90625 MB.
        return stat != null ? (stat.getAvailableBlocks() * ((float) stat.getBlockSize() / (1024 * 1024))) : 0;
    }

    public static void cleanDirectory(File directory) {
        // A null, missing or non-directory argument throws instead of returning quietly.
        if (directory == null || !directory.exists() || !directory.isDirectory()) {
            throw new IllegalArgumentException("Invalid directory.");
        }
        Logger.debug("begin to clean directory:" + directory.getAbsolutePath());
        File[] listFiles = directory.listFiles();
        for (File currentFile : listFiles) {
            // Subdirectories are emptied first because File.delete fails on a non-empty directory;
            // the top directory itself is kept and only its contents are removed.
            if (currentFile.isDirectory()) {
                cleanDirectory(currentFile);
            }
            // A failed deletion is logged and the loop continues with the next entry.
            if (!currentFile.delete()) {
                Logger.warning("delete file failed,file is:" + currentFile.getName() + " file is a directory:"
                        + currentFile.isDirectory());
            }
        }
        Logger.debug("clean directory done,directory is:" + directory.getAbsolutePath());
    }

    public static String fileMd5(File file) {
        String md5Sum = null;
        FileInputStream fileInputStream = null;
        try {
            // A fresh digest per call keeps concurrent calls from sharing digest state.
            MessageDigest md5Digest = MessageDigest.getInstance("md5");
            fileInputStream = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int length = -1;
            while ((length = fileInputStream.read(buffer)) != -1) {
                md5Digest.update(buffer, 0, length);
            }
            byte[] md5Bytes = md5Digest.digest();
            md5Sum = StringUtils.bytesToHex(md5Bytes);
            // Result is lowercase hex, or null when opening or reading the file fails.
            md5Sum = md5Sum.toLowerCase();
        } catch (Exception e) {
            Logger.error("md5 file %s failed:%s", file.getAbsolutePath(), e.getMessage());
        } finally {
            CloseUtil.closeQuietly(fileInputStream);
        }
        return md5Sum;
    }

}
