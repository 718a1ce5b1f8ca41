/*
 * Shows the app's common dialog with a message and one or two buttons, and keeps it in sDialog so
 * any caller can close it with dismiss(). Opening a new dialog closes the old one first, so at
 * most one is held. show builds on this to offer the pricing page to an expired account, and
 * getReadableHexValue formats bytes for logs.
 */
package com.zenvetia.worldcam.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zenvetia.worldcam.R;
import com.zenvetia.worldcam.activity.Global;
import com.zenvetia.worldcam.activity.SampleWebViewActivity;
import com.zenvetia.worldcam.def.IntentDef;

public class CommonUtility {
    /** The one dialog on screen; the button listeners close it through dismiss(). */
    private static Dialog sDialog;

    /** Two-button dialog; the listeners call dismiss() themselves. */
    public static void showAlertDialog(Context context, String message, String firstText,
                                       String secondText, View.OnClickListener first,
                                       View.OnClickListener second) {
        dismiss();
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_common);
        // Back presses and outside taps don't close it, so a button whose listener doesn't call
        // dismiss() leaves the dialog up.
        dialog.setCancelable(false);
        ((TextView) dialog.findViewById(R.id.tv_dialog_message)).setText(message);
        Button firstButton = dialog.findViewById(R.id.bt_dialog_first);
        firstButton.setText(firstText);
        firstButton.setOnClickListener(first);
        Button secondButton = dialog.findViewById(R.id.bt_dialog_second);
        // A null secondText hides the second button and ignores second; the one-button overload
        // relies on this.
        if (secondText == null) {
            secondButton.setVisibility(View.GONE);
        } else {
            secondButton.setText(secondText);
            secondButton.setOnClickListener(second);
        }
        sDialog = dialog;
        dialog.show();
    }

    /** One-button dialog. */
    public static void showAlertDialog(Context context, String message, String buttonText,
                                       View.OnClickListener listener) {
        showAlertDialog(context, message, buttonText, null, listener, null);
    }

    public static void dismiss() {
        if (sDialog != null && sDialog.isShowing()) {
            sDialog.dismiss();
        }
        // Cleared even when the dialog was already closed, so a later dismiss() does nothing.
        sDialog = null;
    }

    /**
     * Tells the user the account has expired and offers the pricing page, opened as from
     * UserInfoActivity's subscribe button. token is the stored "Bearer ..." token.
     */
    public static void show(final Activity activity, final String token) {
        showAlertDialog(activity, activity.getString(R.string.Com_account_expired),
                activity.getString(R.string.Com_subscribe), activity.getString(R.string.Com_cancel),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                        // When offline, the tap only closes the dialog.
                        if (NetworkUtil.isConnected(activity)) {
                            Global.Payment = true;
                            // substring(7) drops the 7 characters of "Bearer ", so "Bearer abc"
                            // becomes jwt_token=abc. A token shorter than 7 characters throws
                            // here.
                            Global.WebViewURL = Global.baseUrl + activity.getString(R.string.lang_code)
                                    + "/MobilePricing?jwt_token=" + token.substring(7);
                            Global.ShowExit = true;
                            activity.startActivityForResult(
                                    new Intent(activity, SampleWebViewActivity.class), IntentDef.PAYPAL);
                        }
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                    }
                });
    }

    /** Hex dump for logging: "01 A2 FF"; "" for null. */
    public static String getReadableHexValue(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            // %02X on a byte prints its unsigned value in two digits, so -1 gives FF and 1 gives
            // 01. For example, {1, -94, -1} gives "01 A2 FF", and an empty array gives "".
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
