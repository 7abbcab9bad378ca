/*
 * Checks MeteoData.readMeteoFile on files written through Ecran. It takes the values from the
 * first line it can read, strips unit suffixes such as kts, in. or the degree sign, and reads
 * timeUTC as comma-separated UTC fields. When no line can be read, it returns null.
 */
package bzh.druide.gohaud;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Lecture du fichier de la station écrit par chaque test (réglage meteo.url de surefire).
 */
@RunWith(RobolectricTestRunner.class)
public class MeteoDataTest
{
    @After
    public void oublieAcra() throws Exception
    {
        Ecran.oublieAcra();
    }

    @Test
    public void premiereLigneLisibleSansUnites() throws Exception
    {
        // The first line is passed over and the values come from the second line, not the last;
        // wlatest is a bare number and rfall has no unit.
        Ecran.station("{\"wspeed\":\"12.3 km/h\"}",
                "{\"avgbearing\":\"245 \u00b0\",\"bearing\":\"250\u00b0\",\"wgust\":\"18.4 kts\",\"rrate\":\"0.2 in.\",\"rfall\":\"1.5\",\"wlatest\":11,\"wspeed\":\"12.3 kts\",\"timeUTC\":\"2026,12,16,08,30,05\"}",
                Ecran.lecture("1", "2", "2026,12,16,08,35,00"));
        MeteoData donnees = MeteoData.readMeteoFile();
        assertEquals(245, (int) donnees.averageBearing);
        assertEquals(250, (int) donnees.bearing);
        assertEquals(18.4f, donnees.windGust, 0f);
        assertEquals(0.2f, donnees.rainRate, 0f);
        assertEquals(1.5f, donnees.rainFall, 0f);
        assertEquals(11f, donnees.windLatest, 0f);
        assertEquals(12.3f, donnees.windSpeed, 0f);
        assertEquals(Instant.parse("2026-12-16T08:30:05Z"), donnees.timeUTC.toInstant());

        // Le caractère de remplacement, quand le degré a été mal encodé
        Ecran.station("{\"avgbearing\":\"245 \uFFFD\",\"bearing\":\"250\uFFFD\"}");
        donnees = MeteoData.readMeteoFile();
        assertEquals(245, (int) donnees.averageBearing);
        assertEquals(250, (int) donnees.bearing);
    }

    @Test
    public void aucuneLigneLisible() throws Exception
    {
        // Neither plain text nor a bearing without digits counts as readable, so the result is
        // null.
        Ecran.station("illisible", "{\"avgbearing\":\"nord\"}");
        assertNull(MeteoData.readMeteoFile());
    }
}
