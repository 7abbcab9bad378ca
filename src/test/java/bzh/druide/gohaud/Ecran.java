/*
 * Shared helpers for the launcher and the tests: they write the station file named by the
 * meteo.url system property, build readings in the station's JSON line format, open MainActivity
 * through Robolectric and wait for its first load, then read back displayed texts and shown
 * dialogues. Loading runs on a real thread, so ouvre and attendChargement keep running the main
 * looper while they wait. The file must be written before ouvre for the first load to see it, and
 * ACRA must be forgotten after each test.
 */
package bzh.druide.gohaud;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.acra.ACRA;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import static org.robolectric.Shadows.shadowOf;

/**
 * Pour le lanceur et les tests : fichier de la station (réglage meteo.url de surefire), attente de
 * la fin d'un chargement (il tourne sur un vrai fil), textes affichés et dialogues montrés.
 */
class Ecran
{
    /**
     * Robolectric garde les classes d'ACRA d'un test à l'autre, là où un téléphone démarre un
     * nouveau processus : ACRA est oublié après chaque test pour que l'application suivante
     * l'initialise à son tour.
     */
    static void oublieAcra() throws Exception
    {
        // The field is static, so both set arguments are null; once it is cleared, the next
        // MyApplication initialises ACRA again instead of finding the previous test's reporter.
        Field rapporteur = ACRA.class.getDeclaredField("errorReporterSingleton");
        rapporteur.setAccessible(true);
        rapporteur.set(null, null);
    }

    static File fichierStation()
    {
        // meteo.url must be a file URI here, because File(URI) rejects any other scheme with
        // IllegalArgumentException; Launch, run with an http URL, never calls this.
        return new File(URI.create(System.getProperty("meteo.url")));
    }

    static void station(String... lignes) throws Exception
    {
        // Each argument becomes one line and the previous content is replaced, so a test can put
        // unreadable lines before the one meant to be read.
        Files.write(fichierStation().toPath(), Arrays.asList(lignes));
    }

    /**
     * Une lecture comme la station l'envoie, vitesses en nœuds.
     */
    static String lecture(String vent, String rafales, String heureUTC)
    {
        // Speeds are passed as text so tests can use exact decimals such as 12.3; the average
        // bearing is always 245 degrees.
        return "{\"avgbearing\":\"245 \u00b0\",\"wspeed\":\"" + vent + " kts\",\"wgust\":\"" + rafales + " kts\",\"timeUTC\":\"" + heureUTC + "\"}";
    }

    /**
     * L'heure d'il y a tant de minutes, comme la station l'écrit.
     */
    static String ilYa(int minutes)
    {
        SimpleDateFormat format = new SimpleDateFormat("yyyy,MM,dd,HH,mm,ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // 60000L makes the product a long, so 29 minutes subtracts 1,740,000 ms; the UTC zone
        // matches timeUTC whatever the device zone is.
        return format.format(new Date(System.currentTimeMillis() - minutes * 60000L));
    }

    /**
     * Ouvre l'écran principal comme Android et attend la fin de son premier chargement.
     */
    static MainActivity ouvre() throws InterruptedException
    {
        MainActivity activite = Robolectric.buildActivity(MainActivity.class).setup().get();
        attendChargement(activite);
        return activite;
    }

    static void attendChargement(MainActivity activite) throws InterruptedException
    {
        View progressBar = activite.findViewById(R.id.progressBar);
        // At most 1000 rounds of 10 ms, about ten seconds; each round runs what was posted to the
        // main looper, until the progress bar is no longer visible.
        for (int i = 0; i < 1000 && progressBar.getVisibility() == View.VISIBLE; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A last idle runs what is still queued once the bar is hidden, so dialogues posted by the
        // end of loading are shown before a test reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String texte(MainActivity activite, int id)
    {
        return ((TextView) activite.findViewById(id)).getText().toString();
    }

    /**
     * Titre et message de chaque dialogue montré, dans l'ordre.
     */
    static List<String> dialogues()
    {
        List<String> textes = new ArrayList<>();
        // getShownDialogs keeps every dialogue shown during the current test, so the list grows
        // across several ouvre calls.
        for (Dialog d : ShadowDialog.getShownDialogs())
        {
            textes.add(((TextView) d.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText() + " : " + ((TextView) d.findViewById(android.R.id.message)).getText());
        }
        return textes;
    }
}
