/*
 * Settings screen where the user links or unlinks a Facebook account and opens the tutorial,
 * credits and game-scores screens. On creation it restores the checkbox, the cached profile
 * picture, the stored name and the saved session token from the shared preferences file
 * BAZAAR_SHAREDPREFS. Checking the box runs the Facebook authorize flow and saves the token. A
 * worker thread then reads the profile into preferences and starts GetFacebookPictureTask, whose
 * bitmap drawPicture shows and writes to a private file. Unchecking logs out and clears the stored
 * token, name, gender and age; only a "true" reply marks the link off and restores the default
 * icon.
 */
package it.lordato.bazar.core.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import it.lordato.bazar.core.FelixService;
import it.lordato.bazar.core.R;
import it.lordato.bazar.core.comm.AppsReceiver;
import it.lordato.bazar.core.osgi.OsgiServiceUtil;
import it.lordato.bazar.core.util.BazaarConnectivityManager;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends TrackedActivity
{
    /**
     * Session object used by the login flow, the profile request and onActivityResult; it is built
     * in onCreate with APP_ID and wrapped by m_facebookRunner for logout.
     */
    private Facebook m_facebook;
    private AsyncFacebookRunner m_facebookRunner;
    /**
     * Holds this activity so the anonymous listeners can build toasts and run connectivity checks.
     */
    private Context context;
    /**
     * Label text put in front of the stored name in facebookUser; it is read from resources in
     * onCreate.
     */
    private String loggedAs;
    
    // facebook app id
    public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
    public static final String FACEBOOK_RUNNER = "facebookRunner";
    /**
     * Preference keys for the session token and its expiry; they are written after authorize and
     * read back in onCreate to restore the session.
     */
    public static final String ACCESS_TOKEN = "access_token";
    public static final String ACCESS_EXPIRES = "access_expires";
    
    /**
     * Preference keys for the profile fields written by the profile request; age is stored as an
     * int and set to -1 on logout.
     */
    public static final String FACEBOOK_AGE = "facebook_age";
    public static final String FACEBOOK_GENDER = "facebook_gender";
    public static final String FACEBOOK_USERNAME = "facebook_username";
    public static final String FACEBOOK_LOCATION = "facebook_location";
    
    private CheckBox m_facebookCeckbox;
    private SharedPreferences settings;
    private ImageView facebookImageView;
    private TextView facebookUser;
    private TextView settingsFacebookLabel;
    /**
     * Stream fields for the cached picture file: onCreate reads through fis, and drawPicture
     * writes through fos.
     */
    private FileInputStream fis;
    private FileOutputStream fos;
    /**
     * Name of the private app file that holds the last downloaded profile picture as PNG.
     */
    private static final String FACEBOOK_PICTURE_FILENAME = "facebook_picture";
    /**
     * The current access token is appended to this prefix to build the picture request passed to
     * GetFacebookPictureTask.
     */
    private static final String FACEBOOK_PICTURE_URL = "https://graph.facebook.com/me/picture?access_token=";
    private static final String FACEBOOK_USERNAME_URL = "https://graph.facebook.com/me?fields=name&access_token=";
    private static final Logger logger = Logger.getLogger(SettingsActivity.class.getName());
    
    /**
     * Parses the profile birthday as month/day/four-digit year; a birthday in another shape fails
     * to parse and leaves the age unstored.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or those calls find nothing.
        setContentView(R.layout.settings);
        
        RelativeLayout titleBarBackContainer = (RelativeLayout) findViewById(R.id.titleBarBackContainer);
        titleBarBackContainer.isClickable();
        titleBarBackContainer.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View arg0)
            {
                onBackPressed();
            }
        });


        context = this;
        
        // The session starts without a token; a saved token and expiry are restored further down,
        // after the views are set up.
        m_facebook = new Facebook(APP_ID);
        m_facebookRunner = new AsyncFacebookRunner(m_facebook);
        
        settingsFacebookLabel = (TextView) findViewById(R.id.settingsFacebookLabel);
        m_facebookCeckbox = (CheckBox) findViewById(R.id.facebookCheckbox);
        facebookImageView = (ImageView) findViewById(R.id.settingsFacebookIcon);
        facebookUser = (TextView) findViewById(R.id.settingsFacebookUser);
        // Concatenating with an empty string turns the CharSequence from getText into a String.
        loggedAs = getText(R.string.settings_activity_logged)+"";
        
        // WebViewActivity opens this same preferences file name, so both screens read and write
        // the same keys.
        settings = getSharedPreferences("BAZAAR_SHAREDPREFS", Context.MODE_PRIVATE);
        // The checkbox shows the last saved link state, which is false when it has never been set.
        boolean isFbActivated = settings.getBoolean("BAZAAR_SHAREDPREFS_FB_ACTIVATED", false);
        m_facebookCeckbox.setChecked(isFbActivated);
        
        try
        {
            // The cached picture is read only while the link is active. openFileInput throws
            // FileNotFoundException when no picture has been saved yet; the catch below only logs
            // it, so the views keep their layout defaults.
            if (isFbActivated)
            {
                //Picture
                fis = openFileInput(FACEBOOK_PICTURE_FILENAME);
                if (fis != null)
                {
                    // Pins the label to the top so the name line can sit under the picture; the
                    // else branch centres the label instead.
                    RelativeLayout.LayoutParams fbLabelParams = (RelativeLayout.LayoutParams) settingsFacebookLabel.getLayoutParams() ;
                    fbLabelParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    
                    Bitmap facebookBitmap = BitmapFactory.decodeStream(fis);
                    facebookImageView.setImageBitmap(facebookBitmap);
                    
                    // Username
                    String username = settings.getString(FACEBOOK_USERNAME, "");
                    facebookUser.setText(loggedAs + " " + username);
                    facebookUser.setVisibility(View.VISIBLE);
                }
                else 
                {
                    RelativeLayout.LayoutParams fbLabelParams = (RelativeLayout.LayoutParams) settingsFacebookLabel.getLayoutParams() ;
                    fbLabelParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    facebookImageView.setImageResource(R.drawable.facebook_icon);
                    facebookUser.setVisibility(View.GONE);
                }
                fis.close();
            }
            else 
            {
                facebookImageView.setImageResource(R.drawable.facebook_icon);
                facebookUser.setVisibility(View.GONE);
            }
        }
        catch (FileNotFoundException e)
        {
            logger.info(e.getMessage());
        }
        catch (IOException e)
        {
            logger.info(e.getMessage());
        }
        
        // A null token or a zero expiry means none was saved or logout cleared it, so the session
        // keeps its own defaults.
        String accessToken = settings.getString(ACCESS_TOKEN, null);
        long accessExpires = settings.getLong(ACCESS_EXPIRES, 0);

        if (accessToken != null) 
        {
            m_facebook.setAccessToken(accessToken);
        }
        if (accessExpires != 0) 
        {
            m_facebook.setAccessExpires(accessExpires);
        }
        
        RelativeLayout settingsTutorialContainer = (RelativeLayout) findViewById(R.id.settingsTutorialContainer);
        settingsTutorialContainer.isClickable();
        settingsTutorialContainer.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View arg0)
            {
                onShowTutorialPressed();
            }
        });
        
        RelativeLayout settingsCreditsContainer = (RelativeLayout) findViewById(R.id.settingsCreditsContainer);
        settingsCreditsContainer.isClickable();
        settingsCreditsContainer.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View arg0)
            {
                onShowCreditsPressed();
            }
        });
    }
    
    /**
     * Reads isChecked as the state the user asked for. Checked with no valid session starts login,
     * and unchecked with a valid session starts logout; any other combination does nothing. Every
     * failure path sets the box back to its state before the click.
     */
    public void onFacebookCheckboxClicked(View view)
    {
        if (m_facebookCeckbox.isChecked() == true && m_facebook.isSessionValid() == false)
        {
            // Opens the login flow asking for publish_stream. Its result comes back through
            // onActivityResult, which must forward it to authorizeCallback before this listener is
            // called.
            m_facebook.authorize(this, new String[] { "publish_stream" }, new Facebook.DialogListener()
            {
                @Override
                public void onComplete(Bundle values)
                {
                    // The token and expiry are written before the null check below, so this write
                    // happens even when login produced no token.
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString(ACCESS_TOKEN, m_facebook.getAccessToken());
                    editor.putLong(ACCESS_EXPIRES, m_facebook.getAccessExpires());
                    editor.commit();

                    // if the authorize succeeded (did not return error) and get the access token
                    if (m_facebook.getAccessToken() != null)
                    {
                        // set the checkbox status
                        editor.putBoolean("BAZAAR_SHAREDPREFS_FB_ACTIVATED", true);
                        editor.commit();
                        
                        // The profile is asked for off the UI thread, as a network request.
                        new Thread()
                        {
                            public void run()
                            {
                                try
                                {
                                    // Only "name" is required: a profile without gender, birthday or
                                    // location still has its name stored and its picture fetched.
                                    JSONObject response = new JSONObject(m_facebook.request("me"));

                                    // getString throws JSONException when name is missing, and
                                    // that skips everything stored below. optString gives an empty
                                    // string for a missing gender or birthday.
                                    String username = response.getString("name");
                                    String gender = response.optString("gender");
                                    // Age stays 0 in the log line and is stored only when the
                                    // birthday parses.
                                    int age = 0;
                                    String birthday = response.optString("birthday");
                                    if (birthday != null && !birthday.equals(""))
                                    {
                                        try
                                        {
                                            // A parse failure, or getAge's exception for a future
                                            // date, is swallowed by the empty catch, and
                                            // FACEBOOK_AGE keeps its earlier value.
                                            Date date = dateFormat.parse(birthday);
                                            age = getAge(date);
                                            editor.putInt(FACEBOOK_AGE, age);
                                        }
                                        catch (Exception e)
                                        {}
                                    }
                                    JSONObject location = response.optJSONObject("location");
                                    // A profile without a location object stores an empty city
                                    // name.
                                    String cityname = location == null ? "" : location.optString("name");
                                    logger.info("Username: " + username + " gender "+gender+" "+age+" "+cityname);
                                    
                                    // This editor was created on the UI thread in onComplete and
                                    // is committed again here, now holding the profile fields.
                                    editor.putString(FACEBOOK_USERNAME, username);
                                    editor.putString(FACEBOOK_GENDER, gender);
                                    editor.putString(FACEBOOK_LOCATION, cityname);
                                    editor.commit();
                                    // The picture is fetched on a background thread, started from the UI
                                    // thread. drawPicture runs on the UI thread when it arrives and also
                                    // writes the cache file.
                                    runOnUiThread(new Runnable()
                                    {
                                        public void run()
                                        {
                                            // An AsyncTask is created and executed on the UI
                                            // thread, which is why it is started inside
                                            // runOnUiThread and not on this worker thread.
                                            GetFacebookPictureTask facebookPictureTask = new GetFacebookPictureTask();
                                            facebookPictureTask.execute(new String[] { FACEBOOK_PICTURE_URL + m_facebook.getAccessToken() });
                                        }
                                    });
                                }
                                catch (MalformedURLException e)
                                {
                                    logger.info(e.getMessage());
                                }
                                catch (IOException e)
                                {
                                    logger.info(e.getMessage());
                                }
                                catch (JSONException e)
                                {
                                    logger.info(e.getMessage());
                                } 
                            }
                        }.start();
                    }
                    else 
                    {
                        // Login completed without a token, so the link is left off.
                        m_facebookCeckbox.setChecked(false);
                    }
                }

                @Override
                public void onFacebookError(FacebookError e)
                {
                    logger.info(e.getMessage());
                    m_facebookCeckbox.setChecked(false);
                }

                @Override
                public void onError(DialogError e)
                {
                    logger.info(e.getMessage());
                    m_facebookCeckbox.setChecked(false);
                    // A toast about the login problem appears only when the device is offline;
                    // other dialog errors only reset the box.
                    if (!BazaarConnectivityManager.isConnected(context))
                    {
                        Toast toast = Toast.makeText(context, context.getText(R.string.facebook_login), Toast.LENGTH_LONG);
                        toast.show();
                    }
                }

                @Override
                public void onCancel()
                {
                    m_facebookCeckbox.setChecked(false);
                }
            });
            logger.info("Facebook login");
        }
        else if (m_facebookCeckbox.isChecked() == false && m_facebook.isSessionValid() == true)
        {
            // The runner makes the logout call away from the UI thread and calls this listener
            // there, so every view change below is posted with runOnUiThread.
            m_facebookRunner.logout(this, new AsyncFacebookRunner.RequestListener()
            {

                @Override
                public void onComplete(String response, final Object state)
                {
                    // The token and profile fields are cleared before the reply is checked, so
                    // they stay cleared whatever the outcome.
                    SharedPreferences.Editor editor = settings.edit();
                    
                    editor.putString(ACCESS_TOKEN, null);
                    editor.putLong(ACCESS_EXPIRES, 0);
                    editor.putString(FACEBOOK_USERNAME, null);
                    editor.putString(FACEBOOK_GENDER, null);
                    // -1 marks the age as unknown once the account is unlinked.
                    editor.putInt(FACEBOOK_AGE, -1);
                    editor.commit();
                    
                    logger.info(response);
                    // Only a reply of "true" counts as a finished logout and turns the link off.
                    // Any other reply re-checks the box, but the fields cleared above stay
                    // cleared.
                    if (response.equals("true"))
                    {
                        editor.putBoolean("BAZAAR_SHAREDPREFS_FB_ACTIVATED", false);
                         editor.commit();
                         SettingsActivity.this.runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                removePicture();
                            }
                        });
                    }
                    else 
                    {
                        SettingsActivity.this.runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                m_facebookCeckbox.setChecked(true);
                            }
                        });
                    }
                }

                @Override
                public void onIOException(IOException e, Object state)
                {
                    logger.info(e.getMessage());
                    SettingsActivity.this.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            m_facebookCeckbox.setChecked(true);
                            // As with login, the toast appears only when the device is offline.
                            if (!BazaarConnectivityManager.isConnected(context))
                            {
                                Toast toast = Toast.makeText(context, context.getText(R.string.facebook_logout), Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    });
                }

                @Override
                public void onFileNotFoundException(FileNotFoundException e, Object state)
                {
                    logger.info(e.getMessage());
                    SettingsActivity.this.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            m_facebookCeckbox.setChecked(true);
                        }
                    });
                }

                @Override
                public void onMalformedURLException(MalformedURLException e, Object state)
                {
                    logger.info(e.getMessage());
                    SettingsActivity.this.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            m_facebookCeckbox.setChecked(true);
                        }
                    });
                }

                @Override
                public void onFacebookError(FacebookError e, Object state)
                {
                    logger.info(e.getMessage());
                    SettingsActivity.this.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            m_facebookCeckbox.setChecked(true);
                        }
                    });
                }

            });

            logger.info("Facebook logout");
        }
    }
    
    /**
     * Downloads the profile picture off the UI thread and hands the decoded bitmap to drawPicture
     * on the UI thread in onPostExecute.
     */
    private class GetFacebookPictureTask extends AsyncTask<String, Void, Bitmap>
    {
        protected Bitmap doInBackground(String... urls)
        {
            // urls[0] is the profile picture URL passed from the caller
            String facebookPictureUrl = urls[0];
            
            // The HTTP fetch goes through the AppsReceiver service named AppsRestReceiver, looked
            // up in the bundle context of the framework held by FelixService.
            AppsReceiver appsReceiver = (AppsReceiver) OsgiServiceUtil.getServiceObjectByName(FelixService.m_felix.getBundleContext(), AppsReceiver.class.getName(), "AppsRestReceiver");
            
            InputStream inputStream = appsReceiver.getUrlContent(facebookPictureUrl);
            // decodeStream returns null when the data cannot be decoded, and onPostExecute then
            // skips drawing.
            Bitmap picture = BitmapFactory.decodeStream(inputStream);
            try
            {
                if (inputStream != null)
                {
                    inputStream.close();
                }
            }
            catch (IOException e)
            {
                logger.info(e.getMessage());
            }
            return picture;
        }

        protected void onPostExecute(Bitmap result)
        {
            super.onPostExecute(result);
            // A failed download leaves the shown image and the cached file as they were.
            if (result != null)
            {
                drawPicture(result);
            }
        }
    }
    
    /**
     * Shows the bitmap, puts the stored name under the top-aligned label and overwrites the cached
     * picture file so onCreate can show it on the next visit. It touches views, so it must run on
     * the UI thread.
     */
    private void drawPicture(Bitmap facebookBitmap)
    {
        if (facebookBitmap != null)
        {
            facebookImageView.setImageBitmap(facebookBitmap);
        }
        
        // Username
        if (settings != null)
        {
            String username = settings.getString(FACEBOOK_USERNAME, "");
            RelativeLayout.LayoutParams fbLabelParams = (RelativeLayout.LayoutParams) settingsFacebookLabel.getLayoutParams() ;
            fbLabelParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            facebookUser.setText(loggedAs + " " + username);
            facebookUser.setVisibility(View.VISIBLE);
        }
        
        try 
        {
            fos = openFileOutput(FACEBOOK_PICTURE_FILENAME, Context.MODE_PRIVATE);
            
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The whole PNG is built in memory first and then written to the file in one call.
            facebookBitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, bos);
            byte[] bitmapdata = bos.toByteArray();
            fos.write(bitmapdata);
            fos.close();
        }
        catch (FileNotFoundException e)
        {
            logger.info(e.getMessage());
        }
        catch (IOException e)
        {
            logger.info(e.getMessage());
        }
    }
    
    /**
     * Undoes drawPicture's layout. Passing 0 removes the ALIGN_PARENT_TOP rule before the label is
     * centred, because RelativeLayout would otherwise keep both rules. The cached file stays on
     * disk, but onCreate reads it only while the link is active.
     */
    private void removePicture()
    {
        facebookUser.setVisibility(View.GONE);
        facebookImageView.setImageResource(R.drawable.facebook_icon);
        RelativeLayout.LayoutParams fbLabelParams = (RelativeLayout.LayoutParams) settingsFacebookLabel.getLayoutParams() ;
        fbLabelParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
        fbLabelParams.addRule(RelativeLayout.CENTER_VERTICAL);
    }
    
    /**
     * Handles both the device back action and the title-bar tap. It switches the back icon and
     * text colour, then replaces this screen with MainActivity, passing INIT_ACTIVITY false.
     */
    public void onBackPressed()
    {
        ImageView backImage = (ImageView)findViewById(R.id.titleBarBackImage);
        backImage.setImageResource(R.drawable.navigation_collapse_dark);
        
        TextView backText = ((TextView)findViewById(R.id.titleBarBackText));
        backText.setTextColor(getResources().getColor(R.color.icons_grey));

        Intent i = new Intent(this, MainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("INIT_ACTIVITY", false);
        i.putExtras(bundle);
        // Here and in the methods below, finish comes before startActivity, and
        // overridePendingTransition follows startActivity so that it applies to this switch.
        this.finish();
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
    }

    /**
     * Opens the tutorial without a callingActivity extra, so WebViewActivity's back returns here.
     * NO_HISTORY keeps the tutorial off the back stack.
     */
    public void onShowTutorialPressed()
    {
        Intent i = new Intent(this, WebViewActivity.class);
        i.putExtra("pageToOpen", "tutorial");
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        finish();
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
    
    public void onShowCreditsPressed()
    {
        Intent i = new Intent(this, WebViewActivity.class);
        // The credits page is also opened without callingActivity, so its back action likewise
        // returns to this screen.
        i.putExtra("pageToOpen", "credits");
        finish();
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
    
    public void onGamesClicked(View view)
    {
        Intent i = new Intent(this, GameScoresActivity.class);
        finish();
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
    
    /**
     * Needed for login: the authorize result arrives here, and authorizeCallback finishes the flow
     * and calls the dialog listener.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        super.onActivityResult(requestCode, resultCode, data);
        m_facebook.authorizeCallback(requestCode, resultCode, data);
    }
    
    /**
     * Get age from dateOfBirth
     * 
     * @param dateOfBirth
     * @return age
     * @throws IllegalArgumentException if the date is in the future
     */
    public static int getAge(Date dateOfBirth)
    {
        Calendar today = Calendar.getInstance();
        Calendar birthDate = Calendar.getInstance();

        int age = 0;

        birthDate.setTime(dateOfBirth);
        // The caller in the profile request catches this exception, so a future birthday only
        // leaves the age unstored.
        if (birthDate.after(today))
        {
            throw new IllegalArgumentException("Can't be born in the future");
        }

        // Worked example: if today is day 150 of the year and the birthday is day 200, the first
        // test sees 50 > 3 and takes one year off the plain year difference. A birthday two days
        // later in the current month gives only 2, so the second test compares day of month and
        // still takes one year off.
        age = today.get(Calendar.YEAR) - birthDate.get(Calendar.YEAR);

        // If birth date is greater than todays date (allowing a few days for leap years) then decrement age one year
        if ( (birthDate.get(Calendar.DAY_OF_YEAR) - today.get(Calendar.DAY_OF_YEAR) > 3) || (birthDate.get(Calendar.MONTH) > today.get(Calendar.MONTH)) )
        {
            age--;

            // If birth date and todays date are of same month and birth day of month is greater than todays day of month then decrement age
        }
        else if ( (birthDate.get(Calendar.MONTH) == today.get(Calendar.MONTH)) && (birthDate.get(Calendar.DAY_OF_MONTH) > today.get(Calendar.DAY_OF_MONTH)) )
        {
            age--;
        }

        return age;
    }
}
