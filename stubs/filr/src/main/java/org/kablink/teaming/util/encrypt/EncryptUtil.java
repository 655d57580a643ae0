/*
 * Stand-in for Filr's EncryptUtil (Filr can't be had): a plain in-memory replacement with
 * only the members the KShield plug-in and its runner use.
 */
package org.kablink.teaming.util.encrypt;

import org.kablink.teaming.domain.User;

/** The stand-in keeps passwords as given, so decrypting gives back the stored password */
public class EncryptUtil {
    public static String decryptPasswordForMatching(User user) {
        return user.getPassword();
    }
}
