package com.zaldanix.clusbsync;

import java.util.ArrayList;

/**
 * Splits text into tokens at delimiter characters and keeps a cursor over them. It also offers
 * case-insensitive phrase matching and skipping.
 */
public class TokenParser {
	
	public interface EndOfTokenChecker
	{
		/**
		 * Checks if a character is an end of token character to be checkec
		 * @param in_char Character to be checked if it is an end of token
		 * @return true if the character should be considered end of a token. If the character is a token end 
		 * then neither it nor any following characters of the same end of token value will be contained
		 * within the token.
		 */
		boolean isEndOfToken(char in_char);
	}
	
	public static final String TAG = "TokenParser";
	
	/**
	 * Default delimiters are space, period, CR, LF, !, ? and comma.
	 */
	public static final EndOfTokenChecker DefaultEndOfTokenChecker = new EndOfTokenChecker() {
		@Override
        public boolean isEndOfToken(char in_char) {
			if (isEndOfTokenMarker(in_char)) {
			    return true;
			} else {
			    return false;
			}
        }
	};

	private String                   Text = null;
	private ArrayList<TokenInfo>     Tokens = new ArrayList<TokenParser.TokenInfo>();
	private int 	                 TokenIndex = 0;
	
	public static class TokenInfo
	{
		/**
		 * Token excluding ending characters, or null if the token is empty
		 */
		public String Value = null;
		
		/**
		 * Index where parsing of this token started
		 */
		public int    StartIndex = -1;

		/**
		 * Index of the first character after the token's trailing end of token characters
		 */
		public int    EndIndex = -1;
	}
	
	/**
	 * Builds an array of valid tokens from the in_string specified
	 * 
	 * @param in_string
	 * @param in_checker
	 * @return null if in_string is null or empty
	 */
	private static ArrayList<TokenInfo> parseTokens(String in_string, EndOfTokenChecker in_checker)
	{
		if( in_string == null || in_string.length() == 0 )
			return null;

		ArrayList<TokenInfo> tokens = new ArrayList<TokenInfo>();
		
	    // Each token's EndIndex is where the next one starts, so a run of delimiters is consumed
	    // once. The loop ends when the start index reaches the text length.
	    TokenInfo token = parseNextToken(in_string, 0, in_checker);
	    while (token != null)
	    {
	        tokens.add(token);
	        
		    token = parseNextToken(in_string, token.EndIndex, in_checker);
	    }
	    	    
		return tokens;
	}

	/**
	 * Parses the next token starting at in_startIndex
	 * 
	 * @param in_string
	 * @param in_startIndex
	 * @param in_checker
	 * @return null if there is nothing left to parse
	 */
    private static TokenInfo parseNextToken(String in_string, int in_startIndex, EndOfTokenChecker in_checker) {
        char currentCharacter = '\0';

        // Make sure we have a valid input and start index
        if (in_string == null) {
            return null;
        }

        if (in_startIndex >= in_string.length()) {
            return null;
        }

        // The current token
        String token = "";

        // Cache the length
        int length = in_string.length();

        // The token structure we're going to return
        TokenInfo cToken = new TokenInfo();

        // Keep parsing until we've reached the end
        int index = in_startIndex;

        for (; index < in_string.length(); index++) {
            currentCharacter = in_string.charAt(index);

            // The checker decides which characters end a token
            if (in_checker.isEndOfToken(currentCharacter)) {
                break;
            } else {
                token += currentCharacter;
            }
        }
        
        // Read the remaining end of token characters
        while (in_checker.isEndOfToken(currentCharacter)) {
            if (++index < length) {
                currentCharacter = in_string.charAt(index);
            } else {
                break;
            }
        }
        
        // Set the token, an empty token becomes null
        cToken.Value = (token == null || token.length() != 0) ? token : null;

        // Save the start and end index, the end index points to the first
        // character after the ending characters
        cToken.StartIndex = in_startIndex;
        cToken.EndIndex   = index;

        return cToken;
    }
	
	/**
	 * Checks to see if there are any more tokens available for the text being parsed
	 * @return true if there are more tokens and next() token should succeed
	 */
	public boolean hasMoreTokens()
	{
		if (TokenIndex<Tokens.size())
			return true;
		else
			return false;
	}
	
	/**
	 * Returns the next token or null if there are no more
	 */
	public String nextToken()
	{
		if (TokenIndex<Tokens.size())
			return Tokens.get(TokenIndex++).Value;
		else
			return null;
	}
	
