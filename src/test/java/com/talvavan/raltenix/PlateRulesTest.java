package com.talvavan.raltenix;

import static org.junit.Assert.*;

import com.talvavan.raltenix.PatternMatcher.Token;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The plate formats (ProviderRegistry, ProviderPatterns) and PatternMatcher's tokens. */
@RunWith(RobolectricTestRunner.class)
public class PlateRulesTest {
    private final PatternMatcher matcher = new ProviderPatterns();

    private boolean matches(String text, boolean swap, Token... tokens) {
        PatternMatcher.Pattern pattern = new PatternMatcher.Pattern();
        pattern.tokens = tokens;
        return matcher.matchesPattern(text, pattern, swap);
    }

    @Test
    public void registryNamesThePlateFormat() {
        assertEquals("CARPLATE", ProviderRegistry.match("AB123CD").patternName);
        assertEquals("IT", ProviderRegistry.match("AB123CD").providerName);
        // the motorcycle forms that CarPlateVisura sends for dtt0/dtt1
        assertEquals("MOTORBIKE", ProviderRegistry.match("AB|12345").patternName);
        assertEquals("MOTORCYCLE", ProviderRegistry.match("ABC|123").patternName);
        assertNull(ProviderRegistry.match("AB12CD"));
        assertNull(ProviderRegistry.match(""));
    }

    @Test
    public void tokensMatchDigitsLettersSpacesOptionalsAndAnyOf() {
        Token digits = PatternMatcher.createToken(2, "##");
        assertTrue(matches("42", false, digits));
        assertFalse(matches("4A", false, digits));
        // letters: A-Z, a-z and the fallback letters
        assertTrue(matches("a\u00c4", false, PatternMatcher.createToken(2, "@@")));
        assertFalse(matches("a1", false, PatternMatcher.createToken(2, "@@")));
        // '_' is a space or an underscore; other characters are literal
        assertTrue(matches("A B", false, PatternMatcher.createToken(2, "@_@")));
        assertTrue(matches("A_B", false, PatternMatcher.createToken(2, "@_@")));
        assertFalse(matches("A-B", false, PatternMatcher.createToken(2, "@_@")));
        // swapping 0/O and 1/I
        assertFalse(matches("I0", false, PatternMatcher.createToken(2, "1O")));
        assertTrue(matches("I0", true, PatternMatcher.createToken(2, "1O")));
        // optional: skipped when it fails, also at the end of the text
        Token dash = PatternMatcher.createOptionalToken(2, "-");
        assertTrue(matches("-42", false, dash, digits));
        assertTrue(matches("42", false, dash, digits));
        assertTrue(matches("42", false, digits, dash));
        // one of the characters (0), none of them (1), one of the texts (4), not starting with one (3)
        assertTrue(matches("7", false, PatternMatcher.createToken(0, "#-")));
        assertFalse(matches("X", false, PatternMatcher.createToken(0, "#-")));
        assertTrue(matches("X", false, PatternMatcher.createToken(1, "#-")));
        assertTrue(matches("CD42", false, PatternMatcher.createAnyOfToken(4, new String[]{"AB", "CD"}), digits));
        assertFalse(matches("EF42", false, PatternMatcher.createAnyOfToken(4, new String[]{"AB", "CD"}), digits));
        assertTrue(matches("42", false, PatternMatcher.createAnyOfToken(3, new String[]{"EE"}), digits));
        assertTrue(matches("42", false, digits, PatternMatcher.createAnyOfToken(3, new String[]{"EE"})));
        assertFalse(matches("EE42", false, PatternMatcher.createAnyOfToken(3, new String[]{"EE"})));
    }
}
