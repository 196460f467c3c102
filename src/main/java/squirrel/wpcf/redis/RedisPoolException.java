/*
 * Unchecked exception for Redis pool failures; the four constructors only pass the message and/or
 * cause to RuntimeException, so callers need not declare it.
 */
package squirrel.wpcf.redis;

public class RedisPoolException extends RuntimeException {

  private static final long serialVersionUID = 4168131260746546910L;

  public RedisPoolException() {
    super();
  }

  public RedisPoolException(String message) {
    super(message);
  }

  public RedisPoolException(Throwable cause) {
    super(cause);
  }

  public RedisPoolException(String message, Throwable cause) {
    super(message, cause);
  }

}