	/**
	 * Returns the token before the current one
	 */
	public String previousToken()
	{
		// Moves the cursor back and returns that token, so the next nextToken() returns it again.
		if (TokenIndex>0)
			return Tokens.get(--TokenIndex).Value; 
		else
			return null;
	}
	
	/**
	 * Gets the token at the specified index
	 */
	public String getToken(int index)
	{
		if (index<Tokens.size())
			return Tokens.get(index).Value;
		else
			return null;
	}
	
	/**
	 * This will parse the text passed in. Call this again to parse other text with the same instance.
	 * @param in_text Text to be parsed
	 * @return true if the parsing succeeded.
	 */
	public boolean parse(String in_text)
	{
		return parse(in_text, DefaultEndOfTokenChecker);
	}
	
	/**
	 * This will parse the text passed in. Call this again to parse other text with the same instance.
	 * @param in_text Text to be parsed
	 * @return true if the parsing succeeded.
	 */
	public boolean parse(String in_text, EndOfTokenChecker in_checker)
	{
		Text       = in_text;
	    // After null or empty text, Tokens is null. Callers must check the false return before
	    // using the cursor methods, which would otherwise throw.
	    Tokens     = parseTokens(in_text, in_checker);
	    TokenIndex = 0; // Set the index of what token to return to zero
	    
	    if (Tokens!=null)
	    	return true;
	    else
	    	return false;
	}
	
	public String getText()
	{
		return Text;
	}
	
	/**
	 * Advances the token index ahead x number of tokens where x is the number of tokens passed in
	 * as part of in_tokenPhrase as long as <code>in_tokenPhrase</code> matches at the current 
	 * position
	 * 
	 * @param in_tokenPhrase Array of tokens which need to be matched at the current token parse position
	 * @return true if the token phrase was matched at the current token position. False if it didn't match
	 * or if the phrase passed in wasn't valid
	 */
	public boolean advanceToken(String in_tokenPhrase)
	{
		return advanceToken(new String[] {in_tokenPhrase});
	}
	
	/**
	 * Advances the token index ahead x number of tokens where x is the number of tokens in 
	 * in_tokenPhrases as long as in_tokenPhrases matches at the current position
	 * 
	 * @param in_tokenPhrases Array of tokens OR token phrases which need to be matched at the current 
	 * token parse position
	 * @return true if the token phrase was matched at the current token position. False if it didn't match
	 * or if the phrase passed in wasn't valid
	 */
	public boolean advanceToken(String[] in_tokenPhrases)
	{
		boolean foundValidToken = false;
		int numOfTokens = 0;
		
		if (in_tokenPhrases!=null && in_tokenPhrases.length!=0)
		{
			for (String tokenPhrase : in_tokenPhrases)
			{
				if (tokenPhrase!=null && tokenPhrase.length()>0)
				{
					// The phrase is always split with the default delimiters, whatever checker
					// parse() used.
					ArrayList<TokenInfo> tokens = TokenParser.parseTokens(tokenPhrase, DefaultEndOfTokenChecker);
					int i = 0;
					
					if (tokens.size()>0)
					{
						// We assume we found the string unless we prove otherwise during our compare checks below
						boolean foundTokenPhrase = true;
						
						// Loop through the window of tokens and compare them to the phrase passed in. If all
						// tokens match then we have a valid match. We always want to look for the longest
						// phrase that matches so if we find a match then keep it as the longest matching token
						// but continue to compare the other phrases to see if they're longer and set the token
						// after the longest perfect match as our token index
						
						// Loop through and check all the tokens passed in
						for (i=0; i<tokens.size(); i++)
						{
							// Get the current token, we can't have a looked back token so what ever the index
							// is, the beginning of the token phrase must match that
							String currentToken = getToken(TokenIndex + i);
							
							// Make sure the current token matches
							if (currentToken == null || !currentToken.equalsIgnoreCase(tokens.get(i).Value))
							{
								foundTokenPhrase = false;
								break;
							}
						}
						
						// If we found it set it as our match but keep looking for a longer one
						if (foundTokenPhrase==true)
						{
							foundValidToken = true;
						
							// If this token number is longer than we'll use it but keep looking for other 
							// longer matches if they exist
							if (i > numOfTokens)
								numOfTokens = i;
						}
					}
				}
			}
		}

		// The cursor moves by the longest matching phrase's token count. For example, with phrases
		// "next" and "next week" on "next week monday", it advances 2.
		if (foundValidToken==true)
			TokenIndex += numOfTokens;
		
		return foundValidToken;
	}
	
