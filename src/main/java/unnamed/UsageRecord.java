/*
 * Plain mutable holder for one usage_statistics row, or with id 0 for the totals that
 * UsageStatisticsDao.queryTotals builds; the constructor copies its six values in order and checks
 * none of them.
 */
package unnamed;

/**
 * One row of usage_statistics: a session of a profile (uuid) that started at startTime (ms) and
 * lasted duration (ms), with the bytes sent and received. As a total, the sums over sessions.
 */
public final class UsageRecord {
    public long id;
    public String uuid;
    public long startTime;
    public long duration;
    public long sent;
    public long received;

    public UsageRecord(long id, String uuid, long startTime, long duration, long sent, long received) {
        this.id = id;
        this.uuid = uuid;
        this.startTime = startTime;
        this.duration = duration;
        this.sent = sent;
        this.received = received;
    }
}
