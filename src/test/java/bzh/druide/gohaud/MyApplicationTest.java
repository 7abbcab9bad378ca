/*
 * Checks the application that Robolectric builds from the manifest: it is MyApplication, the
 * launcher intent resolves to MainActivity and ACRA is initialised. The crash test follows a
 * report from start to end. It handles an exception on a background thread, checks the crash
 * toast, runs the queued SenderService work by hand and reads the mail intent that work starts.
 * ACRA is forgotten after each test so the next application sets it up again.
 */
package bzh.druide.gohaud;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.JobIntentService;

import org.acra.ACRA;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.sender.SenderService;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * L'application telle qu'Android la démarre depuis le manifeste, et ses rapports de plantage.
 */
@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest
{
    @After
    public void oublieAcra() throws Exception
    {
        Ecran.oublieAcra();
    }

    private final Application application = RuntimeEnvironment.getApplication();

    @Test
    public void demarrage()
    {
        Intent lanceur = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(application.getPackageName());
        assertEquals(MainActivity.class.getName(), application.getPackageManager().resolveActivity(lanceur, 0).activityInfo.name);
        assertTrue(application instanceof MyApplication);
        assertTrue(ACRA.isInitialised());
    }

    @Test
    public void rapportDePlantageParMail() throws Exception
    {
        // Le client de messagerie du téléphone
        ComponentName messagerie = new ComponentName("fr.courriel", "fr.courriel.Ecrire");
        ShadowPackageManager paquets = shadowOf(application.getPackageManager());
        paquets.addActivityIfNotPresent(messagerie);
        IntentFilter filtre = new IntentFilter(Intent.ACTION_SENDTO);
        filtre.addCategory(Intent.CATEGORY_DEFAULT);
        filtre.addDataScheme("mailto");
        paquets.addIntentFilterForActivity(messagerie, filtre);

        // Le toast d'ACRA attend l'horloge de Robolectric, que le fil principal fait avancer
        Thread rapport = new Thread(() -> ACRA.getErrorReporter().handleException(new IllegalStateException("essai")));
        rapport.start();
        // Each round advances the main looper's clock by 500 ms and then waits 10 ms for the
        // reporting thread; the loop ends once handleException has returned.
        while (rapport.isAlive())
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            rapport.join(10);
        }
        assertEquals(application.getString(R.string.crash), ShadowToast.getTextOfLatestToast());

        // JobScheduler garde la tâche d'envoi sans son travail : on le passe au service comme lui
        JobScheduler taches = application.getSystemService(JobScheduler.class);
        // The first pending job is the one the report queued, targeting SenderService.
        assertEquals(SenderService.class.getName(), taches.getAllPendingJobs().get(0).getService().getClassName());
        Method travail = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        travail.setAccessible(true);
        // The extras are the configuration built from the application and the flag to approve
        // pending reports first.
        travail.invoke(Robolectric.setupService(SenderService.class), new Intent().putExtra(SenderService.EXTRA_ACRA_CONFIG, new CoreConfigurationBuilder(application).build()).putExtra(SenderService.EXTRA_APPROVE_REPORTS_FIRST, true));

        // The started activity is the SENDTO intent, with the recipient in its mailto data and the
        // subject taken from mailSubject.
        Intent mail = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("crash-reports@weatherapp.example", mail.getData().getSchemeSpecificPart());
        assertEquals(application.getString(R.string.mailSubject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
