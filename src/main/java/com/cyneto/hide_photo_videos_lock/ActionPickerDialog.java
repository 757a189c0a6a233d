/*
 * Builds the dialog from three string resources whose order fixes the index that is passed on. The
 * hosting activity must implement ActionPickerListener and an arguments bundle must be set;
 * otherwise the cast or the getInt call fails.
 */
package com.cyneto.hide_photo_videos_lock;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Single-choice list of the face-down actions (0 home, 1 another app, 2 a website); the argument
 * "position" is checked. A choice is handed to the activity's onActionSelected.
 */
public class ActionPickerDialog extends DialogFragment {

    public interface ActionPickerListener {
        void onActionSelected(int which);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        CharSequence[] items = {getString(R.string.action_close_app), getString(R.string.action_another_app),
                getString(R.string.action_website)};
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.face_down_action)
                .setSingleChoiceItems(items, getArguments().getInt("position", 0), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((ActionPickerListener) getActivity()).onActionSelected(which);
                        // Closing on the first tap makes the list work as a picker with no confirm
                        // button.
                        dismiss();
                    }
                })
                .create();
    }
}
