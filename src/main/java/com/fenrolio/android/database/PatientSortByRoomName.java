package com.fenrolio.android.database;

import android.content.Context;

import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.data.Patient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PatientSortByRoomName implements Comparator<Patient> {
	
	// Maximum number of room name tokens compared before giving up.
	private final static int MAX_ROOM_NAME_TOKEN_COUNT = 25;

	// Splits a room name into runs of letters, runs of digits and single other characters.
	private final static Pattern ROOM_NAME_REGEX =
		Pattern.compile("[a-zA-Z]+|\\d+|[^a-zA-Z\\d]");

	// Separator tokens that compare as equal to each other.
	private final static Set<String> TOKEN_SEPARATORS = new HashSet<String>(Arrays.asList("-", ".", "+", " "));

	/**
	 * For example "12B-3" gives ["12", "B", "-", "3"]; an empty room gives an empty list.
	 */
	private static List<String> parseRoomNumber(String room) {
		Matcher m = ROOM_NAME_REGEX.matcher(room);
		List<String> result = new ArrayList<String>();

		while (m.find()) {
			String piece = m.group();
			result.add(piece);
		}

		return result;
	}

	private static Long toNumber(String s) {
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException nfe) {
			return null;
		}
	}

	private static int compareRoomNameToken(String room1Chunk, String room2Chunk, boolean isAscending) {
		Long chunk1num = toNumber(room1Chunk);
		Long chunk2num = toNumber(room2Chunk);

		// Two digit runs compare as numbers, so "9" sorts before "10"; a run too long for a long
		// falls through to text comparison.
		if ((chunk1num != null) && (chunk2num != null)) {
			if (isAscending) {
				return Long.compare(chunk1num, chunk2num);
			} else {
				return Long.compare(chunk2num, chunk1num);
			}
		}

		if (TOKEN_SEPARATORS.contains(room1Chunk) && TOKEN_SEPARATORS.contains(room2Chunk)) {
			// Both tokens are separators; treat them as equal.
			return 0;
		} else {
			// Mixed tokens, such as a number against letters, compare as case-insensitive text.
			if (isAscending) {
				return room1Chunk.compareToIgnoreCase(room2Chunk);
			} else {
				return room2Chunk.compareToIgnoreCase(room1Chunk);
			}
		}
	}

	private static int compare(List<String> room1Pieces, List<String> room2Pieces,
			boolean isAscending) {
		String patientRoomPiece;
		String otherPatientRoomPiece;

		int pieceIndex1 = 0;
		int pieceIndex2 = 0;

		int iLevel = 0;

		int patientWins = 0;

		int numPieces1 = room1Pieces.size();
		int numPieces2 = room2Pieces.size();

		// An empty room sorts after every non-empty one when ascending and before it when
		// descending.
		if (numPieces1 == 0) {
			if (numPieces2 == 0) {
				return 0;
			} else {
				return (isAscending ? 1 : -1);
			}
		} else {
			if (numPieces2 == 0) {
				return (!isAscending ? 1 : -1);
			}
		}

		int levelsCompared = 0;

		while (true) {
			// At this point, room1Pieces and room2Pieces
			// have at least one element each
			patientRoomPiece = room1Pieces.get(pieceIndex1);
			otherPatientRoomPiece = room2Pieces.get(pieceIndex2);
			patientWins = compareRoomNameToken(patientRoomPiece, otherPatientRoomPiece, isAscending);
			iLevel++;

			// Each index stops at its list's last element, so after the loop they differ only when
			// one list was shorter.
			if (iLevel < numPieces1) {
				pieceIndex1++;
			}
			if (iLevel < numPieces2) {
				pieceIndex2++;
			}

			levelsCompared++;
			if (patientWins != 0) {
				// Some token was different. 
				// We know everything is good to return.
				break;
			} else {
				// Not sure yet.
				if (levelsCompared == numPieces1) {
					// Ran out of pieces in room1
					// break out of the loop
					// and check if the lengths
					// are different, if patientWins is still 0.
					break;
				} else if (levelsCompared == numPieces2) {
					// Ran out of other pieces
					// break out of the loop
					// and check if the lengths
					// are different.
					break;
				}
				// When both rooms have more than 25 tokens and the first 25 match, they compare
				// equal and fall back to the name order.
				if (levelsCompared == MAX_ROOM_NAME_TOKEN_COUNT) {
					// We've hit the limit of the
					// number of tokens in the room
					// name that we're willing to look at.
					break;
				}
			}
		}

		// On a tie the indexes show which list ran out first; the shorter name sorts first when
		// ascending, so "12" comes before "12A".
		if (patientWins == 0) {
			if (pieceIndex1 < pieceIndex2) {
				return (!isAscending ? 1 : -1);
			} else if (pieceIndex2 < pieceIndex1) {
				return (isAscending ? 1 : -1);
			}
		}

		return patientWins;
	}
	/**
	 * Used to hold the sort direction of this Comparator.
	 */
	private final boolean isAscending;
	private final Context context;

	public PatientSortByRoomName(Context appContext, boolean isAscending) {
		context = appContext;
		this.isAscending = isAscending;
	}

	@Override
	public int compare(Patient p1, Patient p2) {
		// Objects can not be compared if either is null
		if ((p1 == null) || (p2 == null)) {
			// A null patient compares equal to anything.
			return 0;
		}

		return comparePatientRoomsNamesAndIds(p1, p2, context, isAscending);
	}

	public static int comparePatientRoomsNamesAndIds(Patient p1, Patient p2, Context context,
			boolean isAscending) {

		int roomResult = comparePatientRooms(PMDUtils.notNull(p1.getRoom()),
				PMDUtils.notNull(p2.getRoom()), isAscending);
		// The name fallback gets no direction, so isAscending only affects the room order.
		if (roomResult == 0) {
			// Fall back to name sort if the rooms compare equal
			roomResult = PatientSortByName.comparePatientNamesAndIds(p1, p2, context);
		}
		return roomResult;
	}

	public static int comparePatientRooms(String room1name, String room2name,
			boolean isAscending) {
		List<String> room1 = parseRoomNumber(room1name);
		List<String> room2 = parseRoomNumber(room2name);
		return compare(room1, room2, isAscending);
	}
}
