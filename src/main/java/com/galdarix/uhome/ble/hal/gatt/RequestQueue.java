/*
 * FIFO of Requests whose head is the one in progress: enqueue hands a request to the listener only
 * if the queue was empty, and complete drops the head and hands the next one on. The listener must
 * be set before the first enqueue.
 */
package com.galdarix.uhome.ble.hal.gatt;

import java.util.LinkedList;
import java.util.Queue;

public class RequestQueue {
    private Queue<Request> queue = new LinkedList<>();
    private OperationListener listener;

    public void enqueue(final Request request) {
        final int oldSize = queue.size();
        queue.add(request);
        if (queue.size() == 1 && oldSize == 0) {
            dispatchHead();
        }
    }

    private void dispatchHead() {
        Request request;
        request = queue.peek();
        listener.onOperation(request);
    }

    public void complete() {
        queue.poll();
        if (queue != null && queue.size() > 0) {
            dispatchHead();
        }
    }

    public void clear() {
        queue.clear();
    }

    public void setListener(OperationListener listener) {
        this.listener = listener;
    }

}
