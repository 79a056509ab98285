// Stand-in for the application-server platform: a synchronized hash table.
package jeus.util.collections;

import java.util.Hashtable;

public class LazyAllocHashtable<K, V> extends Hashtable<K, V> {
    private static final long serialVersionUID = 1L;
}
