/*
 * Gives each thread one reusable list that is emptied on each request, so callers avoid allocating
 * a fresh list.
 */
package com.zallara.watchmap.memory;

import java.util.ArrayList;

public final class ObjectReuseBuffers {
    private final ThreadLocal<ArrayList<Object>> scratch = ThreadLocal.withInitial(ArrayList::new);

    public ArrayList<Object> scratchList() {
        // The same instance comes back on every call from this thread, so a caller must finish
        // with it before asking again.
        ArrayList<Object> list = scratch.get();
        list.clear();
        return list;
    }

    public void clear() {
        scratch.remove();
    }
}
