package com.dorvovan.external.device;

import java.util.function.BooleanSupplier;

/** Condition-based waits for the USB device tests (generous bounds, for slow machines). */
public final class Waits {

    private Waits() {
    }

    /** Waits up to 5 s for the condition. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
    }

    /**
     * Waits up to 5 s until no thread runs code of the device's inner classes: a command's worker
     * removes its observer only after its listener has the answer, and the next command must not
     * start before that.
     */
    public static void workersDone(Class<?> device) throws InterruptedException {
        String inner = device.getName() + "$";
        until(() -> Thread.getAllStackTraces().entrySet().stream()
                .filter(e -> e.getKey() != Thread.currentThread())
                .flatMap(e -> java.util.Arrays.stream(e.getValue()))
                .noneMatch(f -> f.getClassName().startsWith(inner)));
    }
}
