package settings;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AppSettingsTest {

    private static AppSettings fresh(Context context) throws Exception {
        Field field = AppSettings.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
        return AppSettings.getInstance(context);
    }

    @Test
    public void keysAndCurrencyOutliveTheInstance() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppSettings settings = fresh(context);
        settings.setApiKey("key-7", 2, true);
        settings.setBaseCurrency(" eur ");

        AppSettings again = fresh(context);
        assertEquals("key-7", again.getApiKey(2, true));
        assertEquals("", again.getApiKey(2, false));
        assertEquals("EUR", again.getBaseCurrency());
    }
}
