/*
 * Shows a titled list dialog whose chosen item opens the given URL in WebViewActivity, passed
 * under the extra key weburl.
 */
package com.draratia.android.news;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.draratia.android.news.activity.WebViewActivity;

public class Detail {
    public static void showListDlg(final int resource, final int title, final String url, final Context context) {
        AlertDialog.Builder listDlg = new AlertDialog.Builder(context);
        listDlg.setTitle(title);
        listDlg.setItems(resource, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                String tmpUrl = "";
                // Item 0 puts the URL behind a fixed gateway prefix, item 1 opens it as is; any
                // other index still starts the activity, with an empty URL.
                switch (which) {
                case 0:
                    tmpUrl = "http://gate.baidu.com/tc?src=" + url;
                    break;
                case 1:
                    tmpUrl = url;
                    break;
                default:
                    break;
                }
                Bundle b = new Bundle();
                b.putString("weburl", tmpUrl);
                Intent webIntent = new Intent(context, WebViewActivity.class);
                webIntent.putExtras(b);
                context.startActivity(webIntent);
            }
        });
        // The cancel button has no listener, so it only closes the dialog.
        listDlg.setNegativeButton(R.string.cancel , null);
        listDlg.show();
    }

}
