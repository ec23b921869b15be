/*
 * Holds two strings, given together through the constructor or set one at a time. The no-argument
 * constructor leaves both null until setFirst and setSecond are called. No checks are made on the
 * values, and getFirst and getSecond return whatever was last stored.
 */
package data.remote.client;

// ------------------------------------------------------------------------------------------------
// C  L  A  S  S
// ------------------------------------------------------------------------------------------------
public class StringPair
{
  // ------------------------------------------------------------------------------------------------
  // M E M B E R S
  // ------------------------------------------------------------------------------------------------
  private String first;
  private String second;

  // Constructor
  public StringPair()
  {
  }

  public void setFirst(String first)
  {
    this.first = first;
  }

  public void setSecond(String second)
  {
    this.second = second;
  }

  public StringPair(String first, String second)
  {
    this.first = first;
    this.second = second;
  }

  public String getFirst()
  {
    return first;
  }

  public String getSecond()
  {
    return second;
  }


} // EOF
