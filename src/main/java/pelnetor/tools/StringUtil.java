package pelnetor.tools;

import java.util.Vector;

public final class StringUtil {
  /**
   * Split a string that is delimited by characters, into an array of strings.
   * @param str The string to split.
   * @param delim The character to split the string at.
   * @return An array of strings.
   */
  public final static String[] split(String str, char delim) {
    // Empty pieces are dropped after trimming. A string without the delimiter comes back whole and
    // untrimmed, and one with only empty pieces gives null, not an empty array.
    if (str == null)
      return null;
    int oldpos = 0;
    Vector vec = new Vector();
    int pos;
    if ((pos = str.indexOf(delim)) < 0) {
      return new String[] {
        str
      };
    } else {
      while (pos >= 0) {
        String s;
        if ((s = str.substring(oldpos, pos).trim()).length() > 0) {
          vec.addElement(s);
        }
        oldpos = (pos + 1);
        pos = str.indexOf(delim, oldpos);
      } if (oldpos <= str.length() - 1) {
        String s;
        if ((s = str.substring(oldpos).trim()).length() > 0) {
          vec.addElement(s);
        }
      } String[] retstring = null;
      // copy strings into array.
      if (vec.size() > 0) {
        retstring = new String[vec.size()];
        vec.copyInto(retstring);
      }
      return retstring;
    }
  }

  /**
   * Collect the double-quoted parts of a string; escaped quotes are kept.
   */
  public final static String[] splitQuoted(String src) {
    // Text outside quotes is dropped. A backslash right before a quote stops it from toggling, and
    // the escape becomes a plain quote in the result. An unclosed final quote is lost.
    Vector v = new Vector();
    boolean in_string = false;
    char previous = '\0';
    String part = "";

    for (int i = 0; i < src.length(); i++) {
      char ch;
      if ((ch = src.charAt(i)) == '"' && previous != '\\') {
        in_string = !in_string;
        if (!in_string) {
          v.addElement(replace(part, "\\\"", "\""));
        }
        part = "";
      } else {
        part += ch;
      }
      previous = ch;
    }

    String r[] = new String[v.size()];
    v.copyInto(r);

    return r;
  }

  public final static String replace(String str, String orig, String repl) {
    int p = 0;
    // The scan resumes after each replacement, so a replacement that contains orig is kept as is;
    // an empty orig replaces nothing.
    while(orig.length() > 0 && (p = str.indexOf(orig, p)) >= 0) {
      str = new StringBuffer().append(str.substring(0, p)).append(repl).append(str.substring(p+ orig.length(), str.length())).toString();
      p += repl.length();
    }
    return str;
  }

  public final static int parseIntOrDefault(String str, int defVal) {
    try {
      int r;
      // An 'x' after the first character marks hex, so "0x1f" and "ffx10" both read the digits
      // after it. Any parse failure returns defVal.
      if ((r = str.toLowerCase().indexOf('x')) > 0)
        return Integer.parseInt(str.substring(r+1), 16);
      else
        return Integer.parseInt(str);
    } catch (Exception e) {
      return defVal;
    }
  }

}
