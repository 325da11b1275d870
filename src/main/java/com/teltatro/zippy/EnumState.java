/*
 * Steps of the chat dialogue that collects the unzip settings.
 */
package com.teltatro.zippy;

public enum EnumState {
	
	INPUT,
	OUTPUT,
	DELETEZIP,
	
}
