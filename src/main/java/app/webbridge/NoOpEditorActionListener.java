package app.webbridge;

import android.view.KeyEvent;
import android.widget.TextView;

import com.norvedor.edugames.MainActivity;

/**
 * Placeholder OnEditorActionListener for the side menu search field.
 * Returns false so the IME behaves normally; the search itself is handled
 * by {@link SearchTextWatcher} as the user types.
 */
public class NoOpEditorActionListener implements TextView.OnEditorActionListener {
    /**
     * The activity argument is not stored, and the listener holds no state.
     */
    public NoOpEditorActionListener(MainActivity activity) {
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        return false;
    }
}
