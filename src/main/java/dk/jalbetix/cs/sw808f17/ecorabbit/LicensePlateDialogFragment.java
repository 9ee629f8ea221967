/*
 * Asks for a license plate in a single text field. When OK is pressed, the text goes to the
 * callback the host set. Cancel closes the dialog without calling it.
 */
package dk.jalbetix.cs.sw808f17.ecorabbit;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import rx.functions.Action1;

/**
 * Asks for a license plate. Confirming hands the text to the callback.
 */
public class LicensePlateDialogFragment extends DialogFragment {
    public Action1<String> callback;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText plate = new EditText(getActivity());

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.settings_change_plate)
                .setView(plate)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is passed as typed, with no trimming or check, so an empty
                        // field gives an empty string.
                        callback.call(plate.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
