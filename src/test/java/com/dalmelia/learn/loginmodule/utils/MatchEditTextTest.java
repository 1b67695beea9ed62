/*
 * Pins the rules of MatchEditText's checks. A mobile needs 11 digits starting with 1, and the
 * English form takes 10 plain digits but no leading +. A 6-character password passes, while 5 or
 * 17 characters or a space fail. An email needs a dotted domain and no spaces.
 */
package com.dalmelia.learn.loginmodule.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MatchEditTextTest {

    @Test
    public void rules() {
        MatchEditText m = new MatchEditText();
        assertTrue(m.checkMobile("13800138000"));
        assertFalse(m.checkMobile("23800138000"));
        assertFalse(m.checkMobile("1380013800"));
        assertTrue(m.checkMobile_En("4155550100"));
        assertFalse(m.checkMobile_En("12345"));
        assertFalse(m.checkMobile_En("+4155550100"));
        assertTrue(m.checkPassword("abc123"));
        assertFalse(m.checkPassword("abc12"));
        assertFalse(m.checkPassword("abcdefgh12345678x"));
        assertFalse(m.checkPassword("abc 123"));
        assertTrue(m.checkEmail("someone.x@mail.example.com"));
        assertFalse(m.checkEmail("someone@example"));
        assertFalse(m.checkEmail("some one@example.com"));
    }
}
