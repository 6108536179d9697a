/*
 * Writes files and directory trees into a caller-supplied ZipOutputStream, keeping each entry's
 * last-modified time. write starts every top-level item with an empty path prefix. addFile
 * recurses through directories and builds each entry name from that prefix. The stream is never
 * closed or finished here, so the caller owns it.
 */
package co.mivetra.boot.common.tools;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.attribute.FileTime;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipTools {

    /**
     * Only static methods are used, so no instances are made.
     */
    private ZipTools() {
    }

    /**
     * 将文件和目录写入Zip输出流
     */
    public static void write(ZipOutputStream zos, File[] readyToZip) throws IOException {
        for (File toZip : readyToZip) {
            addFile(zos, toZip, "");
        }
    }

    private static void addFile(ZipOutputStream out, File f, String base) throws IOException {
        if (f.isDirectory()) {
            File[] fl = f.listFiles();
            ZipEntry entry = new ZipEntry(base + "/");
            FileTime ft = FileTime.fromMillis(f.lastModified());
            entry.setLastModifiedTime(ft);
            out.putNextEntry(entry);

            // At the top level the prefix stays empty, so a top-level directory's children land at
            // the zip root: directory D holding a.txt and subdirectory S gives entries "/",
            // "a.txt", "S/" and then "S/..." below it.
            base = (base.length() == 0 ? "" : base + "/");
            for (int i = 0; i < fl.length; i++) {
                if (fl[i].isFile()) {
                    addFile(out, fl[i], base);
                } else {
                    // A subdirectory gets the prefix plus its name with no slash, because the
                    // recursive call adds the slash both for its entry and for its children.
                    addFile(out, fl[i], base + fl[i].getName());
                }
            }
        } else if (f.isFile()) {
            // File contents are copied in 8 KB chunks.
            byte[] buf = new byte[1024 * 8];
            ZipEntry entry = new ZipEntry(base + f.getName());
            FileTime ft = FileTime.fromMillis(f.lastModified());
            entry.setLastModifiedTime(ft);

            out.putNextEntry(entry);
            int len = 0;
            // try-with-resources closes only the file input. The zip stream stays open for the
            // next entry.
            try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(f))) {
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
    }
}
