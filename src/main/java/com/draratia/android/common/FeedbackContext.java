/*
 * Callbacks a feedback screen gives FeedbackHelper: saved contact details, call number and
 * extension, the host activity and the submit control's state.
 */
package com.draratia.android.common;

import android.app.Activity;

public interface FeedbackContext {
  boolean getHasContactInfo();

  String getContactInfo();

  String getCallingExtention();

  void setContactInfo(String contact);

  void setHasContactInfo(boolean hasContact);

  String getCallingString();

  String getCallingNumber();

  AppContext getAppContext();

  Activity getActivity();

  void setSubmitEnabled(boolean enabled);
}
