package de.teldatix.android.kaiserpfalz.util;

import android.content.res.Resources;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * This Enum provides functions to access the app's data files<br>
 * and to check the state of the external storage.
 */
public enum SDCard {

    /**
     * This is an enum singleton. Its readable and writable flags are process-wide and are
     * refreshed only by getState.
     */
    INSTANCE;

    private boolean writable = false;

    private boolean readable = false;

    /**
     * @return A File object containing the directory where the app stores its data.
     */
    public File getDataDir() {
        // The path is built by hand as /data/data/<package>/files under
        // Environment.getDataDirectory(), which is internal app storage and not the external card.
        // Any failure of mkdirs is ignored.
        File dataDir = new File(Environment.getDataDirectory() + File.separator + "data" + File.separator + "de.teldatix.android.kaiserpfalz" +
                File.separator + "files");
        if (!dataDir.exists()) {
            dataDir.mkdirs();
        }
        return dataDir;
    }

    /**
     * @return A File object containing the directory in the data directory, where the web data is stored.
     */
    public File getWebDir() {
        return new File(getDataDir(), "web");
    }

    /**
     * @return A File object containing the directory in the data directory, where the images are stored.
     */
    private File getImageDir() {
        return new File(getDataDir(), "img");
    }

    /**
     * @return A File object containing the directory in the data directory, where the icons are stored.
     */
    private File getIconDir() {
        return new File(getDataDir(), "icon");
    }

    /**
     * @return A File object containing the directory in the data directory, where the fonts are stored.
     */
    private File getFontDir() {
        return new File(getDataDir(), "font");
    }

    /**
     * @return A File object containing the directory in the data directory, where the videos are stored.
     */
    private File getVideoDir() {
        return new File(getDataDir(), "video");
    }

    /**
     * @return A File object containing the directory in the data directory, where the audio files are stored.
     */
    private File getAudioDir() {
        return new File(getDataDir(), "audio");
    }

    /**
     * @return A File object containing the directory in the data directory, where the definition files are stored.
     */
    public File getDefDir() {
        return new File(getDataDir(), "def");
    }

    /**
     * The name is joined with a separator, so a nested path such as "def/x.json" resolves below
     * the data directory.
     */
    public File getDataFile(String fileName) {
        return new File(getDataDir() + File.separator + fileName);
    }

    public File getWebFile(String fileName) {
        return new File(getWebDir(), fileName);
    }

    public File getVideoFile(String fileName) {
        return new File(getVideoDir(), fileName);
    }

    public File getAudioFile(String fileName) {
        return new File(getAudioDir(), fileName);
    }

    public File getImageFile(String fileName) {
        return new File(getImageDir(), fileName);
    }

    public File getDefFile(String fileName) {
        return new File(getDefDir(), fileName);
    }

    public File getIconFile(String fileName) {
        return new File(getIconDir(), fileName);
    }

    public File getFontFile(String fileName) {
        return new File(getFontDir(), fileName);
    }

    /**
     * The argument is a path relative to the data directory.
     */
    public boolean fileExists(String file) {
        File f = new File(getDataDir(), file);
        return f.exists();
    }

    /**
     * Gets the state of the external storage. Sets the fields readable and writable,
     * accordingly
     */
    private void getState() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            writable = true;
            readable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            readable = true;
            writable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            writable = false;
            readable = false;
        }
    }

    public boolean isWritable() {
        return writable;
    }

    public boolean isReadable() {
        return readable;
    }

    /**
     * @return true if the external storage is readable and writable
     */
    private boolean isFullyAccessible() {
        return (writable && readable);
    }

    /**
     * Unzip a raw resource and stores all files inside of it to the given directory.<br>
     * Helper function for unzip(InputStream in, boolean append, File destDir).
     *
     * @param resourceID the id of a raw resource containing a zip file.
     * @param destDir    the directory the files are extracted to.
     * @throws IOException if a file read/write error occur
     */
    public void unzipRawResourceToDir(Resources resources, int resourceID, File destDir) throws IOException {
        InputStream inputstream = resources.openRawResource(resourceID);
        // Passing false as the append flag means existing files are truncated and overwritten.
        unzip(inputstream, false, destDir);
    }

    /**
     * Unzip a InputStream and stores all files inside of it to the given directory.
     * Does nothing if destDir lies on external storage that is not readable and writable.
     *
     * @param in        InputStream object containing a zip file. Must be in zip format.
     * @param append    passed as append flag when the extracted files are opened for writing.
     * @param destDir   the directory the files are extracted to.
     * @throws IOException if a file read/write error occur
     */
    private void unzip(InputStream in, boolean append, File destDir) throws IOException {
        ZipInputStream inputstream = new ZipInputStream(in);
        BufferedOutputStream dest = null;
        ZipEntry e;
        this.getState();

        if (!destDir.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())
                || this.isFullyAccessible()) {
            try {
                while ((e = inputstream.getNextEntry()) != null) {

                    if (e.isDirectory()) {
                        // Directory entries are created in lower case but file entries keep their
                        // case. A mixed-case directory name can therefore end up as two
                        // directories. mkdir does not create missing parents.
                        new File(destDir, e.getName().toLowerCase()).mkdir();
                        inputstream.closeEntry();
                        continue;
                    }
                    final int BUFFER = 2048;
                    byte[] data = new byte[BUFFER];

                    //check for and create parent directories if they don't exist
                    File fileToCreate = new File(destDir, e.getName());
                    File parentDir = fileToCreate.getParentFile();
                    if (parentDir != null && !parentDir.exists()) {
                        parentDir.mkdirs();
                    }
                    FileOutputStream fout = new FileOutputStream(fileToCreate, append);
                    dest = new BufferedOutputStream(fout, data.length);

                    int count;
                    while ((count = inputstream.read(data, 0, data.length)) != -1) {
                        dest.write(data, 0, count);
                    }
                    //flush und close the BufferedOutputStream:
                    dest.flush();
                    dest.close();
                    inputstream.closeEntry();
                }
            } finally {
                in.close();
                // After a normal loop dest is already closed and closing it again does nothing.
                // After a failed write it is closed here, and the write's error is the one thrown.
                if (dest != null) {
                    try {
                        dest.close();
                    } catch (IOException x) {
                        // the error that ended the loop is already on its way
                    }
                }
            }
        } else {
            in.close();
        }
    }

    public File getLogsDir() {
        File logsDir = new File(getDataDir(), "logs");
        if (!logsDir.exists()) {
            logsDir.mkdirs();
        }
        return logsDir;
    }

    /**
     * This method and the stream overload below are synchronized on the singleton, so concurrent
     * log writes do not interleave within one file.
     */
    public synchronized void writeFile(File logsFile, byte[] logs, boolean append) throws IOException {
        writeFile(logsFile, new ByteArrayInputStream(logs), append);
    }

    /**
     * This method closes the given stream. A logsFile with no parent path throws
     * NullPointerException.
     */
    public synchronized void writeFile(File logsFile, InputStream logs, boolean append) throws IOException {
        if (!logsFile.getParentFile().exists()) {
            logsFile.getParentFile().mkdirs();
        }
        FileOutputStream logFileWriter = null;
        try {
            logFileWriter = new FileOutputStream(logsFile, append);
            byte buffer[] = new byte[256];
            int read;
            while ((read = logs.read(buffer)) != -1) {
                logFileWriter.write(buffer, 0, read);
            }
            logFileWriter.flush();
        } finally {
            logs.close();
            if (logFileWriter != null) {
                logFileWriter.close();
            }
        }
    }
}
