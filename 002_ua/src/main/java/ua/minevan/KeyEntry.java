/*
 * Holds one key-store entry: an alias, a key index, an optional key, the end certificate, a chain
 * and an index range, where -1 marks every index as unset. isUsable accepts an entry only when the
 * alias is present and is not ?UnnamedKey in any case, keyIndex is non-negative and a certificate
 * is set. reset sets the alias to null, so a reset entry is never usable.
 */
package ua.minevan;

import java.security.Key;
import java.security.cert.Certificate;
import java.util.ArrayList;

class KeyEntry {
  String alias = "";
  int keyIndex = -1;
  
  Key key = null;
  Certificate certificate = null;
  ArrayList<Certificate> certificateChain = new ArrayList<>();
  int firstIndex = -1;
  int lastIndex = -1;
  
  KeyEntry(String alias) {
    this.alias = alias;
  }

  KeyEntry(String alias, Key key, int index) {
    this.alias = alias;
    this.key = key;
    keyIndex = index;
  }

  KeyEntry(String alias, int index, int firstIndex, int lastIndex) {
    this.alias = alias;
    keyIndex = index;
    this.firstIndex = firstIndex;
    this.lastIndex = lastIndex;
  }
  
  void reset() {
    alias = null;
    key = null;
    certificate = null;
    keyIndex = -1;
    firstIndex = -1;
    lastIndex = -1;
    certificateChain.clear();
  }
  
  boolean isUsable() {
    if (alias == null || alias.equalsIgnoreCase("?UnnamedKey")) {
      return false;
    }
    return !(keyIndex < 0 || certificate == null);
  }

  void setCertificate(Certificate certificate) {
    this.certificate = certificate;
 }  

  void addCertificate(Certificate certificate) {
    if (certificateChain == null) {
      certificateChain = new ArrayList<>();
    }
    certificateChain.add(certificate);
  }
}
