/*
 * Keeps pending bids per ad unit, split per bidder into priority queues that put the highest cpm
 * first. addBid drops repeated bid ids, keeps a running count per ad unit and tells the listener.
 * pollBids takes the best valid bid from each bidder's queue of one ad unit. A background thread
 * sweeps every ad unit every 10 seconds, removes invalid bids and reports them as BID_CLEANED. The
 * public and package methods lock on the instance, and the sweep takes the same lock, so the maps
 * are only touched under that lock.
 */
package com.solberen.monetbidder.auction;

import com.solberen.monetbidder.util.MonetLogger;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * This class contains the queues of bids, grouped by ad unit.
 */
public class BidManager {
    /**
     * Holds the id of every bid ever accepted, and nothing here removes them. A bid whose id was
     * seen before is therefore ignored, even after the first copy was polled or cleaned.
     */
    private final Map<String, String> bidIds = new HashMap<String, String>();
    /**
     * Maps ad unit id to bidder to a queue ordered by BidComparator.
     */
    private final Map<String, Map<String, PriorityQueue<Bid>>> bidQueues =
            new HashMap<String, Map<String, PriorityQueue<Bid>>>();
    /**
     * The number of queued bids per ad unit, summed over all its bidders. addBid raises it;
     * polling and sweeping lower it.
     */
    private final Map<String, Integer> queueSizes = new HashMap<String, Integer>();
    private BidListener listener;
    private static final MonetLogger logger = new MonetLogger("BidManager");

    /**
     * BID_USED is sent for a bid that pollBids returns, and BID_CLEANED for each bid the sweep
     * removes.
     */
    public enum BidEvent {
        BID_USED,
        BID_CLEANED
    }

    public interface BidListener {
        /**
         * Both callbacks run while the manager's lock is held.
         */
        void onBidEvent(String adunitId, Bid bid, BidEvent event, BidManager bidManager);

        void onBidAdded(String adunitId, Bid bid, BidManager bidManager);
    }

