/*
 * Pairs a status code with a strength value, both set by the constructor and public.
 */
package com.fenrolio.android;

public class PasswordStrengthCheckResult {
   public int statusCode;
   public int strength;

   public PasswordStrengthCheckResult(int statusCode, int strength) {
      this.statusCode = statusCode;
      this.strength = strength;
   }
}
