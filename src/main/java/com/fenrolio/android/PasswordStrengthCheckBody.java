/*
 * Holds the integer strength value of a password strength body.
 */
package com.fenrolio.android;

public class PasswordStrengthCheckBody {
   public int strength;
}
