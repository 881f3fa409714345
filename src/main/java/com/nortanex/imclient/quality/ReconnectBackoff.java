/*
 * Decides, for each reconnect failure, how long to wait, whether to change line and when to stop.
 * The first min(lineCount - 1, 9) failures retry after 1 s on a new line. Later failures back off
 * exponentially from 3 s and change line every second failure, and any failure past the 10th
 * stops. recordFailure stamps a time so decide can start over after a 30-second gap.
 */
package com.nortanex.imclient.quality;

/**
 * 重连退避策略。<br>
 * <p>
 * 只计算"多久后重连、是否切线、是否放弃"，不涉及线程。
 * <p>
 * 退避公式：{@code delay = 3s × 2^(attempt-1)}（封顶 {@link #MaxDelayMillis}）。
 */
public final class ReconnectBackoff {

    /**
     * 失败次数超过此值即放弃重连
     */
    private static final int MaxFailures = 10;
    /**
     * 退避封顶 30s
     */
    private static final long MaxDelayMillis = 30_000;

    private int lineSwitchCounter; // 切线计数
    private int failures;          // 累计失败次数
    private boolean gaveUp;
    private long lastFailureAt = -1; // 上次记录失败的时刻；-1=尚无失败
    private int lineCount = 1;       // 线路数

    /**
     * 记录一次失败的时刻，不推进失败次数；次数在 {@link #decide} 中推进。
     */
    public void recordFailure(long now) {
        lastFailureAt = now;
    }

    /**
     * 清除已记录的失败时刻。
     */
    public void clearFailure() {
        lastFailureAt = -1;
    }

    /**
     * 推进一次失败并给出重连决策。<br>
     * <p>
     * 若距上次记录的失败已过 30 秒，先清零失败次数与切线计数。
     *
     * @param now 本次失败的时刻（毫秒）
     */
    public Decision decide(long now) {
        // The 30-second reset needs recordFailure to have been called since the last decide,
        // because decide clears lastFailureAt right after this check.
        if (lastFailureAt >= 0 && now - lastFailureAt >= 30_000) {
            failures = 0;
            lineSwitchCounter = 0;
        }
        lastFailureAt = -1;
        failures = failures + 1;
        int maxStep = maxStepIndex();
        boolean switchLine;
        // Example with 3 lines: maxStep is 2, so failures 1 and 2 switch line after 1000 ms.
        // Failure 3 waits 3000 ms without switching, failure 4 switches after 6000 ms, and failure
        // 7 reaches the 30000 ms cap.
        if (failures <= maxStep) {
            // 线路未轮完：每次切线，1 秒后重连
            lineSwitchCounter = 0;
            return new Decision(failures, 1000, false, true);
        } else {
            // 之后每失败 2 次切一次线，按退避延迟重连
            lineSwitchCounter++;
            if (lineSwitchCounter < 2) {
                switchLine = false;
            } else {
                lineSwitchCounter = 0;
                switchLine = true;
            }

            int attempt = failures - maxStep;
            // Once failures passes 10, every further call returns stopRetry with delay -1 until
            // failures is cleared, and gaveUp stays set until reset.
            if (failures > MaxFailures) {
                gaveUp = true;
                return new Decision(failures, -1, true, switchLine);
            }
            return new Decision(failures, computeDelay(attempt), false, switchLine);
        }
    }

    // ---- 阶梯状态 ----

    /**
     * 复位失败次数、切线计数与放弃标记
     */
    public void reset() {
        // lastFailureAt and lineCount are left unchanged.
        this.failures = 0;
        gaveUp = false;
        lineSwitchCounter = 0;
    }

    /**
     * 是否已放弃重连
     */
    public boolean isGivenUp() {
        return gaveUp;
    }

    /**
     * 当前累计失败次数
     */
    public int failureCount() {
        return failures;
    }

    // ---- 纯算法 ----

    /**
     * 第 attempt 轮退避的延迟：第 1 轮及以下 3s，之后每轮翻倍，封顶 {@link #MaxDelayMillis}。
     */
    public static long computeDelay(int attempt) {
        if (attempt <= 1) {
            return 3000L;
        }
        // Capping the shift at 10 keeps the value well within long range before the 30000 ms cap
        // applies. Example: attempt 4 gives 3000 << 3 = 24000.
        long delay = 3000L << Math.min(attempt - 1, 10); // 防溢出
        delay = Math.min(delay, MaxDelayMillis);
        return delay;
    }

    /**
     * 按线路数每次切线的失败次数上限：min(线路数-1, 9)。
     */
    private int maxStepIndex() {
        // One line gives 0, so every failure goes straight to backoff; 20 lines give 9.
        return Math.min(lineCount - 1, 9);
    }

    /**
     * 设定线路数量，至少为 1。
     */
    public void setLineCount(int n) {
        lineCount = Math.max(1, n);
    }

    /**
     * 退避决策结果。
     */
    public static final class Decision {
        public final int failures;       // 本次是第几次失败
        public final long delayMs;       // 建议延迟（毫秒）；stopRetry 时为 -1
        public final boolean stopRetry;  // true：放弃重连
        public final boolean switchLine; // true：切换线路

        Decision(int failures, long delayMs, boolean stopRetry, boolean switchLine) {
            this.failures = failures;
            this.delayMs = delayMs;
            this.stopRetry = stopRetry;
            this.switchLine = switchLine;
        }

        @Override
        public String toString() {
            return "Decision{failures=" + failures
                    + ", delay=" + delayMs + "ms"
                    + (stopRetry ? ", stop" : "")
                    + (switchLine ? ", switchLine" : "")
                    + '}';
        }
    }
}
