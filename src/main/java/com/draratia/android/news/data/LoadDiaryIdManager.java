package com.draratia.android.news.data;

import java.util.ArrayList;

/**
 * Keeps one shared list of ids through a lazily created instance. addId records an id and reports
 * whether it was new, and removeIdAll empties the list. Both lock the same object, so their
 * changes to the list do not interleave.
 */
public class LoadDiaryIdManager{
  
  private static LoadDiaryIdManager manager = null;
  private String mIdListLock = "";
  private ArrayList<Long> mIdList;
  
  public LoadDiaryIdManager() {
    mIdList = new ArrayList<Long>();
  }
  
  public static LoadDiaryIdManager getManager() {
    if (manager == null) {
      manager = new LoadDiaryIdManager();
    }
    
    return manager;
  }
  
  /**
   * Scans the whole list; a duplicate returns false without being added, so addId(7) twice gives
   * true, then false.
   */
  public boolean addId(long id) {
    synchronized (mIdListLock) {
      int size = mIdList.size();
      for (int i=0; i<size; i++) {
        long mId = mIdList.get(i);
        if (mId == id) {
          return false;
        }
      }
      
      mIdList.add(id);
    }
    
    return true;
  }
  
  public void removeIdAll() {
    synchronized (mIdListLock) {
      mIdList.clear();
    }
  }
}
