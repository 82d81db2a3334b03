package com.talvavan.raltenix;

/**
 * Italian plates: the car plate, e.g. "AB123CD", and the two motorcycle forms that the lookup
 * request sends with a '|' after the letters, "AB|12345" (MOTORBIKE) and "ABC|123" (MOTORCYCLE).
 */
public class ProviderPatterns extends PatternMatcher
{
	static
	{
		addPattern("CARPLATE", new Token[] { createToken(2, "@@###@@") });
		addPattern("MOTORBIKE", new Token[] { createToken(2, "@@|#####") });
		addPattern("MOTORCYCLE", new Token[] { createToken(2, "@@@|###") });
	}

	@Override
	public String getKey()
	{
		return "IT";
	}
}
