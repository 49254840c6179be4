package com.draratia.android.news.data;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.draratia.android.news.News;
import com.draratia.android.news.R;

/**
 * Shows two dialogs: a screen-brightness slider and a font-size picker. getInstance must be called
 * first because it stores the context and the listener in static fields that both dialogs read.
 * Every call replaces those fields, while the single instance is created only once. The context
 * must be an Activity for the brightness dialog, which changes only this window's brightness. The
 * last chosen level stays in mCurrentLight until getInstance is passed -1.
 */
public class DetailMenuSetting {
  
  public static DetailMenuSetting instance;
  private static FontSizeChangeListener mListener;
  private static Context mContext;
  /**
   * -1 means no level chosen yet, so the slider starts from the system brightness setting.
   */
  private static int mCurrentLight = -1;
  
  public static DetailMenuSetting getInstance(Context context, int currentLight, FontSizeChangeListener listener) {
    if (instance == null) {
      instance = new DetailMenuSetting();
    }
    
    mContext = context;
    
    if (currentLight == -1) {
      mCurrentLight = -1;
    }
    
    mListener = listener;
    return instance;
  }
  
  public void adjustLightDlg() {
    // Used as the starting level when the system brightness setting cannot be read.
    int tmpLight = 1;
    final WindowManager.LayoutParams lp =
      ((Activity)mContext).getWindow().getAttributes();

    try {
      tmpLight = android.provider.Settings.System.getInt(
        mContext.getContentResolver(),
        android.provider.Settings.System.SCREEN_BRIGHTNESS);
    } catch (Settings.SettingNotFoundException e) {

    }
    // A level chosen in an earlier dialog wins over the system value.
    if (mCurrentLight != -1) {
      tmpLight = mCurrentLight;
    }
    // A final copy that the cancel listener captures to restore the starting level.
    final int currentLight = tmpLight;
    
    AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
    LayoutInflater inflater = LayoutInflater.from(mContext);
    View view = inflater.inflate(R.layout.adjust_light_seebar, null);
    SeekBar seekBar = (SeekBar) view.findViewById(R.id.seek_bar);
    seekBar.setMax(255);

    seekBar.setProgress(currentLight);
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress,
        boolean fromUser) {
        // Clamped to at least 1 so the window never goes fully dark; progress 128 gives 128 / 255,
        // about 0.502.
        if (progress < 1) {
          progress = 1;
        }

        // Stored on every move, so the next dialog opens at this level.
        mCurrentLight = progress;

        lp.screenBrightness = (float) ((float) progress / 255.0);
        ((Activity)mContext).getWindow().setAttributes(lp);
      }

    });
    dialog.setView(view);
    dialog.setTitle(R.string.dialog_title_light_setting);
    // Confirm only closes the dialog, since each level was already applied while dragging.
    dialog.setPositiveButton(mContext.getString(R.string.confirm), null);
    dialog.setNegativeButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
              // Cancel restores the starting level both in mCurrentLight and on the window.
              mCurrentLight = currentLight;
              lp.screenBrightness = (float) ((float) currentLight / 255.0);
              ((Activity)mContext).getWindow().setAttributes(lp);
      }
            
    });
    
    dialog.show();
    
  }
  
  
  public void adjustFontSize() {
    // Takes the first character of the saved font size as a digit; "2" gives index 2, the checked
    // entry in R.array.font_size.
    int size = News.getFontSize(mContext).charAt(0) - '0';
    AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
    dialog.setTitle(R.string.string_content_font_size);
    dialog.setSingleChoiceItems(R.array.font_size, size, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Choosing an entry closes the dialog, saves the index and passes it to the listener
        // stored by getInstance.
        dialog.dismiss();
        News.saveFontSize(mContext, which);
        mListener.changeFontSize(which);
      }
    });
    
    dialog.setNegativeButton(mContext.getString(R.string.cancel), null);
    dialog.show();
  }
  
  public interface FontSizeChangeListener {
    public void changeFontSize(int index);
  }
}
