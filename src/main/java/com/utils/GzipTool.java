/*
 * Gzips a string's UTF-8 bytes in memory and returns them as single-line Base64 text, since
 * NO_WRAP adds no line breaks.
 */
package com.utils;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

/**
 * 壓縮工具
 */
public class GzipTool {
    /**
     * gzip 壓縮 UTF-8 文字，以 Base64 文字返回，方便作為表單欄位傳輸
     */
    public static String compress(String str) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Try-with-resources closes the gzip stream, which writes its trailer, before out is read
        // below. A null str fails here with a NullPointerException.
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(str.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
