/*
 * Maps int keys to lists of values, creating a key's list with its first item and adding to that
 * list afterwards. The element class is kept so getItems can build an array of the right type.
 */
package de.veldalin.bosch.baudoku.constructiondocuments.util;

import android.util.SparseArray;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

public class MultiSparseArray<E> extends SparseArray<List<E>> {

    private final Class<E> type;

    public MultiSparseArray(Class<E> type) {
        super();
        this.type = type;
    }

    /**
     * Uses SparseArray.append, which is fastest when keys arrive in rising order; putItem uses put
     * for keys in any order.
     */
    public void appendItem(int key, E item) {
        List<E> list = get(key);
        if (list == null) {
            list = new ArrayList<E>();
            super.append(key, list);
        }
        list.add(item);
    }

    public void putItem(int key, E item) {
        List<E> list = get(key);
        if (list == null) {
            list = new ArrayList<E>();
            super.put(key, list);
        }
        list.add(item);
    }

    public E[] getItems(int key) {
        // Returns null when no list exists for the key. The array is of the element type.
        return super.get(key) != null ? super.get(key).toArray((E[]) Array.newInstance(type, 0)) : null;
    }
}
