/*
 * Drives MainActivity and PrefsActivity as Android would. Each test writes the station file
 * through Ecran, opens the screen, then reads back texts, colours, the needle rotation and
 * dialogues. Expected km/h values are knots times 1.852, so 10 kts gives 18.52, shown as 18.5.
 * Dialogue counts add up over every ouvre within one test.
 */
package bzh.druide.gohaud;

import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * L'écran principal et les préférences, ouverts comme Android les ouvre, sur le fichier de la
 * station écrit par chaque test. Le fuseau de l'appareil est Europe/Paris (argLine de surefire).
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    @After
    public void oublieAcra() throws Exception
    {
        // Each test's application initialises ACRA from the manifest; clearing it here lets the
        // next test do the same.
        Ecran.oublieAcra();
    }

    private static void verifieCouleur(MainActivity activite, int id, int couleur)
    {
        assertEquals(ContextCompat.getColor(activite, couleur), ((TextView) activite.findViewById(id)).getCurrentTextColor());
    }

    private static long dialogues(String texte)
    {
        // Counts the shown dialogues whose "title : message" text contains the given piece.
        return Ecran.dialogues().stream().filter(d -> d.contains(texte)).count();
    }

    @Test
    public void afficheLaDerniereLecture() throws Exception
    {
        // The unreadable first line is skipped, and the reading is 29 minutes old.
        Ecran.station("illisible", Ecran.lecture("10", "12.3", Ecran.ilYa(29)));
        MainActivity activite = Ecran.ouvre();
        // The needle is rotated by the reading's average bearing, 245 degrees.
        assertEquals(245f, activite.findViewById(R.id.aiguilleImageView).getRotation(), 0f);
        assertEquals("Vent: 18.5 km/h", Ecran.texte(activite, R.id.speedTextView));
        // 12.3 kts font 22.78 km/h : tronqué, pas arrondi
        assertEquals("Rafales: 22.7 km/h", Ecran.texte(activite, R.id.gustSpeedTextView));
        verifieCouleur(activite, R.id.speedTextView, R.color.speedLow);
        verifieCouleur(activite, R.id.gustSpeedTextView, R.color.speedLow);
        assertTrue(Ecran.texte(activite, R.id.dateTextView).startsWith("Mesuré le "));
        assertEquals(View.INVISIBLE, activite.findViewById(R.id.progressBar).getVisibility());
        assertEquals(0, dialogues("PAN PAN"));
    }

    @Test
    public void couleursAuxSeuils() throws Exception
    {
        // Five colours, from calm to strongest. Each speed pair straddles one boundary: the wind
        // just below it gets couleurs[i] and the gust on it gets couleurs[i + 1]. For example,
        // 14.9 gives speedLow and 15 gives speedSmall.
        int[] couleurs = {R.color.speedLow, R.color.speedSmall, R.color.speedGood, R.color.speedStrong, R.color.speedStronger};
        String[][] vitesses = {{"14.9", "15"}, {"19.9", "20"}, {"29.9", "30"}, {"34.9", "35"}};
        for (int i = 0; i < vitesses.length; i++)
        {
            Ecran.station(Ecran.lecture(vitesses[i][0], vitesses[i][1], Ecran.ilYa(0)));
            MainActivity activite = Ecran.ouvre();
            verifieCouleur(activite, R.id.speedTextView, couleurs[i]);
            verifieCouleur(activite, R.id.gustSpeedTextView, couleurs[i + 1]);
        }
    }

    @Test
    public void toucherRecharge() throws Exception
    {
        Ecran.station(Ecran.lecture("10", "12.3", Ecran.ilYa(0)));
        MainActivity activite = Ecran.ouvre();
        Ecran.station(Ecran.lecture("20", "25", Ecran.ilYa(0)));
        // A press at (100, 400) starts a new load at once, which the progress bar shows as visible
        // before any waiting.
        activite.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 400, 0));
        assertEquals(View.VISIBLE, activite.findViewById(R.id.progressBar).getVisibility());
        Ecran.attendChargement(activite);
        // 20 kts is 37.04 km/h, shown as 37.0.
        assertEquals("Vent: 37.0 km/h", Ecran.texte(activite, R.id.speedTextView));
    }

    @Test
    public void stationInjoignable() throws Exception
    {
        // With no file behind the station URI, the load fails and exactly one error dialogue is
        // shown.
        Ecran.fichierStation().delete();
        Ecran.ouvre();
        assertEquals(1, dialogues("Impossible de contacter la station météo"));
    }

    @Test
    public void lectureObsolete() throws Exception
    {
        // A fixed timestamp far in the past. The data are still displayed along with the warning,
        // and 08:30 UTC appears as 09h30 because the device zone is Europe/Paris.
        Ecran.station(Ecran.lecture("10", "12.3", "2026,01,15,08,30,00"));
        MainActivity activite = Ecran.ouvre();
        assertEquals(1, dialogues("obsolètes"));
        assertEquals("Vent: 18.5 km/h", Ecran.texte(activite, R.id.speedTextView));
        assertEquals("Mesuré le 15/01/2026 à 09h30", Ecran.texte(activite, R.id.dateTextView));
        // A reading 31 minutes old is stale too; the count reaches 2 because dialogues shown
        // earlier in the test are still counted.
        Ecran.station(Ecran.lecture("10", "12.3", Ecran.ilYa(31)));
        Ecran.ouvre();
        assertEquals(2, dialogues("obsolètes"));
    }

    @Test
    public void nouveautesUneSeuleFois() throws Exception
    {
        // The notice appears only on the first opening; the second ouvre in the same test finds it
        // already seen, so the count stays at 1.
        Ecran.ouvre();
        assertEquals(1, dialogues("Nouveautés"));
        Ecran.ouvre();
        assertEquals(1, dialogues("Nouveautés"));
    }

    @Test
    public void menuOuvreLesPreferences() throws Exception
    {
        MainActivity activite = Ecran.ouvre();
        assertTrue(activite.findViewById(R.id.prefs).performClick());
        // The click starts PrefsActivity through an intent that Robolectric records instead of
        // opening the activity.
        assertEquals(PrefsActivity.class.getName(), shadowOf(activite).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void uniteChoisieEnregistree() throws Exception
    {
        Ecran.station(Ecran.lecture("10", "12.3", Ecran.ilYa(0)));
        PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class).setup().get();
        RadioButton kmph = prefs.findViewById(R.id.kmphRadioButton);
        // km/h is the default choice; clicking knots unchecks it, so the two buttons act as one
        // group.
        assertTrue(kmph.isChecked());
        ((RadioButton) prefs.findViewById(R.id.knotRadioButton)).performClick();
        assertFalse(kmph.isChecked());
        // Leaving with back stores knots, so the next MainActivity shows 10 kts unconverted.
        prefs.onBackPressed();
        assertEquals("Vent: 10.0 kts", Ecran.texte(Ecran.ouvre(), R.id.speedTextView));

        // A new PrefsActivity reads back the stored unit, and leaving through the up arrow also
        // stores the switch back to km/h.
        prefs = Robolectric.buildActivity(PrefsActivity.class).setup().get();
        assertTrue(((RadioButton) prefs.findViewById(R.id.knotRadioButton)).isChecked());
        assertTrue((prefs.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        ((RadioButton) prefs.findViewById(R.id.kmphRadioButton)).performClick();
        assertTrue(shadowOf(prefs).clickMenuItem(android.R.id.home));
        assertEquals("Vent: 18.5 km/h", Ecran.texte(Ecran.ouvre(), R.id.speedTextView));
    }
}
