/*
 * Holds one suggestion string and its count, which starts at 0.
 */
package com.draratia.android.common.autocomplete;

public class AutoCompleteItemData {
	public AutoCompleteItemData(){}
	public String suggestion;
	public int number = 0;
}
