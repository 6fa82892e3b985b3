package com.miberen.mapapp.util;

import android.net.Uri;
import android.os.Build;
import android.os.StatFs;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Some generic utilities for file handling.
 */
public class FileUtils {

    /**
     * Shared by isValidFileName and removeInvalidChars, so a character added here is both rejected
     * and stripped.
     */
    private static final char[] INVALID_FILENAME_CHARS = new char[]{'/', '\n', '\r', '\t', '\0', '\f', '`', '?', '*', '\\', '<', '>', '|', '\"', ':'};

    /**
     * Shared by all callers and reset by each deleteWithProgress call before counting up again.
     */
    private static int deleteCount;

    private static FileFilter DIRECTORY_FILTER = new FileFilter() {
        @Override
        public boolean accept(final File file) {
            return file.isDirectory();
        }
    };

    /**
     * Accepts every entry that is not a directory, including special files.
     */
    private static FileFilter FILE_FILTER = new FileFilter() {
        @Override
        public boolean accept(final File file) {
            return !file.isDirectory();
        }
    };

    /* Rounded up: */
    public static final long roundUp(final long pSize, final long pUnit) {
        // Rounds up to whole units, e.g. roundUp(10, 4) = 12, roundUp(8, 4) = 8 and roundUp(0, 4) = 0.
        return ((pSize + pUnit - 1) / pUnit) * pUnit;
    }

    public static long getAvailableSpaceForFile(File f) {
        return FileUtils.getAvailableSpace(f.getAbsolutePath());
    }


