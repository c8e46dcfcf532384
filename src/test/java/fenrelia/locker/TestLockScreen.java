package fenrelia.locker;

/**
 * The smallest LockScreen a test can build with Robolectric.buildService: the PIN pages are
 * not there (they come with the lock screen's own subclass).
 */
public class TestLockScreen extends LockScreen {
    /**
     * Every override is empty, so key presses, PIN resets and enableSecurity do nothing in tests
     * built on this class.
     */
    @Override
    public void addKey(String keycode) {
    }

    @Override
    public void backspace() {
    }

    @Override
    public void clearPin() {
    }

    @Override
    public void resetPin() {
    }

    @Override
    protected void enableSecurity() {
    }
}
