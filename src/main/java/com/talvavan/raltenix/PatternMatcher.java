/*
 * Matches a message against a pattern list shared by every subclass and returns the name of the
 * first pattern that fits. Patterns are built from tokens through addPattern and the create*Token
 * helpers. identify walks the patterns in insertion order, and matchesPattern applies each token
 * to whatever the previous tokens left. matchToken reduces each token to single-character checks
 * in matchesChar. Matching runs left to right without backtracking, and the pattern only has to
 * cover a prefix of the message.
 */
package com.talvavan.raltenix;

import java.util.ArrayList;

/**
 * Provider
 *
 */
public abstract class PatternMatcher
{
	/**
	 * Returns the key of the provider
	 */
	public abstract String getKey();
	
	/**
	 * Returns the name of the first matching pattern, or an empty string
	 */
	public String identify(String message)
	{
		// Because the list is static, patterns added by any subclass are tried here; when several
		// match, the one added first wins.
		for(Pattern pattern : PatternMatcher.patterns)
		{
			// Identification never turns on the 0/O and 1/I swap.
			if(this.matchesPattern(message, pattern, false))
			{
				return pattern.name;
			}
		}
		return "";
	}
	
	public static Pattern addPattern(String name, Token[] tokens)
	{
		Pattern pattern = new Pattern();
		pattern.name = name;
		pattern.tokens = tokens;
		// Appends to the static list, so the order of addPattern calls sets match priority.
		patterns.add(pattern);
		return pattern;		
	}
	
	protected static Token createOptionalToken(int type, String text)
	{
		Token token = createToken(type, text);
		token.optional = true;
		return token;
	}
	
	protected static Token createToken(int type, String text)
	{
		Token token = new Token();
		token.text = text;
		token.type = type;
		return token;
	}

	/**
	 * Leaves text null; only types 3 and 4 read texts, while types 0 to 2 read text.
	 */
	protected static Token createAnyOfToken(int type, String[] texts)
	{
		Token token = new Token();
		token.texts = texts;
		token.type = type;
		return token;
	}
	
	public boolean isDigit(char c)
	{
		return c >= '0' && c <= '9';
	}
	
	public boolean isLetter(char c)
	{
		// Besides ASCII letters, any character in this instance's fallbackText counts as a letter.
		return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || this.fallbackText.indexOf(c) >= 0;
	}
	
	boolean matchesChar(char c, char patternChar, boolean swapZeroAndOMeaning)
	{
		switch (patternChar)
		{
		case '#':
			// With the swap on, 'O' and 'I' count as digits because alternateChar maps them to '0'
			// and '1'; for example '#' against 'O' gives true.
			if(this.isDigit(c) || swapZeroAndOMeaning && this.isDigit(this.alternateChar(c)))
			{
				return true;
			}
			return false;
		
		case '@':
			if(this.isLetter(c) || swapZeroAndOMeaning && this.isLetter(this.alternateChar(c)))
			{
				return true;
			}
			return false;
		
		case '-':
			return c == '-';
		
		case '_':
			return c == ' ' || c == '_';
			
		case '&':			
			return c == '&';
				
		case '|':
			return c == '|';
		
		default:			
			// A literal pattern character also accepts its swapped partner, so pattern '0' matches
			// input 'O' when the flag is set.
			if(c == patternChar || swapZeroAndOMeaning && patternChar == this.alternateChar(c))
			{
				return true;
			}
			return false;
		}
	}
	
	char alternateChar(char c)
	{
		switch (c)
		{
		case '0':
			return 'O';
		
		case 'O':
			return '0';

		case '1':
			return 'I';
		
		case 'I':
			return '1';

		default:
			return c;
		}
	}
	
