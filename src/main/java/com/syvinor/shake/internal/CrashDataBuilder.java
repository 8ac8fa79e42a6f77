/*
 * Turns a Throwable into CrashData listing threads. The calling thread comes first and is blamed;
 * it carries the thrown exception and then each cause in order. It is followed by one unblamed
 * entry per live thread from Thread.getAllStackTraces, each with a single empty-typed exception
 * holding that thread's current stack. Every stack trace becomes an indexed list of frames. A
 * frame is marked as application code when its class name starts with the app's package name or
 * with the Context class's package.
 */
package com.syvinor.shake.internal;

import android.content.Context;

import com.syvinor.shake.internal.domain.models.crash.CrashData;
import com.syvinor.shake.internal.domain.models.crash.CrashException;
import com.syvinor.shake.internal.domain.models.crash.CrashFrame;
import com.syvinor.shake.internal.domain.models.crash.CrashThread;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CrashDataBuilder {

    private final Context context;

    public CrashDataBuilder(Context context) {
        this.context = context;
    }

    public CrashData buildCrashData(Throwable error) {
        List<CrashThread> threads = new ArrayList<>();
        // The blamed entry takes the calling thread's name but the frames of error, so the name is
        // only accurate when this runs on the thread that threw.
        CrashThread crashReportedThread = buildCrashThread(Thread.currentThread(), error);
        threads.add(crashReportedThread);

        // getAllStackTraces also includes the calling thread, so that thread appears twice: once
        // blamed with the exception frames, and once with its live stack at this point.
        List<CrashThread> otherThreads = buildOtherThreads(Thread.getAllStackTraces());
        threads.addAll(otherThreads);

        return new CrashData(threads);
    }

    // Build a single object that contains information about an error that occurred in a thread.
    private CrashThread buildCrashThread(Thread thread, Throwable throwable) {
        List<CrashException> crashExceptions = new ArrayList<>();

        int index = 0;
        // throwable must be non-null, since getStackTrace is called before any null check. Index 0
        // is the thrown exception, 1 its cause, and so on.
        Throwable exception = throwable;
        // do-while records the outermost exception before looking at causes, so a Throwable
        // without a cause yields exactly one CrashException.
        do {
            List<CrashFrame> crashFrames = buildCrashFrames(exception.getStackTrace());

            CrashException crashException = new CrashException();
            crashException.setIndex(index++);
            crashException.setBlamed(false);
            crashException.setMessage(exception.getMessage());
            crashException.setType(exception.getClass().getName());
            crashException.setFrames(crashFrames);

            crashExceptions.add(crashException);
            exception = exception.getCause();
        } while (exception != null);

        CrashThread crashThread = new CrashThread();
        crashThread.setName(thread.getName());
        // Only this thread entry is blamed; no exception or frame is ever blamed by this builder.
        crashThread.setBlamed(true);
        crashThread.setExceptions(crashExceptions);

        return crashThread;
    }

    private List<CrashThread> buildOtherThreads(Map<Thread, StackTraceElement[]> traceMap) {
        List<CrashThread> otherThreads = new ArrayList<>();

        for (Map.Entry<Thread, StackTraceElement[]> entry : traceMap.entrySet()) {
            StackTraceElement[] stackTrace = entry.getValue();

            List<CrashFrame> crashFrames = buildCrashFrames(stackTrace);

            CrashException crashException = new CrashException();
            // Other threads have no thrown exception, so a single placeholder with index 0 and
            // empty message and type carries their frames.
            crashException.setIndex(0);
            crashException.setBlamed(false);
            crashException.setMessage("");
            crashException.setType("");
            crashException.setFrames(crashFrames);

            List<CrashException> crashExceptions = new ArrayList<>();
            crashExceptions.add(crashException);

            CrashThread otherCrashThread = new CrashThread();
            otherCrashThread.setName(entry.getKey().getName());
            otherCrashThread.setBlamed(false);
            otherCrashThread.setExceptions(crashExceptions);

            otherThreads.add(otherCrashThread);
        }

        return otherThreads;
    }

    private List<CrashFrame> buildCrashFrames(StackTraceElement[] stackTrace) {
        List<CrashFrame> crashFrames = new ArrayList<>();

        for (int i = 0; i < stackTrace.length; i++) {
            StackTraceElement stackTraceElement = stackTrace[i];

            CrashFrame crashFrame = new CrashFrame();
            // Frame index is the array position, so 0 is the most recent call, as getStackTrace
            // orders it.
            crashFrame.setIndex(i);
            crashFrame.setApplication(isAppFrame(stackTraceElement.getClassName()));
            crashFrame.setBlamed(false);
            crashFrame.setFile(stackTraceElement.getFileName());
            // Method is class and method joined by a dot, e.g. com.example.Foo.bar. getFileName
            // may give null when the element has no source information.
            crashFrame.setMethod(stackTraceElement.getClassName() + "." + stackTraceElement.getMethodName());
            // getLineNumber is negative when unknown (-2 for native methods), and that value is
            // stored as text, e.g. "-2".
            crashFrame.setLine(String.valueOf(stackTraceElement.getLineNumber()));

            crashFrames.add(crashFrame);
        }

        return crashFrames;
    }

    private boolean isAppFrame(String className) {
        String packageName = this.context.getPackageName();
        Package pkg = this.context.getClass().getPackage();

        // Returns false whenever the Context class has no Package, even if className matches
        // packageName. The match is a plain prefix test: with package name com.app, both
        // com.app.ui.Main and com.application.X match.
        return pkg != null && (className.startsWith(pkg.getName()) || className.startsWith(packageName));
    }
}
