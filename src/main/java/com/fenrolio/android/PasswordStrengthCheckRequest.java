/*
 * Carries one password string, set by the constructor, for a strength request.
 */
package com.fenrolio.android;

public class PasswordStrengthCheckRequest {
   public String password;

   public PasswordStrengthCheckRequest(String password) {
      this.password = password;
   }
}
