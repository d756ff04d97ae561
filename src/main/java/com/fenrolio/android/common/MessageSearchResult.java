/*
 * Collects message search hits grouped by match type, keeping each group's items in insertion
 * order. Callers can take the first hit of a type, look one up by its matched text, or flatten all
 * hits into one list.
 */
package com.fenrolio.android.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public final class MessageSearchResult {
  /**
   * A type becomes a key only when an item of that type is added, and nothing removes keys, so
   * every stored list is non-empty.
   */
  private final Map<MessageSearchMatchType, List<MessageSearchResultItem>> matchItems;

  public MessageSearchResult() {
    matchItems = new HashMap<>();
  }

  /**
   * Scans the key set for MESSAGE_BODY; this gives the same answer as a key lookup.
   */
  public boolean containsMessageBodyMatchItem() {
    for (MessageSearchMatchType type : matchItems.keySet()) {
      if (type == MessageSearchMatchType.MESSAGE_BODY) {
        return true;
      }
    }
    return false;
  }

  public void addMatchItem(MessageSearchResultItem item) {
    List<MessageSearchResultItem> existingItems = matchItems.get(item.matchType);
    if (existingItems == null) {
      existingItems = new ArrayList<>();
      matchItems.put(item.matchType, existingItems);
    }
    existingItems.add(item);
  }

  /**
   * Returns null when no item of the type exists; since stored lists are non-empty, get(0) always
   * finds an item.
   */
  public MessageSearchResultItem getFirstMatchItem(MessageSearchMatchType type) {
    List<MessageSearchResultItem> existingItems = matchItems.get(type);
    if (existingItems != null) {
      return existingItems.get(0);
    }
    return null;
  }

  /**
   * Returns the stored list itself, or null when there is none; changing the returned list changes
   * this result.
   */
  public List<MessageSearchResultItem> getMatchItems(MessageSearchMatchType type) {
    return matchItems.get(type);
  }

  /**
   * The order across types follows HashMap iteration and is unspecified; within a type, items keep
   * insertion order.
   */
  public List<MessageSearchResultItem> getAllMatchItems() {
    List<MessageSearchResultItem> allItems = new ArrayList<>();
    Collection<List<MessageSearchResultItem>> allMatchItemLists = matchItems.values();
    for (List<MessageSearchResultItem> list : allMatchItemLists) {
      allItems.addAll(list);
    }
    return allItems;
  }

  /**
   * Compares the text exactly and case-sensitively, and treats null as equal to null, so a null
   * name matches the first item built without matchedText.
   */
  public MessageSearchResultItem getFirstMatchItem(MessageSearchMatchType type, String name) {
    List<MessageSearchResultItem> existingItems = matchItems.get(type);
    if (existingItems != null) {
      for (MessageSearchResultItem existingItem : existingItems) {
        if (StringUtils.equals(existingItem.matchedText, name)) {
          return existingItem;
        }
      }
    }
    return null;
  }

  /**
   * True once any item has been added, since keys are never removed.
   */
  public boolean hasMatches() {
    return !matchItems.isEmpty();
  }
}