	/**
	 * Returns the number of characters consumed by the token, or -1 if it does not match.
	 * Token types: 0 = one of the characters, 1 = none of the characters, 2 = text,
	 * 3 = must not start with one of the texts, 4 = one of the texts
	 */
	int matchToken(String text, Token token, boolean swapZeroAndOMeaning)
	{
		// Once the input has been used up, an optional token or a look-ahead check (type 3)
		// consumes nothing; any other token fails.
		if(text.isEmpty())
		{
			return token.optional || token.type == 3 ? 0 : -1;
		}
		
		switch(token.type)
		{
		case 0:
			if(this.matchesAnyChar(text.charAt(0), token.text, swapZeroAndOMeaning))
			{
				return 1;
			}			
			break;
			
		case 1:
			if(this.matchesNone(text.charAt(0), token.text, swapZeroAndOMeaning))
			{
				return 1;
			}			
			break;
		
		case 2:
			int length = token.text.length();
			if(this.matchesPrefix(text, token.text, swapZeroAndOMeaning))
			{
				return length;
			}
			break;
			
		case 3:
		case 4:
			// Texts are compared with plain startsWith, so neither the wildcards nor the swap
			// apply. The first listed text that prefixes the input decides: for texts {"A", "AB"}
			// on "ABC", type 4 consumes 1, not 2.
			for(String tokenText  : token.texts)
			{
				if(text.startsWith(tokenText))
				{
					if(token.type == 4)
					{
						return tokenText.length();
					}
					return -1;
				}
			}
			if(token.type == 3)
			{
				// Type 3 only looks ahead: when none of its texts is present, it consumes nothing.
				return 0;
			}
			break;						
		}
		
		// A failing token of any type lands here, including an unrecognised type number, and is
		// skipped only if it is optional.
		return token.optional ? 0 : -1;				
	}
	
	boolean matchesPrefix(String text, String prefix, boolean swapZeroAndOMeaning)
	{
		// Input shorter than the prefix fails at once, which also keeps the charAt calls below in
		// range.
		if(text.length() < prefix.length())
		{
			return false;
		}
		for(int i=0; i<prefix.length(); i++)
		{
			if(this.matchesChar(text.charAt(i), prefix.charAt(i), swapZeroAndOMeaning))
			{
				continue;
			}
			return false;
			
		}
		return true;
	}
	
	boolean matchesAnyChar(char c, String chars, boolean swapZeroAndOMeaning)
	{
		for(char ch : chars.toCharArray())
		{
			if(this.matchesChar(c, ch, swapZeroAndOMeaning))
			{
				return true;
			}
		}
		return false;
	}
	
	boolean matchesNone(char c, String chars, boolean swapZeroAndOMeaning)
	{
		for(char ch : chars.toCharArray())
		{
			if(this.matchesChar(c, ch, swapZeroAndOMeaning))
			{
				return false;
			}
		}
		// An empty character set makes a type 1 token accept any character.
		return true;
	}
	
	boolean matchesPattern(String text, Pattern pattern, boolean swapZeroAndOMeaning)
	{
		// An empty message never matches, even against a pattern whose tokens are all optional.
		if(text.isEmpty())
		{
			return false;
		}
		for (Token token  : pattern.tokens)
		{
			int matchLength = this.matchToken(text, token, swapZeroAndOMeaning);
			if(matchLength == -1)
			{
				return false;
			}
			// Cuts off the consumed prefix so the next token sees the rest. Text left over after
			// the last token doesn't stop a match, so a single text token "AB" matches "ABC".
			text = text.substring(matchLength);
		}	
		return true;
	}
	
	public static class Token
	{
		public int type = 0;
		public String text = null;
		public String[] texts = null;
		
		public boolean optional = false;
	}
	
	/**
	 * Shared by all instances and subclasses and filled only through addPattern.
	 */
	static ArrayList<PatternMatcher.Pattern> patterns;
	
	static
	{
		PatternMatcher.patterns = new ArrayList<PatternMatcher.Pattern>();
	}
	
	static class Pattern
	{
		String name;
		Token[] tokens;
	}	
	
	public String fallbackText = "\u00c4\u00d6\u00dc\u00d1";
}
