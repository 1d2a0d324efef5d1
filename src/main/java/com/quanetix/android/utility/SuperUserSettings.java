/*
 * Shows a settings dialog that displays the stored creator, partner and inventory ids, login
 * method, sign-in bypass, phone mode and base URL, and lets the user change the last four. Both
 * save buttons write the choices through saveSettings, one of them after deleting the app's data
 * and app directories, and both notify the caller's Handler. saveSettings sets a static flag, and
 * the dialog's dismiss listener reads it to decide whether to finish the activity with a reset
 * result and relaunch the app. Each call to showSuperuserOptionsDialog clears the flag. Spinner
 * positions are indexes into LOGIN_METHOD_FLAGS.
 */
package com.quanetix.android.utility;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;

import java.io.File;

public class SuperUserSettings
{
    public static final String SUPER_USER_TRIGGER = "sudo bash";
    /**
     * One flag is shared by every dialog this class shows: it is reset when a dialog opens, set by
     * saveSettings and read on dismiss.
     */
    private static boolean saveButtonPressed;
    /**
     * The order matters, because spinner positions are indexes into this array both when
     * preselecting the stored flag and when saving.
     */
    private static final String[] LOGIN_METHOD_FLAGS = {"up", "reg", "rego", "pre", "ck"};
    private static final String[] APP_TARGET_NAMES = {
            "-", "5MCC (amzn)", "5MCC", "ACMMobile", "Bates", "Bates (pre)", "CCDM", "DDG (amzn)", "DDG",
            "Diagnosaurus", "Diagnosaurus (amzn)", "EmergencyCentral", "EmergencyCentral (amzn)",
            "EvidenceCentral", "EvidenceCentral (amzn)", "Ferri", "GYNOB", "HarrisonsManual",
            "HarrisonsManual (amzn)", "JohnsHopkinsABX", "JohnsHopkinsABX (amzn)", "JohnsHopkinsDiabetes (amzn)",
            "JohnsHopkinsDiabetes", "JohnsHopkinsHIV", "JohnsHopkinsHIV (amzn)", "JohnsHopkinsPOCIT (amzn)",
            "JohnsHopkinsPOCIT", "Lavoisier", "Medl", "MGHPsych", "MGHPsych (amzn)",
            "MedicineCentral (amzn)", "MedicineCentral", "MedicinesUK (amzn)", "MedicinesUK", "MerckManual",
            "MerckManual (amzn)", "NursingCentral (amzn)", "NursingCentral", "NursingDrugHandbook", "NursingDrugHandbook (pre)",
            "OutdoorMed", "PediatricsCentral", "PediatricsCentral (amzn)", "ReliefCentral", "ReliefCentral (amzn)",
            "Tabers (amzn)", "Tabers", "Tabers (pre)", "TaylorSkills", "TaylorSkills (amzn)", "WashMan (amzn)",
            "WashMan", "uCentral (amzn)", "uCentral"
    };

