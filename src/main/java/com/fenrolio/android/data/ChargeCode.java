/*
 * Represents a billing charge code with a short name, a long name, a badge character and flags for
 * discharge, consult, not marking the patient as seen, and deletion. Codes come from a server
 * stream or a cursor and are stored through the insert binder; the stream, bind and cursor orders
 * agree field for field. Identity is the id alone, so equals and hashCode treat any two codes with
 * the same id as the same, including OTHER_PLACEHOLDER against a stored code with id 1.
 */
package com.fenrolio.android.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.fenrolio.android.database.DatabaseInsertable;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Objects;

public final class ChargeCode extends DatabaseInsertable implements Serializable
{
   // Constants
	public static final long ID_OTHER = 1L;
	
	/**
	 * Has only the id set, with a null name, a blank badge and an empty long name; it equals any
	 * code whose id is ID_OTHER.
	 */
	public static final ChargeCode OTHER_PLACEHOLDER = new ChargeCode(ID_OTHER);
	
   // Fields
	private static final long serialVersionUID = 1L;
	
	private final long    id;
	private final String  name;
	private final boolean isDischarge;
	private final boolean isConsult;
	private final char    badge;
	private final String longName;
   private final boolean isDeleted;


   private final boolean isDoNotMarkPatientAsSeen;

   // Constructors
	
	public ChargeCode(final long anId)
	{
		// A code built from just an id returns null from toString, since its name stays null.
		this(anId, null, false, false, false, ' ', false, "");
	}
	
	/**
	 * Parameter order differs from field order: the do-not-mark flag comes before the badge.
	 */
	private ChargeCode(final long anId, final String aName, final boolean isADischarge, final boolean isAConsult,
                      final boolean aDoNotMarkPatientAsSeen, final char aBadge, final boolean anIsDeleted, final String aLongName)
	{
      id                       = anId;
		name                     = aName;
		isDischarge              = isADischarge;
		isConsult                = isAConsult;
		badge                    = aBadge;
      isDeleted                = anIsDeleted;
      isDoNotMarkPatientAsSeen = aDoNotMarkPatientAsSeen;
		longName                 = aLongName;
	}

   // Methods

	@Override
	public final void prepareInsertQuery(final SQLiteStatement sl)
	{
		sl.bindLong(1, id);
		sl.bindString(2, (name != null) ? name : "");
		// Flags are stored as 1 or 0 and read back by createFromCursor with > 0.
		sl.bindLong(3, isDischarge ? 1L : 0L);
		sl.bindLong(4, isConsult ? 1L : 0L);
      sl.bindLong(5, isDoNotMarkPatientAsSeen ? 1L : 0L);
      // The badge is stored as a one-character string and restored by taking its first character.
      sl.bindString(6, String.valueOf(badge));
      sl.bindLong(7, isDeleted ? 1L : 0L);
      sl.bindString(8, (longName != null) ? longName : "");
	}

	@Override
	public final void prepareDeleteQuery(final SQLiteStatement sl)
	{
		sl.bindLong(1, id);
	}

	public static final ChargeCode createFromData(final DataInputStream dis) throws IOException
	{
      // The id arrives as a 4-byte int and is widened to long; the badge is a 2-byte char read by
      // readChar.
      final long anId = dis.readInt();
      final String aName = dis.readUTF();
      final boolean isADischarge = dis.readBoolean();
      final boolean isAConsult = dis.readBoolean();
      final boolean aDoNotMarkPatientAsSeen = dis.readBoolean();
      final char aBadge = dis.readChar();
      final boolean anIsDeleted = dis.readBoolean();
      final String aLongName = dis.readUTF();

      final ChargeCode aChargeCode = new ChargeCode(anId, aName, isADischarge, isAConsult, aDoNotMarkPatientAsSeen, aBadge, anIsDeleted, aLongName);

      return aChargeCode;
	}
	
	@Override
	public final long getId()
	{
		return id;
	}

   public final String getName()
   {
      return name;
   }

   public final String getLongName()
   {
      return longName;
   }
   
	public static final ChargeCode createFromCursor(Cursor c)
	{
      final ChargeCode aChargeCode = new ChargeCode(
            c.getLong(0), // id
            c.getString(1), // name
            c.getLong(2) > 0, // is discharge
            c.getLong(3) > 0, // is consult
            c.getLong(4) > 0, // is do not mark patient as seen
            c.getString(5).charAt(0), // badge
            c.getLong(6) > 0, // is deleted
            c.getString(7)); // longName

		return aChargeCode;
	}

	@Override
	public final String toString()
	{
		// Returns the short name only; search uses stringToSearch instead.
		return getName();
	}
	
	@Override
	public final String stringToSearch()
	{
	   // Joins both names; for example, name X and long name Y give "X : Y".
	   return getName() + " : " + getLongName();
	}

   public final boolean isDischarge()
   {
      return isDischarge;
   }

   public final boolean isConsult()
   {
      return isConsult;
   }

   public final boolean isDoNotMarkPatientAsSeen()
   {
      return isDoNotMarkPatientAsSeen;
   }

   public final boolean isOther()
   {
      return id == ID_OTHER;
   }
   
   public final char getBadge()
   {
      return badge;
   }

   public final boolean isDeleted()
   {
      return isDeleted;
   }

   @Override
   public int hashCode() {
      // Hashes only the id, matching equals.
      return Objects.hash(id);
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) return true;
      if (obj == null || getClass() != obj.getClass()) {
         return false;
      }
      ChargeCode that = (ChargeCode) obj;
      return id == that.id;
   }
}
