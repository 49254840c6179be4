package com.draratia.android.news.data;

/**
 * Plain holder pairing a city name with its mPinyin string.
 */
public class CityItem {
  public String mName;
  public String mPinyin;
}
