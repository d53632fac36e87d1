/*
 * A checked exception that holds only a serialization version id.
 */
package org.solratec.quran;

public class writeImageFailedException extends Exception  {
	private static final long serialVersionUID = 6629563758915894017L;
}
