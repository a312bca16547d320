package com.util.collection;

import java.util.LinkedHashMap;

/**
 * A map that keeps its entries in insertion order.
 */
public class OrderedMap<K, V> extends LinkedHashMap<K, V> {
}
