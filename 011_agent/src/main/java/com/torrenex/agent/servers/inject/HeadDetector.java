/*
 * Decides, one character at a time, whether an HTML page's opening head tag comes before any other
 * element, so that text can be placed right after it. feed drives a small state machine through
 * tag-open, tag-name, attribute and comment states. The state, the quote flags and the pending
 * name buffer persist between calls, so one instance must see a response's characters in order
 * across all its chunks. The two scan overloads feed a slice and report how many characters,
 * through the head tag's closing '>', were consumed.
 */
package com.torrenex.agent.servers.inject;

public class HeadDetector
{
  public static final int STOP = -1;

  /**
   * Both markers are negative, so they never clash with the counts that scan returns, which are at
   * least 1.
   */
  public static final int CONTINUE = -2;

  enum State
  {
    NONE, OPENED, NAME, ATTRIBUTES, COMMENT_STARTED, COMMENT, COMMENT_CLOSING_1,
    COMMENT_CLOSING_2
  }

  private State state = State.NONE;

  /**
   * The quote flags are set only inside a tag's attributes. While either is on, every character
   * but the matching quote is ignored, so a '>' inside an attribute value does not end the tag.
   */
  private boolean inSingleQuote, inDoubleQuote, selfClosing;

  /**
   * Collects the tag name between '<' and the first whitespace or '>'.
   */
  private StringBuilder buffer = new StringBuilder();

  private String tagName;

  /**
   * Returns how many characters from offset up to and including the head tag's '>' were consumed,
   * e.g. 12 for "<html><head>abc" at offset 0, so the caller can split the slice there. State left
   * by earlier calls carries into this one.
   */
  public int scan(CharSequence str, int offset, int length)
  {
    for (int i = 0; i < length; ++i)
    {
      char c = str.charAt(offset + i);
      int result = feed(c);
      if (result == STOP)
      {
        return STOP;
      }
      if (result == 1)
      {
        return i + 1;
      }
    }
    return CONTINUE;
  }

  public int scan(char[] buffer, int offset, int length)
  {
    for (int i = 0; i < length; ++i)
    {
      char c = buffer[offset + i];
      int result = feed(c);
      if (result == STOP)
      {
        return STOP;
      }
      if (result == 1)
      {
        return i + 1;
      }
    }
    return CONTINUE;
  }

  // Returns 1 once the opening head tag is complete, STOP when any other tag than
  // head, html, a comment, a declaration or a processing instruction comes first,
  // CONTINUE otherwise.
  public int feed(char c)
  {
    if (inSingleQuote)
    {
      if (c == '\'')
      {
        inSingleQuote = false;
      }
    }
    else if (inDoubleQuote)
    {
      if (c == '"')
      {
        inDoubleQuote = false;
      }
    }
    else if (state == State.NONE)
    {
      if (c == '<')
      {
        state = State.OPENED;
      }
    }
    else if (state == State.OPENED)
    {
      // Whitespace right after '<' is skipped, so "< head>" still names head.
      if (!isWhitespace(c))
      {
        buffer.append(c);
        state = State.NAME;
      }
    }
    else if (state == State.NAME)
    {
      if (c == '>')
      {
        // A name ended directly by '>', as in "<head>", is judged here; a name ended by whitespace
        // is judged later in ATTRIBUTES.
        tagName = buffer.toString();
        buffer.setLength(0);
        state = State.NONE;
        if (tagName.equalsIgnoreCase("head"))
        {
          return 1;
        }
        else if (tagName.startsWith("!") || tagName.startsWith("?")
            || tagName.equalsIgnoreCase("html"))
        {
          // do nothing
        }
        else
        {
          // Closing tags land here, since their name keeps the slash, e.g. "/html". So does
          // "<head/>", whose name reads "head/".
          return STOP;
        }
      }
      else if (!isWhitespace(c))
      {
        buffer.append(c);
      }
      else
      {
        tagName = buffer.toString();
        buffer.setLength(0);
        // Only a name of exactly "!--" followed by whitespace enters the comment states.
        // "<!--x-->" keeps appending to the name and ends at its first '>' as a name starting with
        // '!'.
        if (tagName.equals("!--"))
        {
          state = State.COMMENT;
        }
        else
        {
          state = State.ATTRIBUTES;
          selfClosing = false;
        }
      }
    }
    else if (state == State.ATTRIBUTES)
    {
      if (c == '\'')
      {
        inSingleQuote = true;
      }
      else if (c == '"')
      {
        inDoubleQuote = true;
      }
      else if (c == '/')
      {
        // Any '/' outside quotes marks the tag self-closing, so "<head />" yields STOP instead of
        // counting as the head.
        selfClosing = true;
      }
      else if (c == '>')
      {
        state = State.NONE;
        if (tagName.equalsIgnoreCase("head"))
        {
          return selfClosing ? STOP : 1;
        }
        else if (tagName.startsWith("!") || tagName.startsWith("?")
            || tagName.equalsIgnoreCase("html"))
        {
          // do nothing
        }
        else
        {
          return STOP;
        }
      }
    }
    else if (state == State.COMMENT)
    {
      // A comment ends only on "-->": the two closing states count dashes, and any other character
      // returns to COMMENT, e.g. "-x" resets.
      if (c == '-')
      {
        state = State.COMMENT_CLOSING_1;
      }
    }
    else if (state == State.COMMENT_CLOSING_1)
    {
      if (c == '-')
      {
        state = State.COMMENT_CLOSING_2;
      }
      else
      {
        state = State.COMMENT;
      }
    }
    else if (state == State.COMMENT_CLOSING_2)
    {
      if (c == '>')
      {
        state = State.NONE;
      }
      else
      {
        state = State.COMMENT;
      }
    }
    return CONTINUE;
  }

  /**
   * Only space, tab, CR and LF count, so any other character stays part of a tag name.
   */
  private boolean isWhitespace(char c)
  {
    return c == ' ' || c == '\t' || c == '\r' || c == '\n';
  }
}
