package com.amazon.brazil.path;

/**
 * Tokenizer for variable substitution request strings.  Tokens are separated
 * by ';', '=' or white space, as in "GraphName=run RECIPE classpath"; getRemaining()
 * returns the rest of the string unsplit.
 */
class VariableTokenizer {
  private String variable;
  private int indexBegin = 0;
  /**
   * Starting at -1 makes the first advance begin at index 0.
   */
  private int indexEnd = -1;

  public VariableTokenizer(String variable) {
    this.variable = variable;
  }

  private void advance() {
    indexBegin = indexEnd + 1;
    int i;
    for (i = indexBegin; i < variable.length(); i++) {
      char current = variable.charAt(i);
      if (current == ';' || current == '=' || Character.isWhitespace(current)) {
        break;
      }
    }
    indexEnd = i;
  }

  public String getNextToken() {
    // Once the input is used up, this keeps returning the last token rather than an empty string
    // or an error.
    if (hasNextToken()) {
      advance();
    }
    // Two adjacent separators produce an empty token; for example "a;;b" gives "a", "", "b".
    return variable.substring(indexBegin, indexEnd);
  }

  public boolean hasNextToken() {
    return indexEnd < variable.length();
  }

  public String getRemaining() {
    if (hasNextToken()) {
      advance();
    }
    // Marking the end means hasNextToken is false afterwards, so no further tokens are returned.
    indexEnd = variable.length();
    return variable.substring(indexBegin);
  }
}
