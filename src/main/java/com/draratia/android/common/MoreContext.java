package com.draratia.android.common;

import android.app.Activity;
import android.content.Context;

/**
 * Host-side access that MoreHelper needs: the screen, the option list and its marks, the list
 * artwork and the app's identity.
 */
public interface MoreContext {
  Context getContext();

  Activity getActivity();

  AppContext getAppContext();

  Class<?> getmRecommendListActivityClass();

  int getListHeadBackground();

  int getListCenterBackground();

  int getListEndBackground();

  int getListArrowBackground();

  /**
   * Labels of the option list; the feedback and update indexes below point into this array.
   */
  String[] getListEntries();

  int getFeedbackEntryIndex();

  boolean hasFeedbackNotify();

  int getUpdateEntryIndex();

  /**
   * Takes its own Context rather than using getContext().
   */
  boolean getNeedUpdated(Context context);

  /**
   * Called when the more-apps list has been shown.
   */
  void notifyMainActivity();

  String getPackage();
}
