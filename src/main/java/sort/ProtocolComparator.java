/*
 * Compares two ValidateRequests by the startTime of the ValidateCallback stored under "callback"
 * in their args. The order field multiplies the result to choose the direction.
 */
package sort;

import faceverify.ValidateCallback;
import validate.ValidateRequest;

import java.util.Comparator;

/** Orders pending verify requests by when they were made: order 1 oldest first, -1 newest first. */
public final class ProtocolComparator implements Comparator<ValidateRequest> {
    public final int order;

    public ProtocolComparator(int order) {
        this.order = order;
    }

    @Override
    public int compare(ValidateRequest a, ValidateRequest b) {
        // Long.compare yields only -1, 0 or 1, so multiplying by order cannot overflow.
        return order * Long.compare(startTime(a), startTime(b));
    }

    private static long startTime(ValidateRequest request) {
        // A request with no args, or with a callback of another type, counts as time 0. With order
        // 1 it sorts before every timed request.
        Object callback = request.args == null ? null : request.args.get("callback");
        return callback instanceof ValidateCallback ? ((ValidateCallback) callback).startTime : 0L;
    }
}
