/*
 * Collects replies from a known set of senders and lets one thread wait until every sender has
 * answered, one sender ends the round early, or a timeout passes. A one-shot latch marks
 * completion, and after it opens later replies are ignored.
 */
package jeus.sessionmanager.servlet.impl.distributed.remote;

import java.util.Collection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class MultiSyncAggregator<U, T> {
    private Collection<U> senders;
    private Collection<T> aggregated;

    private CountDownLatch latch = new CountDownLatch(1);

    public MultiSyncAggregator(Collection<U> senders, Collection<T> collection){
        this.aggregated = collection;
        this.senders = senders;
    }

    public Collection<T> getAggregated(){
        return this.aggregated;
    }

    /**
     * True when waitReply returned by timeout or interrupt rather than by a completed round.
     */
    public boolean replyMissed(){
        return latch.getCount() > 0;
    }

    /**
     * Removes the sender from the caller's collection even when message is null. Example: senders
     * {A, B}; A replies, B is left and the latch stays closed; B replies, the set empties and the
     * latch opens. With quit, earlier replies are dropped so only this message remains.
     */
    public synchronized void add(U from, T message, boolean quit){
        if (latch.getCount() == 0 ) { // already notified
            return;
        }

        if (message != null){
            if (quit){
                aggregated.clear();
            }
            aggregated.add(message);
        }
        senders.remove(from);

        if (senders.isEmpty() || quit){
            latch.countDown();
        }
    }

    public void waitReply(long timeout) {
        try{
            latch.await(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException interrupted) {
            // An interrupt restores the thread's flag and returns early; the caller sees the
            // outcome through replyMissed.
            Thread.currentThread().interrupt();
        }
    }
}
