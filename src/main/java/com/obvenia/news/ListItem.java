/*
 * Marker type for elements of BaseListAdapter.
 */
package com.obvenia.news;

public interface ListItem {
    
}
