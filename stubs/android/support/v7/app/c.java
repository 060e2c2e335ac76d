// Stand-in for the support library's alert dialog android.support.v7.app.c (ProGuard-renamed in
// this app) and its builder c.a, written here on the framework android.app.AlertDialog.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {

    c(Context context) {
        super(context);
    }

    /**
     * What the builder collects: the Context in a, the title in f.
     */
    public static class AlertParams {
        public Context a;
        public CharSequence f;
        View view;
        CharSequence message;
        DialogInterface.OnClickListener positiveListener;
        DialogInterface.OnClickListener negativeListener;
        DialogInterface.OnCancelListener cancelListener;
    }

    /**
     * The builder.
     */
    public static class a {
        public final AlertParams a = new AlertParams();

        public a(Context context) {
            a.a = context;
        }

        /**
         * The content view.
         */
        public a a(View view) {
            a.view = view;
            return this;
        }

        /**
         * The message.
         */
        public a b(CharSequence message) {
            a.message = message;
            return this;
        }

        /**
         * An OK button; the listener gets which == DialogInterface.BUTTON_POSITIVE (-1).
         */
        public a a(DialogInterface.OnClickListener listener) {
            a.positiveListener = listener;
            return this;
        }

        /**
         * A Cancel button; the listener gets which == DialogInterface.BUTTON_NEGATIVE (-2).
         */
        public a b(DialogInterface.OnClickListener listener) {
            a.negativeListener = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            a.cancelListener = listener;
            return this;
        }

        /**
         * Creates the dialog; show() displays it.
         */
        public c a() {
            c dialog = new c(a.a);
            if (a.f != null) {
                dialog.setTitle(a.f);
            }
            if (a.message != null) {
                dialog.setMessage(a.message);
            }
            if (a.view != null) {
                dialog.setView(a.view);
            }
            if (a.positiveListener != null) {
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, a.a.getText(android.R.string.ok), a.positiveListener);
            }
            if (a.negativeListener != null) {
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, a.a.getText(android.R.string.cancel), a.negativeListener);
            }
            dialog.setOnCancelListener(a.cancelListener);
            return dialog;
        }
    }
}
