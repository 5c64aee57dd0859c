/*
 * Declares the credential properties of a config object, plus default methods that pass both the
 * user name and the password through PasswordCodec and back.
 */
package com.torrenex.data.config;

import com.torrenex.common.security.PasswordCodec;

public interface AuthenticationContainer {

  boolean isAuthenticate();
  void setAuthenticate(boolean value);
  
  String getUserName();
  void setUserName(String value);
  
  String getPassword();
  void setPassword(String value);
  
  default void obfuscate() {
    // Each call replaces the stored values in place, so calling it twice encodes the values twice.
    setPassword(PasswordCodec.obfuscate(getPassword()));
    setUserName(PasswordCodec.obfuscate(getUserName()));
  }

  default void deobfuscate() {
    setPassword(PasswordCodec.decode(getPassword()));
    setUserName(PasswordCodec.decode(getUserName()));
  }
}
