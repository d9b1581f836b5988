/*
 * Builds the fragment's dialog: an indeterminate ProgressDialog with no progress value, marked not
 * cancelable on the dialog itself.
 */
package jp.bralevio.magicaltalk.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

/**
 * Indeterminate progress shown while a request runs; see APIRequest.useProgress.
 */
public class ProgressDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        return dialog;
    }
}
