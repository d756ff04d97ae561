/*
 * Scores a password against a fixed sequence of rules and returns the int code of the first
 * PasswordStrengthStatus it fails, or STRONG's code if it passes them all. The public instance
 * method passes the stored name and username to a static pipeline: a blank check, character-set
 * checks through findWeirdCharacters and the ASCII encoder, name and username matching in
 * checkNames, then length, character categories and the common-password set. Each step returns
 * early, so the order decides which code a password that breaks several rules receives.
 */
package com.fenrolio.android.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class PasswordStrengthChecker {
	/**
	 * Shared encoder, used only to ask whether every char of the password can be represented in
	 * US-ASCII.
	 */
	private static CharsetEncoder asciiEncoder = Charset.forName("US-ASCII").newEncoder();

	/**
	 * Matched exactly and case-sensitively, and consulted only after a password has passed every
	 * other rule.
	 */
	static final Set<String> COMMON_PASSWORDS = new HashSet<String>(Arrays.asList(
		"l0sk2e8S7a", "92k2cizCdP", "Boy4u2OwnNYC", "23WKoa0FP78dk", "KL?benhavn", "Oap9UTO293", "Krzysiek12",
		"Good123654", "nEHgXgGssIc5SZcwEQCX", "Rfnthbyf1988", "132Forever", "H2Tmc4g358", "Password01",
		"NICK1234-rem936", "Sojdlg123aljg", "lk9slwGh3x", "Nloq_010101", "Password123", "Mailcreated5240",
		"Q1w2e3r4t5", "PolniyPizdec110211", "diunilaobu8*", "xxPa33bq.aDNA", "nUADdN9561", "SaUn24865709",
		"h_froeschl7", "Lzhan16889", "5hsU75kpoT", "c43qpul5RZ", "oc247ngUcZ", "PolniyPizdec1102",
		"Gy3Yt2RGLs", "ProductId20F", "4rdf_king7", "JwHw6N1742", "Liverpool1", "vEf6g55frZ",
		"BhRh0h2Oof6XbqJEH", "Tojiik85521133", "Usuckballz1", "HshFD4n279", "m6cJy69u35", "R3Vi3Wpass",
		"c7e4f8EzqH", "Vsavb7rtUI", "lsIA9Dnb9y", "vSjasnel12", "tAMwsN3sja", "yK66o2kzpZ", "Soso123bbb",
		"9Z5ve9rrcZ", "IdeDeviceP0T", "F64579820f", "..qlVVcvDeeRo", "Groupd2013", "Qwerty12345", "Kudos4Ever",
		"e6pz84qfCJ", "Efwe5tgwa5twhgd", "Smokie1994", "a58Wtjuz4U", "P030710P$E4O", "Hd764nW5d7E1vbv",
		"seo21SAAfd23", "Gankutsuou1989", "qazWSXedc12", "xiaoyuA123", "AjcuiVd289", "3sYqo15hiL", "eqeS606898",
		"Zxcvb12345", "3f3fphT7oP", "7uGd5HIp2J", "3rJs1la7qE", "Qwe1234567", "g00dPa$$w0rD", "Sataniv1993",
		"Itachi1995", "Password12", "8PHroWZ622", "Paraklast1974", "8PHroWZ624", "Alexander1", "kd189nLciH",
		"LP2568cskt", "Jhon@ta2011", "PolniyPizdec0211", "7jokx7b9DU", "Ad12345678", "CzPS5NYNDWCkSC",
		"Nicrasow212", "w2dlWw3v5P", "jNe990pQ23", "Soso123aljg", "0cDh0v99uE", "ekx1x3k9BS", "Hd764nW5d7E1vb1",
		"Findaupair007", "p9uJkuf36D", "zQjphsyf6ctifgu", "68iypNeg6U", "sS6z2sw6lU", "Phezc419hV", "H1Y4dUa229"
	));

	final String username;
	final String name;

	static final int MINIMUM_CHARACTER_COUNT = 10;
	static final int MINIMUM_REQUIRED_CHARACTER_CLASS_COUNT = 3;

	/**
	 * Bit flags combined in the value returned by findWeirdCharacters and tested with a mask.
	 */
	static final long SPACES = 1;
	static final long UNICODE = 4;

	public PasswordStrengthChecker(String strUserName, String strName) {
		username = strUserName;
		name = strName;
	}

	public int checkPassword(String password) {
		return checkPassword(password, name, username);
	}

	private static int checkPassword(String password, String name, String username) {
		if (StringUtils.isBlank(password)) {
			return PasswordStrengthStatus.BLANK.getValue();
		}

		long weirdFlags = findWeirdCharacters(password);
		// Either signal rejects the password before whitespace is considered, so a password with
		// both a space and a non-ASCII char gets CONTAINS_BAD_CHARACTERS.
		if (UNICODE == (weirdFlags & UNICODE) || hasNonAsciiCharacters(password)) {
			return PasswordStrengthStatus.CONTAINS_BAD_CHARACTERS.getValue();
		} else if (SPACES == (weirdFlags & SPACES)) {
			return PasswordStrengthStatus.CONTAINS_SPACES.getValue();
		}

		// Name checks run before the length check, so a short password that contains the username
		// reports the username code, not TOO_SHORT.
		int testResult = checkNames(password, name, username);
		if (testResult != 0) {
			return testResult;
		}

		if (password.length() < MINIMUM_CHARACTER_COUNT) {
			return PasswordStrengthStatus.TOO_SHORT.getValue();
		}

		boolean lowercase = false;
		boolean uppercase = false;
		boolean numerals = false;
		boolean specialChars = false;

		// Each char falls into exactly one category. Anything that is not a digit or a letter
		// counts as special, which after the earlier rejections means ASCII punctuation or
		// symbols.
		for (int i = 0; i < password.length(); i++) {
			Character character = password.charAt(i);
			if (Character.isDigit(character)) {
				numerals = true;
			} else if (Character.isUpperCase(character)) {
				uppercase = true;
			} else if (Character.isLowerCase(character)) {
				lowercase = true;
			} else  {
				specialChars = true;
			}
		}

		// Counts the categories present, from 0 to 4. For example, "abcdefgh12" has only lowercase
		// letters and digits, and 2 < 3, so it fails; "Abcdefgh12" has 3 categories and goes on to
		// the common-password check.
		int capsCount = 0;
		if (uppercase) {
			capsCount++;
		}
		if (lowercase) {
			capsCount++;
		}
		if (numerals) {
			capsCount++;
		}
		if (specialChars) {
			capsCount++;

		}

		if (capsCount < MINIMUM_REQUIRED_CHARACTER_CLASS_COUNT) {
			return PasswordStrengthStatus.NOT_ENOUGH_CHARACTER_CATEGORIES.getValue();
		}

		if (isCommonPassword(password)) {
			return PasswordStrengthStatus.COMMON_PASSWORD.getValue();
		}
		return PasswordStrengthStatus.STRONG.getValue();
	}

	private static boolean isCommonPassword(String password) {
		return COMMON_PASSWORDS.contains(password);
	}

	/**
	 * Splits the name on whitespace and rejects the password if it contains, ignoring case, any
	 * token longer than two chars. For example, with the name "Xy Abcd", "Xy" is skipped, but a
	 * password containing "ABCD" gets CONTAINS_NAME. The username is then matched as a whole.
	 * Returns 0 when nothing matches, a value that no status uses.
	 */
	private static int checkNames(String password, String name, String username) {
		String[] nameTokens = StringUtils.split(name);

		for (String token : nameTokens) {
			if (!StringUtils.isBlank(token) && token.length() > 2 && StringUtils.containsIgnoreCase(password, token.trim())) {
				return PasswordStrengthStatus.CONTAINS_NAME.getValue();
			}
		}

		if (!StringUtils.isEmpty(username) && StringUtils.containsIgnoreCase(password, username)) {
			return PasswordStrengthStatus.CONTAINS_USER_NAME.getValue();
		}

		return 0;
	}

	/**
	 * Sets UNICODE when the UTF-8 encoding and the platform default encoding produce different
	 * byte counts, and sets SPACES when any char is whitespace. Both bits may be set, and repeated
	 * whitespace leaves the result unchanged.
	 */
	private static long findWeirdCharacters(String password) {
		long weirdFlags = 0;

		try {
			byte[] utf8Bytes = password.getBytes("UTF8");
			byte[] defaultBytes = password.getBytes();

			if (utf8Bytes.length != defaultBytes.length) {
				weirdFlags |= UNICODE;
			}
		} catch (UnsupportedEncodingException e) {
			// won't happen
			e.printStackTrace();
		}

		int charCount = password.length();
		for (int i = 0; i < charCount; i++) {
			if (Character.isWhitespace(password.charAt(i))) {
				weirdFlags |= SPACES;
			}
		}

		return weirdFlags;
	}

	/**
	 * canEncode is false when any char lies outside US-ASCII. This catches chars that the
	 * byte-count comparison misses when the default charset is also UTF-8, because the two counts
	 * are then always equal.
	 */
	private static boolean hasNonAsciiCharacters(String password) {
		return !asciiEncoder.canEncode(password);
	}

}
