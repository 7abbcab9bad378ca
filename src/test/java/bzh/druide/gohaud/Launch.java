/*
 * Prints what a loaded MainActivity shows, using the same Ecran helpers as the tests: the needle's
 * rotation in degrees, the wind, gust and date texts, then the title and message of each dialogue.
 * Run by hand with meteo.url pointing at a station, it shows the screen's content without a
 * device.
 */
package bzh.druide.gohaud;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Lanceur (hors des tests par défaut) : Robolectric joue Android, crée MyApplication depuis le
 * manifeste puis ouvre MainActivity, et ce que montre l'écran une fois chargé est affiché.
 * mvn -q test -Dtest=Launch -Dmeteo.url=http://127.0.0.1:8000/customclientraw.txt
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
    @Test
    public void lance() throws Exception
    {
        MainActivity activite = Ecran.ouvre();
        System.out.println("Aiguille : " + activite.findViewById(R.id.aiguilleImageView).getRotation() + "°");
        System.out.println(Ecran.texte(activite, R.id.speedTextView));
        System.out.println(Ecran.texte(activite, R.id.gustSpeedTextView));
        System.out.println(Ecran.texte(activite, R.id.dateTextView));
        for (String dialogue : Ecran.dialogues())
        {
            System.out.println("Dialogue : " + dialogue);
        }
    }
}
