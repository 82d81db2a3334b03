package com.talvavan.raltenix;

import java.util.HashMap;
import java.util.Map;

public abstract class ProviderRegistry
{
	/**
	 * The match returned if an string could be decoded using a PatternMatcher
	 */
	public static class Match
	{
		String providerName;
		String patternName;
	}

	/**
	 * Identifies a provider by a pattern
	 * 
	 * @return null if no provider matched, otherwise a Match instance
	 *         containing the decoded data
	 */
	public static Match match(String message)
	{
		// HashMap iteration order is unspecified. When several providers match, which one wins is
		// not defined.
		for (Map.Entry<String, PatternMatcher> entry : providers.entrySet())
		{
			PatternMatcher matcher = entry.getValue();
			String patternName = matcher.identify(message);
			if (!patternName.isEmpty())
			{
				Match match = new Match();
				// The name comes from the matcher's key, which is also the map key used by
				// register.
				match.providerName = matcher.getKey();
				match.patternName = patternName;
				return match;
			}
		}
		return null;
	}

	/**
	 * Adds an entry to the registry
	 */
	public static void register(PatternMatcher matcher)
	{
		// Registering a second matcher with the same key replaces the first.
		providers.put(matcher.getKey(), matcher);
	}

	private final static HashMap<String, PatternMatcher> providers;

	/**
	 * This block must stay above the one that calls register. Otherwise providers would still be
	 * null.
	 */
	static
	{
		providers = new HashMap<>();
	}

	static
	{
		register(new ProviderPatterns());
	}
}
