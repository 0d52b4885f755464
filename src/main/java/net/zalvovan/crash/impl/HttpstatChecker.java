package net.zalvovan.crash.impl;

import java.util.ArrayList;
import java.util.List;

/**
 * Measures the HTTP timings of a URL with the native library's httpstat.
 * Started only when {@link CrashReportNDKSupport#isHttpstatAvailable()}.
 */
class HttpstatChecker {

    interface HttpstatListener {
        void onHttpstatFinished(ReportPayloads.HttpStatPayload payload);
    }

    private final ReportPayloads.HttpStatPayload result;
    private final String url;
    private final int count;

    HttpstatChecker(CoreComponent config, boolean logFileEnabled, ReportPayloads.HttpStatPayload result, String url, int count) {
        this.result = result;
        this.url = url;
        this.count = count;
    }

    void startCheck(final HttpstatListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<byte[]> records = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    records.add(measure(url));
                }
                result.setData(records);
                listener.onHttpstatFinished(result);
            }
        }).start();
    }

    private static native byte[] measure(String url);
}
