/*
 * Shows the app name and installed version in a cancelable dialog styled by MyAboutDialog, filling
 * both labels once in the constructor.
 */
package com.sellenor.afriquelive.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.sellenor.camnews.R;

/**
 * Dialog about the app: its name and installed version.
 */
public class AboutDialog extends Dialog {

    public AboutDialog(Context context) {
        super(context, R.style.MyAboutDialog);
        // Must come before the findViewById calls below, which would otherwise find no labels to
        // fill.
        setContentView(R.layout.about_dialog);
        setCancelable(true);

        // Left empty when the package lookup throws, so the label still shows, with a blank
        // version.
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        ((TextView) findViewById(R.id.name)).setText(context.getString(R.string.app_name));
        ((TextView) findViewById(R.id.aboutVersion)).setText(context.getString(R.string.about_version, version));
    }
}
