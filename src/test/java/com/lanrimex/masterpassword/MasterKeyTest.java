/*
 * Checks MasterKey.encode for each of the six element types against fixed expected passwords,
 * using one user, master password, site and counter 1; the type name doubles as the failure
 * message.
 */
package com.lanrimex.masterpassword;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MasterKeyTest {

    @Test
    public void encodesTheKnownValuesOfEachType() {
        MasterKey masterKey = new MasterKey("Robert Lee Mitchell", "banana colored duckling");
        String[][] expected = {
                {"Maximum", "W6@692^B1#&@gVdSdLZ@"}, {"Long", "Jejr5[RepuSosp"}, {"Medium", "Jej2$Quv"},
                {"Basic", "WAo2xIg6"}, {"Short", "Jej2"}, {"Pin", "7662"}};
        for (String[] typeAndPassword : expected) {
            assertEquals(typeAndPassword[0], typeAndPassword[1],
                    masterKey.encode("masterpasswordapp.com", MPElementType.forName(typeAndPassword[0]), 1));
        }
    }
}
