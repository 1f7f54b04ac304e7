/*
 * Converts between strings and bytes for the native layer, defaulting to UTF-8 when no charset is
 * given. Null input returns null, and an unknown charset prints the error and also returns null.
 */
package net.belrerix.pki.xml.util;

import java.io.UnsupportedEncodingException;

public class StringUtil {

    public static String getStringOrNull(byte[] data, String charset){
        if(charset == null){
            charset = "utf-8";
        }
        try {
            return data == null? null : new String(data, charset);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static byte[] getBytesOrNull(String data, String charset){
        if(charset == null){
            charset = "utf-8";
        }
        try {
            // The null check comes before the conversion, so a null string returns null without
            // throwing. An unsupported charset name is caught below rather than thrown.
            return data == null? null : data.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }
}
