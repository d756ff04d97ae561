package com.fenrolio.android.visits;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Class to build a Visit badge.
 */
public class VisitBadgeBuilder {
    /**
     * Color applied to entries whose count is below their minimum.
     */
    private int missingColor;

    public VisitBadgeBuilder(int missingColor) {
        this.missingColor = missingColor;
    }

    /**
     * Build string of visit badges.
     *
     * @param badges badges shown for a visit.
     * @return badges display after processing.
     * @see #buildBadges(List)
     */
    public SpannableStringBuilder buildBadgeDisplay(List<Character> badges) {
        List<BadgeEntry> badgeEntries = buildBadges(badges);

        SpannableStringBuilder builder = new SpannableStringBuilder();
        for (BadgeEntry entry : badgeEntries) {
            appendBadge(builder, entry);
        }

        return builder;
    }

    /**
     * Compute badge display from request of badges and return a list of badge entry.
     * The list will exclude a badge if the badge is not defined in the list parameter,
     * except for the defaults added below.
     * <ul>
     * <li>{@code H} --- Always show if present.</li>
     * <li>{@code L} --- Show 0 if {@code C} present and no {@code L} or {@code S}.</li>
     * <li>{@code S} --- Counted as {@code L} if both are present.</li>
     * <li>{@code C} --- Show 0 if {@code L} or {@code S} present and no {@code C}.</li>
     * </ul>
     *
     * @param badges the badges
     * @return the list of badgeEntry.
     */
    List<BadgeEntry> buildBadges(List<Character> badges) {
        // A null list gives no entries. Elements must not be null, because a null Character throws
        // when it is unboxed in the switch.
        if (badges == null) {
            return new LinkedList<>();
        }

        HashMap<Character, Integer> badgeCount = new HashMap<>();
        List<Character> otherBadges = new ArrayList<>(badges.size());

        // replace all 'S' with 'L' if the badge list contain both.
        boolean hasShortAndLongPasswd =
                badges.contains(Character.valueOf('L')) && badges.contains(Character.valueOf('S'));

        // initialize badge count
        for (Character badge : badges) {
            // When both L and S occur, every S is counted as L, so no S entry is built. For
            // example, [L, S, C, X] gives L=2, C=1, X=1.
            if (hasShortAndLongPasswd && badge.equals(Character.valueOf('S'))) {
                badge = 'L';
            }
            Integer count = badgeCount.get(badge);
            count = (count == null) ? 1 : ++count;
            // Unknown badges are recorded once, on their first occurrence, while their count keeps
            // rising.
            if (count == 1) {
                switch (badge) {
                    case 'C':
                    case 'H':
                    case 'L':
                    case 'S':
                        // nothing to do
                        break;
                    default:
                        // remember unknown badges so they can be added later.
                        otherBadges.add(badge);
                        break;
                }
            }
            badgeCount.put(badge, count);
        }

        // add default long badge if only the charge badge is displaying
        if (badgeCount.containsKey('C')
                && !badgeCount.containsKey('L') && !badgeCount.containsKey('S')) {
            // A zero L entry is added. It is highlighted because 0 is below its minimum of 3.
            badgeCount.put('L', 0);
        }
        // add default charge badge if long or short is displaying
        if ((badgeCount.containsKey('L') || badgeCount.containsKey('S')) && !badgeCount.containsKey('C')) {
            // When only S is present, no L default is added, only this zero C entry.
            badgeCount.put('C', 0);
        }

        List<BadgeEntry> badgeEntries = new LinkedList<>();

        // The display order is fixed: H, L, S, C, then unknown badges sorted by character. L and S
        // have a minimum of 3 and C has 1. H and unknown badges use -1, so they are never
        // highlighted. For [L, S, C, X] the display is "2L 1C 1X", with 2L highlighted.
        buildBadge(badgeEntries, badgeCount, 'H', -1);
        buildBadge(badgeEntries, badgeCount, 'L', 3);
        buildBadge(badgeEntries, badgeCount, 'S', 3);
        buildBadge(badgeEntries, badgeCount, 'C', 1);

        // order other badges by character
        Collections.sort(otherBadges);
        for (Character badge : otherBadges) {
            buildBadge(badgeEntries, badgeCount, badge, -1);
        }

        return badgeEntries;
    }

    private void buildBadge(List<BadgeEntry> entries, HashMap<Character, Integer> badgeCount,
                            char badge, int minimumCount) {
        // Absent badges produce no entry. A default added above with count 0 is present, so it is
        // shown.
        if (!badgeCount.containsKey(badge)) {
            return;
        }

        int value = badgeCount.get(badge);

        entries.add(new BadgeEntry(badge, value, value < minimumCount));
    }

    /**
     * Append badge entry to a string builder.
     *
     * @param builder  builder to append too.
     * @param badgeEntry the entry to append.
     */
    private void appendBadge(SpannableStringBuilder builder, BadgeEntry badgeEntry) {
        // start is taken before the separator, so a highlighted span also colors the leading
        // space.
        int start = builder.length();

        if (start > 0) {
            builder.append(' ');
        }

        builder.append(Integer.toString(badgeEntry.count) + badgeEntry.badge);

        if (badgeEntry.highlight) {
            builder.setSpan(new ForegroundColorSpan(missingColor), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Container for the badge
     */
    static class BadgeEntry {
        public final char badge;
        public final int count;
        public final boolean highlight;

        public BadgeEntry(char badge, int count, boolean highlight) {
            this.badge = badge;
            this.count = count;
            this.highlight = highlight;
        }


    }
}
