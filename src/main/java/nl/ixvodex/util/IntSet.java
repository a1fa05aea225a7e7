package nl.ixvodex.util;

import java.util.function.IntConsumer;

/**
 * A Set of Integers that is efficient when consecutive numbers are added.
 * In the worst case (each consecutive value is more than 64 greater than the previous value) the memory usage equals 8 bytes per entry.
 * In the best case (all values are consecutive) the usage equals to 1 bit per entry.
 */
public class IntSet implements CloneableObject, MemorySizeProvider
{
    public static final long SHALLOW_MEMORY_SIZE = MemorySizeUtils.getShallowSizeOfInstanceOf(IntSet.class);
    public static final IntSet[] EMPTY_ARRAY = new IntSet[]{};
    /**
     * Each entry maps a key, which stands for a block of 64 values, to a long whose bits mark the
     * present values. An entry whose bits become zero is removed, so every entry holds at least
     * one value. size is the total count of set bits.
     */
    private final IntLongMap map;
    private int size = 0;
    /**
     * Lookup cache for getEntry. lastEntry is the last entry found and lastMissingKey is the last
     * key found absent. Any step that adds or removes map entries must reset the part it makes
     * stale.
     */
    private transient IntLongMap.Entry lastEntry = null;
    private transient int lastMissingKey = 0;
    private transient boolean lastMissingKeySet = false;

    private IntSet(IntLongMap map)
    {
        this.map = map;
    }

    /**
     * Creates a new IntSet instance without elements
     */
    public IntSet()
    {
        map = new IntLongMap();
    }

    public IntSet(int[] c)
    {
        int entryCount =0;
        int lastKey = Integer.MIN_VALUE;
        for (int i = 0; i < c.length; i++)
        {
            // Counts changes of key between neighbouring elements. This equals the number of
            // entries only when the input is sorted; unsorted input counts a key again each time
            // it recurs.
            final int key = getKey(c[i]);
            if (key != lastKey)
            {
                lastKey = key;
                entryCount++;
            }
        }
        // Capacity has a floor of 16. For example, 2000 counted keys give 2000 / 64 = 31, then 31
        // / 0.75 = 41.3, so the capacity is 42.
        map = new IntLongMap(Math.max(((int)(entryCount / 64 / 0.75f)+1),16));
        addAll(c);
    }

    public void addAll(int[] c)
    {
        for (int i = 0; i < c.length; i++)
        {
            add(c[i]);
        }
    }

    /**
     * Adds all the elements in the specified collection to this collection
     * @param c the IntSet whose elements are to be added to this collection
     * @throws NullPointerException if the specified collection is null
     */
    public void addAll(IntSet c)
    {
     for (IntLongMap.Entry entry : c.map.entrySet())
    {
        final int key=entry.key;
        IntLongMap.Entry existing = map.getEntry(key);
        final long bits = entry.value;
        if (existing == null)
        {
            // The source entry has at least one bit set, so its bit count is the number of values
            // added.
            size += Long.bitCount(bits);
            final long put = map.put(key, bits, -1);
            assert put == -1;
            // The key now exists, so a cached "missing" answer for it would be stale.
            lastMissingKeySet = false;
        }
        else
        {
            // Counts only bits not already present, so overlapping values are not counted twice.
            size += Long.bitCount(bits & ~existing.value);
            existing.value |= bits;
        }
    	}
    }

	/**
     * Constructs an empty set with the specified initial capacity and load factor.
     * @param initialCapacity the initial capacity of the hash map
     * @param loadFactor      the load factor of the hash map
     * @throws IllegalArgumentException if the initial capacity is negative or the load factor is nonpositive
     */
    public IntSet(int initialCapacity, float loadFactor)
    {
        map = new IntLongMap(initialCapacity, loadFactor);
    }

