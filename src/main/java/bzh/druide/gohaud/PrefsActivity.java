package bzh.druide.gohaud;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.RadioButton;

public class PrefsActivity extends AppCompatActivity
{
    /**
     * Stored under VITESSE in "prefs" and read by MainActivity. Changing these values changes the
     * meaning of choices already saved.
     */
    public final static int KMPH = 0;
    public final static int KNOTS = 1;
    public static String VITESSE = "vitesse";

    private RadioButton kmphRadioButton;
    private RadioButton knotRadioButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prefs);

        // Attribution de la référence vers l'objet gérant le bouton d'affiche en km/h
        kmphRadioButton = findViewById(R.id.kmphRadioButton);
        // Attribution de la référence vers l'objet gérant le bouton d'affiche en noeuds
        knotRadioButton = findViewById(R.id.knotRadioButton);

        // Gestion de la préférence de l'utilisateur.
        // On va cocher letbon button en regardant dans les préférences que l'on mettra à jour avant de fermer la page.
        SharedPreferences props = getSharedPreferences("prefs", MODE_PRIVATE);
        // Falls back to km/h when nothing has been saved.
        final int vitesseUnit = props.getInt(PrefsActivity.VITESSE, PrefsActivity.KMPH);
        kmphRadioButton.setChecked(vitesseUnit == PrefsActivity.KMPH);
        knotRadioButton.setChecked(vitesseUnit == PrefsActivity.KNOTS);
    }

    /**
     * Gestion du clic sur la flèche de retour en haut de l'activité
     */
    public boolean onSupportNavigateUp()
    {
        // Saved before super, since navigating up closes this screen.
        save();
        return super.onSupportNavigateUp();
    }

    /**
     * Gestion du bouton "retour" physique. On sauvegarde les préférence de l'utilisateur.
     */
    @Override
    public void onBackPressed()
    {
        save();
        super.onBackPressed();
    }

    /**
     * Enregistre les préférences de l'utilisateur !
     */
    private void save()
    {
        // The choice is written only on back or up navigation. Leaving any other way keeps the
        // previous value.
        SharedPreferences props = getSharedPreferences("prefs", MODE_PRIVATE);
        SharedPreferences.Editor edit = props.edit();
        // Anything other than km/h checked saves KNOTS, so the stored value is always one of the
        // two.
        edit.putInt(VITESSE, kmphRadioButton.isChecked() ? KMPH : KNOTS);
        edit.apply();
    }
}