    /**
     * Invalid bids are swept from every ad unit every 10 seconds, starting at once, on a separate
     * thread that locks on this manager while it reads these maps.
     */
    public BidManager() {
        ScheduledExecutorService scheduleTaskExecutor = Executors.newSingleThreadScheduledExecutor();
        scheduleTaskExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                synchronized (BidManager.this) {
                    for (String adUnitId : bidQueues.keySet()) {
                        removeInvalidBids(adUnitId);
                    }
                }
            }
        }, 0, 10000, TimeUnit.MILLISECONDS);
    }

    /**
     * Unboxes the current count, so it expects one to exist. It is only called after a bid was
     * polled from the ad unit, and addBid always counts a bid before queuing it.
     */
    private void decrementQueueSize(String adUnitId) {
        queueSizes.put(adUnitId, queueSizes.get(adUnitId) - 1);
    }

    /**
     * Drops every bid whose isValid is false from all bidder queues of the unit and lowers the
     * count by the number removed. With no count yet, removing 3 bids stores -3.
     */
    private synchronized void removeInvalidBids(final String adUnitId) {
        List<Bid> removedBids = new ArrayList<Bid>();
        Map<String, PriorityQueue<Bid>> queues = bidQueues.get(adUnitId);
        if (queues != null) {
            int numRemovedBids = 0;
            Iterator<Map.Entry<String, PriorityQueue<Bid>>> queueIter = queues.entrySet().iterator();
            while (queueIter.hasNext()) {
                Map.Entry<String, PriorityQueue<Bid>> pair = queueIter.next();
                PriorityQueue<Bid> bidQueue = pair.getValue();
                // Removing through the queue's iterator keeps the heap ordered for later polls.
                Iterator<Bid> qIter = bidQueue.iterator();
                while (qIter.hasNext()) {
                    Bid bid = qIter.next();
                    if (!bid.isValid()) {
                        qIter.remove();
                        removedBids.add(bid);
                        numRemovedBids++;
                    }
                }
                // Putting the same queue under an existing key is not a structural change, so the
                // entry iterator stays usable.
                queues.put(pair.getKey(), bidQueue);
            }
            Integer totalSize = queueSizes.get(adUnitId);
            if (totalSize == null) {
                totalSize = numRemovedBids * -1;
            } else {
                totalSize = totalSize - numRemovedBids;
            }
            queueSizes.put(adUnitId, totalSize);
            // Callbacks come only after the sweep has finished, so listeners see queues that are
            // already cleaned.
            if (listener != null) {
                for (Bid bid : removedBids) {
                    listener.onBidEvent(adUnitId, bid, BidEvent.BID_CLEANED, this);
                }
            }
        }
    }

    /**
     * Polls the best valid bid from each queue of the ad unit.
     *
     * @return A list of the polled bids, removed from their queues
     */
    synchronized List<Bid> pollBids(final String adUnitId) {
        List<Bid> bids = new ArrayList<Bid>();
        Map<String, PriorityQueue<Bid>> queues = bidQueues.get(adUnitId);
        if (queues != null) {
            for (Map.Entry<String, PriorityQueue<Bid>> entry : queues.entrySet()) {
                PriorityQueue<Bid> queue = entry.getValue();
                if (!queue.isEmpty()) {
                    try {
                        // Takes at most one bid per bidder. Invalid heads are polled and thrown
                        // away, each lowering the count, until a valid bid or an empty queue is
                        // reached. For example, [invalid 5.0, valid 3.0] lowers the count by 2 and
                        // returns the 3.0 bid. Discarded bids get no listener event.
                        Bid nextBid = queue.poll();
                        if (nextBid != null) {
                            decrementQueueSize(adUnitId);
                            while (!nextBid.isValid()) {
                                logger.debug("invalid bid in queue, removing");
                                nextBid = queue.poll();
                                if (nextBid != null) {
                                    decrementQueueSize(adUnitId);
                                } else {
                                    break;
                                }
                            }
                            if (nextBid != null) {
                                bids.add(nextBid);
                                if (listener != null) {
                                    listener.onBidEvent(adUnitId, nextBid, BidEvent.BID_USED, this);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // An exception only skips this bidder's queue; the loop goes on to the
                        // other bidders.
                        logger.error("error retrieving from queue", e.getMessage());
                    }
                }
            }
        }
        return bids;
    }

    /**
     * A null bid is ignored. The maps for a new ad unit or bidder are created before the duplicate
     * check, so a duplicate id can still leave an empty queue behind.
     */
    public synchronized void addBid(final Bid bid) {
        if (bid == null) {
            logger.warn("null bid tried add");
            return;
        }
        Map<String, PriorityQueue<Bid>> queueMap = bidQueues.get(bid.adUnitId);
        if (queueMap == null) {
            queueMap = new HashMap<String, PriorityQueue<Bid>>();
            bidQueues.put(bid.adUnitId, queueMap);
        }
        PriorityQueue<Bid> queue = queueMap.get(bid.bidder);
        if (queue == null) {
            queue = new PriorityQueue<Bid>(10, new BidComparator());
            queueMap.put(bid.bidder, queue);
        }
        // A duplicate id changes nothing: no count change, no callback, no enqueue.
        if (!bidIds.containsKey(bid.id)) {
            bidIds.put(bid.id, bid.id);
            Integer queueSize = queueSizes.get(bid.adUnitId);
            if (queueSize == null) {
                queueSize = 1;
            } else {
                queueSize += 1;
            }
            queueSizes.put(bid.adUnitId, queueSize);
            if (listener != null) {
                // The listener hears of the bid before it is queued.
                listener.onBidAdded(bid.adUnitId, bid, this);
            }
            logger.debug("added bid: ", bid.toString());
            queue.add(bid);
        }
    }

    /**
     * Orders bids from the highest cpm to the lowest.
     */
    private class BidComparator implements Comparator<Bid> {
        /**
         * Returns 1 when bid1 has the lower cpm, so PriorityQueue, which polls the smallest
         * element first, yields the highest cpm first. For example, cpms 2.0 and 1.5 give -1, so
         * 2.0 comes out first. Equal cpms give 0, and the order between them is not fixed.
         */
        public int compareBids(final Bid bid1, final Bid bid2) {
            return bid1.cpm < bid2.cpm ? 1 : bid1.cpm > bid2.cpm ? -1 : 0;
        }

        @Override
        public int compare(final Bid bid1, final Bid bid2) {
            return compareBids(bid1, bid2);
        }
    }
}
