/* Stand-in for the name mangler's smasher: turns a free text name into an SQL identifier of limited length. */
package com.valvalia.util.mangler;

public class DefaultSmasher {

    private boolean upperCase;
    private boolean dropVowels;

    /**
     * @param upperCase  upper case the result
     * @param dropVowels when too long, drop vowels that do not start a word before cutting
     */
    public DefaultSmasher(boolean upperCase, boolean dropVowels) {
        this.upperCase = upperCase;
        this.dropVowels = dropVowels;
    }

    /**
     * @return letters and digits of the name, other runs of characters as one '_', starting with a
     *         letter ('N' is put before a leading digit, "N" for a name without letters or digits), at
     *         most maxLength characters
     */
    public String smash(String name, int maxLength) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; name != null && i < name.length(); i++) {
            char c = name.charAt(i);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) {
                b.append(c);
            } else if (b.length() > 0 && b.charAt(b.length() - 1) != '_') {
                b.append('_');
            }
        }
        if (b.length() == 0 || Character.isDigit(b.charAt(0))) {
            b.insert(0, 'N');
        }
        String s = upperCase ? b.toString().toUpperCase() : b.toString();
        if (s.length() > maxLength && dropVowels) {
            StringBuffer d = new StringBuffer();
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (i == 0 || s.charAt(i - 1) == '_' || "AEIOUaeiou".indexOf(c) < 0) {
                    d.append(c);
                }
            }
            s = d.toString();
        }
        if (s.length() > maxLength) {
            s = s.substring(0, maxLength);
        }
        while (s.length() > 1 && s.endsWith("_")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }
}
