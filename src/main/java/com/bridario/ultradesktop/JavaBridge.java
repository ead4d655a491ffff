/*
 * Exposes a log method that writes the given text to standard output.
 */
package com.bridario.ultradesktop;

public class JavaBridge{
	public void log(String text){
		System.out.println(text);
	}
}
