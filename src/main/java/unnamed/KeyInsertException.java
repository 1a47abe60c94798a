/*
 * Checked exception carrying two Long values and a cause; getOldRecordId returns the first
 * constructor value and getNewRecordId the second, and either may be null.
 */
package unnamed;

public class KeyInsertException extends Exception
{
  private Long code;
  private Long subCode;
  private Throwable cause;

  public KeyInsertException(Long paramLong1, Long paramLong2, Throwable paramThrowable)
  {
    this.code = paramLong1;
    this.subCode = paramLong2;
    this.cause = paramThrowable;
  }

  public Throwable getCause()
  {
    return this.cause;
  }

  public Long getOldRecordId()
  {
    return this.code;
  }

  public Long getNewRecordId()
  {
    return this.subCode;
  }
}
