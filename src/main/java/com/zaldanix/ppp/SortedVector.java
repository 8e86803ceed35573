package com.zaldanix.ppp;

import java.util.Comparator;
import java.util.Vector;

/**
 * Special vector that always stays sorted.
 */
public class SortedVector extends Vector {
	private static final long serialVersionUID = -6097161762019541519L;
	Comparator m_comparer=null;
	Comparator m_finder=null;

	public SortedVector() {
		super();
	}

	public SortedVector(Comparator sortFunction, Comparator findFunction) {
		super();
		this.setSortFunction(sortFunction);
		this.setFindFunction(findFunction);
	}

	public SortedVector(int initialCapacity) {
		super(initialCapacity);
	}

	public SortedVector(int initialCapacity, int capacityIncrement) {
		super(initialCapacity, capacityIncrement);
	}

	/**
	 * With no sort function the item is appended, so the vector is only sorted if every item went
	 * through a comparer. An item equal to an existing one is inserted at that element's index,
	 * ahead of it.
	 */
	public void sortedAdd(Object newItem) {
		if(m_comparer==null) {
			// if the sort function that we were going to use wasn't set then this as no choice but to add to the end of the vector
			this.addElement(newItem);
			return;
		}
		
		int uiStart = 0;
		int uiEnd = this.size() - 1;
		int uiCompareToIndex = 0;
		int uiInsertAt = -1;
		int uiCompareTo = -1;
		int uiLastMidValue = -1;
		
		if(this.size() == 0) {
			// the vector is empty, just add the item
			uiInsertAt = 0;
		} else {
			// find the item where we need to insert
			while(uiInsertAt == -1) {
				uiCompareToIndex = (uiStart + uiEnd) / 2;		// get the mid position
				if(uiStart == uiEnd) {
					// if we are the same of uiStart and uiEnd then we can't do any more splitting of indexes
					uiCompareToIndex = uiStart;
				}
				
				uiCompareTo = m_comparer.compare(newItem, this.elementAt(uiCompareToIndex));
				
				// The range shrinks only while the midpoint is below uiEnd. Otherwise the same
				// midpoint repeats, and the check below then ends the search.
				if(uiCompareTo < 0) {
					// the new item is less than the "mid" the new location is at a 1st half location so we reduce the range
					if(uiCompareToIndex < uiEnd) {
						// we can't reset the uiEnd unless the uiCompareTo is less than uiEnd
						uiEnd = uiCompareToIndex - 1;			// set the end to the item just under the item that was compared to
					}					
				} else if(uiCompareTo > 0) {
					// the new item is greater than the "mid" the new location is at a 2nd half location so we reduce the range
					if(uiCompareToIndex < uiEnd) {
						// we can't reset the uiStart unless the uiCompareTo is less than uiEnd
						uiStart = uiCompareToIndex + 1;			// set the start to the item just higher than the item that was compared to
					}					
				} else if(uiCompareTo == 0) {
					// this item must be the same as the compareToItem.
					uiInsertAt = uiCompareToIndex;
				}
				
				// A repeated midpoint means the range can no longer shrink. The item goes before
				// that element if it compared lower, otherwise after it. With one element this
				// takes two comparisons.
				if(uiLastMidValue == uiCompareToIndex) {
					// we are never going to find the item if we get the same midpoint again.
					// happens sometimes when we are in one compare direction repeatedly
					if(uiCompareTo < 0) {
						uiInsertAt = uiCompareToIndex;
					} else {
						uiInsertAt = uiCompareToIndex + 1;
					}
				}
				uiLastMidValue = uiCompareToIndex;					// save the last value
			}
		}

		this.insertElementAt(newItem, uiInsertAt);
	}

	/**
	 * Do a binary search for the item, we must match one EXACTLY!
	 * @param itemToFind
	 * @return the matching item, or null if none was found
	 */
	public Object Find(Object itemToFind) {
		// Without a find function nothing can be found. The find function must order items the
		// same way the sort function placed them, or the search can miss a present item.
		if(m_finder == null) {
			return(null);
		}
		int uiStart = 0;
		int uiEnd = this.size() - 1;
		int uiCompareToIndex = 0;
		int uiFoundAt = -1;
		int uiCompareTo = -1;
		int uiLastMidValue = -1;

		if(this.size() == 0) {
			// the vector is empty, nothing to find
			return(null);
		} else {
			// binary search for the item
			while(uiFoundAt == -1) {
				uiCompareToIndex = (uiStart + uiEnd) / 2;		// get the mid position
				if(uiStart == uiEnd) {
					// if we are the same of uiStart and uiEnd then we can't do any more splitting of indexes
					uiCompareToIndex = uiStart;
				}
				
				uiCompareTo = m_finder.compare(itemToFind, this.elementAt(uiCompareToIndex));
				
				if(uiCompareTo < 0) {
					// the item is less than the "mid" so it is in the 1st half and we reduce the range
					if(uiCompareToIndex < uiEnd) {
						// we can't reset the uiEnd unless the uiCompareTo is less than uiEnd
						uiEnd = uiCompareToIndex - 1;			// set the end to the item just under the item that was compared to
					}					
				} else if(uiCompareTo > 0) {
					// the item is greater than the "mid" so it is in the 2nd half and we reduce the range
					if(uiCompareToIndex < uiEnd) {
						// we can't reset the uiStart unless the uiCompareTo is less than uiEnd
						uiStart = uiCompareToIndex + 1;			// set the start to the item just higher than the item that was compared to
					}					
				} else if(uiCompareTo == 0) {
					// this item must be the same as the compareToItem.
					uiFoundAt = uiCompareToIndex;
				}
				
				// A repeated midpoint ends the search with no match, and null is returned.
				if(uiLastMidValue == uiCompareToIndex) {
					// we are never going to find the item if we get the same midpoint again.
					// happens sometimes when we are in one compare direction repeatedly
					break;									// we have failed totally, just exit now
				}
				uiLastMidValue = uiCompareToIndex;			// save the last value
			}
		}
		
		if(uiFoundAt >= 0) {
			return(this.elementAt(uiFoundAt));
		} else {
			return(null);
		}
	}
	
	public void setSortFunction(Comparator comparer) {
		m_comparer = comparer;
	}
	
	public void setFindFunction(Comparator finder) {
		m_finder = finder;
	}
	
	public static Comparator NewStringComparator() {
		return(new StringCompare());
	}

	/**
	 * Both arguments are cast to String, so any other type throws ClassCastException and a null
	 * throws NullPointerException.
	 */
	protected static class StringCompare implements Comparator {
		@Override
		public int compare(Object s1, Object s2) {
			return(((String)s1).compareTo((String)s2));
		}

		@Override
		public boolean equals(Object arg0) {
			return false;
		}
	}

}
