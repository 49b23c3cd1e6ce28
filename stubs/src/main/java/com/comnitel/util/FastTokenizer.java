/* Stand-in for the platform's string tokenizer: splits a string into trimmed tokens. */
package com.comnitel.util;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class FastTokenizer {

    private String delimiter;

    /** @param delimiter the delimiter characters */
    public FastTokenizer(String delimiter) {
        this.delimiter = delimiter;
    }

    /** @return the non-empty tokens of s, trimmed, in order */
    public List parse(String s) {
        List tokens = new ArrayList();
        StringTokenizer st = new StringTokenizer(s, delimiter);
        while (st.hasMoreTokens()) {
            String token = st.nextToken().trim();
            if (token.length() > 0) {
                tokens.add(token);
            }
        }
        return tokens;
    }
}
