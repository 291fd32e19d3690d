/*
 * Shows the about screen: version, build date, package and Twilio version strings taken from
 * static Log fields, plus a license panel whose monospace font is sized so 80 columns span the
 * screen width. The license texts are read from raw resources on a background thread by
 * LoadLicensesTask. The task reaches the activity only through Utils.getCurrentActivity, so
 * onCreate registers the activity there before starting it. Tapping the icon five times opens
 * DebugActivity, and earlier taps show a countdown toast.
 */
package com.teldetor.mobile;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class AboutActivity extends AppCompatActivity implements View.OnClickListener
{
    /**
     * Tap counter for this activity instance, starting at 0 and never reset, so after the fifth
     * tap every further tap opens DebugActivity again.
     */
    private int mClicksCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        updateAppDetails();

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // 10 dp converted to pixels: at density 2.0 this is 20 px, so on a 1080 px wide screen the
        // target width is 1060 px.
        float textPadding = 10 * metrics.density;
        int requiredTextWidth = metrics.widthPixels - (int) textPadding;

        TextView tv = findViewById(R.id.licenses);
        // Incremented before the first measurement, so the smallest size tried is 6 px.
        int textSize = 5;
        int width = 0;
        Rect bounds = new Rect();
        Paint paint = tv.getPaint();
        // Measuring with the view's own Paint makes the result match what the view draws, and
        // monospace gives every column the same width.
        paint.setTypeface(Typeface.MONOSPACE);
        // 80 characters, one per column.
        String testText = "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX";

        // Grow the monospace font until 80 columns fill the screen width
        while (width < requiredTextWidth)
        {
            // The loop stops at the first size whose 80-column width reaches or passes the target,
            // so the chosen size may be up to one step wider than the target.
            textSize++;
            paint.setTextSize(textSize);
            paint.getTextBounds(testText, 0, testText.length(), bounds);
            width = bounds.width();
            Log.d("Font " + textSize + " width " + width);
        }
        // The size is in pixels as measured by Paint, so COMPLEX_UNIT_PX keeps it from being
        // scaled by density a second time.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        ImageView iv = findViewById(R.id.dialog_about_icon);
        iv.setOnClickListener(this);

        // Must happen before the task starts, since LoadLicensesTask looks the activity up through
        // Utils rather than holding a reference to it.
        Utils.setCurrentActivity(this);
        // Each name maps to a raw resource named "license_" plus its lowercase form, for example
        // "X264" to license_x264, and names are appended in this order.
        new LoadLicensesTask().execute("BOOST", "OPENSSL", "SPEEX", "X264", "XVID");
    }

    private void updateAppDetails()
    {
        TextView version_info = findViewById(R.id.dialog_about_app_version);
        version_info.setText(getString(R.string.about_version, Log.packageVersion));
        version_info = findViewById(R.id.dialog_about_app_build_date);
        version_info.setText(getString(R.string.about_build_date, Log.packageBuildDate));
        version_info = findViewById(R.id.dialog_about_app_package);
        version_info.setText(getString(R.string.about_package, Log.packageName));
        version_info = findViewById(R.id.dialog_about_twilio_version);
        version_info.setText(getString(R.string.about_twilio_version, Log.twilioVersion));
    }

    @Override
    public void onClick(View view)
    {
        int viewID = view.getId();
        if (viewID == R.id.dialog_about_icon)
        {
            mClicksCount++;

            // mClicksCount is 5 on the fifth tap, so taps one to four show a toast and tap five
            // onward starts DebugActivity.
            if (mClicksCount > 4)
                startActivity(new Intent(this, DebugActivity.class));
            else
            {
                Resources r = getResources();
                // Taps left, for example 4 after the first tap and 1 after the fourth; it is
                // passed both as quantity and as format argument so the plural form and the number
                // agree.
                int remains = 5 - mClicksCount;
                Toast.makeText(
                    this,
                    r.getQuantityString(R.plurals.enable_debug, remains, remains),
                    Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Static so it holds no implicit reference to the activity and fetches the current one from
     * Utils instead.
     */
    private static class LoadLicensesTask extends AsyncTask<String, Integer, SpannableStringBuilder>
    {
        @Override
        protected SpannableStringBuilder doInBackground(String... params)
        {
            // A license that fails to read is logged and skipped, and the rest are still appended.
            SpannableStringBuilder text = new SpannableStringBuilder();

            for (String license : params)
            {
                appendLicense(text, license);
            }
            return text;
        }

        @Override
        protected void onPostExecute(SpannableStringBuilder text)
        {
            ((TextView)Utils.getCurrentActivity().findViewById(R.id.licenses)).setText(text);
        }

        /**
         * Reads the whole raw resource into memory, then appends an HTML h1 heading followed by
         * the plain text; it does nothing when no current activity is registered.
         */
        private void appendLicense(SpannableStringBuilder sb, String license)
        {
            AppCompatActivity activity = Utils.getCurrentActivity();
            if (activity == null)
                return;

            String resourceName = "license_" + license.toLowerCase(Locale.US);
            InputStream is = null;
            ByteArrayOutputStream os = new ByteArrayOutputStream();

            try
            {
                int resourceId = activity.getResources().getIdentifier(resourceName, "raw", Log.packageName);
                is = activity.getResources().openRawResource(resourceId);
                byte[] buf = new byte[2048];
                int count;

                while ((count = is.read(buf)) != -1)
                    os.write(buf, 0, count);

                // The heading is appended only after the whole file was read, so a read error
                // leaves no heading without text.
                sb.append(Html.fromHtml("<br/><br/><h1>" + license + "</h1>"));
                sb.append(os.toString());
            }
            catch (FileNotFoundException e)
            {
                Log.e(e);
            }
            catch (IOException e)
            {
                Log.e(e);
            }
            finally
            {
                // Runs on success and on error; the byte buffer needs no closing because it lives
                // in memory.
                closeStream(is);
            }
        }

        /**
         * Closes a possibly null stream and logs a close error instead of throwing it.
         */
        void closeStream(Closeable s)
        {
            if (s == null)
                return;
            try
            {
                s.close();
            }
            catch (IOException e)
            {
                Log.e(e);
            }
        }
    }
}
