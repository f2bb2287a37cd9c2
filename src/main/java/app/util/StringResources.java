package app.util;

import com.zalvelio.forbittrex.modules.main.presentation.Application;

/** The app's strings (R.string), looked up through the application context. */
public final class StringResources {

    private StringResources() {
    }

    public static String getString(int id, Object... args) {
        Application context = Application.getInstance();
        return args == null || args.length == 0 ? context.getString(id) : context.getString(id, args);
    }
}
