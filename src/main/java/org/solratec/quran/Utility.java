/*
 * Two static helpers: one joins two string arrays, one capitalizes the words of a text.
 */
package org.solratec.quran;

public class Utility {
	/**
	 * Returns the items of first followed by those of second.
	 */
	public static String[] concat(String[] first, String[] second) {
		// Either array being null throws a NullPointerException here.
		String[] result = new String[first.length + second.length];
		System.arraycopy(first, 0, result, 0, first.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	/**
	 * "abc def 12" becomes "Abc Def 12": the first letter of each word is made upper case.
	 */
	public static String uppercaseFirstLetters(String text) {
		StringBuilder sb = new StringBuilder(text);
		for (int i = 0; i < sb.length(); i++) {
			// Only a space ends a word, so "abc-def" becomes "Abc-def"; toUpperCase leaves digits
			// as they are.
			if (i == 0 || sb.charAt(i - 1) == ' ')
				sb.setCharAt(i, Character.toUpperCase(sb.charAt(i)));
		}
		return sb.toString();
	}
}
