/*
 * Hashes a string's bytes, in the platform default charset, with MD5 and returns the 16-byte
 * digest as 32 lowercase hex characters, or null if hashing throws.
 */
package com.rendara.utils;

import java.security.MessageDigest;

public class MD5Utils {

    private char[] hexDigits = { '0','1','2','3',
            '4','5','6','7',
            '8','9','a','b',
            'c','d','e','f'};

    public String str2MD5( String str ) {
        try{
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(str.getBytes());
            byte[] d = md.digest();

            char[] chars = new char[d.length<<1];
            for(int i = 0,index=0 ; i<d.length ; i++){
                int b = d[i];
                // b is sign-extended, so >>> 4 followed by & 0xf gives the high nibble. For
                // example, byte 0xAB (-85) yields 'a' from this line and 'b' from the next.
                chars[index++] = hexDigits[b>>>4 & 0xf];
                chars[index++] = hexDigits[b & 0xf];
            }
            return new String(chars);
        }catch ( Exception e ) {
            e.printStackTrace();
        }

        return null;
    }

}
