package it.lordato.bazar.core.util;

import android.content.Context;
import android.widget.Toast;

import java.util.Locale;

public class JavaScriptInterface {
	Context mContext;

    /** Instantiate the interface and set the context */
    public JavaScriptInterface(Context c) {
        mContext = c;
    }

    /** Return locale information */
    public String getLocale() {
        // Formatted as language_COUNTRY, for example "it_IT".
        return Locale.getDefault().toString();
    }
    
    /** Show a toast from the web page */
    public void showToast(String toast) {
        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
    }

}
