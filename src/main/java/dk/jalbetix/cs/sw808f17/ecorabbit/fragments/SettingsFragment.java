/*
 * Shows and updates the user's car: plate, make, model, fuel type and mileage. Saved values are
 * read from the "MyPrefsFile" preferences when the view is built. The change button opens
 * LicensePlateDialogFragment, whose callback passes the entered plate to getCarInfo. That method
 * looks the plate up under the api_host resource's /cars path, saves the returned fields and
 * redraws them through carInfo, while onDismiss rebuilds the whole view by detaching and
 * reattaching the fragment.
 */
package dk.jalbetix.cs.sw808f17.ecorabbit.fragments;

import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import dk.jalbetix.cs.sw808f17.ecorabbit.ApiClient;
import dk.jalbetix.cs.sw808f17.ecorabbit.LicensePlateDialogFragment;
import dk.jalbetix.cs.sw808f17.ecorabbit.R;

import java.net.HttpURLConnection;
import java.util.Locale;

import org.json.JSONObject;

import rx.functions.Action1;

/**
 * Class responsible for displaying settings
 */

public class SettingsFragment extends Fragment implements DialogInterface.OnDismissListener {

    private static int MY_REQUEST_CODE = 13337;
    private SharedPreferences prefs;
    private String license, make, model, fuel;
    /**
     * SharedPreferences has no double type, so mileage is stored as the long that holds its bits.
     */
    private double mileage;
    private TextView licencePlateTextView;
    private View rootView;
    /**
     * Spinner shown while getCarInfo waits for the server; a new one is built each time
     * onCreateView runs.
     */
    private ProgressDialog dialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Using progress dialog for car info retrieval
        this.dialog = new ProgressDialog(getContext());
        this.dialog.setIndeterminate(true);
        this.dialog.setMessage(getString(R.string.progress_dialog_fetching_licenceplate));
        this.dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        final Button licenseLayoutButton = rootView.findViewById(R.id.settings_licence_change);

        final FragmentManager fm = getActivity().getFragmentManager();
        // This local shares its name with the progress-dialog field: inside onCreateView it means
        // the plate dialog, while getCarInfo's callbacks use the field.
        final LicensePlateDialogFragment dialog = new LicensePlateDialogFragment();
        dialog.callback = new Action1<String>() {
            @Override
            public void call(String s) {
                getCarInfo(s);
            }
        };
        licenseLayoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.show(fm, "LICENSE_PLATE_FRAGMENT");
            }
        });

        licencePlateTextView = rootView.findViewById(R.id.settings_license_plate);

        prefs = getContext().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        license = prefs.getString("license", null);
        // A plate is saved only together with make, model, fuel and mileage in getCarInfo, so its
        // presence means the other fields can be read too.
        if (license != null) {
            carInfo(rootView);
        } else {
            licencePlateTextView.setText(R.string.settings_no_enter_plate);
        }

        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        //refresh fragment
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Detaching and attaching in one transaction destroys and rebuilds the view, so
        // onCreateView runs again and rereads the preferences.
        ft.detach(this).attach(this).commitAllowingStateLoss();
    }

    private void carInfo(View v) {
        make = prefs.getString("make",null);
        model = prefs.getString("model",null);
        fuel = prefs.getString("fuel",null);
        // Turns the saved bits back into a double; the given default applies only when no mileage
        // was saved.
        mileage = Double.longBitsToDouble(prefs.getLong(
                "mileage",
                Double.doubleToLongBits(1.6843245E7)
        ));
        license = prefs.getString("license",null);

        // Set values to TextViews
        licencePlateTextView.setText(license.toUpperCase());
        TextView tvMake = v.findViewById(R.id.settings_make_text);
        TextView tvModel = v.findViewById(R.id.settings_model_text);
        TextView tvFuel = v.findViewById(R.id.settings_fuel_text);
        TextView tvMileage = v.findViewById(R.id.settings_mileage_text);

        tvMake.setText(make);
        tvModel.setText(model);
        tvFuel.setText(fuel);
        // Example: a mileage of 18.5 shows as "18.50 km/l".
        tvMileage.setText(String.format(Locale.getDefault(), "%.02f km/l", mileage));
    }

    private void getCarInfo(final String license) {
        this.dialog.show();
        new ApiClient(new ApiClient.ApiCallback() {
            @Override
            public void success(String result) {
                // Dismissed before parsing, so the dialog also closes when the response cannot be
                // parsed.
                dialog.dismiss();
                try {
                    JSONObject obj = new JSONObject(result);

                    mileage = obj.getDouble("mileage");
                    fuel = obj.getString("fuel");
                    model = obj.getString("model");
                    make = obj.getString("make");

                    SharedPreferences.Editor editor = getContext().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).edit();

                    // saves license plate, mileage, fuel, model, make to SharedPreferences
                    // so user dont have to register the information next usage.
                    editor.putString("license", license);
                    editor.putString("make", make);
                    editor.putString("model", model);
                    editor.putString("fuel", fuel);
                    // Stored as raw bits, which longBitsToDouble in carInfo turns back into the
                    // same value.
                    editor.putLong("mileage", Double.doubleToRawLongBits(mileage));

                    editor.apply();

                    // Redraws the text views from the values just saved.
                    carInfo(rootView);
                } catch (Throwable e) {
                    // Any error while parsing or saving is only logged with the raw response; the
                    // user sees no message.
                    Log.e("Settings", "Could not parse malformed JSON: \"" + result + "\"");
                }
            }

            @Override
            public void fail(int status) {
                dialog.dismiss();
                switch (status) {
                    // A 404 means the server has no car for this plate, so a specific message
                    // replaces the generic one with the status code.
                    case HttpURLConnection.HTTP_NOT_FOUND:
                        Toast.makeText(SettingsFragment.this.getContext(), getString(R.string.error_licence_plate_not_found), Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        Toast.makeText(SettingsFragment.this.getContext(), String.format(Locale.getDefault(), getString(R.string.error_failed_to_connect), status),
                                Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }).execute(getString(R.string.api_host) + "/cars/" + license, "GET");
    }
}
