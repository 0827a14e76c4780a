/*
 * Each constant lists the templates that MasterKey.encode builds passwords from. A seed byte picks
 * one template, and each letter of that template names the character set for one position, so the
 * template's length is the password's length.
 */
package com.lanrimex.masterpassword;

/**
 * The kinds of generated password, each with the templates its passwords are built from.
 */
public enum MPElementType {
    Maximum("anoxxxxxxxxxxxxxxxxx", "axxxxxxxxxxxxxxxxxno"),
    Long("CvcvnoCvcvCvcv", "CvcvCvcvnoCvcv", "CvcvCvcvCvcvno", "CvccnoCvcvCvcv", "CvccCvcvnoCvcv",
         "CvccCvcvCvcvno", "CvcvnoCvccCvcv", "CvcvCvccnoCvcv", "CvcvCvccCvcvno", "CvcvnoCvcvCvcc",
         "CvcvCvcvnoCvcc", "CvcvCvcvCvccno", "CvccnoCvccCvcv", "CvccCvccnoCvcv", "CvccCvccCvcvno",
         "CvcvnoCvccCvcc", "CvcvCvccnoCvcc", "CvcvCvccCvccno", "CvccnoCvcvCvcc", "CvccCvcvnoCvcc",
         "CvccCvcvCvccno"),
    Medium("CvcnoCvc", "CvcCvcno"),
    Basic("aaanaaan", "aannaaan", "aaannaaa"),
    Short("Cvcn"),
    Pin("nnnn");

    /**
     * MasterKey.encode indexes this array by a seed byte modulo its length, so reordering or
     * changing the templates changes the passwords generated for that type.
     */
    final String[] m_Templates;

    MPElementType(String... Templates) {
        m_Templates = Templates;
    }

    public static MPElementType forName(String Name) {
        return valueOf(Name);
    }
}
