package com.fm.desktop.common.core.utils;

import com.fm.desktop.common.core.StyleController;
import com.fm.lib.app.Provider;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.core.interfaces.RunnableWithThrow;
import com.fm.libcore4all.core.interfaces.VisualUtils;
import com.fm.libcore4all.utils.AnyValueCheckers;
import com.fm.libcore4all.utils.JavaSystemProps;
import com.fm.libcore4all.utils.OSValidator;

import java.util.concurrent.CountDownLatch;

/**
 * Platform checks are fixed here: Windows true, Android and Linux false.
 */
public class JavaFxUtilsIVVoid implements VisualUtils {

    private static final String TAG = JavaFxUtilsIVVoid.class.getName();

    // ---------------------------------------------------------------
    // --------      Creators
    // ---------------------------------------------------------------

    public JavaFxUtilsIVVoid(String caller) {
        // A failed caller check is only logged, so the instance is still constructed.
        try {
            // it's correct ALWAYS to check the name of class on contrast with the template name!

            AnyValueCheckers.throwIfClassCallerNoEqualsToEtalon(
                   caller,
                   "JavaFxUtilsIVWrapper"
           );
        } catch (Throwable ex) { // to let't to continue even there is internal error!
            getAppLogger().logError(TAG, "", ex);
        }

    }

    // ---------------------------------------------------------------
    // --------      Getters
    // ---------------------------------------------------------------

    protected OSValidator getOSValidator() {
        return OSValidator.getInstance();
    }

    protected JavaSystemProps getJavaSystemProps() {
        return JavaSystemProps.getInstance();
    }

    // ---------------------------------------------------------------
    // --------      Main logic
    // ---------------------------------------------------------------

    // for test projects with visual mode: this call does'nt have a result!
    public void initJavaFxThread(boolean useRealInit) {
    }

    // the runner should be genuinely in the main thread
    @Override
    public void publishInMainThreadAsSafeWithWaiting(RunnableWithThrow runnable) {
        if( null != runnable ) {
            // All three publish variants run the runnable inline on the calling thread, so it has
            // finished before the call returns.
            runForRunableAsSafe(runnable, null);
        }
    }

    // the runner could be not genuinely in the main thread if required by some reason
    public void publishInMainThreadAsSafeStrongLater(RunnableWithThrow runnable) {
        if( null != runnable ) {
            runForRunableAsSafe( runnable, null );
        }
    }

    // the runner could be not genuinely in the main thread
    public void publishInMainThreadAsSafe(RunnableWithThrow runnable) {
        if( null != runnable ) {
            runForRunableAsSafe( runnable, null );
        }
    }

    /**
     * Precondition: runnable is non-null, which every caller checks. Throwables are logged and not
     * rethrown. The latch is counted down in finally, so a waiter is released even when the
     * runnable fails.
     */
    protected void runForRunableAsSafe(
            RunnableWithThrow runnable,
            CountDownLatch countDownLatch) {

        try {
            runnable.run();
        } catch ( Throwable ex ) {  // to let't to continue even there is internal error!
            getAppLogger().logError(TAG, "", ex);
        } finally {
            if( null != countDownLatch ) {
                countDownLatch.countDown();
            }
        }
    }

    public void waitForIdleForFXThread() {
        try {
            // Throws when called from the visual thread; that is caught and logged below.
            ThreadType.checkNoVisualThread();

            final Model<Integer> model = new Model<>(0);  // to increment from the main thread
            publishInMainThreadAsSafeWithWaiting(() -> {
                model.setObject( model.getObject() + 1);
            });
            // Because publishing runs inline, the model already holds 1 here.
            final Integer value = model.getObject();
        } catch (Throwable ex ) { // to let't to continue even there is internal error!
            getAppLogger().logError(TAG, "", ex);
        }
    }

    protected boolean isNeedToThrow(long timeStart, long maxTimeToWait) {
        boolean need = false;

        // let's to appraise right now if there is a lock
        long timeEnd = System.currentTimeMillis();
        // Returns true only when elapsed time strictly exceeds the limit. For example, start 1000
        // and max 500 give false at 1500 and true at 1501.
        long diff = timeEnd - timeStart;
        if(diff > maxTimeToWait) {
            need = true;
        }
        return need;
    }

    // ---------------------------------------------------------------
    // --------      Checkers
    // ---------------------------------------------------------------

    @Override
    public boolean isWindows() {
        return true;
    }

    public boolean isAndroid() {
        return false;
    }

    @Override
    public boolean isLinux() {
        return false;
    }

    // ---------------------------------------------------------------
    // --------      Helpers
    // ---------------------------------------------------------------

    public long getVisualThreadIdForAndroidAsSafe() {
        final long result = -1;
        try {
            // Always logs this and returns -1, so callers never see the exception.
            throw new Exception("The function getVisualThreadIdForAndroidAsSafe() is not supported under not Android!!!");
        } catch ( Exception ex ) {
            getAppLogger().logError(TAG, "", ex);
        }
        return result;
    }

    public boolean isFxApplicationThreadForWindowsAsSafe() {
        // Always false, whatever thread calls it.
        return false;
    }

    protected static IAppLogger getAppLogger() {
        return Provider.getAppWrapper().getAppLogger();
    }

    protected StyleController getStyleController() {
        return StyleController.getInstance();
    }



    public String getInfoAboutEventQueueAsSafe(IAppLogger appLogger) {
        return "";
    }


}
