/*
 * Stand-in for Hadoop's GlobPattern: only the members this project calls. It is not the Apache
 * Hadoop class.
 */
package org.apache.hadoop.fs;

import java.util.regex.Pattern;

/**
 * A glob turned into a regular expression: "*" (which also crosses "/"), "?", "[...]" with "!"
 * or "^" to negate, "{a,b}", and "\" to quote the next character.
 */
public class GlobPattern {

  private final Pattern compiled;
  private boolean hasWildcard = false;

  public GlobPattern(String glob) {
    StringBuilder regex = new StringBuilder();
    int openBraces = 0;
    boolean inClass = false;
    for (int i = 0; i < glob.length(); i++) {
      char c = glob.charAt(i);
      if (inClass) {
        if (c == ']') {
          inClass = false;
          regex.append(c);
        } else if ((c == '!' || c == '^') && glob.charAt(i - 1) == '[') {
          regex.append('^');
        } else {
          regex.append(c == '-' ? "-" : quote(c));
        }
        continue;
      }
      switch (c) {
      case '\\':
        // A backslash at the very end of the glob is silently dropped in this stub, unlike
        // Hadoop's GlobPattern, which throws a PatternSyntaxException for the missing escaped
        // character.
        if (++i < glob.length()) {
          regex.append(quote(glob.charAt(i)));
        }
        break;
      case '*':
        regex.append(".*");
        hasWildcard = true;
        break;
      case '?':
        regex.append('.');
        hasWildcard = true;
        break;
      case '[':
        regex.append('[');
        inClass = true;
        hasWildcard = true;
        break;
      case '{':
        regex.append("(?:");
        openBraces++;
        hasWildcard = true;
        break;
      case ',':
        regex.append(openBraces > 0 ? "|" : ",");
        break;
      case '}':
        if (openBraces > 0) {
          regex.append(')');
          openBraces--;
        } else {
          regex.append(quote(c));
        }
        break;
      default:
        regex.append(quote(c));
      }
    }
    if (inClass || openBraces > 0) {
      throw new IllegalArgumentException("Unclosed group in glob " + glob);
    }
    compiled = Pattern.compile(regex.toString());
  }

  private static String quote(char c) {
    return Character.isLetterOrDigit(c) ? String.valueOf(c) : "\\" + c;
  }

  public boolean matches(CharSequence s) {
    return compiled.matcher(s).matches();
  }

  public boolean hasWildcard() {
    return hasWildcard;
  }
}
