/*
 * Main screen that shows a weather station's latest wind reading and fetches it again on demand.
 * On creation, and again on each finger press, a LoadDataAsyncTask shows the progress bar, calls
 * MeteoData.readMeteoFile off the UI thread, then rotates the needle to the average bearing and
 * writes wind and gust speeds, colours and the measurement time. Speeds appear in km/h or knots
 * according to the "vitesse" entry of the "prefs" SharedPreferences, which PrefsActivity writes
 * and the options menu opens. Dialogs warn when the data is older than 30 minutes or could not be
 * fetched.
 */
package bzh.druide.gohaud;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class MainActivity extends AppCompatActivity
{
    // Variables globales qui représentent les composants de l'écran
    private ProgressBar progressBar;
    private ImageView aiguilleImageView;
    private TextView speedTextView;
    private TextView gustSpeedTextView;
    private TextView dateTextView;

    // Format de la date affichée sur l'écran
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("'Mesuré le' dd/MM/yyyy 'à' HH'h'mm", Locale.FRANCE);

    /**
     * Création de l'écran d'affichage.
     * En plus d'initialiser les composants de l'écran principal il gère également
     * l'affichage du message sur les nouveautés à la première ouverture de la nouvelle version.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        aiguilleImageView = findViewById(R.id.aiguilleImageView);
        speedTextView = findViewById(R.id.speedTextView);
        gustSpeedTextView = findViewById(R.id.gustSpeedTextView);
        progressBar = findViewById(R.id.progressBar);
        dateTextView = findViewById(R.id.dateTextView);

        // The first load starts before the one-time news dialog is built, so both proceed
        // together.
        new LoadDataAsyncTask(this).execute();

        SharedPreferences settings = getSharedPreferences("prefs", MODE_PRIVATE);
        // The dialog appears only while the stored flag is still false.
        boolean newsShown = settings.getBoolean("NEWS_SHOWN", false);
        if (!newsShown)
        {
            // The flag is stored before the dialog is shown, so it appears only once even if the
            // user leaves without pressing OK.
            SharedPreferences.Editor edit = settings.edit();
            edit.putBoolean("NEWS_SHOWN", true);
            edit.apply();
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("Nouveautés").setIcon(android.R.drawable.ic_dialog_info).setMessage("Il est maintenant possible de choisir votre unité préférée pour l'affichage des vitesses via le menu \"préférences\" !").setPositiveButton(android.R.string.ok, null);
            AlertDialog d = builder.create();
            d.show();
        }
    }

    /**
     * Detect all touches on the main screen.
     *
     * A press recharges the data from the weather station.
     * Return 'true' to consume the touch action.
     */

    public boolean onTouchEvent(MotionEvent event)
    {
        // Masking removes the pointer index bits, so a multi-touch press still compares equal to
        // ACTION_DOWN.
        int action = MotionEventCompat.getActionMasked(event);

        switch (action)
        {
            case(MotionEvent.ACTION_DOWN):
                // Returning true on the press keeps the rest of the gesture coming to this method;
                // each new press starts a fresh fetch.
                new LoadDataAsyncTask(this).execute();
                return true;
            default:
                Log.d("TAG", "Action was " + action);
                return super.onTouchEvent(event);
        }
    }

    /**
     * Création du menu affiché dans la barre du haut
     */
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.pref_menu, menu);
        return true;
    }

    /**
     * Gère le clic sur le menu "préférences"
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // Only the "prefs" item is handled here; anything else goes to the default handling.
        if (itemId == R.id.prefs)
        {
            startActivity(new Intent(this, PrefsActivity.class));
            return(true);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * AsynsTask qui charge les données et affiche progressBar le temps de les charger
     */
    private static class LoadDataAsyncTask extends AsyncTask<Void, Void, MeteoData>
    {
        /**
         * A weak reference lets the activity be collected while a fetch is still running.
         */
        private WeakReference<MainActivity> activityReference;

        // only retain a weak reference to the activity
        LoadDataAsyncTask(MainActivity activity)
        {
            this.activityReference = new WeakReference<>(activity);
        }

        @Override
        protected MeteoData doInBackground(Void... params)
        {
            try
            {
                // Any exception, network or decoding, becomes a null result that onPostExecute
                // reports as a failure.
                return MeteoData.readMeteoFile();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute()
        {
            // Runs on the UI thread before doInBackground starts.
            activityReference.get().progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(MeteoData meteoData)
        {
            // A null result, or a null field unboxed below, throws NullPointerException at its
            // first use. That exception is caught at the end to show the failure dialog instead of
            // partial data.
            try
            {
                // Récupère les données depuis les préférences
                SharedPreferences props = activityReference.get().getSharedPreferences("prefs", MODE_PRIVATE);
                // Falls back to km/h when no unit was ever saved; any stored value other than KMPH
                // shows knots.
                final int vitesseUnit = props.getInt(PrefsActivity.VITESSE, PrefsActivity.KMPH);

                activityReference.get().progressBar.setVisibility(View.INVISIBLE);
                // The average bearing in degrees is used directly as the clockwise rotation of the
                // needle image.
                activityReference.get().aiguilleImageView.setRotation(meteoData.averageBearing);
                if (vitesseUnit == PrefsActivity.KMPH)
                {
                    // The knots-to-km/h conversion happens only for display; the stored values
                    // stay in knots.
                    activityReference.get().speedTextView.setText(Html.fromHtml("<b>Vent:</b> " + convertKnotsToKmph(meteoData.windSpeed) + " km/h"));
                    activityReference.get().gustSpeedTextView.setText(Html.fromHtml("<b>Rafales:</b> " + convertKnotsToKmph(meteoData.windGust) + " km/h"));
                }
                else
                {
                    activityReference.get().speedTextView.setText(Html.fromHtml("<b>Vent:</b> " + meteoData.windSpeed + " kts"));
                    activityReference.get().gustSpeedTextView.setText(Html.fromHtml("<b>Rafales:</b> " + meteoData.windGust + " kts"));
                }
                // Colours are always chosen from the knot values, whatever unit is displayed.
                activityReference.get().speedTextView.setTextColor(activityReference.get().getColorForSpeed(meteoData.windSpeed));
                activityReference.get().gustSpeedTextView.setTextColor(activityReference.get().getColorForSpeed(meteoData.windGust));
                // dateFormat has no time zone set, so the UTC instant is shown in the device's
                // default zone.
                activityReference.get().dateTextView.setText(dateFormat.format(meteoData.timeUTC));

                Calendar calendar = new GregorianCalendar();
                // The threshold is now minus 30 minutes: at 14:00, a reading taken at 13:25 is
                // before 13:30 and triggers the stale-data dialog.
                calendar.add(Calendar.MINUTE, -30);
                if (meteoData.timeUTC.before(calendar.getTime()))
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activityReference.get()).setTitle("PAN PAN - PAN PAN - PAN PAN").setIcon(android.R.drawable.ic_dialog_alert).setMessage("Bien que le serveur puisse être contacté, les données qu'il fournit sont obsolètes. Il est probable que la station météo soit en panne. Les données ne sont pas fiables.").setPositiveButton(android.R.string.ok, null);
                    AlertDialog d = builder.create();
                    d.show();
                }
            }
            catch (NullPointerException e)
            {
                // Failure
                AlertDialog.Builder builder = new AlertDialog.Builder(activityReference.get()).setTitle("PAN PAN - PAN PAN - PAN PAN").setIcon(android.R.drawable.ic_dialog_alert).setMessage("Impossible de contacter la station météo. Les données affichées ne sont pas fiables. Veuillez ré-essayer ultérieurement.").setPositiveButton(android.R.string.ok, null);
                AlertDialog d = builder.create();
                d.show();
            }
        }
    }

    /**
     * Maps a speed in knots to a colour band: below 15, below 20, below 30, below 35, otherwise
     * the strongest; 18 kts gives speedSmall and exactly 35 gives speedStronger.
     */
    private int getColorForSpeed(float kts)
    {
        if (kts < 15)
            return ContextCompat.getColor(this, R.color.speedLow);
        else if (kts < 20)
            return ContextCompat.getColor(this, R.color.speedSmall);
        else if (kts < 30)
            return ContextCompat.getColor(this, R.color.speedGood);
        else if (kts < 35)
            return ContextCompat.getColor(this, R.color.speedStrong);
        else
            return ContextCompat.getColor(this, R.color.speedStronger);
    }

    // Conversion en km/h, tronquée à une décimale
    private static float convertKnotsToKmph(float kts)
    {
        // Multiplying by 18.52 (1.852 km/h per knot times 10), truncating to int and dividing by
        // 10 keeps one decimal: 10.5 kts gives 194.46, then 194, then 19.4 km/h.
        return ((int) (kts * 18.52f)) / 10.0f;
    }
}
