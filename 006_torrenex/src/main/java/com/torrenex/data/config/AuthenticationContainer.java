package com.torrenex.data.config;

import com.torrenex.common.util.StringObfuscator;

public interface AuthenticationContainer {

  boolean isAuthenticate();
  void setAuthenticate(boolean value);
  
  String getUserName();
  void setUserName(String value);
  
  String getPassword();
  void setPassword(String value);
  
  default void obfuscate() {
    setPassword(StringObfuscator.obfuscate(getPassword()));
    setUserName(StringObfuscator.obfuscate(getUserName()));
  }

  default void deobfuscate() {
    setPassword(StringObfuscator.deobfuscate(getPassword()));
    setUserName(StringObfuscator.deobfuscate(getUserName()));
  }
}
