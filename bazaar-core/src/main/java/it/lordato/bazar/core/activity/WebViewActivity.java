/*
 * Full-screen WebView that loads the bundled tutorial or credits page from app assets, picked by
 * the pageToOpen extra; the tutorial language follows the device locale. Page scripts can call a
 * JavaScriptInterface exposed as "Android". Back, from the title bar or the device, returns to
 * MainActivity and clears the first-run flag when the callingActivity extra is "MainActivity", and
 * returns to SettingsActivity otherwise.
 */
package it.lordato.bazar.core.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.lordato.bazar.core.R;
import it.lordato.bazar.core.util.JavaScriptInterface;

import java.util.Locale;
import java.util.logging.Logger;

public class WebViewActivity extends TrackedActivity 
{
    private static final Logger logger = Logger.getLogger(WebViewActivity.class.getName());
    
    private static final String CREDITS_PAGE = "file:///android_asset/www/credits/index.html";
    private static final String TUTORIAL_PAGE_EN = "file:///android_asset/www/howto/en/index.html";
    private static final String TUTORIAL_PAGE_IT = "file:///android_asset/www/howto/it/index.html";
    private static final String TUTORIAL_PAGE_ES = "file:///android_asset/www/howto/es/index.html";
    /**
     * Set from the extras in onCreate; it stays null when no such extra is given, and back then
     * goes to SettingsActivity.
     */
    String callingActivity = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        String pageToOpen = null;
        
        Bundle extra = getIntent().getExtras();
        // pageToOpen is dereferenced below, so every intent starting this screen must carry it.
        if (extra != null)
        {
            pageToOpen = extra.getString("pageToOpen");
            callingActivity = extra.getString("callingActivity");
        }
        
        setContentView(R.layout.webview);
        WebView webView = (WebView) findViewById(R.id.webview);
        
        WebSettings webSettings = webView.getSettings();
        // JavaScript and DOM storage are turned on for the bundled pages, and the interface object
        // is reachable from their scripts as window.Android.
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JavaScriptInterface(this), "Android");
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        
        if (pageToOpen.equals("tutorial"))
        {
            Locale locale = Locale.getDefault();
            // Locale strings are matched exactly: "it" or "it_IT" gets Italian, "es", "es_ES" or
            // "es_AR" gets Spanish, and any other locale, such as "it_CH" or "es_MX", gets
            // English.
            if (locale.toString().equals("it") || locale.toString().equals("it_IT"))
            {
                webView.loadUrl(TUTORIAL_PAGE_IT);
            }
            else if (locale.toString().equals("es") || locale.toString().equals("es_ES") || locale.toString().equals("es_AR"))
            {
                webView.loadUrl(TUTORIAL_PAGE_ES);
            }
            else 
            {
                webView.loadUrl(TUTORIAL_PAGE_EN);
            }
        }
        else if (pageToOpen.equals("credits"))
        {
            webView.loadUrl(CREDITS_PAGE);
        }
        
        RelativeLayout titleBarBackContainer = (RelativeLayout) findViewById(R.id.titleBarBackContainer);
        titleBarBackContainer.isClickable();
        // When opened from MainActivity, the title-bar control shows a close icon and a close
        // label instead of back.
        if (callingActivity != null && callingActivity.equals("MainActivity"))
        {
            ImageView backImage = (ImageView)findViewById(R.id.titleBarBackImage);
            backImage.setImageResource(R.drawable.action_close_light);
            
            TextView backText = ((TextView)findViewById(R.id.titleBarBackText));
            backText.setText(R.string.titlebar_closetext);
        }
        
        titleBarBackContainer.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View arg0)
            {
                onBackPressed();
            }
        });
    }
    
    public void onBackPressed()
    {
        ImageView backImage = (ImageView)findViewById(R.id.titleBarBackImage);
        backImage.setImageResource(R.drawable.navigation_previous_dark);
        
        TextView backText = ((TextView)findViewById(R.id.titleBarBackText));
        backText.setTextColor(getResources().getColor(R.color.icons_grey));
        
        Intent i = null;
        
        // if opened from MainActivity, return there and clear the first-run flag
        if (callingActivity != null && callingActivity.equals("MainActivity"))
        {
            i = new Intent(this, MainActivity.class);
            Bundle bundle = new Bundle();
            // Unlike SettingsActivity's back, which passes INIT_ACTIVITY false, this path passes
            // true.
            bundle.putBoolean("INIT_ACTIVITY", true);
            i.putExtras(bundle);
            SharedPreferences settings = getSharedPreferences("BAZAAR_SHAREDPREFS", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("BAZAAR_SHAREDPREFS_FIRSTRUN", false);
            editor.commit();
        }
        else 
        {
            i = new Intent(this, SettingsActivity.class);
        }
        
        // NO_HISTORY keeps the next screen off the back stack once the user leaves it.
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        finish();
        startActivity(i);
        // This slide runs opposite to the one SettingsActivity uses when opening this screen.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
