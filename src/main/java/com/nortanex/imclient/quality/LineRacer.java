/*
 * Races TCP connects to several lines on a worker thread and reports the first line whose connect
 * succeeds. Each line gets its own pool thread, and results are taken in completion order.
 * Failures are noted in a detail string, and the pool is shut down with interruption once there is
 * a winner or no more results. The test socket is closed right away, so the winner is only a line,
 * not a live connection.
 */
package com.nortanex.imclient.quality;

import com.nortanex.imclient.model.ImLine;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * 多线路赛跑：对线路池同时做 TCP 建连，最先连上的线路胜出。
 * <p>
 * 赛跑在独立线程中执行，结果以回调通知调用方。
 */
public final class LineRacer {

    /**
     * 赛跑结果回调，在赛跑线程上调用。
     */
    public interface RaceCallback {
        /**
         * 赛跑完成。
         *
         * @param winner 最快可达的那条；null 表示全部失败/超时/入参空
         * @param detail 各路结果说明，用于日志
         */
        void onResult(ImLine winner, String detail);
    }

    /**
     * 异步赛跑线路池。
     *
     * @param lines         待赛线路池
     * @param lineTimeoutMs 单线路连接超时
     * @param callback      赛跑完成回调
     */
    public static void race(List<ImLine> lines, int lineTimeoutMs, RaceCallback callback) {
        // Copying first keeps later changes to the caller's list out of the race.
        final List<ImLine> contenders = new ArrayList<>(lines);
        new Thread(() -> runRace(contenders, lineTimeoutMs, callback), "im-line-race").start();
    }

    /**
     * 在工作线程中执行赛跑：按完成顺序逐个取结果，出现赢家后 shutdownNow 打断其余连接并回调。
     */
    private static void runRace(List<ImLine> lines, int lineTimeoutMs, RaceCallback callback) {
        long raceStart = System.currentTimeMillis();
        // Math.max avoids a zero-thread pool for an empty list. With no lines the loop never runs,
        // and the callback gets null and an empty detail.
        ExecutorService executor = Executors.newFixedThreadPool(Math.max(1, lines.size()));
        CompletionService<ImLine> completionService = new ExecutorCompletionService<>(executor);
        for (ImLine line : lines) {
            completionService.submit(() -> connectLine(line, lineTimeoutMs));
        }

        ImLine winner = null;
        StringBuilder detail = new StringBuilder();
        for (int i = 0; i < lines.size() && winner == null; i++) {
            try {
                // Each wait allows one second beyond the connect timeout, with at most one wait
                // per line.
                Future<ImLine> done = completionService.poll(lineTimeoutMs + 1000L, TimeUnit.MILLISECONDS);
                if (done == null) {
                    // 兜底：防止无限阻塞
                    detail.append("其余超时;");
                    break;
                }
                ImLine won = done.get();
                winner = won;
                detail.append(won.host).append(':').append(won.port)
                        .append(" 胜出 ")
                        .append(System.currentTimeMillis() - raceStart)
                        .append("ms;");
            } catch (ExecutionException e) {
                // A failed line adds only its exception's simple class name, and the loop moves
                // on. Example: a ConnectException and then a win after 240 ms give
                // ConnectException;host:port 胜出 240ms;.
                Throwable c = e.getCause() != null ? e.getCause() : e;
                detail.append(c.getClass().getSimpleName()).append(';');
            } catch (InterruptedException e) {
                // Restores the interrupt flag and ends the loop, so the callback still runs, with
                // no winner.
                Thread.currentThread().interrupt();
                break;
            }
        }
        executor.shutdownNow();
        callback.onResult(winner, detail.toString());
    }

    /** 单线路建连；成功时返回该线路本身 */
    private static ImLine connectLine(ImLine line, int timeoutMs) throws Exception {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(line.host, line.port), timeoutMs);
        }
        return line;
    }
}