    public static long getAvailableSpace(String f) {
        final StatFs stats = new StatFs(f);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Before API 18 only int block values exist; casting to long before multiplying keeps
            // the byte count from overflowing int.
            return stats.getAvailableBlocks() * (long) stats.getBlockSize();
        } else {
            return stats.getAvailableBytes();
        }
    }

    /**
     * Returns true only if a file can really be created in dir; canWrite() alone is just the quick
     * first check.
     */
    public static boolean isWritable(final File dir) {
        if (!dir.canWrite())
            return false;
        final File testFile;
        try {
            // The probe file gets a generated name, so an existing file in dir is never touched;
            // failure to create it is logged and reported as not writable.
            testFile = File.createTempFile(".writetest", null, dir);
        } catch (final IOException e) {
            AppLog.logException(e);
            return false;
        }
        if (testFile.exists()) {
            testFile.delete();
        }
        return true;
    }

    public static final String getFileExtension(final File pFile) {
        return getExtensionFromName(pFile.getName());
    }

    /**
     * Returns null for null input or a name without a dot, and "" for a trailing dot. Only the
     * last dot counts: "map.tar.gz" gives "gz", ".nomedia" gives "nomedia".
     */
    public static final String getExtensionFromName(final String pString) {
        if (pString == null)
            return null;

        final int index = pString.lastIndexOf('.');

        if (index == -1) {
            return null;
        } else if (index == pString.length() - 1) {
            return "";
        } else {
            return pString.substring(index + 1);
        }
    }

    /**
     * Returns the same instance when nothing needs removing. The result may be empty, e.g. "?*"
     * gives "". A null name throws in isValidFileName.
     */
    public static final String removeInvalidChars(String pName) {

        if (!isValidFileName(pName)) {
            String valid = pName;
            for (char c : INVALID_FILENAME_CHARS) {
                valid = valid.replace(String.valueOf(c), "");
            }
            return valid;
        }

        return pName;
    }

    /**
     * Throws NullPointerException on null, because indexOf is called on pName.
     */
    public static final boolean isValidFileName(String pName) {

        for (char c : INVALID_FILENAME_CHARS) {
            if (pName.indexOf(c) != -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Walk files in given directory.
     *
     * @param pDirectory The directory to walk.
     * @param pConsumer  Callback receiving each file; it may stop the walk.
     */
    public static final void walkFiles(final File pDirectory, final Consumer<File> pConsumer) {
        // Only non-directories reach accept(); directories are descended into but never passed on.
        // A null or unlisted directory ends the walk silently.
        if (pDirectory == null) {
            return;
        }
        if (!pDirectory.isDirectory()) {
            return;
        }

        final File[] files = pDirectory.listFiles();
        if (files == null) return;
        if (files.length == 0) return;

        for (int i = 0; i < files.length; i++) {
            // Checked before every entry. Each recursion level checks again, so once isCancelled()
            // turns true the whole walk stops, not just the current directory.
            if (pConsumer.isCancelled()) {
                return;
            }
            if (files[i].isDirectory() && !pConsumer.isCancelled()) {
                walkFiles(files[i], pConsumer);
            } else {
                pConsumer.accept(files[i]);
            }
        }
    }

    /**
     * Delete directory recursively.
     *
     * @param pDir         The directory to delete.
     * @param pOptCallback Optional callback.
     */
    public static final void deleteWithProgress(final File pDir, ProgressCallback pOptCallback) {
        if (pDir == null) {
            return;
        }
        if (!pDir.isDirectory()) {
            return;
        }

        // Without a callback nothing needs counting, so the plain recursive delete is used.
        if (pOptCallback == null) {
            deleteRecursively(pDir);
            return;
        }

        // countFiles counts only non-directories, matching the onProgress calls, which are made
        // only for deleted files.
        final int maxCount = countFiles(pDir);
        deleteCount = 0;
        deleteWithProgressCount(pDir, pOptCallback, maxCount);
    }

    public static final void deleteWithProgressCount(final File pDir, ProgressCallback pOptCallback, final int pMaxCount) {
        // Cancellation is checked only on entering each directory, so a cancelled run leaves the
        // tree partly deleted.
        if (pOptCallback.isCancelled()) {
            return;
        }
        final File[] dirs = pDir.listFiles();
        if (dirs == null) {
            return;
        }
        for (int i = 0; i < dirs.length; i++) {
            if (dirs[i].isDirectory()) {
                deleteWithProgressCount(dirs[i], pOptCallback, pMaxCount);
            } else {
                dirs[i].delete();
                pOptCallback.onProgress(++deleteCount, pMaxCount);
            }
        }
        // Runs after the children are removed, because File.delete() does not remove a non-empty
        // directory.
        pDir.delete();
    }

    /**
     * Count the files under the given dir.
     *
     * @param pDir The dir to count the files under.
     * @return The number of files underneath that dir.
     */
    public static final int countFiles(final File pDir) {
        // Returns 0 for null or non-directories; the count never includes directories.
        if (pDir == null || !pDir.isDirectory()) {
            return 0;
        }

        FileCounter c = new FileCounter();
        walkFiles(pDir, c);
        return c.count;
    }

    /**
     * Delete directory recursively.
     */
    public static final void deleteRecursively(final File pDir) {
        if (pDir == null) {
            return;
        }
        if (!pDir.isDirectory()) {
            return;
        }

        final File[] dirs = pDir.listFiles();
        if (dirs == null) {
            return;
        }
        // Children go first so the directory is empty when it is deleted. Failed deletes are
        // ignored and simply leave entries behind.
        for (int i = 0; i < dirs.length; i++) {
            if (dirs[i].isDirectory()) {
                deleteRecursively(dirs[i]);
            } else {
                dirs[i].delete();
            }
        }
        pDir.delete();
    }

    /**
     * Copies the source file to the target file.
     *
     * @param pSource Source file.
     * @param pTarget The target file.
     * @throws IOException In case copying went wrong.
     */
    public static final void copyFile(final File pSource, final File pTarget) throws IOException {
        // An existing target is truncated and overwritten.
        final FileInputStream in = new FileInputStream(pSource);
        final FileOutputStream out;
        try {
            out = new FileOutputStream(pTarget);
        } catch (IOException e) {
            in.close();
            throw e;
        }
        copyFileChannel(in, out);
    }

    public static final void copyFileChannel(FileInputStream pSource, FileOutputStream pTarget) throws IOException {
        FileChannel src = null;
        FileChannel dest = null;
        try {
            src = pSource.getChannel();
            dest = pTarget.getChannel();
            final long size = src.size();
            long pos = 0;
            while (pos < size) {
                final long n = src.transferTo(pos, size - pos, dest);
                if (n <= 0) {
                    break;
                }
                pos += n;
            }
        } finally {
            if (src != null) {
                src.close();
            }
            if (dest != null) {
                dest.close();
            }
            // Both streams are always closed here, including on failure, so callers must not reuse
            // them.
            pSource.close();
            pTarget.close();
        }
    }


    /**
     * Write content provided by an input stream to the specified file.
     *
     * @param pIn   The input stream that provides the content.
     * @param pFile The target file.
     * @throws IOException In case copying went wrong.
     */
    public static final void writeStreamToFile(final InputStream pIn, final File pFile) throws IOException {
        // Checked before the target is opened, so a null stream never creates or truncates the
        // file.
        if (pIn == null) {
            throw new IllegalArgumentException("inputstream must not be null.");
        }
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(pFile);
            byte[] b = new byte[8192];
            int l;
            // read() returns -1 at end of stream; 0 happens only for an empty buffer, so stopping
            // on 0 loses no data.
            while ((l = pIn.read(b)) > 0) {
                os.write(b, 0, l);
            }
        } finally {
            // The caller's input stream is closed here as well.
            pIn.close();
            if (os != null) {
                os.close();
            }
        }
    }

    /**
     * Add a file to the given ZIP file output stream.<br>
     * Default compression method will be {@link ZipEntry#DEFLATED}.
     *
     * @param zipStream The zip file output stream to add the file to.
     * @param fileToAdd The file to add.
     * @throws IOException In case reading or writing went wrong.
     */
    public static void addToZip(ZipOutputStream zipStream, File fileToAdd) throws IOException {
        // The entry name is the bare file name at the ZIP root.
        addToZipWithPath(zipStream, null, fileToAdd, ZipEntry.DEFLATED);
    }

    /**
     * Add a file to the given ZIP file output stream. The added file will be
     * added to the given path.<br>
     *
     * @param zipStream   The zip file output stream to add the file to.
     * @param fileToAdd   The file to add.
     * @param path        The ZIP path to use.
     * @param compression Use compression (either {@link ZipEntry#DEFLATED}
     *                    or {@link ZipEntry#STORED}).
     * @throws IOException In case reading or writing went wrong.
     */
    public static void addToZipWithPath(ZipOutputStream zipStream, String path, File fileToAdd,
                                        int compression) throws IOException {
        FileInputStream is = null;
        try {
            is = new FileInputStream(fileToAdd);
            // A path "a/b" and file "x.gpx" give the entry name "a/b/x.gpx"; path must not end
            // with "/".
            ZipEntry zipEntry =
                    new ZipEntry(path == null ? fileToAdd.getName() : path + "/"
                            + fileToAdd.getName());
            zipEntry.setMethod(compression);

            // ZipOutputStream requires size and CRC of a STORED entry before putNextEntry, so the
            // file is read once extra just to compute the CRC.
            if (compression == ZipEntry.STORED) {
                zipEntry.setSize(fileToAdd.length());
                CRC32 crc = new CRC32();
                InputStream tmpIs =
                        new CheckedInputStream(new FileInputStream(fileToAdd), crc);
                while (tmpIs.read() != -1) {
                }
                tmpIs.close();
                zipEntry.setCrc(crc.getValue());
            }

            zipStream.putNextEntry(zipEntry);

            int ch = 0;
            byte[] buf = new byte[8192];
            while ((ch = is.read(buf)) > 0) {
                zipStream.write(buf, 0, ch);
            }
            zipStream.closeEntry();
        } finally {
            // A close failure is only logged, so an exception from the copy above is the one
            // propagated.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    AppLog.logException(e);
                }
            }
        }

    }

    public static final File uriToFile(final Uri fileUri) {
        if (fileUri == null) {
            return null;
        }

        File f = null;
        String name = fileUri.getPath();
        // Everything after "/raw:" is taken as the file system path, e.g.
        // "/document/raw:/sdcard/a.gpx" gives "/sdcard/a.gpx"; 5 is the length of "/raw:".
        int idx = name.indexOf("/raw:");
        if (idx != -1) {
            name = name.substring(idx + 5);
        }
        f = new File(name);
        // Returns null when the path does not exist.
        return f.exists() ? f : null;
    }

    /**
     * pName may contain "/" segments. Only the directories are created; the returned file itself
     * is not.
     */
    public static final File fileEnsuringParents(final File pParent, final String pName, final boolean pHideFile) {
        File f = new File(pParent, pName);
        File pF = f.getParentFile();
        if (pF != null && !pF.exists()) {
            createDirectories(pParent, pName, pHideFile);
        }
        return f;
    }

    public static File[] listDirectories(final File pDir) {
        return pDir.listFiles(DIRECTORY_FILTER);
    }

    public static File[] listRegularFiles(final File pDir) {
        return pDir.listFiles(FILE_FILTER);
    }

    public static final int createDirectories(final File pBase, final String pNewDir, final boolean pHideFile) {
        String name;
        // The last segment is taken as a file name and never created: "a/b/c.txt" creates at most
        // "a" and "a/b".
        String[] localDirs = pNewDir.split("/");
        int created = 0;
        StringBuilder dirBuilder = new StringBuilder();
        // Segments are built in order from pBase, so mkdir() always finds its parent in place and
        // mkdirs() is not needed.
        for (int i = 0; i < localDirs.length - 1; i++) {
            dirBuilder.append(localDirs[i]);

            name = dirBuilder.toString();
            File d = new File(pBase, name);
            if (!d.exists()) {
                if (d.mkdir()) {
                    created++;
                    // The .nomedia marker is added only to directories created in this call;
                    // existing ones are left as they are.
                    if (pHideFile) {
                        try {
                            File nomedia = new File(d, ".nomedia");
                            if (!nomedia.exists()) {
                                nomedia.createNewFile();
                            }
                        } catch (IOException e) {
                            AppLog.logException(e);
                        }
                    }
                }
            }
            dirBuilder.append("/");
        }
        return created;
    }

    public static long getBlockSizeForPath(File pPathToCache) {
        long blockSizeInBytes;
        if (pPathToCache == null) {
            throw new IllegalArgumentException("Cache root must not be null");
        }
        try {
            StatFs fs = new StatFs(pPathToCache.getAbsolutePath());
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                blockSizeInBytes = fs.getBlockSize();
            } else {
                blockSizeInBytes = (int) fs.getBlockSizeLong();
            }
        } catch (IllegalArgumentException e) {
            AppLog.logException(e);
            // StatFs throws IllegalArgumentException for a path it cannot query; 8 KB is then
            // assumed.
            blockSizeInBytes = 8 * 1024;
        }
        return blockSizeInBytes;
    }

    public static final File copyFileToDir(final File pSrc, final File pDestDir) throws IOException {
        if (pSrc == null || pDestDir == null) {
            throw new IllegalArgumentException("src and destDir must not be null");
        }
        if (pDestDir.isDirectory() && pDestDir.exists()) {
            // A file of the same name in pDestDir is overwritten.
            File dest = new File(pDestDir, pSrc.getName());
            copyFile(pSrc, dest);
            return dest;
        } else {
            throw new IllegalArgumentException("destDir must be a directory and exist");
        }
    }

    /**
     * Format a size given in bytes and return the (localized) string.
     *
     * @param pSize The size in bytes.
     * @return The size in a meaningful String, e.g. '12 KB' instead of '12000'
     */
    public static final String formatFileSize(long pSize) {
        long value = pSize;
        StringBuilder sb = new StringBuilder();
        int unit = 0;
        // Each step divides by 1024 and the loop stops after six steps; every unit from 5 on is
        // shown as PB.
        for (int i = 0; i < 6; i++) {
            if (value >= 1024) {
                unit++;
                value /= 1024;
            } else {
                break;
            }
        }

        switch (unit) {
            case 0:
                // Negative sizes also land here and are printed as raw bytes.
                sb.append(Long.toString(pSize)).append(" Bytes");
                break;
            case 1:
                // 1536 bytes give 1.5, printed without decimals and rounded half up to "2 KB";
                // 5242880 bytes give "5.00 MB".
                sb.append(formatDecimal(pSize / 1024d, false)).append(" KB");
                break;
            case 2:
                sb.append(formatDecimal(pSize / Math.pow(1024, unit), true)).append(" MB");
                break;
            case 3:
                sb.append(formatDecimal(pSize / Math.pow(1024, unit), true)).append(" GB");
                break;
            case 4:
                sb.append(formatDecimal(pSize / Math.pow(1024, unit), true)).append(" TB");
                break;
            default:
                sb.append(formatDecimal(pSize / Math.pow(1024, unit), true)).append(" PB");
                break;
        }
        return sb.toString();
    }

    private static final String formatDecimal(final double pValue, final boolean pUseDecimals) {
        // Rounds to two decimals first, e.g. 1.23456 becomes 1.23.
        final double n = Math.round(pValue * 100) / (double) 100;

        final String s;
        if (!pUseDecimals) {
            // String.format uses the default locale, so the decimal separator follows the device
            // setting; the width-7 padding is trimmed away below.
            s = String.format("%7.0f", n);
        } else {
            s = String.format("%7.2f", n);
        }
        return s.trim();
    }

    /**
     * Counts only what walkFiles passes to accept(), i.e. non-directories.
     */
    private static class FileCounter extends Consumer.FileConsumerBase {
        int count;

        @Override
        public void accept(File file) {
            count++;
        }
    }

    public static final String getSizeLabel(long pSize) {
        return formatFileSize(pSize);
    }

    /**
     * The space a file of the given length takes on a file system of the given block size.
     */
    public static final long getSizeOnDisk(long pLength, long pBlockSize) {
        return roundUp(pLength, pBlockSize);
    }
}
