/*
 * Sets up ACRA crash reporting: reports are sent by mail in key-value format, and a long toast
 * tells the user.
 */
package bzh.druide.gohaud;

import android.app.Application;
import android.content.Context;
import android.widget.Toast;

import org.acra.ACRA;
import org.acra.annotation.AcraCore;
import org.acra.annotation.AcraMailSender;
import org.acra.annotation.AcraToast;
import org.acra.data.StringFormat;

@AcraCore(buildConfigClass = BuildConfig.class, reportFormat = StringFormat.KEY_VALUE_LIST)
@AcraMailSender(mailTo = "crash-reports@weatherapp.example", resSubject = R.string.mailSubject)
@AcraToast(length = Toast.LENGTH_LONG, resText = R.string.crash)
public class MyApplication extends Application
{
    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        // Initialised in attachBaseContext so crash capture is active before any other application
        // code runs.
        ACRA.init(this);
    }
}
