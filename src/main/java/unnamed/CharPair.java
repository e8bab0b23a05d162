/*
 * Holds two strings as char arrays; an array stays null when its string is null.
 */
package unnamed;

public final class CharPair {

  public char[] firstChars, secondChars;

  public CharPair(String first, String second) {
    if(first != null) firstChars = first.toCharArray();
    if(second != null) secondChars = second.toCharArray();
  }
}