    public static void showSuperuserOptionsDialog(final UBActivity activity, final Handler saveButtonHandler)
    {
        // Cleared so that a save in an earlier dialog does not cause a restart when this one is
        // dismissed.
        saveButtonPressed = false;
        final PropsLoader props = PropsLoader.getProperties(activity);
        final Dialog dialog = new Dialog(activity);
        final RelativeLayout rl = (RelativeLayout) activity.getLayoutInflater().inflate(
                R.layout.superuser_options_view_rl, null);

        String crId = PropsLoader.getCreatorId(activity);
        String partnerId = UBActivity.getPartnerId(activity);
        String inventoryId = UBActivity.getInventoryId(activity);
        boolean bypassCentralSignIn = UBActivity.getBypassCentralSignIn(activity);
        boolean forcePhoneMode = UBActivity.getForcePhoneMode(activity);
        String baseUrl = props.getBaseUrl(activity);

        // The top labels are a read-only summary of the stored values. The editable widgets
        // further down are filled with the same values.
        TextView creatorIdTv = (TextView) rl.findViewById(R.id.creator_id_tv);
        creatorIdTv.setText(crId);
        TextView partnerIdTv = (TextView) rl.findViewById(R.id.partner_id_tv);
        partnerIdTv.setText(partnerId);
        TextView inventoryIdTv = (TextView) rl.findViewById(R.id.inventory_id_tv);
        inventoryIdTv.setText(inventoryId);
        TextView loginMethodTv = (TextView) rl.findViewById(R.id.login_method_tv);
        loginMethodTv.setText(
                getLoginMethodDescription(activity, UBActivity.getLoginMethodFlag(activity)));

        TextView bypassCentralSignInTv = (TextView) rl.findViewById(R.id.bypass_central_sign_in_tv);
        bypassCentralSignInTv.setText(bypassCentralSignIn ? "true" : "false");

        TextView forcePhoneModeTv = (TextView) rl.findViewById(R.id.force_phone_mode_tv);
        forcePhoneModeTv.setText(forcePhoneMode ? "true" : "false");

        TextView baseUrlTv = (TextView) rl.findViewById(R.id.base_url_tv);
        baseUrlTv.setText(baseUrl);

        Spinner loginMethodSp = (Spinner) rl.findViewById(R.id.login_method_sp);
        // Builds one spinner row per entry in LOGIN_METHOD_FLAGS, labels each row with that flag's
        // description and uses the position as the id.
        loginMethodSp.setAdapter(new BaseAdapter()
        {
            @Override
            public int getCount() {
                return LOGIN_METHOD_FLAGS.length;
            }

            @Override
            public Object getItem(int i) {
                return getLoginMethodDescription(activity, LOGIN_METHOD_FLAGS[i]);
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup)
            {
                // Reuses a recycled row when one is passed in, and inflates a new TextView only
                // when view is null.
                if (view == null) {
                    view = (TextView) activity.getLayoutInflater().inflate(R.layout.prof_list_item, null);
                }
                ((TextView) view).setText((String) getItem(i));
                return view;
            }
        });
        // Preselects the position of the stored flag. An unknown flag selects the last entry.
        loginMethodSp.setSelection(getLoginMethodFlagNum(activity));

        ((CheckBox) rl.findViewById(R.id.bypass_central_signin_cb)).setChecked(bypassCentralSignIn);
        ((CheckBox) rl.findViewById(R.id.force_phone_mode_cb)).setChecked(forcePhoneMode);
        ((EditText) rl.findViewById(R.id.base_url_et)).setText(baseUrl);

        // The three URL buttons only fill the edit text; nothing is stored until a save button is
        // pressed.
        Button restoreDefaultUrlButton = (Button) rl.findViewById(R.id.restore_default_url_b);
        restoreDefaultUrlButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                String baseUrl = "https://www.docs-host.example/";
                EditText et = (EditText) rl.findViewById(R.id.base_url_et);
                et.setText(baseUrl);
            }
        });

        Button cv1UrlButton = (Button) rl.findViewById(R.id.cv1_url_b);
        cv1UrlButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                String baseUrl = activity.getString(R.string.cv1_url);
                EditText et = (EditText) rl.findViewById(R.id.base_url_et);
                et.setText(baseUrl);
            }
        });

        Button url90Button = (Button) rl.findViewById(R.id.url_90_b);
        url90Button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Builds the port-90 variant of the default URL by inserting :90 right after the
                // host's domain suffix.
                String baseUrlColon90 = "https://www.docs-host.example/".replace(".example", ".example:90");
                EditText et = (EditText) rl.findViewById(R.id.base_url_et);
                et.setText(baseUrlColon90);
            }
        });

        Button saveButton = (Button) rl.findViewById(R.id.save_b);
        saveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Deletes the data and app directories before saving, so the app restarts without
                // stored content. The keep-data button below skips this step.
                UBActivity.deleteDir(new File(UBActivity.getDataDir(activity)));
                UBActivity.deleteDir(new File(UBActivity.getAppDir(activity)));
                saveSettings(activity, rl);
                // Tells the caller that a save happened, with message what set to 0.
                saveButtonHandler.sendEmptyMessage(0);
            }
        });
        Button saveKeepDataButton = (Button) rl.findViewById(R.id.save_keep_data_b);
        saveKeepDataButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                saveSettings(activity, rl);
                saveButtonHandler.sendEmptyMessage(0);
            }
        });
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(rl);
        // Touching outside the dialog dismisses it, which also runs the dismiss listener below.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                // Runs only after a save. It returns result code 1 with the reset_app extra,
                // finishes this activity, then starts the package's launch activity so the app
                // starts fresh with the new settings.
                if (saveButtonPressed)
                {
                    Intent i = new Intent();
                    i.putExtra(
                            UBActivity.IntentExtraField.reset_app.name(),
                            UBActivity.IntentExtraField.reset_app.name());
                    activity.setResult(1, i);
                    activity.finish();
                    Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(
                            activity.getPackageName());
                    activity.startActivity(launchIntent);
                }
            }
        });
        dialog.show();
    }

    private static String getLoginMethodDescription(Context c, String flag)
    {
        // Any flag other than up, reg, rego and pre, including an unknown one, is described as
        // Customer Key.
        return flag.equals("up") ? "Username/Password" :
                flag.equals("reg") ? "Registration" :
                        flag.equals("rego") ? "Optional Registration" :
                                flag.equals("pre") ? "Preview" :
                                        "Customer Key";
    }
    /**
     * Searches linearly for the stored flag. With no match the loop ends with i equal to 5 and the
     * method returns 4, the ck entry, which matches the Customer Key fallback in
     * getLoginMethodDescription.
     */
    private static int getLoginMethodFlagNum(Context c)
    {
        String lm = UBActivity.getLoginMethodFlag(c);
        int i = 0;
        for (String s : LOGIN_METHOD_FLAGS)
        {
            if (s.equals(lm))
                return i;
            else
                i++;
        }
        return i - 1 > -1 ? i - 1: 0;
    }
    /**
     * Stores the spinner, checkbox and base URL values through props and UBActivity, then
     * refreshes the read-only summary and sets the restart flag.
     */
    private static void saveSettings(Activity activity, RelativeLayout rl)
    {
        Spinner loginMethodSp = (Spinner) rl.findViewById(R.id.login_method_sp);
        int newLMNum = loginMethodSp.getSelectedItemPosition();
        CheckBox bypassCb = (CheckBox) rl.findViewById(R.id.bypass_central_signin_cb);
        boolean bypass = bypassCb.isChecked();
        CheckBox forcePhoneCb = (CheckBox) rl.findViewById(R.id.force_phone_mode_cb);
        boolean forcePhone = forcePhoneCb.isChecked();
        EditText et = (EditText) rl.findViewById(R.id.base_url_et);
        String newBaseUrl = et.getText().toString();
        PropsLoader props = PropsLoader.getProperties(activity);
        // Maps the spinner position back to a flag string: position 2 saves rego.
        props.setProperty(PropsLoader.Property.login_method, LOGIN_METHOD_FLAGS[newLMNum]);
        UBActivity.setBypassCentralSignIn(activity, bypass);
        UBActivity.setForcePhoneMode(activity, forcePhone);
        props.setBaseUrl(activity, newBaseUrl);
        // Called after both props setters, so the login method and base URL go into the same save.
        props.save(activity);

        TextView loginMethodTv = (TextView) rl.findViewById(R.id.login_method_tv);
        loginMethodTv.setText(getLoginMethodDescription(activity, LOGIN_METHOD_FLAGS[newLMNum]));
        TextView baseUrlTv = (TextView) rl.findViewById(R.id.base_url_tv);
        // Read back from props rather than from the edit text, so the summary shows the value that
        // was stored.
        newBaseUrl = props.getBaseUrl(activity);
        baseUrlTv.setText(newBaseUrl);
        saveButtonPressed = true;
    }
}