	/**
	 * Goes to the next token while it's one of the tokens in in_skipTokens
	 * @param in_skipTokens Array of tokens that should advance the current position in the token enumerator
	 * until one outside the set is found and then the index will be set to the prior token
	 */
	public void skipToken(String[] in_skipTokens)
	{
		if (in_skipTokens==null || in_skipTokens.length==0)
			return;
		
		boolean done = false;
		if (hasMoreTokens()==false)
			return;
		
		while (done==false)
		{
			// Stop once every token has been skipped
			if (hasMoreTokens()==false)
				break;
			
			// Get the next token
			boolean skip = false;
			// A null token (an empty first token) is never skipped and ends the loop.
			String token = nextToken();
			
			if (token!=null)
			{
				// Loop through all the skip tokens and see if this one matches. If we
				// don't find it then we'll break out
				skip = false;
				
				// Loop through our array of strings
				for (String skipToken : in_skipTokens)
				{
					if (skipToken!=null && skipToken.equalsIgnoreCase(token))
					{
						// This is a match so continue skipping ahead
						skip = true;
						break;
					}
				}
			}
			
			if (skip==false)
			{
				// Since this one didn't match do not skip it. Move back one 
				// and then set the index to there and then break out
				previousToken();
				
				done=true;
			}
		}
	}

	/**
	 * Goes to the next token while it's one of the tokens in in_skipTokens1 or in_skipTokens2
	 * 
	 * @param in_skipTokens1
	 * @param in_skipTokens2
	 */
	public void skipToken(String[] in_skipTokens1, String[] in_skipTokens2)
	{
		skipToken(in_skipTokens1, in_skipTokens2, null);
	}
	
	/**
	 * Goes to the next token while it's one of the tokens in in_skipTokens1, in_skipTokens2
	 * or in_skipTokens3
	 * 
	 * @param in_skipTokens1
	 * @param in_skipTokens2
	 * @param in_skipTokens3
	 */
	public void skipToken(String[] in_skipTokens1, String[] in_skipTokens2, String[] in_skipTokens3)
	{
		if (in_skipTokens1==null && in_skipTokens2==null && in_skipTokens3==null)
			return;

		// Create an array, we'll need to combine the values of all the array passed in
		int totalSize = 0;
		if (in_skipTokens1!=null)
			totalSize += in_skipTokens1.length;
		if (in_skipTokens2!=null)
			totalSize += in_skipTokens2.length;
		if (in_skipTokens3!=null)
			totalSize += in_skipTokens3.length;
		// The arrays are combined in order 1, 2, 3, and null arrays are left out. Null entries
		// inside them never match in skipToken.
		String[] skipTokens = new String[totalSize];
		
		// Now loop through all the arrays of skip tokens and then copy the values to
		// our local array
		int i=0; 
		if (in_skipTokens1!=null)
		{
			for (String token : in_skipTokens1)
				skipTokens[i++] = token;
		}
		if (in_skipTokens2!=null)
		{
			for (String token : in_skipTokens2)
				skipTokens[i++] = token;
		}
		if (in_skipTokens3!=null)
		{
			for (String token : in_skipTokens3)
				skipTokens[i++] = token;
		}
		
		skipToken(skipTokens);
	}
	
	/**
	 * Gets the index for the next token to be return
	 */
	public int getIndex()
	{
		return TokenIndex;
	}
	
	/**
	 * Sets the index for the next token to be returned
	 */
	public void setIndex(int in_index)
	{
		// The index is not checked. At or past size(), nextToken returns null; a negative index
		// makes nextToken throw.
		TokenIndex = in_index;
	}
	
	/**
	 * Gets the number of tokens
	 */
	public int size()
	{
		return Tokens.size();
	}

	/**
	 * Tests if the specified character is a token ending character. By default
	 * the token ending characters one of the following:
	 * <pre> (space, period, CR, LF, !, ?, or comma)</pre>
	 * 
	 * @param in_char
	 */
	private static boolean isEndOfTokenMarker(char in_char) {
        boolean rc;
        
        switch (in_char) {
            case ' ':
            case '.':
            case '\r':
            case '\n':
            case '!':
            case '?':
            case ',':
                rc = true;
                break;
                
            default:
                rc = false;
        }
        
        return rc;
	}
}