    /**
     * Constructs an empty set with the specified initial capacity and the default load factor of 0.75.
     * @param initialCapacity  the initial capacity of the hash map
     * @throws IllegalArgumentException if the initial capacity is negative
     */
    public IntSet(int initialCapacity)
    {
        map = new IntLongMap(initialCapacity);
    }

    /**
     * Returns the number of elements in this set (its cardinality).
     * @return the number of elements in this set (its cardinality)
     */
    public int size()
    {
       	return size;
    }

    /**
     * Returns true if this set contains no elements.
     * @return true if this set contains no elements
     */
   	public boolean isEmpty()
   	{
       	return size == 0;
    }

    /**
     * Returns <tt>true</tt> if this set contains the specified element.
	 * @param o element whose presence in this set is to be tested 
     * @return <tt>true</tt> if this set contains the specified element
     */
    public boolean contains(int o)
    {
    	int key = getKey(o);
    	IntLongMap.Entry entry = getEntry(key);
    	if (entry == null) return false;
        final int bitIndex = getBitIndex(o);
        return (entry.value & (1L << bitIndex)) != 0;
    }

    /**
     * Values are grouped in blocks of 64. Non-negative values use o >> 6, so 0..63 map to key 0
     * and 64..127 to key 1. Negative values mirror this: -1..-63 map to key -1 and -64..-127 to
     * key -2.
     */
    private static int getKey(int o)
    {
        return o >= 0 ? o >> 6 : - (-o >>> 6)-1;
    }

    private static int getBitIndex(int o)
    {
        // For negative values the bit index is the distance below the key's offset: -1 is bit 1 of
        // key -1, and -64 is bit 0 of key -2.
        return o >= 0 ? o % 64 : - o % 64;
    }

    private static int getOffset(int key)
    {
        // Inverse of getKey: key 1 gives 64, key -1 gives 0 and key -2 gives -64. Negative values
        // are offset - bitIndex, so for negative keys a higher bit means a smaller value.
        return key >= 0 ? key << 6 : - (-key-1 << 6);
    }

    /**
     * Adds the specified element to this set
     * @param o element to be added to this set
     * @return <tt>true</tt> if this set did not already contain the specified element
     */
    public boolean add(int o)
    {
        final int key = getKey(o);
        int bitIndex = getBitIndex(o);
        final IntLongMap.Entry entry = getEntry(key);
        if (entry == null) {
            // A new entry starts with exactly one bit, which keeps every entry non-empty.
            map.put(key, 1L << bitIndex, 0);
            // The key is no longer missing. lastEntry is left as the null stored by the failed
            // lookup.
            lastMissingKeySet = false;
            size++;
            return true;
        }
        final long oldBits = entry.value;
        if ((oldBits & (1L << bitIndex)) != 0) return false;
        entry.value = oldBits | (1L << bitIndex);
        size++;
        return true;
    }

    private IntLongMap.Entry getEntry(int key)
    {
        IntLongMap.Entry res = lastEntry;
        if (res != null)
        {
            // A cached entry for another key falls through to the map lookup. The missing-key
            // cache is consulted only when no entry is cached.
            if (res.key == key) return res;
        }
        else if (lastMissingKeySet && lastMissingKey == key) return null;
        res = map.getEntry(key);
        // Stores null on a miss, which lets the missing-key cache answer the next call.
        lastEntry = res;
        if (res != null) return res;
        lastMissingKeySet = true;
        lastMissingKey = key;
        return null;
    }

    /**
     * Removes a single element from this set, if it is present
     * @param o element to be removed from this set, if present
     * @return <tt>true</tt> if this set contained the specified element
     */
    public boolean remove(int o)
    {
        final int key = getKey(o);
        final IntLongMap.Entry entry = getEntry(key);
        if (entry == null) return false;
        final int bitIndex = getBitIndex(o);
        long oldBits = entry.value;
        if ((oldBits & (1L << bitIndex)) == 0) return false;
        size--;
        long newBits = oldBits & ~(1L << bitIndex);
        if (newBits == 0)
        {
            // The empty block is removed to keep every entry non-empty. The cached entry is
            // cleared because it no longer belongs to the map.
            map.remove(key, Integer.MIN_VALUE);
            lastEntry = null;
        }
        else entry.value = newBits;
        return true;
    }

