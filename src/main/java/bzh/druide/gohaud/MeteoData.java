/*
 * Downloads the station's text feed and turns its first decodable JSON line into a MeteoData
 * object. A Gson instance built once in the static block uses custom deserializers for the boxed
 * Float, Integer and Date fields. These strip unit suffixes from numbers and parse timestamps as
 * UTC. readMeteoFile blocks on the network, so callers run it off the UI thread.
 */
package bzh.druide.gohaud;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class MeteoData
{
    // Adresse où récupérer les données météo
    private static final URL url = makeUrl(System.getProperty("meteo.url", "https://www.promoglisse.com/meteo/customclientraw.txt"));

    // Format de la date dans le fichier
    private static final SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy,MM,dd,HH,mm,ss", Locale.FRANCE);

    // Outil GSON pour traduire le fichier json
    private static Gson gson;
    /**
     * Runs once at class load, so gson and the UTC zone are ready before readMeteoFile first runs.
     */
    static
    {
        // Formate la date correctement
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Le serveur de la station Météo n'est pas très propre, on le nettoie au fur et a meusure que l'on en a besoin.
        final GsonBuilder gsonBuilder = new GsonBuilder();
        // Values arrive as strings with units: "12.3 kts" and "0.02 in." both parse after the
        // suffix is cut; a bare "12.3" parses as is, and other text throws NumberFormatException.
        gsonBuilder.registerTypeAdapter(Float.class, new JsonDeserializer<Float>()
        {
            @Override
            public Float deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            {
                String s = json.getAsJsonPrimitive().getAsString();
                if (s.endsWith(" kts"))
                    return Float.parseFloat(s.substring(0, s.length() - " kts".length()));
                else if (s.endsWith(" in."))
                    return Float.parseFloat(s.substring(0, s.length() - " in.".length()));
                else
                    return Float.parseFloat(s);
            }
        });
        // Bearings may end with a degree sign or a replacement character, with or without a space:
        // "270 °" and "270°" both give 270.
        gsonBuilder.registerTypeAdapter(Integer.class, new JsonDeserializer<Integer>()
        {
            @Override
            public Integer deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            {
                String s = json.getAsJsonPrimitive().getAsString();
                if (s.endsWith(" \u00b0"))
                    return Integer.parseInt(s.substring(0, s.length() - " \u00b0".length()));
                else if (s.endsWith("\u00b0"))
                    return Integer.parseInt(s.substring(0, s.length() - "\u00b0".length()));
                else if (s.endsWith(" \uFFFD"))
                    return Integer.parseInt(s.substring(0, s.length() - " \uFFFD".length()));
                else if (s.endsWith("\uFFFD"))
                    return Integer.parseInt(s.substring(0, s.length() - "\uFFFD".length()));
                else
                    return Integer.parseInt(s);
            }
        });

        // Formate la date proprement pour la réinterpréter plus tard
        gsonBuilder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>()
        {
            @Override
            public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            {
                String s = json.getAsJsonPrimitive().getAsString();
                try
                {
                    // Expects six comma-separated fields (year, month, day, hour, minute, second),
                    // interpreted in UTC.
                    return utcFormat.parse(s);
                }
                catch (ParseException e)
                {
                    // An unparsable timestamp leaves timeUTC null instead of failing the whole
                    // line.
                    return null;
                }
            }
        });
        gson = gsonBuilder.create();    // Initialise l'outil de décodage
    }

    /**
     * Génération de l'URL, null si elle est mal formée
     */
    private static URL makeUrl(String urlString)
    {
        try
        {
            return new URL(urlString);
        }
        catch (MalformedURLException e)
        {
            return null;
        }
    }

    /**
     * Propriétés du fichier de la station météo
     */
    @SerializedName("avgbearing")
    Integer averageBearing;

    @SerializedName("bearing")
    Integer bearing;

    @SerializedName("wgust")
    Float windGust;

    @SerializedName("rrate")
    Float rainRate;

    @SerializedName("rfall")
    Float rainFall;

    @SerializedName("wlatest")
    Float windLatest;

    @SerializedName("wspeed")
    Float windSpeed;

    @SerializedName("timeUTC")
    Date timeUTC;

    /**
     * Décodage du fichier sous la forme d'un objet.
     * Renvoie la première ligne décodable, ou null.
     */
    public static MeteoData readMeteoFile() throws IOException
    {
        Log.d("TAG", "Récupération des données météo");
        BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
        String inputLine;
        try
        {
            // Lines are tried in order and the first one Gson decodes is returned; lines that
            // throw are skipped.
            while ((inputLine = in.readLine()) != null)
            {
                try
                {
                    return gson.fromJson(inputLine, MeteoData.class);
                }
                catch (Exception ignored)
                {
                }
            }
        }
        finally
        {
            // Closing in finally releases the connection on every exit, including the early return
            // inside the loop.
            in.close();
        }
        // Reached when the feed is empty or no line decodes; callers get null.
        return null;
    }
}
