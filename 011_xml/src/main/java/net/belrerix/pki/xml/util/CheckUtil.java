/*
 * Throws PkiException carrying the given message when a required argument is null, falling back to
 * a generic message.
 */
package net.belrerix.pki.xml.util;

import net.belrerix.pki.PkiException;

public class CheckUtil {

    public static void check(Object data, String exceptionMsg) throws PkiException {
        if(exceptionMsg == null){
            exceptionMsg = "XMLException";
        }
        if(data == null){
            throw new PkiException(exceptionMsg);
        }
    }
}
