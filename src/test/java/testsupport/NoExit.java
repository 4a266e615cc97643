package testsupport;

import java.security.Permission;

/**
 * The app ends its process to restart (AlarmManager, then System.exit); under the host that would
 * end the test run, so the exit is stopped here and reported instead.
 */
public final class NoExit {
    private NoExit() {
    }

    private static final class ExitStopped extends SecurityException {
    }

    /** Runs the work; true when it asked the process to exit (the work stops there). */
    @SuppressWarnings("removal")
    public static boolean exits(Runnable work) {
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkPermission(Permission permission, Object context) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitStopped();
            }
        });
        try {
            work.run();
            return false;
        } catch (ExitStopped e) {
            return true;
        } finally {
            System.setSecurityManager(previous);
        }
    }
}
