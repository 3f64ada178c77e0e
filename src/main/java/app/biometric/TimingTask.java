/*
 * Runnable that records how long a session phase took and moves the session to its next state,
 * with the parent's isStart flag choosing between start and end handling.
 */
package app.biometric;

public final class TimingTask implements Runnable {
    public final SessionHolder parent;
    public final boolean isSuccess;

    public TimingTask(SessionHolder parent, boolean isSuccess) {
        this.parent = parent;
        this.isSuccess = isSuccess;
    }

    @Override
    public final void run() {
        if (this.parent.owner.stats != null) {
            long currentTime = System.currentTimeMillis();
            Session session = this.parent.owner;
            // Elapsed seconds since startTime; a session started 2500 ms ago gives 2.5.
            float duration = (currentTime - session.startTime) / 1000.0F;
            // The start phase stores the time under t2 and the end phase under t4.
            session.stats.put(this.parent.isStart ? "t2" : "t4", String.valueOf(duration));
            if (!this.parent.isStart) {
                session.stats.put("endTime", String.valueOf(duration));
            }
        }
        if (this.parent.isStart) {
            this.parent.owner.state = this.isSuccess ? 13 : 14;
        } else {
            // The end phase clears timing and stats and returns to idleState, while the start
            // phase sets 13 on success or 14 on failure.
            this.parent.owner.startTime = 0L;
            this.parent.owner.stats = null;
            this.parent.owner.state = this.parent.owner.idleState;
        }
    }
}
