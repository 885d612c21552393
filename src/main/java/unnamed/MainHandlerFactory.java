package unnamed;

import android.os.Handler;
import android.os.Looper;

/**
 * Each a() call builds a new Handler on the main looper. INSTANCE is the one shared factory.
 */
public final class MainHandlerFactory extends ot implements dt {
    public static final MainHandlerFactory INSTANCE = new MainHandlerFactory();

    @Override
    public Object a() {
        return new Handler(Looper.getMainLooper());
    }

    public MainHandlerFactory() {
        super(0);
    }
}
