/*
 * Percent-encodes a URL string while keeping its structure. Letters, digits and the separators in
 * safeChars pass through, and spaces become %20. Every run of other characters is turned into
 * bytes in the given charset and written as uppercase %XX pairs. % is kept as safe, so escapes
 * already present are not encoded again.
 */
package com.obvenia.news.network;

import java.io.CharArrayWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.BitSet;

public class UrlEncoder{

    /**
     * One bit per char code 0 to 255 marks characters copied unchanged. Codes above 255 read as
     * unset, so all non-Latin-1 text is encoded.
     */
    static BitSet safeChars = new BitSet(256);

    static {
	int i;
	for (i = 'a'; i <= 'z'; i++) {
	    safeChars.set(i);
	}
	for (i = 'A'; i <= 'Z'; i++) {
	    safeChars.set(i);
	}
	for (i = '0'; i <= '9'; i++) {
	    safeChars.set(i);
	}
	safeChars.set(' '); /* encoding a space to %20 is done
                             * in the encode() method */
	safeChars.set('-');
	safeChars.set('_');
	safeChars.set('.');
	safeChars.set('*');
	safeChars.set(':');
	safeChars.set('/');
	safeChars.set('?');
	safeChars.set(';');
	safeChars.set('&');
        safeChars.set('=');
        safeChars.set('%'); /* escapes already in the URL are kept */
    }

    /**
     * Percent-encodes every character that is not in <code>safeChars</code>
     * and turns spaces into "%20"; escapes already in <code>s</code> stay.
     *
     * @param   s   <code>String</code> to be translated.
     * @param   enc   The name of a supported character encoding.
     * @return  the translated <code>String</code>, or <code>s</code> itself
     *          if nothing had to be changed.
     * @exception  UnsupportedEncodingException
     *             If the named encoding is not supported.
     */
    public static String encode(String s, String enc) 
	throws UnsupportedEncodingException
    {
        boolean needToChange = false;
        StringBuffer out = new StringBuffer(s.length());
        CharArrayWriter charArrayWriter = new CharArrayWriter();
        
	if (enc == null)
	    throw new NullPointerException("charsetName");

        Charset charset;
        try {
	    // Charset.forName(enc) checks the encoding name validity
	    charset = Charset.forName(enc);
	} catch (IllegalCharsetNameException e) {
	    throw new UnsupportedEncodingException(enc);
        } catch (UnsupportedCharsetException unsCE) {
	    throw new UnsupportedEncodingException(enc);
        }
        
        for (int i = 0; i < s.length();) {
            int c = (int) s.charAt(i);
            // Example: "a b" gives a, then %20, then b, and needToChange becomes true.
            if (safeChars.get(c)) {
                if(c ==  ' '){
                    out.append("%20");
                    needToChange = true;
                } else {
                    out.append((char)c);
                }
                i++;
            } else {
		// collect the run of unsafe characters before hex conversion
		do {
		    // Unsafe characters are gathered until the next safe one so the run is converted to
		    // bytes in one go. For example, "é/" collects é alone and in UTF-8 writes %C3%A9
		    // before /.
		    charArrayWriter.write(c);
		    /*
		    * A high surrogate followed by a low surrogate is passed
		    * in as a pair; any other character is taken alone.
		    */
		    if (c >= 0xD800 && c <= 0xDBFF) {
			// A high surrogate at the end of the string, or one not followed by a low surrogate,
			// is collected alone.
			if ( (i+1) < s.length()) {
			    int d = (int) s.charAt(i+1);
			    if (d >= 0xDC00 && d <= 0xDFFF) {
				charArrayWriter.write(d);
				i++;
			    }
			}
		    }
		    i++;
		} while (i < s.length() && !safeChars.get((c = (int) s.charAt(i))));

		charArrayWriter.flush();
		String str = new String(charArrayWriter.toCharArray());
		// Characters the charset cannot map are replaced with the charset's replacement bytes.
		byte[] ba = str.getBytes(charset);
		for (int j = 0; j < ba.length; j++) {
		    out.append('%');
		    // Shifting and masking gives the high nibble as 0 to 15 even for negative bytes. For
		    // 0xC3, forDigit returns 'c', which caseDiff turns into 'C'.
		    char ch = Character.forDigit((ba[j] >> 4) & 0xF, 16);
		    // converting to use uppercase letter as part of
		    // the hex value if ch is a letter.
		    if (Character.isLetter(ch)) {
			ch -= caseDiff;
		    }
		    out.append(ch);
		    ch = Character.forDigit(ba[j] & 0xF, 16);
		    if (Character.isLetter(ch)) {
			ch -= caseDiff;
		    }
		    out.append(ch);
		}
		charArrayWriter.reset();
		needToChange = true;
            }
        }

	// When no character needed changing, the same instance s is returned instead of a copy.
	return (needToChange? out.toString() : s);
    }

    private final static int caseDiff = ('a' - 'A');
}
