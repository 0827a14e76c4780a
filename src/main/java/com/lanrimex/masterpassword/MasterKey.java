/*
 * Derives a 64-byte key with scrypt from the master password, salted with a scoped encoding of the
 * user name. Each site password then comes from an HMAC-SHA256, under that key, of the scoped site
 * name and counter. The first HMAC byte picks a template of the element type, and the following
 * bytes pick one character per template letter, so the same inputs always give the same password.
 */
package com.lanrimex.masterpassword;

import com.google.common.base.Charsets;
import com.lambdaworks.crypto.SCrypt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The master key of one user, from which each site's password is computed.
 */
public class MasterKey {

    private static final String Scope = "com.lyndir.masterpassword";

    private byte[] m_Key;

    public MasterKey(String userName, String masterPassword) {
        try {
            // The scrypt parameters are N = 32768, r = 8, p = 2 and a 64-byte output. The salt is
            // ScopedBytes without a counter, so the key depends only on the user name and the
            // master password.
            m_Key = SCrypt.scrypt(masterPassword.getBytes(Charsets.UTF_8), ScopedBytes(userName, null), 32768, 8, 2, 64);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public String encode(String siteName, MPElementType siteType, int siteCounter) {
        byte[] Seed;
        try {
            Mac HMac = Mac.getInstance("HmacSHA256");
            HMac.init(new SecretKeySpec(m_Key, "HmacSHA256"));
            Seed = HMac.doFinal(ScopedBytes(siteName, siteCounter));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }

        // & 0xFF reads the byte as 0..255. For example, 200 with Long's 21 templates gives 200 %
        // 21 = 11, which selects the template CvcvCvcvCvccno.
        String Template = siteType.m_Templates[(Seed[0] & 0xFF) % siteType.m_Templates.length];
        StringBuilder Password = new StringBuilder();
        for (int i = 0; i < Template.length(); i++) {
            String Characters = CharacterClass(Template.charAt(i));
            // Letter i uses Seed[i + 1], so the 32-byte HMAC covers all 20 letters of the longest
            // template. For 'C', byte 255 gives 255 % 21 = 3, which is the letter F.
            Password.append(Characters.charAt((Seed[i + 1] & 0xFF) % Characters.length()));
        }
        return Password.toString();
    }

    // Scope, the 4-byte big-endian length of Name, Name and, where given, the 4-byte big-endian counter.
    private static byte[] ScopedBytes(String Name, Integer Counter) {
        byte[] NameBytes = Name.getBytes(Charsets.UTF_8);
        ByteArrayOutputStream Out = new ByteArrayOutputStream();
        Out.writeBytes(Scope.getBytes(Charsets.UTF_8));
        Out.writeBytes(ByteBuffer.allocate(4).putInt(NameBytes.length).array());
        Out.writeBytes(NameBytes);
        if (Counter != null) {
            Out.writeBytes(ByteBuffer.allocate(4).putInt(Counter).array());
        }
        return Out.toByteArray();
    }

    private static String CharacterClass(char Class) {
        switch (Class) {
            case 'V': return "AEIOU";
            case 'C': return "BCDFGHJKLMNPQRSTVWXYZ";
            case 'v': return "aeiou";
            case 'c': return "bcdfghjklmnpqrstvwxyz";
            case 'A': return "AEIOUBCDFGHJKLMNPQRSTVWXYZ";
            case 'a': return "AEIOUaeiouBCDFGHJKLMNPQRSTVWXYZbcdfghjklmnpqrstvwxyz";
            case 'n': return "0123456789";
            case 'o': return "@&%?,=[]_:-+*$#!'^~;()/.";
            case 'x': return "AEIOUaeiouBCDFGHJKLMNPQRSTVWXYZbcdfghjklmnpqrstvwxyz0123456789!@#$%^&*()";
            default: throw new IllegalArgumentException("Unknown character class: " + Class);
        }
    }
}
