// Stand-in for the BottomSheet library (every served version needs support-v4 classes that no
// registry serves): lists the menu resource's items; a tap calls the listener with the item's id.
package com.cocosw.bottomsheet;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.PopupMenu;

public class BottomSheet {

    public static class Builder {
        private final Context mContext;
        private Menu mMenu;
        private DialogInterface.OnClickListener mListener;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder sheet(int menuRes) {
            mMenu = new PopupMenu(mContext, new View(mContext)).getMenu();
            new MenuInflater(mContext).inflate(menuRes, mMenu);
            return this;
        }

        public Builder listener(DialogInterface.OnClickListener listener) {
            mListener = listener;
            return this;
        }

        /**
         * Shows a plain AlertDialog list and returns it, where the library returns its own
         * BottomSheet dialog; the listener still gets item ids, not positions.
         */
        public AlertDialog show() {
            CharSequence[] titles = new CharSequence[mMenu.size()];
            for (int i = 0; i < titles.length; i++) {
                titles[i] = mMenu.getItem(i).getTitle();
            }
            return new AlertDialog.Builder(mContext).setItems(titles, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mListener.onClick(dialog, mMenu.getItem(which).getItemId());
                }
            }).show();
        }
    }
}