   	/**
     * Removes all of the elements from this set.
	 * The set will be empty after this call returns.  
	 */
    public void clear()
    {
        map.clear();
    	size = 0;
    	lastEntry = null;
    	lastMissingKeySet = false;
    }

	/**
	 * Return a shallow copy of this instance
	 */
	@Override
	public IntSet clone()
	{
		// The cache fields are not copied, so the copy holds no cached entry from this instance's
		// map.
		IntSet res = new IntSet(map.clone());
		res.size = size;
		return res;
	}

	/**
     * Returns an array containing all of the elements in this set.
     * <p>The returned array will be "safe" in that no references to it are maintained by this set.
	 * (In other words, this method must allocate a new array).
	 * The caller is thus free to modify the returned array.
     * <p>This method acts as bridge between array-based and collection-based APIs.
	 * @return an array containing all of the elements in this set
	 */
    public int[] toArray()
    {
        if (size == 0) return IntArrayUtils.EMPTY_ARRAY;
        final int[] res = new int[size];
        int j = 0;
 		for (IntLongMap.Entry entry : map.entrySet())
		{
			final int key = entry.key;
		    final int offset = getOffset(key);
            final long bits = entry.value;
            // Entries come in map iteration order, so the array is not sorted. Within a block,
            // non-negative keys yield ascending values and negative keys descending ones.
            if (key >= 0)
            {
                for (int i = 0; i < 64; )
                {
                    // Skips 8 bits at a time when a whole byte of the block is empty.
                    if ((bits &(0xffL << i)) == 0)
                    {
                        i += 8;
                        continue;
                    }
                    final int n = i + 8;
                    for (; i < n; i++)
                    {
                        if((bits & (1L << i)) != 0) res[j++] = offset + i;
                    }
                }
            }
            else
            {
                for (int i = 0; i < 64;)
                {
                    if ((bits &(0xffL << i)) == 0)
                    {
                        i += 8;
                        continue;
                    }
                    final int n = i + 8;
                    for (; i < n; i++)
                    {
                        if((bits & (1L << i)) != 0) res[j++] = offset - i;
                    }
                }
            }
        }
		// Holds only while size equals the total number of set bits.
		assert j == res.length;
		return res;
	}

    public void forEach(IntConsumer action)
    {
        if (size == 0) return;
        for (IntLongMap.Entry entry : map.entrySet())
        {
            final int key = entry.key;
            final int offset = getOffset(key);
            final long bits = entry.value;
            if (key >= 0)
            {
                for (int i = 0; i < 64; )
                {
                    if ((bits &(0xffL << i)) == 0)
                    {
                        i += 8;
                        continue;
                    }
                    final int n = i + 8;
                    for (; i < n; i++)
                    {
                        if((bits & (1L << i)) != 0) action.accept(offset+i);
                    }
                }
            }
            else
            {
                for (int i = 0; i < 64;)
                {
                    if ((bits &(0xffL << i)) == 0)
                    {
                        i += 8;
                        continue;
                    }
                    final int n = i + 8;
                    for (; i < n; i++)
                    {
                        if((bits & (1L << i)) != 0) action.accept( offset - i);
                    }
                }
            }
        }
    }

