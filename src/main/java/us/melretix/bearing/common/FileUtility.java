/*
 * Reads and writes whole strings to files, plain or gzip-compressed, under the app's internal
 * files directory. string2file and file2string choose the gzip or text helper by their flag, so a
 * file must be read with the same flag it was written with. Every helper catches its own IO
 * errors: the writers return false, and the readers return whatever was read so far, often an
 * empty string.
 */
package us.melretix.bearing.common;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import us.melretix.bearing.analytics.BLog;

public final class FileUtility {

    private static final String LogTag = FileUtility.class.getCanonicalName();

    /**
     * Resolves the name against the app's private files directory; nothing is created on disk
     * here.
     */
    public static File build(Context mContext, String name) {
        return new File(mContext.getFilesDir(), name);
    }

    public static boolean string2file(String content, File target, boolean gz) {
        boolean status;
        BLog.d(LogTag, target.toString());
        // mkdir creates only the last directory level, so a parent whose own parent is missing is
        // not created.
        if (!target.getParentFile().exists()) {
            target.getParentFile().mkdir();
        }
        if (gz) {
            status = string2gzip(content, target);
        } else {
            status = string2text(content, target);
        }
        return status;
    }

    public static String file2string(File file, boolean gz) {
        String reContent;
        if (gz) {
            reContent = gzip2string(file);
        } else {
            reContent = text2string(file);
        }
        return reContent;
    }

    private static boolean string2gzip(String content, File target) {
        boolean status = false;

        FileOutputStream fos;
        Writer writer;
        try {
            fos = new FileOutputStream(target);
            // Text is encoded as UTF-8 before compression, matching the UTF-8 decoding in
            // gzip2string.
            writer = new OutputStreamWriter(new GZIPOutputStream(fos),
                    "utf-8");
            writer.write(content);
            writer.flush();
            // Closing the writer finishes the gzip stream and writes its trailer; without that
            // trailer gzip2string would hit a read error and return only part of the text.
            writer.close();
            fos.flush();
            fos.close();
            status = true;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return status;
    }

    private static String gzip2string(File target) {
        StringBuilder s = new StringBuilder();

        FileInputStream fis;
        Reader reader;
        try {
            fis = new FileInputStream(target);
            reader = new InputStreamReader(new GZIPInputStream(fis), "utf-8");
            // Reads one char at a time until read returns -1 at the end of the decompressed data.
            while (true) {
                int r;
                if ((r = reader.read()) == -1) {
                    break;
                }
                s.append((char) r);
            }
            reader.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // On a missing file or a read error this holds only the characters read before the
        // failure.
        return s.toString();
    }

    private static boolean string2text(String content, File target) {
        boolean status = false;
        BufferedWriter out;
        try {
            // FileWriter replaces any existing content rather than appending to it.
            out = new BufferedWriter(new FileWriter(target));
            out.write(content);
            out.flush();
            out.close();
            status = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return status;
    }

    private static String text2string(File file) {
        BufferedReader in;
        StringBuilder s = new StringBuilder();
        try {
            in = new BufferedReader(new FileReader(file));
            String readline;
            // readLine strips line breaks, so a file holding "a\nb" comes back as "ab".
            while ((readline = in.readLine()) != null) {
                s.append(readline);
            }
            in.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return s.toString();
    }
}