	public int getMin()
    {
        // An empty set returns Integer.MAX_VALUE.
        if (map.isEmpty()) return Integer.MAX_VALUE;
        final IntLongMap.Entry[] tab = map.table;
        int minKey = Integer.MAX_VALUE;
        IntLongMap.Entry entry = null;
        for (int i = 0; i < tab.length; i++)
        {
            for (IntLongMap.Entry e = tab[i]; e != null; e = e.next)
            {
                final int key = e.key;
                // Using <= makes sure entry is assigned on the first key seen.
                if (key <= minKey)
                {
                    minKey = key;
                    entry = e;
                }
            }
        }
        assert entry != null;
        final long bits = entry.value;
        assert bits != 0;
        int offset = getOffset(minKey);
        // For a negative key the highest bit is the smallest value. For example, bits 1 and 5 of
        // key -1 are -1 and -5, so the minimum is -5.
        if (minKey < 0) return offset - BinaryUtils.indexOfHighestSetBit(bits);
        else return offset + BinaryUtils.indexOfLowestSetBit(bits);
    }

    public int getMax()
    {
        if (map.isEmpty()) return Integer.MIN_VALUE;
        final IntLongMap.Entry[] tab = map.table;
        int maxKey = Integer.MIN_VALUE;
        IntLongMap.Entry entry = null;
        for (int i = 0; i < tab.length; i++)
        {
            for (IntLongMap.Entry e = tab[i]; e != null; e = e.next)
            {
                final int key = e.key;
                if (key >= maxKey)
                {
                    maxKey = key;
                    entry = e;
                }
            }
        }
        assert entry != null;
        final long bits = entry.value;
        assert bits != 0;
        int offset = getOffset(maxKey);
        // Mirrors getMin: for a negative key the lowest bit is the largest value.
        if (maxKey < 0) return offset - BinaryUtils.indexOfLowestSetBit(bits);
        else return offset + BinaryUtils.indexOfHighestSetBit(bits);
    }

    @Override
    public long getMemorySize()
    {
        return SHALLOW_MEMORY_SIZE + map.getMemorySize();
    }

    /**
    * Retrieves and removes an arbitrary element of this collection.
    * @param nullValue The value to return when this collection is empty
    * @return The removed element or <tt>nullValue</tt>
    */
    public int poll(int nullValue)
    {
        final IntLongMap.Entry entry = map.getAnyEntry();
        if (entry == null) return nullValue;
        final int key = entry.key;
        final int offset = getOffset(key);
        final long bits = entry.value;
        if (key >= 0)
        {
            for (int i = 0; i < 64; )
            {
                if ((bits &(0xffL << i)) == 0)
                {
                    i += 8;
                    continue;
                }
                final int n = i + 8;
                for (; i < n; i++)
                {
                    if((bits & (1L << i)) != 0)
                    {
                        final int res = offset + i;
                        // remove updates size and drops the block when this was its last value.
                        remove(res);
                        return res;
                    }
                }
            }
        }
        else
        {
            for (int i = 0; i < 64;)
            {
                if ((bits &(0xffL << i)) == 0)
                {
                    i += 8;
                    continue;
                }
                final int n = i + 8;
                for (; i < n; i++)
                {
                    if((bits & (1L << i)) != 0)
                    {
                        final int res = offset - i;
                        remove(res);
                        return res;
                    }
                }
            }
        }
        // Reached only if the entry had no bits set, which add and remove never leave behind.
        return nullValue;
    }

    /**
     * Return true whether the specified object is equal to this instance
     * @param obj the object to compare with
     * @return true whether the specified object is equal to this instance
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) return true;
        if (obj == null) return false;
        if (IntSet.class != obj.getClass()) return false;
        return equals((IntSet)obj);
    }

    @Override
    public int hashCode()
    {
        // Follows equals, which compares the block maps.
        return map.hashCode();
    }

    /**
     * Return true whether the specified instance is equal to this instance
     * @param set the instance to compare with
     * @return true whether the specified instance is equal to this instance
     */
    public boolean equals(IntSet set)
    {
        // Compares the block maps only; size is not compared because it follows from the bits.
        return map.equals(set.map);
    }

    @Override
    public String toString()
    {
        if (size == 0) return "empty";
        // Sets with more than 5 elements print only their size.
        if (size > 5) return  "size=" + size;
        return TextUtils.join(IntArrayUtils.box(toArray()), ' ');
    }
}
